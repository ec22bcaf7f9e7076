// Stand-in for the host platform: the type of a bill or basedata entity, built from the entity schema.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final String storeName;
    private final String statusField;
    private final String enableField;

    public MainEntityType(String name, String storeName, String statusField, String enableField) {
        super(name);
        this.storeName = storeName;
        this.statusField = statusField;
        this.enableField = enableField;
    }

    /** The field that enable and disable set to "1" and "0". */
    public String getEnableField() {
        return enableField;
    }

    /** The entity whose store holds the records (itself unless the schema shares a table). */
    public String getStoreName() {
        return storeName;
    }

    /** The field that submit, audit, unsubmit and unaudit set; null when there is none. */
    public String getStatusField() {
        return statusField;
    }

    /** An extension form names its own number and keeps the records of the entity it extends. */
    public String getExtendName() {
        return getName();
    }
}
