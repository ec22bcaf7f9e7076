// Stand-in for the host platform: copies of records.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class OrmUtils {
    /** A deep copy of the record with its entries; clearPrimaryKeyValue drops the ids of the copy and its rows. */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (DynamicProperty p : source.getDynamicObjectType().getProperties().all()) {
            String name = p.getName();
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    rows.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
                }
            } else if (!("id".equals(name) && clearPrimaryKeyValue)) {
                copy.set(name, source.rawValue(name));
            }
        }
        return copy;
    }
}
