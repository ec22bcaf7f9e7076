// Stand-in for the host platform: deletes records directly, without the delete operation.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Query;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : Query.load(entity, filters, null, -1)) {
            count += Host.remove(entity, obj.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
