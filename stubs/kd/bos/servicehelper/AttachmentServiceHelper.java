// Stand-in for the host platform: the files of bills' attachment panels, kept as bos_attachment records.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class AttachmentServiceHelper {
    private static final String ATTACHMENT = "bos_attachment";

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> files = new ArrayList<>();
        for (DynamicObject f : QueryServiceHelper.query(ATTACHMENT, "uid", new QFilter[] {new QFilter("entitynum", "=", formId)
            .and("billpkid", "=", String.valueOf(pkId)).and("attachkey", "=", attachKey)})) {
            // Each map here holds only entityNum, billPkId and uid; the platform's attachment maps
            // also carry the file's name, url and size.
            Map<String, Object> file = new HashMap<>();
            file.put("entityNum", formId);
            file.put("billPkId", pkId);
            file.put("uid", f.getString("uid"));
            files.add(file);
        }
        return files;
    }

    public static void remove(String formId, Object pkId, Object uid) {
        DeleteServiceHelper.delete(ATTACHMENT, new QFilter[] {new QFilter("entitynum", "=", formId)
            .and("billpkid", "=", String.valueOf(pkId)).and("uid", "=", String.valueOf(uid))});
    }
}
