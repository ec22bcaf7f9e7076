/*
 * Audit plugin for help documents that limits registration-agreement documents, those with biztype
 * 2, to three enabled at a time. Before the audit transaction, it counts the agreements among the
 * valid entities and cancels when there are more than three. Otherwise it queries agreements that
 * are already audited and enabled, and cancels when both counts together pass three.
 * onPreparePropertys loads status and biztype so the filter can read biztype.
 */
package kd.scm.srm.opplugin.audit;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

public class SrmHelpAuditOp extends AbstractOperationServicePlugIn {
    private static Log log = LogFactory.getLog(SrmHelpAuditOp.class);
    /**
     * The biztype code that marks a registration agreement; it is compared as a string both
     * against the entities and in the query.
     */
    public static final String GVRPTYPE = "2";//注册协议类型

    /**
     * 初始化属性
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("status");
        fieldKeys.add("biztype");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<ExtendedDataEntity> agreementEntities = e.getValidExtDataEntities().stream().filter(x -> GVRPTYPE.equals(x.getValue("biztype"))).collect(Collectors.toList());
        /**
         * 本次审核的注册协议类型数据大于三条时取消
         */
        if (!CollectionUtils.isEmpty(agreementEntities) && agreementEntities.size() > 3) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("注册协议类型的文档最多只能启用三篇。", "SrmHelpAuditOp_1", "scm-srm-opplugin", new Object[0]));
            return;
        }
        /**
         * 查询其他已审核且启用的注册协议
         */
        QFilter qFilter = new QFilter("biztype", "=", GVRPTYPE)
                .and("status", "=", "1")
                .and("id", "not in", e.getValidExtDataEntities().get(0).getBillPkId())
                .and("billstatus", "=", BillStatusEnum.AUDIT.getVal());

        DynamicObjectCollection enabledAgreements = QueryServiceHelper.query("srm_srmhelp", "id,biztype,billstatus,status", new QFilter[]{qFilter});
        // Example: two agreements in this audit plus two enabled ones already audited give four,
        // so the audit is cancelled. With none enabled, the batch alone, which is at most three
        // here, is accepted.
        if (!CollectionUtils.isEmpty(enabledAgreements) && enabledAgreements.size() + agreementEntities.size() > 3){
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadResFormat(ResManager.loadKDString("注册协议类型的文档最多只能启用三篇。", "SrmHelpAuditOp_1", "scm-srm-opplugin", new Object[0]),"SrmHelpEnableOp_1" , "scm-srm-opplugin", new Object[0]));
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

    }
}
