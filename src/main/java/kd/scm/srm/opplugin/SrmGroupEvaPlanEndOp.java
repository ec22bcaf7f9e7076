/*
 * Terminates a group evaluation plan. When the "reject" operation finishes, each selected group
 * plan's linked evaluation plans get business status Z, and their score bills get the ended
 * status. Plans and score bills are stamped with the current user, the current time and the group
 * plan's cfmopinion text. onPreparePropertys loads the fields that are read and written here, and
 * endOperationTransaction walks the selected plans. The two endAllScoreStatus overloads handle
 * first the linked plans and then their score bills.
 */
package kd.scm.srm.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmScoreStatusEnum;

/**
 *@Description 集团评估计划中终止操作，将其下评估计划状态置为终止，绩效评估单据状态置为结束
 */
public final class SrmGroupEvaPlanEndOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        //加载字段
        List<String> fieldKeys = e.getFieldKeys();
        // These fields are added to the data packet so that endOperationTransaction can read the
        // opinion and write the terminator and the termination time.
        fieldKeys.add("id");
        fieldKeys.add("cfmopinion");
        fieldKeys.add("terminater");
        fieldKeys.add("terminatedate");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        //若进行终止操作
        if (StringUtils.equals(operationKey, "reject")) {
            //获取单据
            DynamicObject objs[] = e.getDataEntities();
            for (DynamicObject obj : objs) {
                long groupPlanId = obj.getLong("id");
                String termination = obj.getString("cfmopinion");
                // Linked plans and score bills are ended and saved first; the group plans are
                // saved afterwards, once for all selected rows.
                endAllScoreStatus(groupPlanId, termination);
                //设置终止人与终止时间
                obj.set("terminater",RequestContext.get().getCurrUserId());
                obj.set("terminatedate",TimeServiceHelper.now());
                obj.set("cfmopinion",termination);
            }
            SaveServiceHelper.save(objs);
        }
    }
    /**@Description 通过集团评估计划编码id设置其下所有评估计划为终止，对应绩效评估单据为结束
     * @param groupEvaId 集团评估计划编码id
     */
    private void endAllScoreStatus(Long groupEvaId, String termination) {
        //根据集团计划编码id查询所有子计划
        QFilter qFilter = new QFilter("groupevaplanno.id", QCP.equals, groupEvaId);
        DynamicObject evaPlans[] = BusinessDataServiceHelper.load("srm_evaplan", "id,billno,billstatus,bizstatus,cfmstatus,terminater,terminatedate,termination", new QFilter[]{qFilter});
        // Linked plans are looked up in srm_evaplan first, and srm_evaplan_batch is tried only
        // when none are found there. A group plan's children therefore come from one of the two
        // entities, never both.
        if(evaPlans == null || evaPlans.length == 0){
            evaPlans = BusinessDataServiceHelper.load("srm_evaplan_batch", "id,billno,billstatus,bizstatus,cfmstatus,terminater,terminatedate,termination", new QFilter[]{qFilter});
        }
        if(evaPlans == null || evaPlans.length == 0){
            // No linked plans means there are no score bills to end either.
            return;
        }
        Set<Long> evaPlanIdSet = new  HashSet<>(16);
        for(DynamicObject evaPlan : evaPlans){
            evaPlan.set("bizstatus","Z");
            evaPlan.set("terminater",RequestContext.get().getCurrUserId());
            evaPlan.set("terminatedate",TimeServiceHelper.now());
            evaPlan.set("termination",termination);
            long id = evaPlan.getLong("id");
            evaPlanIdSet.add(id);
        }
        // The id set cannot be empty here because at least one plan was loaded; score bills are
        // matched to plans through taskbillid.
        DynamicObject scoreBills[] = BusinessDataServiceHelper.load("srm_score", "id,billno,billstatus,bizstatus,cfmstatus,terminater,terminatedate,termination", new QFilter[]{new QFilter("taskbillid",QCP.in,evaPlanIdSet)});
        //将子计划对应的所有绩效评估单据状态设置为结束
        endAllScoreStatus(scoreBills, termination);
        SaveServiceHelper.save(evaPlans);
    }

    /**
     *@Description 将子计划对应的所有绩效评估单据状态设置为结束
     * @param scoreObjs 绩效评估数据包
     */
    private void endAllScoreStatus(DynamicObject[] scoreObjs,String termination) {
        for(DynamicObject scoreObj : scoreObjs){
            // bizstatus and cfmstatus both receive the same ended value.
            scoreObj.set("bizstatus", SrmScoreStatusEnum.ENDED.getValue());
            scoreObj.set("cfmstatus", SrmScoreStatusEnum.ENDED.getValue());
            scoreObj.set("terminater",RequestContext.get().getCurrUserId());
            scoreObj.set("terminatedate",TimeServiceHelper.now());
            scoreObj.set("termination",termination);
        }
        SaveServiceHelper.save(scoreObjs);
    }

}
