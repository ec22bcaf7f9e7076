// Stand-in for the host platform: push (convert) source bills to target bills by the rules in convert.txt.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;

public class ConvertServiceHelper {
    private static List<Rule> rules;

    /** A convert rule: source -> target, the source entry to split by, the operation keys that run it, plug-ins, mapping. */
    private static final class Rule {
        String source;
        String target;
        String split;
        final List<String> ops = new ArrayList<>();
        final List<String> plugins = new ArrayList<>();
        final Map<String, String> map = new LinkedHashMap<>();
    }

    /** Builds the target bills, unsaved. */
    public static ConvertOperationResult push(PushArgs args) {
        return convert(args, false);
    }

    /** Builds the target bills and saves them through the target's save operation. */
    public static ConvertOperationResult pushAndSave(PushArgs args) {
        return convert(args, true);
    }

    /** Stand-in internal: the targets of the rules that the source entity's operation runs. */
    public static List<String> operationTargets(String source, String opKey) {
        List<String> targets = new ArrayList<>();
        for (Rule r : rules()) {
            if (r.source.equals(source) && r.ops.contains(opKey)) {
                targets.add(r.target);
            }
        }
        return targets;
    }

    private static synchronized List<Rule> rules() {
        if (rules != null) {
            return rules;
        }
        List<Rule> list = new ArrayList<>();
        Rule rule = null;
        for (String line : Host.lines("convert.txt")) {
            String text = line.trim();
            if (!Character.isWhitespace(line.charAt(0))) {
                String[] words = text.split("\\s+");
                rule = new Rule();
                rule.source = words[0];
                rule.target = words[2];
                for (int i = 3; i < words.length; i++) {
                    if (words[i].startsWith("split=")) {
                        rule.split = words[i].substring(6);
                    } else if (words[i].startsWith("op=")) {
                        Collections.addAll(rule.ops, words[i].substring(3).split(","));
                    } else {
                        rule.plugins.add(Host.className(words[i]));
                    }
                }
                list.add(rule);
            } else {
                int eq = text.indexOf('=');
                rule.map.put(text.substring(0, eq).trim(), text.substring(eq + 1).trim());
            }
        }
        rules = list;
        return rules;
    }

    private static ConvertOperationResult convert(PushArgs args, boolean save) {
        Host.init();
        ConvertOperationResult result = new ConvertOperationResult();
        List<Object> pks = new ArrayList<>();
        // Only each row's bill key is read, so whole source bills convert; the platform can also
        // convert just the selected entry rows.
        for (ListSelectedRow row : args.getSelectedRows()) {
            pks.add(row.getPrimaryKeyValue());
        }
        Rule rule = null;
        // The rule is picked by source and target alone, the last match in convert.txt winning;
        // the rule id that the platform's push arguments can carry is not read.
        for (Rule r : rules()) {
            if (r.source.equals(args.getSourceEntityNumber()) && r.target.equals(args.getTargetEntityNumber())) {
                rule = r;
            }
        }
        try {
            if (rule == null) {
                throw new IllegalStateException("No convert rule from " + args.getSourceEntityNumber() + " to " + args.getTargetEntityNumber() + ".");
            }
            List<AbstractConvertPlugIn> plugins = new ArrayList<>();
            for (String className : rule.plugins) {
                plugins.add((AbstractConvertPlugIn) Class.forName(className).getDeclaredConstructor().newInstance());
            }
            Set<String> srcFields = new LinkedHashSet<>(rule.map.values());
            // Only afterBuildQueryParemeter, afterFieldMapping and afterConvert reach the plug-ins
            // here; the platform also raises other events, such as afterCreateTarget and
            // beforeCreateLink.
            for (AbstractConvertPlugIn p : plugins) {
                p.afterBuildQueryParemeter(new AfterBuildQueryParemeterEventArgs(srcFields));
            }
            // The stand-in loads whole source bills, so every field asked for is there.
            DynamicObject[] sources = BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType(rule.source));
            Set<Object> found = new LinkedHashSet<>();
            ExtendedDataEntitySet set = new ExtendedDataEntitySet();
            for (DynamicObject source : sources) {
                found.add(String.valueOf(source.getPkValue()));
                List<DynamicObject> splitRows = new ArrayList<>();
                if (rule.split == null) {
                    splitRows.add(null);
                } else {
                    splitRows.addAll(source.getDynamicObjectCollection(rule.split));
                }
                for (DynamicObject splitRow : splitRows) {
                    DynamicObject target = map(rule, source, splitRow);
                    result.getTargets().add(target);
                    set.add(rule.target, new ExtendedDataEntity(target, result.getTargets().size() - 1));
                }
                result.getBillReports().add(new SourceBillReport(""));
            }
            for (Object pk : pks) {
                if (!found.contains(String.valueOf(pk))) {
                    result.setSuccess(false);
                    result.getBillReports().add(new SourceBillReport("The source bill " + pk + " of " + rule.source + " does not exist."));
                }
            }
            for (AbstractConvertPlugIn p : plugins) {
                p.afterFieldMapping(new AfterFieldMappingEventArgs(set));
            }
            for (AbstractConvertPlugIn p : plugins) {
                p.afterConvert(new AfterConvertEventArgs(set));
            }
            if (save && !result.getTargets().isEmpty()) {
                OperationResult saved = OperationServiceHelper.executeOperate("save", rule.target,
                    result.getTargets().toArray(new DynamicObject[0]), OperateOption.create());
                result.getTargetBillIds().addAll(saved.getSuccessPkIds());
                if (!saved.isSuccess()) {
                    StringBuilder msg = new StringBuilder(saved.getMessage() == null ? "" : saved.getMessage());
                    // The save's message often holds its errors already.
                    for (IOperateInfo info : saved.getAllErrorOrValidateInfo()) {
                        if (msg.indexOf(info.getMessage()) < 0) {
                            msg.append(info.getMessage());
                        }
                    }
                    throw new IllegalStateException(msg.toString());
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            String msg = e.getMessage() == null ? e.toString() : e.getMessage();
            result.setSuccess(false);
            result.setMessage(msg);
            result.getTargets().clear();
            result.getBillReports().clear();
            for (Object pk : pks) {
                result.getBillReports().add(new SourceBillReport(msg));
            }
        }
        return result;
    }

    /** One target bill from the source bill (and the row of the split entry), by the rule's mapping. */
    private static DynamicObject map(Rule rule, DynamicObject source, DynamicObject splitRow) {
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(rule.target);
        Map<String, List<String[]>> entries = new LinkedHashMap<>();
        for (Map.Entry<String, String> m : rule.map.entrySet()) {
            String field = m.getKey();
            int dot = field.indexOf('.');
            if (dot > 0 && target.getDataEntityType().getProperty(field.substring(0, dot)) instanceof EntryProp) {
                entries.computeIfAbsent(field.substring(0, dot), k -> new ArrayList<>())
                    .add(new String[] {field.substring(dot + 1), m.getValue()});
            } else {
                target.set(field, value(rule, source, splitRow, null, null, m.getValue()));
            }
        }
        for (Map.Entry<String, List<String[]>> e : entries.entrySet()) {
            // The source rows: the entry (possibly of a referenced record) that the first mapping's path reaches.
            String from = e.getValue().get(0)[1];
            Object at = source;
            String srcEntry = null;
            for (int i = from.indexOf('.'); i > 0 && at instanceof DynamicObject && srcEntry == null; i = from.indexOf('.', i + 1)) {
                at = source.get(from.substring(0, i));
                srcEntry = at instanceof DynamicObjectCollection ? from.substring(0, i) : null;
            }
            if (srcEntry == null && at == null) {
                continue;
            } else if (srcEntry == null) {
                throw new IllegalStateException("No source entry in " + from + " (" + rule.source + " -> " + rule.target + ").");
            }
            // From the split entry only the current row, so each target gets its own row.
            List<DynamicObject> srcRows = srcEntry.equals(rule.split) ? Collections.singletonList(splitRow) : (DynamicObjectCollection) at;
            DynamicObjectCollection rows = target.getDynamicObjectCollection(e.getKey());
            for (DynamicObject srcRow : srcRows) {
                DynamicObject row = rows.addNew();
                for (String[] m : e.getValue()) {
                    int dot = m[0].indexOf('.');
                    if (dot < 0) {
                        row.set(m[0], value(rule, source, splitRow, srcEntry, srcRow, m[1]));
                        continue;
                    }
                    // <sub entry>.<field> = <entry>.<sub entry>.<field>: one sub-row per row of the source row's sub-entry.
                    String[] sub = m[1].substring(srcEntry.length() + 1).split("\\.", 2);
                    DynamicObjectCollection subRows = row.getDynamicObjectCollection(m[0].substring(0, dot));
                    DynamicObjectCollection srcSubRows = srcRow.getDynamicObjectCollection(sub[0]);
                    for (int i = 0; i < srcSubRows.size(); i++) {
                        Object v = srcSubRows.get(i).get(sub[1]);
                        (i < subRows.size() ? subRows.get(i) : subRows.addNew()).set(m[0].substring(dot + 1),
                            v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                    }
                }
            }
        }
        // Only srcbillid records the source here; no link rows between source and target are
        // written, as the platform's push would.
        if (target.getDataEntityType().getProperty("srcbillid") != null) {
            target.set("srcbillid", source.getPkValue());
        }
        return target;
    }

    /** A "quoted" text, or the value of a source path (a reference gives its id). */
    private static Object value(Rule rule, DynamicObject source, DynamicObject splitRow, String entry, DynamicObject row, String path) {
        if (path.startsWith("\"")) {
            return path.substring(1, path.length() - 1);
        }
        Object value;
        if (entry != null && path.startsWith(entry + ".")) {
            value = row.get(path.substring(entry.length() + 1));
        } else if (rule.split != null && path.startsWith(rule.split + ".")) {
            value = splitRow.get(path.substring(rule.split.length() + 1));
        } else {
            value = source.get(path);
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
