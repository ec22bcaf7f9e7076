/*
 * Reads, removes and copies the files of one attachment panel of a bill. Every method finds the
 * panel with the same three-field filter built by panel(), which compares the bill key as text.
 * Deletion removes the files one at a time through the attachment service, using each file's uid.
 * Copying clones the stored rows, points the clones at the target panel and saves them as new
 * records.
 */
package kd.scm.common.util;

import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The files of a bill's attachment panel, as the host keeps them (bos_attachment: entitynum,
 * billpkid, attachkey, uid, name, url).
 */
public class AttachmentUtil {
    private static final String ATTACHMENT = "bos_attachment";

    public static DynamicObjectCollection getAttachements(String entity, Object pk, String attachKey, String selectFields) {
        return QueryServiceHelper.query(ATTACHMENT, selectFields, panel(entity, pk, attachKey));
    }

    public static void deleteAttachements(String entity, Object pk, String attachKey) {
        for (DynamicObject file : QueryServiceHelper.query(ATTACHMENT, "uid", panel(entity, pk, attachKey))) {
            AttachmentServiceHelper.remove(entity, pk, file.getString("uid"));
        }
    }

    /** Copies the files of one panel into another bill's panel, each copy with a new uid. */
    public static void copyAttachment(String srcEntity, Object srcPk, String srcKey, String tgtEntity, Object tgtPk, String tgtKey) {
        DynamicObject[] files = BusinessDataServiceHelper.load(ATTACHMENT, "name,url", panel(srcEntity, srcPk, srcKey));
        for (int i = 0; i < files.length; i++) {
            // The clone replaces the loaded row in the array, so the save below writes copies and
            // the source rows stay as they were.
            files[i] = (DynamicObject) OrmUtils.clone(files[i], false, true);
            files[i].set("entitynum", tgtEntity);
            // billpkid is stored as text, so the target key is converted the same way panel()
            // converts it when filtering.
            files[i].set("billpkid", String.valueOf(tgtPk));
            files[i].set("attachkey", tgtKey);
            // A fresh uid keeps each copy apart from its source file, because deleteAttachements
            // removes files by uid.
            files[i].set("uid", UUID.randomUUID().toString());
        }
        SaveServiceHelper.save(files);
    }

    private static QFilter[] panel(String entity, Object pk, String attachKey) {
        return new QFilter[] {new QFilter("entitynum", "=", entity).and("billpkid", "=", String.valueOf(pk))
                .and("attachkey", "=", attachKey)};
    }
}
