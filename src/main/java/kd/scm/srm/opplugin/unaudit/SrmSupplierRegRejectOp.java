/*
 * Rejects supplier registration records. Before the operation's transaction it looks up the
 * data-setting row numbered "srmregsupreject"; if that row is missing, no record is touched. A
 * record whose auditstatus is not the AUDIT value is changed in place. An audited record is
 * instead passed to the remote pbd data-handle service, one synchronous call per record. When a
 * call throws, the newest handle result for that bill is loaded, one of its entries is set to the
 * failed state, and the result is saved. onPreparePropertys loads the fields these steps read and
 * write, and onAddValidators registers two validators.
 */
package kd.scm.srm.opplugin.unaudit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.helper.datahandle.PurDataHandleArgs;
import kd.scm.common.helper.datahandle.TaskStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.opplugin.validator.SrmSupplierRegRejectValidator;
import kd.scm.srm.opplugin.validator.SrmSupplierRegUnAuditValidator;

public class SrmSupplierRegRejectOp extends AbstractOperationServicePlugIn {

    private static final Log LOG = LogFactory.getLog(SrmSupplierRegRejectOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields added here are loaded with each entity, so auditstatus and status hold stored
        // values when the later hook reads and sets them.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("name");
        fieldKeys.add("org");
        fieldKeys.add("auditstatus");
        fieldKeys.add("status");
        fieldKeys.add("supplier");
        fieldKeys.add("email");
        fieldKeys.add("phone");
        fieldKeys.add("bizpartner");
        fieldKeys.add("biztype");
        fieldKeys.add("auditopinion");
        fieldKeys.add("executeresult");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // queryOne returns null when no setting matches, and then the whole loop is skipped.
        // Otherwise its id becomes the task config id of every dispatched record.
        DynamicObject config = QueryServiceHelper.queryOne("pbd_srmdatasetting", "id",
                new QFilter[] {new QFilter("number", "=", "srmregsupreject")});
        if(config != null){
            Long configId = config.getLong("id");

            for (DynamicObject data : dataEntities) {
                // The enum value is on the left of equals, so a null auditstatus also takes this
                // branch rather than throwing.
                if (!SrmSupplierStatusEnum.AUDIT.getValue().equals(data.getString("auditstatus"))) {
                    // The D and C codes are set directly on the entity, and recordAuditInfo then
                    // runs on that same object.
                    data.set("auditstatus", "D");
                    data.set("status", "C");
                    SrmCommonUtil.recordAuditInfo(data);
                }else{
                    PurDataHandleArgs purDataHandleArgs = new PurDataHandleArgs();
                    purDataHandleArgs.setTaskConfigId(configId);
                    // The key's string form is parsed as a long, so a non-numeric key throws here,
                    // outside doDispatchService's try block, and ends the loop. For example, key
                    // 1001 gives supId 1001 and sourceBillId "1001".
                    purDataHandleArgs.setSupId(Long.parseLong(data.getPkValue().toString()));
                    purDataHandleArgs.setSourceBillId(data.getPkValue().toString());
                    purDataHandleArgs.setSourceBillType("srmsupplierregreject");
                    // executeresult names the field on the source bill that receives the service's
                    // result; it is also one of the prepared fields.
                    purDataHandleArgs.setSourceBillResultFiled("executeresult");
                    purDataHandleArgs.setSourceBillkey("srm_supplierreg");

                    SerializationUtils.toJsonString(purDataHandleArgs);
                    // doDispatchService catches the exception itself, so one failed record does
                    // not stop the records after it.
                    doDispatchService(purDataHandleArgs);
                }

            }
        }
    }

    /**
     * Calls the pbd data-handle service with the args as JSON. Any exception is caught, logged and
     * not rethrown, so the operation carries on. The failure is recorded only on the newest handle
     * result, if one exists.
     */
    private void doDispatchService(PurDataHandleArgs purDataHandleArgs){
        try {
            String args = SerializationUtils.toJsonString(purDataHandleArgs);
            DispatchServiceHelper.invokeBizService("scm", "pbd", "PurDataHandleService", "doPurDataHandle", new Object[] {args});
        } catch (Exception e2) {
            LOG.error("PurDataHandleService.doPurDataHandle failed", e2);
            // 任务执行超时，改为运行失败，编辑保存
            DynamicObject[] resultObjs = getResultObj(purDataHandleArgs);
            // resultObjs is null when sourceBillId is blank. The load is ordered newest first with
            // a limit of 1, so index 0 is the latest result.
            if (resultObjs != null && resultObjs.length > 0) {
                DynamicObject result = resultObjs[0];
                DynamicObjectCollection entrys = result.getDynamicObjectCollection("entryentity");
                DynamicObject doingEntry = null;
                // The first DOING or FAIL entry wins and ends the scan; until then, the first
                // NOSTART entry is kept. For [NOSTART, DOING], DOING is chosen at the second step;
                // for [NOSTART, NOSTART], the first entry is chosen.
                for (DynamicObject entry : entrys) {
                    String status = entry.getString("substatus");
                    if (TaskStatusEnum.TASK_DOING.getValue().equals(status) || TaskStatusEnum.TASK_FAIL.getValue().equals(status)) {
                        doingEntry = entry;
                        break;
                    }
                    if (doingEntry == null && TaskStatusEnum.TASK_NOSTART.getValue().equals(entry.getString("substatus"))) {
                        doingEntry = entry;
                    }
                }
                // If no entry has any of the three statuses, the last entry is used. An empty
                // collection leaves nothing to mark.
                if (doingEntry == null && !entrys.isEmpty()) {
                    doingEntry = entrys.get(entrys.size() - 1);
                }
                if (doingEntry != null) {
                    doingEntry.set("substatus", TaskStatusEnum.TASK_FAIL.getValue());
                    doingEntry.set("detail", ResManager.loadKDString("任务执行超时，请点击重试。", "SrmSupplierRegRejectOp_0", "scm-srm-opplugin", new Object[0]));
                }
                // The save runs even when no entry was changed.
                SaveServiceHelper.save(new DynamicObject[] {result});
            }
        }
    }

    /**
     * Builds the filter from the bill id, plus the bill type when it is not blank. A blank id
     * returns null without querying. For id "1001" and type "srmsupplierregreject", the result is
     * at most one pbd_schandleresult row, the newest.
     */
    private DynamicObject[] getResultObj(PurDataHandleArgs args) {
        String sourceBillId = args.getSourceBillId();
        String sourceBillType = args.getSourceBillType();
        QFilter qf = new QFilter("sourcebillid", "=", sourceBillId);
        if (StringUtils.isNotBlank(sourceBillType)) {
            qf.and("sourcebilltype", "=", sourceBillType);
        }
        if (StringUtils.isNotBlank(sourceBillId)) {
            return BusinessDataServiceHelper.load(
                "pbd_schandleresult", "id,status,context,entryentity.subtask,entryentity.substatus,entryentity.detail", new QFilter[] {qf},
                    "createtime desc", 1);
        }
        return null;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Both the reject validator and the un-audit validator are registered, so records go
        // through both checks.
        e.addValidator(new SrmSupplierRegRejectValidator());
        e.addValidator(new SrmSupplierRegUnAuditValidator());
    }
}
