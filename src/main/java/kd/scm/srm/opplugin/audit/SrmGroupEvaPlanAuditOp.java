/*
 * Audit operation plugin for group evaluation plans that, before the audit transaction runs,
 * pushes each plan into lower-level evaluation plans and, for some push modes, releases those new
 * bills at once. beforeExecuteOperationTransaction picks the push operation and target entity from
 * the plan's type and skips plans that already have targets. It then runs the push and, on
 * failure, cancels the audit with the push errors. For types 2 and 4 it queries the created
 * targets and calls pushSrmScoreTask on each, which runs submit, audit, pushandsave and sendmsg in
 * that order and only logs any error.
 */
package kd.scm.srm.opplugin.audit;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * @功能描述：集团评估计划审核插件
 */
public final class SrmGroupEvaPlanAuditOp extends AbstractOperationServicePlugIn {
    /**
     * Logger for push and release failures; a release failure is only recorded here and does not
     * cancel the audit.
     */
    private Log log = LogFactory.getLog(this.getClass().getName());

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 添加属性
        List<String> keys = e.getFieldKeys();
        keys.add("bizstatus");
        keys.add("billdate");
        keys.add("finishdate");
        keys.add("datefrom");
        keys.add("dateto");
        keys.add("scheme");
        keys.add("entryentity"); // 评估供应商分录
        keys.add("entry_scorer.seq"); // 评估人信息分录序号
        keys.add("entryentity.supplier"); // 供应商
        keys.add("entry_scorer"); // 评估人信息分录
        keys.add("entry_scorer.indexclass"); // 指标类别
        keys.add("entry_scorer.scorer"); // 评估人
        keys.add("entry_scorer.scorerweight"); // 评估分数权重
        keys.add("evamethod"); // 评估方式
        keys.add("entryentity.subentryentity"); // 物料分录明细
        keys.add("category"); // 评估类别
        keys.add("evatype"); // 评估类型
        keys.add("type"); // 评估下推方式
        keys.add("name"); // 评估计划名称
        keys.add("entryentity.subentryentity.material"); // 物料

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 获取的原来的参数
        DynamicObject[] dataEntities = e.getDataEntities();

        // Each group plan is pushed on its own. The first failure cancels the audit and stops the
        // loop, but bills pushed earlier in it have already had their push run, so a plan whose
        // bills were pushed already is not pushed or released again when it is audited again.
        for (DynamicObject data : dataEntities) {
            // Example: type 1 pushes to srm_evaplan with pushandsave and stops. Type 2 does the
            // same and then releases each new plan. Type 3 pushes to srm_evaplan_batch with
            // pushandsavenewplan. Type 4 pushes to srm_evaplan_batch and then releases each new
            // batch plan.
            String type = data.getString("type");// 集团评估计划下推方式 1 下推 2 下推并生成下层单据 3 生成下一层单据 4 将本单据下推到多个组织，并为各组织生成单据并下达任务

            // 下推操作
            String pushOp = "pushandsave";

            // 目标单据名称
            String targetBillName = "srm_evaplan";

            // 目标单据查询字段
            String selectFields = "id,billno,name";
            if (type.equals("3") || type.equals("4")) { // 生成下一层单据 下推到批量评估计划
                pushOp = "pushandsavenewplan";
                targetBillName = "srm_evaplan_batch";
            }
            // Targets are linked back to the group plan through groupevaplanno.id, the same filter
            // used after the push to find the created bills.
            if (QueryServiceHelper.exists(targetBillName, new QFilter[] {new QFilter("groupevaplanno.id", "=", data.getLong("id"))})) {
                continue;
            }
            // 下推前的集团评估计划
            OperationResult operationResult =
                            OperationServiceHelper.executeOperate(pushOp, "srm_groupevaplan", new DynamicObject[] {data}, null);
            long id = data.getLong("id");
            String name = data.getString("name");
            if (!operationResult.isSuccess()) {//下推操作失败
                log.info("集团评估计划审核后下推" + pushOp + "失败" + name);
                // The cancel message is the push's error info, or a fixed localized text when the
                // result carries none.
                e.setCancel(true);
                String msg = "";
                if (operationResult.getAllErrorOrValidateInfo() != null) {// 错误信息
                    msg = operationResult.getAllErrorOrValidateInfo().toString();
                    // The first and last characters of the error info's string form are dropped,
                    // keeping only the messages between them.
                    msg = msg.substring(1);
                    msg = msg.substring(0, msg.length() - 1);
                } else {// 服务端错误
                    msg = ResManager.loadKDString("集团评估计划审核后下推评估计划失败，请联系系统管理员排查原因。", "SrmGroupEvaPlanAuditOp_1", "scm-srm-opplugin", new Object[] {});
                }
                e.setCancelMessage(msg);
                return;
            }
            // 下推后的目标单据
            DynamicObjectCollection targetBills =
                            QueryServiceHelper.query(targetBillName, selectFields, new QFilter[] {new QFilter("groupevaplanno.id", "=", id)});
            // Only types 2 and 4 release the targets. The query returns every target linked to
            // this plan, so each bill the push created is processed.
            if (type.equals("2") || type.equals("4")) {
                // 对每个下游评估计划单执行下达任务：提交==》审核==》生成评估计画=》向评委发送消息
                for (DynamicObject targetBill : targetBills) {
                    pushSrmScoreTask(targetBillName, targetBill.getLong("id"));
                }
            }
        }
    }

    /**
     * 下达任务：提交==》审核==》生成评估计画=》向评委发送消息
     * 
     * @param targetBillName 单据名,srm_evaplan目标单据或者srm_evaplan_batch目标单据
     * @param pk 单据PK
     */
    private void pushSrmScoreTask(String targetBillName, Object pk) {
        // One option set is shared by all four operations, so each of them runs with the same
        // flags.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreValidation", String.valueOf(true));// 忽略提交校验
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("skipCheckDataPermission", String.valueOf(true));// 跳过权限校验
        option.setVariableValue("WF", String.valueOf(false));

        OperationResult submitOperationResult =
                        OperationServiceHelper.executeOperate("submit", targetBillName, new Object[] {pk}, option);
        // Each step runs only when the one before it succeeded. The first failure is logged with
        // its errors and message and the remaining steps are skipped, while the group audit
        // carries on.
        if (submitOperationResult.isSuccess()) {
            // 审核
            OperationResult auditOperationResult =
                            OperationServiceHelper.executeOperate("audit", targetBillName, new Object[] {pk}, option);
            if (auditOperationResult.isSuccess()) {
                // 生成评估计划到各组织
                OperationResult pushOperationResult =
                                OperationServiceHelper.executeOperate("pushandsave", targetBillName, new Object[] {pk}, option);
                if (!pushOperationResult.isSuccess()) {
                    log.info("下推评估计划单后下达失败" + pushOperationResult.getAllErrorOrValidateInfo() + pushOperationResult.getMessage());
                } else {
                    // 向评委发送信息
                    OperationResult sendMsgOperationResult =
                                    OperationServiceHelper.executeOperate("sendmsg", targetBillName, new Object[] {pk}, option);
                    if (!sendMsgOperationResult.isSuccess()) {
                        log.info("下达后给评委发送消息失败" + sendMsgOperationResult.getAllErrorOrValidateInfo() + sendMsgOperationResult.getMessage());

                    }
                }
            } else {
                log.info("下推评估计划单后审核失败" + auditOperationResult.getAllErrorOrValidateInfo() + auditOperationResult.getMessage());

            }
        } else {
            log.info("下推评估计划单后提交失败" + submitOperationResult.getAllErrorOrValidateInfo() + submitOperationResult.getMessage());

        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    }

}
