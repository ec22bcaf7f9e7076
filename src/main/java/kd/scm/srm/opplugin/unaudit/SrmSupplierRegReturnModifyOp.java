/*
 * Sends supplier registration records back for rework. At the start of the operation's transaction
 * it reads the data-setting row numbered "srmregsupreturnmodification", and does nothing if that
 * row is absent. A record not in the AUDIT state gets INITIAL as its auditstatus and "A" as its
 * status, and its audit info is recorded. An audited record is sent to the pbd data-handle service
 * with source bill type "srmsupplierregreturnmodify". If the service call fails, the newest handle
 * result for the bill is updated and saved. One validator is registered.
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
import kd.scm.srm.opplugin.validator.SrmSupplierRegReturnModifyValidator;

/**
 * 退回整改
 */
public class SrmSupplierRegReturnModifyOp extends AbstractOperationServicePlugIn {

    private static final Log LOG = LogFactory.getLog(SrmSupplierRegReturnModifyOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the fields this plugin reads and changes, including auditstatus, status and
        // executeresult.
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
        // This work runs in beginOperationTransaction, so both the in-place changes and the remote
        // calls happen inside the operation's transaction.
        DynamicObject[] dataEntities = e.getDataEntities();

        DynamicObject config = QueryServiceHelper.queryOne("pbd_srmdatasetting", "id",
                new QFilter[] {new QFilter("number", "=", "srmregsupreturnmodification")});
        // With no matching setting, every record is left as it is, whatever its audit state.
        if(config != null){
            Long configId = config.getLong("id");

            for (DynamicObject data : dataEntities) {
                // A null auditstatus fails the equals check and is reset locally, the same way as
                // any other non-audited value.
                if (!SrmSupplierStatusEnum.AUDIT.getValue().equals(data.getString("auditstatus"))) {
                    data.set("auditstatus", SrmSupplierStatusEnum.INITIAL.getValue());
                    data.set("status", "A");
                    SrmCommonUtil.recordAuditInfo(data);
                }else{
                    PurDataHandleArgs purDataHandleArgs = new PurDataHandleArgs();
                    purDataHandleArgs.setTaskConfigId(configId);
                    // The primary key's text must parse as a long. Its text form is also reused as
                    // the source bill id that getResultObj filters on.
                    purDataHandleArgs.setSupId(Long.parseLong(data.getPkValue().toString()));
                    purDataHandleArgs.setSourceBillId(data.getPkValue().toString());
                    purDataHandleArgs.setSourceBillType("srmsupplierregreturnmodify");
                    purDataHandleArgs.setSourceBillResultFiled("executeresult");
                    purDataHandleArgs.setSourceBillkey("srm_supplierreg");

                    // Each audited record triggers a separate, synchronous call. An exception is
                    // handled inside doDispatchService and does not reach this loop.
                    doDispatchService(purDataHandleArgs);
                }
            }
        }
    }

    /**
     * Exceptions from the service call are logged and not rethrown. The newest handle result, if
     * any, gets one entry set to substatus 3 with a timeout-and-retry detail.
     */
    private void doDispatchService(PurDataHandleArgs purDataHandleArgs){
        try {
            String args = SerializationUtils.toJsonString(purDataHandleArgs);
            DispatchServiceHelper.invokeBizService("scm", "pbd", "PurDataHandleService", "doPurDataHandle", new Object[] {args});
        } catch (Exception e2) {
            LOG.error("PurDataHandleService.doPurDataHandle failed", e2);
            // 任务执行超时，改为运行失败，编辑保存
            DynamicObject[] resultObjs = getResultObj(purDataHandleArgs);
            // The result is null when the bill id is blank and empty when nothing matches; in both
            // cases nothing is saved.
            if (resultObjs != null && resultObjs.length > 0) {
                DynamicObject result = resultObjs[0];
                DynamicObjectCollection entrys = result.getDynamicObjectCollection("entryentity");
                DynamicObject doingEntry = null;
                // Picks the first DOING or FAIL entry. If there is none, it picks the first
                // NOSTART entry. For [NOSTART, FAIL], the FAIL entry is picked.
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
                // If no entry has a recognised status, the last entry is marked.
                if (doingEntry == null && !entrys.isEmpty()) {
                    doingEntry = entrys.get(entrys.size() - 1);
                }
                if (doingEntry != null) {
                    doingEntry.set("substatus", TaskStatusEnum.TASK_FAIL.getValue());
                    doingEntry.set("detail", ResManager.loadKDString("任务执行超时，请点击重试。", "SrmSupplierRegReturnModifyOp_1", "scm-srm-opplugin", new Object[0]));
                }
                // The whole result object is saved, even when no entry was changed.
                SaveServiceHelper.save(new DynamicObject[] {result});
            }
        }
    }

    /**
     * The bill type narrows the filter only when it is not blank. "createtime desc" with a limit
     * of 1 returns at most the newest matching handle result.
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
                    "pbd_schandleresult",
                "id,status,context,entryentity.subtask,entryentity.substatus,entryentity.detail", new QFilter[] {qf},
                "createtime desc", 1);
        }
        return null;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Only the return-modify validator runs before this operation.
        e.addValidator(new SrmSupplierRegReturnModifyValidator());
    }
}
