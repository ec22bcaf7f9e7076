// Stand-in for the host platform: finds the stored records of other entities that reference basedata records.
package kd.bos.servicehelper.basedata;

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
import kd.bos.standin.Host;

public class BaseDataRefrenceHelper {
    /** pk -> the first reference found, for the records of the entity that are referenced outside the ignored entities. */
    public static Map<Object, BaseDataCheckRefrenceResult> checkRefrenced(String entity, Object[] pks, Set<String> ignoredEntities,
            Object filter, OperateOption option) {
        // The filter and option arguments are ignored; instead every other stored entity is
        // scanned, field by field, for basedata fields that point at this entity.
        Map<Object, BaseDataCheckRefrenceResult> result = new HashMap<>();
        for (String other : Host.entityNames()) {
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
}
