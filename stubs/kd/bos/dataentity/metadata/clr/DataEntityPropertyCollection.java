// Stand-in for the host platform: the properties of an entity type, by name and in order.
package kd.bos.dataentity.metadata.clr;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection implements Iterable<IDataEntityProperty> {
    private final Map<String, DynamicProperty> byName = new LinkedHashMap<>();

    public void add(DynamicProperty property) {
        byName.put(property.getName(), property);
    }

    public IDataEntityProperty get(String name) {
        return byName.get(name);
    }

    public DynamicProperty find(String name) {
        return byName.get(name);
    }

    public int size() {
        return byName.size();
    }

    public Iterable<DynamicProperty> all() {
        return byName.values();
    }

    @Override
    public Iterator<IDataEntityProperty> iterator() {
        // Iterates over a copy, so adding properties during a loop does not fail.
        return new java.util.ArrayList<IDataEntityProperty>(byName.values()).iterator();
    }
}
