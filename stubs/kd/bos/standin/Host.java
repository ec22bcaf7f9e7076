// Stand-in for the host platform: the entity schema, the operation bindings and the in-memory stores.
package kd.bos.standin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Host {
    private static final String BILL = "billno text|billstatus text =A|creator ref bos_user|createtime date|modifier ref bos_user"
            + "|modifytime date|auditor ref bos_user|auditdate date|org ref bos_org";
    private static final String BASE = "number text|name text|status text =A|enable text =1|creator ref bos_user|createtime date"
            + "|modifier ref bos_user|modifytime date|createorg ref bos_org|useorg ref bos_org";
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");

    private static final Map<String, MainEntityType> TYPES = new LinkedHashMap<>();
    /** entity -> operation key -> [operation type, plug-in classes...] */
    private static final Map<String, Map<String, List<String>>> OPERATIONS = new HashMap<>();
    /** store -> id -> raw record (references as ids, entries as lists of raw rows). */
    private static Map<String, LinkedHashMap<Object, Map<String, Object>>> stores = new HashMap<>();
    /** The stored record each loaded object was read from, so a save writes only the fields changed since. */
    private static final Map<DynamicObject, Map<String, Object>> LOADED = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);
    /** Fields declared from=<field>: they read that field of the stored record (views over another entity's store). */
    private static final Map<DynamicProperty, String> FROM = new java.util.IdentityHashMap<>();
    private static boolean loaded;

    private Host() {
    }

    public static synchronized void init() {
        if (loaded) {
            return;
        }
        loaded = true;
        readSchema("schema.txt");
        readOperations("operations.txt");
        loadPreset();
        Extras.init();
    }

    /** Empties the stores, makes user 1 the current user and loads the preset data again. */
    public static synchronized void reset() {
        init();
        // The stores are held only in memory, so reset drops every record written since start-up;
        // the platform keeps its records in a database, where they survive this.
        stores = new HashMap<>();
        kd.bos.context.RequestContext.get().setUserId(1L);
        loadPreset();
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    public static MainEntityType type(String entity) {
        init();
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            throw new IllegalArgumentException("Unknown entity " + entity);
        }
        return type;
    }

    /** [operation type, plug-in classes...] bound to the entity's operation, or null. */
    public static List<String> operation(String entity, String opKey) {
        init();
        Map<String, List<String>> ops = OPERATIONS.get(entity);
        return ops == null ? null : ops.get(opKey);
    }

    // ---- settings

    /** The lines of a settings resource, without comments, blank lines and trailing blanks. */
    public static List<String> lines(String resource) {
        InputStream in = Host.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            throw new IllegalStateException("Missing resource " + resource);
        }
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                int hash = line.indexOf('#');
                line = hash >= 0 ? line.substring(0, hash) : line;
                if (!line.trim().isEmpty()) {
                    lines.add(line.replaceAll("\\s+$", ""));
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return lines;
    }

    private static void readSchema(String resource) {
        List<DynamicObjectType> stack = new ArrayList<>();
        for (String line : lines(resource)) {
            String[] words = line.trim().split("\\s+");
            int depth = (line.length() - line.replaceAll("^\\s+", "").length()) / 2;
            if ("include".equals(words[0])) {
                readSchema(words[1]);
            } else if (depth == 0 && "entity".equals(words[0])) {
                stack.clear();
                stack.add(entity(line, words));
            } else {
                while (stack.size() > depth) {
                    stack.remove(stack.size() - 1);
                }
                field(stack, words);
            }
        }
    }

    private static MainEntityType entity(String line, String[] words) {
        String template = words.length > 2 && !words[2].contains("=") && !words[2].startsWith("\"") ? words[2] : "plain";
        String status = "bill".equals(template) ? "billstatus" : "base".equals(template) ? "status" : null;
        String store = words[1];
        String enable = "enable";
        for (String word : words) {
            if (word.startsWith("status=")) {
                status = word.substring(7);
            } else if (word.startsWith("store=")) {
                store = word.substring(6);
            } else if (word.startsWith("enable=")) {
                enable = word.substring(7);
            }
        }
        MainEntityType type = new MainEntityType(words[1], store, status, enable);
        Matcher display = QUOTED.matcher(line);
        if (display.find()) {
            type.setDisplayName(new LocaleString(display.group(1)));
        }
        type.addProperty(new DynamicProperty("id", "id", null));
        String fields = "bill".equals(template) ? BILL : "base".equals(template) ? BASE : "";
        for (String field : fields.split("\\|")) {
            if (!field.isEmpty()) {
                field(List.of(type), field.split(" "));
            }
        }
        TYPES.put(words[1], type);
        return type;
    }

    private static void field(List<DynamicObjectType> stack, String[] words) {
        DynamicObjectType owner = stack.get(stack.size() - 1);
        String name = words[0];
        String kind = words[1];
        String target = null;
        String defaultText = null;
        String key = null;
        String from = null;
        for (int i = 2; i < words.length; i++) {
            if (words[i].startsWith("from=")) {
                from = words[i].substring(5);
            } else if (words[i].startsWith("=")) {
                defaultText = words[i].substring(1);
            } else if (words[i].startsWith("key=")) {
                key = words[i].substring(4);
            } else {
                target = words[i];
            }
        }
        switch (kind) {
            case "ref":
                owner.addProperty(new BasedataProp(name, target));
                break;
            case "mref":
                owner.addProperty(new MulBasedataProp(name, target));
                break;
            case "entry":
                EntryType rows = new EntryType(name);
                rows.addProperty(new DynamicProperty("id", "id", null));
                rows.addProperty(new DynamicProperty("seq", "int", null));
                owner.addProperty(new EntryProp(name, rows, key));
                if (stack instanceof ArrayList) {
                    stack.add(rows);
                }
                break;
            default:
                owner.addProperty(new DynamicProperty(name, kind, defaultText));
        }
        if (from != null) {
            FROM.put(owner.getProperty(name), from);
        }
    }

    private static void readOperations(String resource) {
        for (String line : lines(resource)) {
            String[] words = line.trim().split("\\s+");
            if ("include".equals(words[0])) {
                readOperations(words[1]);
                continue;
            }
            List<String> binding = new ArrayList<>();
            for (int i = 2; i < words.length; i++) {
                binding.add(i == 2 || words[i].contains("=") ? words[i] : className(words[i]));
            }
            OPERATIONS.computeIfAbsent(words[0], k -> new HashMap<>()).put(words[1], binding);
        }
    }

    /** Every entity of the schema is a business object; then the records the application ships with. */
    @SuppressWarnings("unchecked")
    private static void loadPreset() {
        for (MainEntityType type : TYPES.values()) {
            Map<String, Object> object = new HashMap<>(Map.of("id", type.getName(), "number", type.getName()));
            object.put("name", type.getDisplayName());
            store(fromRaw(type("bos_entityobject"), object));
        }
        InputStream in = Host.class.getClassLoader().getResourceAsStream("preset.json");
        if (in == null) {
            return;
        }
        try {
            loadRecords(new ObjectMapper().readValue(in, Map.class));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores records given as {entity: [record...]} (references by id, entries as lists of rows). */
    @SuppressWarnings("unchecked")
    public static void loadRecords(Map<String, Object> data) {
        for (Map.Entry<String, Object> entity : data.entrySet()) {
            for (Object record : (List<Object>) entity.getValue()) {
                DynamicObject obj = fromRaw(type(entity.getKey()), (Map<String, Object>) record);
                store(obj);
            }
        }
    }

    // ---- store

    private static LinkedHashMap<Object, Map<String, Object>> storeOf(MainEntityType type) {
        return stores.computeIfAbsent(type.getStoreName(), k -> new LinkedHashMap<>());
    }

    /** Ids are Longs when numeric, else Strings; null for an empty id. */
    public static Object normalizeId(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        return text.matches("-?\\d{1,18}") ? (Object) Long.parseLong(text) : text;
    }

    /** A fresh copy of the stored record, or null. */
    public static DynamicObject find(String entity, Object id) {
        MainEntityType type = type(entity);
        Map<String, Object> raw = storeOf(type).get(normalizeId(id));
        if (raw == null) {
            return null;
        }
        DynamicObject obj = fromRaw(type, raw);
        LOADED.put(obj, toRaw(obj));
        return obj;
    }

    /** Fresh copies of all records of the entity, in the order they were first stored. */
    public static List<DynamicObject> all(String entity) {
        MainEntityType type = type(entity);
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> raw : new ArrayList<>(storeOf(type).values())) {
            DynamicObject obj = fromRaw(type, raw);
            LOADED.put(obj, toRaw(obj));
            result.add(obj);
        }
        return result;
    }

    /** Writes the record (giving ids to it and its new entry rows) and returns it; a loaded record writes only what changed. */
    public static DynamicObject store(DynamicObject obj) {
        MainEntityType type = (MainEntityType) obj.getDynamicObjectType();
        Map<String, Object> raw = toRaw(obj);
        Map<String, Object> loaded = LOADED.get(obj);
        Map<String, Object> stored = storeOf(type).computeIfAbsent(raw.get("id"), k -> new LinkedHashMap<>());
        raw.forEach((field, value) -> {
            if (loaded == null || !stored.containsKey(field) || !java.util.Objects.equals(value, loaded.get(field))) {
                stored.put(field, value);
            }
        });
        LOADED.put(obj, raw);
        return obj;
    }

    public static boolean remove(String entity, Object id) {
        return storeOf(type(entity)).remove(normalizeId(id)) != null;
    }

    public static boolean exists(String entity, Object id) {
        return storeOf(type(entity)).containsKey(normalizeId(id));
    }

    private static Map<String, Object> toRaw(DynamicObject obj) {
        Object pk = normalizeId(obj.getPkValue());
        if (pk == null || Long.valueOf(0L).equals(pk)) {
            pk = nextId();
            obj.setPkValue(pk);
        }
        Map<String, Object> raw = new LinkedHashMap<>();
        for (DynamicProperty p : obj.getDynamicObjectType().getProperties().all()) {
            if (p instanceof EntryProp) {
                List<Object> rows = new ArrayList<>();
                int seq = 0;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    row.set("seq", ++seq);
                    rows.add(toRaw(row));
                }
                raw.put(p.getName(), rows);
            } else if (p instanceof MulBasedataProp) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    ids.add(row.rawValue("fbasedataid"));
                }
                raw.put(p.getName(), ids);
            } else {
                raw.put(p.getName(), obj.rawValue(p.getName()));
            }
        }
        return raw;
    }

    @SuppressWarnings("unchecked")
    static DynamicObject fromRaw(DynamicObjectType type, Map<String, Object> raw) {
        DynamicObject obj = new DynamicObject(type);
        for (DynamicProperty p : type.getProperties().all()) {
            String name = raw.containsKey(p.getName()) ? p.getName() : FROM.get(p);
            if (name == null || !raw.containsKey(name)) {
                continue;
            }
            Object value = raw.get(name);
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (Object row : (List<Object>) value) {
                    rows.add(fromRaw(rows.getDynamicObjectType(), (Map<String, Object>) row));
                }
            } else if (p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (Object id : (List<Object>) value) {
                    rows.addNew().set("fbasedataid", id);
                }
            } else {
                obj.set(p.getName(), value);
            }
        }
        if (raw.get("id") == null && type.getProperty("id") != null) {
            obj.setPkValue(nextId());
        }
        return obj;
    }

    /** A copy of all stores, to roll back to. */
    static Map<String, ?> snapshot() {
        Map<String, LinkedHashMap<Object, Map<String, Object>>> copy = new HashMap<>();
        for (Map.Entry<String, LinkedHashMap<Object, Map<String, Object>>> store : stores.entrySet()) {
            LinkedHashMap<Object, Map<String, Object>> records = new LinkedHashMap<>();
            store.getValue().forEach((id, raw) -> records.put(id, deepCopy(raw)));
            copy.put(store.getKey(), records);
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    static void restore(Map<String, ?> snapshot) {
        stores = (Map<String, LinkedHashMap<Object, Map<String, Object>>>) snapshot;
    }

    @SuppressWarnings("unchecked")
    private static <T> T deepCopy(T value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            ((Map<String, Object>) value).forEach((k, v) -> copy.put(k, deepCopy(v)));
            return (T) copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            ((List<Object>) value).forEach(v -> copy.add(deepCopy(v)));
            return (T) copy;
        }
        return value;
    }

    /** A plug-in class named in the settings: relative to kd.scm.srm.opplugin unless it starts with kd. */
    public static String className(String name) {
        return name.startsWith("kd.") ? name : "kd.scm.srm.opplugin." + name;
    }

    /** All entity numbers of the schema. */
    public static List<String> entityNames() {
        init();
        return new ArrayList<>(TYPES.keySet());
    }

    /** The entities whose records are kept in their own store. */
    public static List<String> entities() {
        List<String> result = new ArrayList<>();
        TYPES.values().stream().filter(t -> t.getName().equals(t.getStoreName())).forEach(t -> result.add(t.getName()));
        return result;
    }

    /** The stored records of the entities, as raw maps (for printing). */
    public static Map<String, List<Map<String, Object>>> dump(Iterable<String> entities) {
        Map<String, List<Map<String, Object>>> out = new LinkedHashMap<>();
        for (String entity : entities) {
            out.put(entity, new ArrayList<>(storeOf(type(entity)).values()));
        }
        out.values().removeIf(List::isEmpty);
        return out;
    }
}
