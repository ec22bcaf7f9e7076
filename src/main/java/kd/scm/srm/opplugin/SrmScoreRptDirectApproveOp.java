/*
 * Directly approves or rejects score reports. Each report is first marked in a shared app cache
 * under a per-report distributed lock, so a report that is already marked is left out. The
 * remaining reports are grouped by taskbillid, and each group is handled under a lock on that plan
 * id. Handling runs sendapprovemsg, feeds a result map through the review and approve handlers,
 * and, if the result is still "agree", runs synsupgrade. It then flags the group plan as ready for
 * summary calculation once all of its plans and reports qualify.
 */
package kd.scm.srm.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmEvaPlanStatusEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.srm.service.list.SrmScoreRptListService;

public final class SrmScoreRptDirectApproveOp extends AbstractOperationServicePlugIn {

    /**
     * Shared cache region holding the per-report markers, keyed by the same lock path used for the
     * report lock.
     */
    protected IAppCache scoredirectapprove = AppCache.get("scoredirectapprove");
    /**
     * Created on first use by getServiceRpt and reused afterwards.
     */
    private SrmScoreRptListService srmScoreRptListService;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("taskbillid");
        e.getFieldKeys().add("bizstatus");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Maps plan id to report primary keys. A plan appears here only once at least one of its
        // reports received a new marker.
        Map<Long, List<Object>> reportMap = new HashMap<>(16);
        for (DynamicObject data : dataEntities) {
            long taskbillid = data.getLong("taskbillid");
            long id = data.getLong("id");
            // A fresh list is stored in the map only when the marker check below adds a key to it.
            List<Object> pkList = reportMap.get(taskbillid);
            if (pkList == null) {
                pkList = new ArrayList<>(10);
            }
            // Each report id gets a marker with a timeout of 10, checked and set under a lock on the
            // report. A report that is already marked is skipped without any message.
            String lockKey = "/scm/srm/opplugin/directapprove/" + id;
            DLock idLock = DLock.create(lockKey);
            idLock.lock();
            try {
                String marker = scoredirectapprove.get(lockKey, String.class);
                if (!"1".equals(marker)) {
                    scoredirectapprove.put(lockKey, "1", 10);
                    pkList.add(data.getPkValue());
                    reportMap.put(taskbillid, pkList);
                }
            } finally {
                idLock.unlock();
            }
        }

        for (Map.Entry<Long, List<Object>> entry : reportMap.entrySet()) {
            Long taskbillid = entry.getKey();
            List<Object> pkList = entry.getValue();
            // Lock on the plan id so that handling of reports from the same plan does not overlap
            // between concurrent operations.
            String lockKey = "/scm/srm/opplugin/directapprove/" + taskbillid;
            DLock lock = DLock.create(lockKey);
            lock.lock();
            try {
                String operationKey = e.getOperationKey();
                handleScoreRptDirectApprove(pkList,operationKey);
            } finally {
                lock.unlock();
            }
        }
    }

    private void handleScoreRptDirectApprove(List<Object> pkList,String operationKey) {
        // cfmOption comes from the caller's operation variables and stays an empty string when
        // absent.
        Map<String, String> variables = operateOption.getVariables();
        String cfmOption = "";
        if (variables.containsKey("cfmOption")) {
            cfmOption = operateOption.getVariableValue("cfmOption");
        }

        HashMap<String, Object> returnData = new HashMap<>(16);
        returnData.put("cfmOption", cfmOption);
        // The operation key "directapprove_exec" yields "agree"; any other key yields "reject".
        if(operationKey.equals("directapprove_exec")){
            returnData.put("result", "agree");
        }else{
            returnData.put("result", "reject");
        }


        SrmScoreRptListService serviceRpt = getServiceRpt();
        OperateOption option = OperateOption.create();
        // ishasright is set to "true" for both nested operations, and each call receives its own
        // copy of the option.
        option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        Object[] primaryKeyValues = pkList.toArray(new Object[pkList.size()]);
        // sendapprovemsg runs on all keys of the group before any return-data handling.
        CommonUtil.check(OperationServiceHelper.executeOperate("sendapprovemsg",  "srm_scorerpt", primaryKeyValues, option.copy()));

        // Review handling runs before approve handling on the same map, and "result" is read again
        // afterwards. The follow-up step therefore depends on the map's value after both handlers.
        serviceRpt.dealReviewReurnData(returnData, primaryKeyValues, true);
        serviceRpt.dealApproveReurnData(returnData, primaryKeyValues, true);
        Object result = returnData.get("result");
        if (Objects.nonNull(result) && "agree".equals(result.toString())) {
            CommonUtil.check(OperationServiceHelper.executeOperate("synsupgrade", "srm_scorerpt", primaryKeyValues,option.copy()));
            // Only the agree path writes back the group plan status.
            writeBackGroupEvaPlanCalStatus(pkList);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    /**
     * Creates the service lazily on first call and returns the same instance on later calls.
     */
    protected SrmScoreRptListService getServiceRpt() {
        if (Objects.isNull(srmScoreRptListService)) {
            srmScoreRptListService = new SrmScoreRptListService();
            return srmScoreRptListService;
        }
        return srmScoreRptListService;
    }


    /**
     * Finds the plan of the given reports and, if that plan belongs to a group plan, re-evaluates
     * the group's calculation flag.
     */
    private void writeBackGroupEvaPlanCalStatus(List<Object> pkList) {
        if (pkList == null || pkList.isEmpty()) {
            return;
        }
        // Only the first key is looked up, since every key in one list shares the same taskbillid
        // by construction.
        DynamicObject curBill = QueryServiceHelper.queryOne("srm_scorerpt", "id,taskbillid", new QFilter[] { new QFilter("id", QCP.equals, pkList.get(0)) });
        long taskbillid = curBill.getLong("taskbillid");
        DynamicObject srm_evaplan = QueryServiceHelper.queryOne("srm_evaplan", "id,groupevaplanno", new QFilter[] { new QFilter("id", QCP.equals, taskbillid) });
        if (srm_evaplan == null) {
            srm_evaplan = QueryServiceHelper.queryOne("srm_evaplan_batch",
                    "id,groupevaplanno", new QFilter[] { new QFilter("id", QCP.equals, taskbillid) });
        }
        if (srm_evaplan != null) {
            Long groupevaplanno = srm_evaplan.getLong("groupevaplanno");
            // A groupevaplanno of null or 0 means the plan has no group, so nothing is written.
            if (groupevaplanno != null && groupevaplanno != 0) {
                this.writeBackGroupEvaPlanCalStatus(groupevaplanno);
            }
        }
    }


    /**
     * Sets cansumcalculate to "1" on the group plan only when every one of its plans is past the
     * TOBESTART and TOBEPUSH states and every report of those plans has bizstatus "G" or "Z".
     */
    private void writeBackGroupEvaPlanCalStatus(Long groupevaplanno) {
        DynamicObjectCollection srm_evaplan = QueryServiceHelper.query("srm_evaplan", "id,bizstatus,groupevaplanno", new QFilter[] { new QFilter("groupevaplanno", QCP.equals, groupevaplanno) });
        // The batch table is queried only when srm_evaplan has no plan in this group.
        if (srm_evaplan == null || srm_evaplan.isEmpty()) {
            srm_evaplan = QueryServiceHelper.query("srm_evaplan_batch",
                    "id,bizstatus,groupevaplanno", new QFilter[] { new QFilter("groupevaplanno", QCP.equals, groupevaplanno) });
        }
        Set<Long> evaplanIds = new HashSet<>(16);
        boolean canSumCalculate = true;
        for (DynamicObject evaplan : srm_evaplan) {
            String bizstatus = evaplan.getString("bizstatus");
            if (SrmEvaPlanStatusEnum.TOBESTART.toString().equals(bizstatus) || SrmEvaPlanStatusEnum.TOBEPUSH.toString().equals(bizstatus)) {
                canSumCalculate = false;
            }
            long evaplanId = evaplan.getLong("id");
            evaplanIds.add(evaplanId);
        }
        // Example: report statuses G, Z and C make the third report clear the flag and stop the
        // loop.
        DynamicObjectCollection srm_scorerpt = QueryServiceHelper.query("srm_scorerpt", "id,bizstatus", new QFilter[] { new QFilter("taskbillid", "in", evaplanIds) });
        for (DynamicObject scorerpt : srm_scorerpt) {
            String bizstatus = scorerpt.getString("bizstatus");
            if (!"G".equals(bizstatus) && !"Z".equals(bizstatus)) {
                canSumCalculate = false;
                break;
            }
        }
        if (canSumCalculate) {
            DynamicObject groupevaplan = BusinessDataServiceHelper.loadSingle("srm_groupevaplan", "id,billno,billstatus,cansumcalculate", new QFilter[] { new QFilter("id", QCP.equals, groupevaplanno) });
            groupevaplan.set("cansumcalculate", "1");
            SaveServiceHelper.save(new DynamicObject[] { groupevaplan });
        }
    }
}
