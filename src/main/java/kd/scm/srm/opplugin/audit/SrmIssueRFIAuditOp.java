/*
 * Runs when an RFI inquiry is published. Before the transaction, it fills an empty mail validity
 * with the end of the current day plus seven days. After the transaction, it creates supplier
 * registration bills for the published rows and sends emails. The mail helper receives a map from
 * supplier name to registration id, built by querying adm_supplierreg by the collected names, so
 * registration has to come before that lookup.
 */
package kd.scm.srm.opplugin.audit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.srm.common.SrmAddSupplierRegUtil;
import kd.scm.srm.common.SrmSendEmailUtil;

/** RFI询价发布提交
 * */
public class SrmIssueRFIAuditOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(SrmIssueRFIAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // suppliername and mailvalidity are read or written by the hooks below, so they must be in
        // the loaded field set together with the other keys.
        e.getFieldKeys().add("required");
        e.getFieldKeys().add("rficontent");
        e.getFieldKeys().add("suppliername");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("linkman");
        e.getFieldKeys().add("email");
        e.getFieldKeys().add("phone");
        e.getFieldKeys().add("mailvalidity");

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        for (DynamicObject bill : dataEntities) {
            // 询价发布提交时，邮件有效时间默认值：询价发布当前日期的24:00点，再加7天
            if (Objects.isNull(bill.get("mailvalidity"))) {
                bill.set("mailvalidity", DateUtil.addDays(DateUtil.formatEndDate(TimeServiceHelper.now()), 7));
            }
        }
    }
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // 询价RFI单发布时，同时产生供应商注册单据并发送邮件

        List<String> nameList = new ArrayList<>(10);

        // Each bill's id is wrapped as a selected list row, so the registration helper receives
        // the bills both as entities and as a selection.
        ListSelectedRowCollection listSelected = new ListSelectedRowCollection();
        for (DynamicObject bill : dataEntities) {
            String name = bill.getString("suppliername");
            nameList.add(name);
            ListSelectedRow listSelectedRow = new ListSelectedRow();
            listSelectedRow.setPrimaryKeyValue(bill.getLong("id"));
            listSelected.add(listSelectedRow);
        }
        SrmAddSupplierRegUtil.addSupplierReg(dataEntities, listSelected);
        // Called after addSupplierReg so that registrations created in that call are found by
        // name.
        Map<String, Long> ids = getSupplierRegId(nameList);
        SrmSendEmailUtil.sendEmail(dataEntities, ids);
     }

    /**
     * Builds a map from supplier registration name to id for the given names. Names with no
     * registration are absent from the map. If two registrations share a name, the one read last
     * overwrites the earlier one.
     */
    private Map<String, Long> getSupplierRegId(List<String> nameList) {
        Map<String,Long> billIdsMap = new HashMap<>(16);
        DynamicObjectCollection supplierRegs = QueryServiceHelper.query("adm_supplierreg",
                "id,name", new QFilter[]{new QFilter("name", "in", nameList)});
        if (!supplierRegs.isEmpty()) {
            for (DynamicObject dyo : supplierRegs) {
                String name = dyo.getString("name");
                Long id = dyo.getLong("id");
                billIdsMap.put(name, id);
            }
        }
        return billIdsMap;
    }
}
