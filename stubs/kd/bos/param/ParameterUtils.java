// Stand-in for the host platform: fills the default values of a new object's empty simple fields.
package kd.bos.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public class ParameterUtils {
    public static DynamicObject createDefaultEntity(MainEntityType type, DynamicObject obj) {
        for (DynamicProperty p : type.getProperties().all()) {
            if (p.getDefaultValue() != null && obj.get(p.getName()) == null) {
                obj.set(p.getName(), p.getDefaultValue());
            }
        }
        return obj;
    }
}
