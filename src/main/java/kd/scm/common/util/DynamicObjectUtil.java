package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * Select lists ("field,field,entry.field") built from an entity's metadata.
 */
public class DynamicObjectUtil {

    /** The header fields of the entity; with withEntries also "entry.field" of every entry. */
    public static String getSelectfields(String entity, boolean withEntries) {
        return String.join(",", fields(EntityMetadataCache.getDataEntityType(entity), "", withEntries));
    }

    /** The selector with "entryKey.field" of the entry's fields appended; with withSubEntries also of its sub-entries. */
    public static String getEntrySelectfields(String selector, String entity, String entryKey, boolean withSubEntries) {
        EntryProp entry = (EntryProp) EntityMetadataCache.getDataEntityType(entity).getProperties().get(entryKey);
        String entryFields = String.join(",", fields(entry.getItemType(), entryKey + ".", withSubEntries));
        return selector == null || selector.isEmpty() ? entryFields : selector + "," + entryFields;
    }

    private static List<String> fields(DynamicObjectType type, String prefix, boolean nested) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof EntryProp)) {
                names.add(prefix + property.getName());
            } else if (nested) {
                names.addAll(fields(((EntryProp) property).getItemType(), prefix + property.getName() + ".", true));
            }
        }
        return names;
    }
}
