/*
 * After bills are deleted in the new access flow, this clears the node rows in qualification
 * approval bills that still point at those bills. endOperationTransaction collects the linked
 * aptitude exam ids and bill numbers from the deleted bills. It loads every approval bill tied to
 * those aptitude records and passes each one to setAccessnodeInfo, which blanks the matching node
 * rows. The approval bills are then saved in one batch, and this relies on aptitudeno and billno
 * being loaded in onPreparePropertys.
 */
package kd.scm.srm.opplugin.delete;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.SrmCommonUtil;

/**
 * 删除时，清除资格审批单中对应节点的单据信息
 *
 */
public class SrmNodeCommonDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("aptitudeno");
        fieldKeys.add("billno");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Nothing happens unless the new access flow is enabled.
        if (SrmCommonUtil.enableNewAccessFlow()) {
            DynamicObject[] dataEntities = e.getDataEntities();
            // The entity key of the first bill is used for the whole batch. It decides both
            // whether anything is done and which node rows count as a match.
            String entityKey = dataEntities[0].getDynamicObjectType().getName();
            // 单据关联的资质考核记录
            Set<Long> aptitudeIds = new HashSet<>(dataEntities.length);
            // 单据编号
            Set<String> billnos = new HashSet<>(dataEntities.length);
            // 如果是资质考核记录，不处理
            if (!"srm_aptitudeexam".equals(entityKey)
                    // 如果是资格审批单，不处理
                    && !"srm_supapprove".equals(entityKey)) {
                for (DynamicObject bill : dataEntities) {
                    DynamicObject aptitude = bill.getDynamicObject("aptitudeno");
                    // Bills with no linked aptitude record are skipped, so their numbers never
                    // reach the clearing step.
                    if (aptitude != null) {
                        String billno = bill.getString("billno");
                        Long aptitudeid = aptitude.getLong("id");
                        aptitudeIds.add(aptitudeid);
                        billnos.add(billno);
                    }
                }
            }
            // The set is empty when the deleted entity is an aptitude record or an approval bill,
            // or when no bill has a link; in that case nothing is queried or saved.
            if (!aptitudeIds.isEmpty()) {
                List<Long> approvePkIds = new ArrayList<Long>();
                QFilter qFilter = new QFilter("aptitudeno", "in", aptitudeIds);
                // Only ids are queried here. The full approval bills are then loaded with their
                // entries so they can be edited and saved.
                DynamicObjectCollection dynList = QueryServiceHelper.query("srm_supapprove", "id", qFilter.toArray());
                dynList.forEach(row -> approvePkIds.add(row.getLong("id")));
                DynamicObject[] supapproves = BusinessDataServiceHelper.load(approvePkIds.toArray(), EntityMetadataCache.getDataEntityType("srm_supapprove"));
                for (DynamicObject supapprove : supapproves) {
                    setAccessnodeInfo(supapprove, entityKey, billnos);
                }
                SaveServiceHelper.save(supapproves);
            }
        }
    }

    /**
     * @param supapprove 资格审批单对象
     * @param entityKey 唯一标识
     * @param billnos 被删除单据的单号
     */
    private void setAccessnodeInfo(DynamicObject supapprove, String entityKey, Set<String> billnos) {
        // Each approval bill has entries that hold node sub-entries. Every sub-entry is checked,
        // so more than one row in a bill can be cleared.
        DynamicObjectCollection spentrys = supapprove.getDynamicObjectCollection("entryentity");
        for (DynamicObject spentry : spentrys) {
            DynamicObjectCollection nodeentry = spentry.getDynamicObjectCollection("subentryentity");
            for (DynamicObject rowentry : nodeentry) {
                DynamicObject accessnode = rowentry.getDynamicObject("accessnode");
                // The row's business object id must equal the deleted bill's entity key. For
                // example, deleting bill number X001 of entity A clears a row holding X001 for
                // entity A but leaves a row holding X001 for entity B untouched.
                String objectnumber = accessnode.getString("bizobject_id");
                String nodebillno = rowentry.getString("nodebillno");
                if (StringUtils.isNotBlank(nodebillno) && billnos.contains(nodebillno)
                        && entityKey.equals(objectnumber)) {
                    // Once set to a single space, the bill number counts as blank, so the
                    // isNotBlank check stops this row from matching again.
                    rowentry.set("nodebillno", " ");
                    rowentry.set("nodestatus", "0");
                }

            }
        }
    }
}
