/*
 * Moves complaints from pending to in-progress handling. A validator first re-reads each selected
 * complaint's status from srm_complaintmanage and rejects any whose stored status is not B, which
 * catches complaints changed since the list was loaded. After the transaction, the pushhandle
 * operation removes the feedback text and the files in backattachmentpanel, rewrites the status
 * fields and writes all entities back with SaveServiceHelper.update. onPreparePropertys loads
 * every field this code sets.
 */
package kd.scm.srm.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 描述：投诉待处理客户转入处理中
 */

public class SrmComplaintPushHandleOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("complaintstatus");
        fieldKeys.add("billstatus");
        fieldKeys.add("handlestatus");
        fieldKeys.add("handlecomplaintstatus");
        fieldKeys.add("managecomplaintstatus");
        fieldKeys.add("dealback");
        fieldKeys.add("status");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // The operation key is checked inside the loop; under any other key the entities still
            // reach update unchanged.
            if ("pushhandle".equals(operationKey)) {
                //清空反馈及反馈附件
                dataEntity.set("dealback", null);
                // Each attachment map supplies its own entity number, bill pk and uid, which go
                // straight to remove; a map lacking entityNum would throw on toString.
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(dataEntity.getDataEntityType().getName(), dataEntity.getPkValue(), "backattachmentpanel");
                for (Map<String, Object> map : attachments) {
                    String formId = map.get("entityNum").toString();
                    Object pkId = map.get("billPkId");
                    Object fileUid = map.get("uid");
                    AttachmentServiceHelper.remove(formId, pkId, fileUid);
                }
                // The manage-side statuses become B and the bill status D, while the handling side
                // starts at A. The unpush operation in SrmComplaintUnPushHandleOp sets these back
                // to A and clears the handling statuses.
                dataEntity.set("complaintstatus", "B");
                dataEntity.set("managecomplaintstatus", "B");
                dataEntity.set("billstatus", "D");

                dataEntity.set("handlecomplaintstatus", "A");
                dataEntity.set("handlestatus", "A");
            }
        }
        SaveServiceHelper.update(dataEntities);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // pkSet gathers the ids so that a single query with an in filter fetches every
                // status, rather than one query per complaint.
                Map<Long, String> pkMap = new HashMap<>(16);
                Set<Long> pkSet = new HashSet<>(16);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    long id = dataEntity.getDataEntity().getLong("id");
                    pkSet.add(id);
                }
                DynamicObjectCollection srm_complaintmanages = QueryServiceHelper.query("srm_complaintmanage", "id,status",
                        new QFilter[]{new QFilter("id", "in", pkSet)});
                for (DynamicObject srm_complaintmanage : srm_complaintmanages) {
                    long id = srm_complaintmanage.getLong("id");
                    String status = srm_complaintmanage.getString("status");
                    pkMap.put(id, status);
                }
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    long id = dataEntity.getDataEntity().getLong("id");
                    String storedStatus = pkMap.get(id);
                    // A complaint missing from the query result maps to null and fails this check
                    // too, so deleted complaints are rejected.
                    if (!"B".equals(storedStatus)) {
                        // 向校验结果合集中添加一个校验错误消息
                        this.addMessage(dataEntity, ResManager.loadKDString("投诉可能已被撤回，请在列表中刷新数据后重试。",
                                "SrmComplaintPushHandleOp_0", "scm-srm-opplugin", new Object[0]));
                    }
                }
            }
        });
    }
}
