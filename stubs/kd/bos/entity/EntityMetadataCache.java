// Stand-in for the host platform: entity types by number.
package kd.bos.entity;

import kd.bos.standin.Host;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Host.type(entityNumber);
    }
}
