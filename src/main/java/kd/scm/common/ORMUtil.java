package kd.scm.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * New empty data objects of an entity, of an entry of it ("entity.entrykey") or of a given type.
 */
public class ORMUtil {

    public static DynamicObject newDynamicObject(String entityName) {
        int dot = entityName.indexOf('.');
        if (dot < 0) {
            return BusinessDataServiceHelper.newDynamicObject(entityName);
        }
        EntryProp entryProp = (EntryProp) EntityMetadataCache.getDataEntityType(entityName.substring(0, dot))
                .getProperties().get(entityName.substring(dot + 1));
        return new DynamicObject(entryProp.getItemType());
    }

    public static DynamicObject newDynamicObject(DynamicObjectType type) {
        return new DynamicObject(type);
    }
}
