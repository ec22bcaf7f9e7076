// Stand-in for the host platform: an entry (child rows) field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {
    private final EntryType itemType;
    private final String keyFieldId;

    public EntryProp(String name, EntryType itemType, String keyFieldId) {
        super(name, "entry", null);
        this.itemType = itemType;
        this.keyFieldId = keyFieldId;
    }

    public EntryType getItemType() {
        return itemType;
    }

    public String getKeyFieldId() {
        return keyFieldId;
    }

    @Override
    public Object convert(Object value) {
        return value;
    }
}
