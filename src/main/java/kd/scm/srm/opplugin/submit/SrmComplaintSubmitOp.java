/*
 * Runs the submit operation for a supplier complaint. Before the transaction, the complaint and
 * purchaser-side status codes are set to "B" on each entity. An inline validator first rejects any
 * bill whose stored "status" in srm_complaintmanage is not "B". The after-transaction hook is
 * empty.
 */
package kd.scm.srm.opplugin.submit;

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
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应商投诉提交插件
 *
 *
 */
public class SrmComplaintSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        /*单据状态*/
        fieldKeys.add("complaintstatus");
        /*采购方处理状态*/
        fieldKeys.add("managecomplaintstatus");
        /*申诉后状态*/
        fieldKeys.add("dealback");
        // "status" is loaded with the bill, but the validator below reads the stored status with
        // its own database query instead.
        fieldKeys.add("status");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Both status fields receive the same code on every entity the args supply.
            dataEntity.set("complaintstatus", "B");
            dataEntity.set("managecomplaintstatus", "B");
        }
    }

    /**
     * This override has an empty body and does not call super, so any base-class after-transaction
     * behaviour is skipped.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    /**
     * 注册服务端校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The status is checked against the database rather than the loaded entity. A complaint
        // changed elsewhere since it was opened is therefore caught at submit time.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // Maps each bill id to the status fetched for it. The initial capacity of 16 only
                // affects sizing.
                Map<Long, String> pkMap = new HashMap<Long, String>(16);
                Set<Long> pkSet = new HashSet<Long>(16);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    long id = dataEntity.getDataEntity().getLong("id");
                    pkSet.add(id);
                }
                // A single query fetches id and status for all collected ids through an "in"
                // filter, instead of one query per bill.
                DynamicObjectCollection srm_complaintmanages = QueryServiceHelper.query("srm_complaintmanage", "id,status", new QFilter[]{new QFilter("id", "in", pkSet)});
                for (DynamicObject srm_complaintmanage : srm_complaintmanages) {
                    long id = srm_complaintmanage.getLong("id");
                    String status = srm_complaintmanage.getString("status");
                    pkMap.put(id, status);
                }
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    long id = dataEntity.getDataEntity().getLong("id");
                    // An id with no row in the query result yields null here.
                    String billstatus = pkMap.get(id);
                    // A bill fails unless its stored status equals "B". For example, a stored "A"
                    // or a null from a missing row both add the message.
                    if (!"B".equals(billstatus)) {
                        // The message is loaded through ResManager by key "SrmComplaintSubmitOp_1"
                        // in the "scm-srm-formplugin" resource project. It tells the user to
                        // refresh the list and retry.
                        this.addMessage(dataEntity, ResManager.loadKDString("投诉可能已被撤回，请在列表中刷新数据后重试。", "SrmComplaintSubmitOp_1", "scm-srm-formplugin"));
                    }
                }
            }
        });
    }
}
