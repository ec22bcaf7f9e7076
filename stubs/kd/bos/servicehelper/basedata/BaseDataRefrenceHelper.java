// Stand-in for the host platform: finds the stored records of other entities that reference basedata records.
package kd.bos.servicehelper.basedata;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataRefrenceHelper {
    /** pk -> the first reference found, for the records of the entity that are referenced outside the ignored entities. */
    public static Map<Object, BaseDataCheckRefrenceResult> checkRefrenced(String entity, Object[] pks, Set<String> ignoredEntities,
            Object filter, OperateOption option) {
        Map<Object, BaseDataCheckRefrenceResult> result = new HashMap<>();
        for (String other : entityNames("schema.txt", new ArrayList<>())) {
            if (!other.equals(entity) && (ignoredEntities == null || !ignoredEntities.contains(other))) {
                check(entity, Arrays.asList(pks), other, "", EntityMetadataCache.getDataEntityType(other), result);
            }
        }
        return result;
    }

    private static void check(String entity, List<Object> pks, String other, String prefix, DynamicObjectType type,
            Map<Object, BaseDataCheckRefrenceResult> result) {
        for (DynamicProperty p : type.getProperties().all()) {
            if (p instanceof EntryProp) {
                check(entity, pks, other, prefix + p.getName() + ".", ((EntryProp) p).getItemType(), result);
            } else if (p instanceof BasedataProp && entity.equals(((BasedataProp) p).getBaseEntityId())) {
                String field = prefix + p.getName();
                for (DynamicObject row : QueryServiceHelper.query(other, field, new QFilter[] {new QFilter(field, "in", pks)})) {
                    for (Object pk : pks) {
                        if (String.valueOf(pk).equals(row.getString(field))) {
                            result.putIfAbsent(pk, new BaseDataCheckRefrenceResult(other + "," + field));
                        }
                    }
                }
            }
        }
    }

    /** The entity numbers of the entity schema (with its include lines). */
    private static List<String> entityNames(String resource, List<String> names) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
            BaseDataRefrenceHelper.class.getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] words = line.trim().split("\\s+");
                if (words.length > 1 && "include".equals(words[0])) {
                    entityNames(words[1], names);
                } else if (words.length > 1 && "entity".equals(words[0]) && !line.startsWith(" ")) {
                    names.add(words[1]);
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return names;
    }
}
