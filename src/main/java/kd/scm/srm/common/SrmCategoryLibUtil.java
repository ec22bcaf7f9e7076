/*
 * Keeps one srm_supcategory row per supplier, org, category and material. addToCategoryLib creates
 * or updates those rows from a bill's entry lines, and exitFromCategoryLib marks the valid rows of
 * exited orgs as quit with an expiry date. Both go through save, which stamps the modifier and
 * time and runs the entity's save operation rather than a plain save.
 */
package kd.scm.srm.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.enums.SrmCategoryEnum;

/**
 * 供应商品类库（srm_supcategory）：准入、品类变更写入，退出时失效；经品类库的保存操作保存（同步外部采购系统）
 */
public class SrmCategoryLibUtil {
    /** 退出后品类库行的状态：不再有效 */
    private static final String QUIT = "0";

    /**
     * 单据分录的品类/物料写入品类库：品类变更单取分录的变更后状态，准入单为有效
     */
    public static Map<String, Object> addToCategoryLib(String entity, long billId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entity);
        long supplierId = bill.getLong("supplier_id");
        long orgId = bill.getLong("org_id");
        List<DynamicObject> libRows = new ArrayList<>(8);
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            long categoryId = row.getLong("category_id");
            long materialId = row.getLong("material_id");
            // A row with neither category nor material is skipped. A row with only one of them is
            // keyed with 0 for the other.
            if (categoryId == 0L && materialId == 0L) {
                continue;
            }
            // Only category change bills take the row's status. For other bills the status stays
            // null and the library row becomes valid.
            String status = "srm_categorychg".equals(entity) ? row.getString("categorystatus") : null;
            // Looks up an existing row with the same supplier, org, category and material. If
            // several exist, only the first is updated.
            DynamicObject[] exists = BusinessDataServiceHelper.load("srm_supcategory", "id,auditstatus,modifier,modifytime",
                    new QFilter[]{new QFilter("supplier", "=", supplierId).and("org", "=", orgId)
                            .and("category", "=", categoryId).and("material", "=", materialId)});
            DynamicObject lib = exists.length > 0 ? exists[0] : null;
            // A new row gets the key fields, the line's category type and an effective date of
            // now, while an existing row keeps its own values for these.
            if (lib == null) {
                lib = BusinessDataServiceHelper.newDynamicObject("srm_supcategory");
                lib.set("supplier_id", supplierId);
                lib.set("org_id", orgId);
                lib.set("createorg_id", orgId);
                lib.set("category_id", categoryId);
                lib.set("material_id", materialId);
                lib.set("categorytype", row.getString("categorytype"));
                lib.set("effectdate", TimeServiceHelper.now());
            }
            // A blank status on a change bill row also falls back to valid.
            lib.set("auditstatus", StringUtils.isBlank(status) ? SrmCategoryEnum.VALID.getVal() : status);
            libRows.add(lib);
        }
        return save(libRows);
    }

    /**
     * 退出单：整体退出时单据组织及其下级组织、部分退出时勾选的退出组织，供应商的有效品类库行失效
     */
    public static Map<String, Object> exitFromCategoryLib(String entity, long billId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entity);
        List<Long> orgIds = new ArrayList<>(8);
        // Scope 1 takes the orgs that OrgUnitServiceHelper returns for the bill's org. Any other
        // scope takes the quitorg of each ticked row, and with no ticked rows the list stays
        // empty.
        if ("1".equals(bill.getString("scope"))) {
            orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("02", Collections.singletonList(bill.getLong("org_id")), true);
        } else {
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                if (row.getBoolean("isquit")) {
                    orgIds.add(row.getLong("quitorg_id"));
                }
            }
        }
        // Only rows that are still valid are loaded, so rows that already quit keep their earlier
        // expiry date.
        DynamicObject[] libRows = BusinessDataServiceHelper.load("srm_supcategory", "id,auditstatus,expirydate,modifier,modifytime",
                new QFilter[]{new QFilter("supplier", "=", bill.getLong("supplier_id")).and("org", "in", orgIds)
                        .and("auditstatus", "=", SrmCategoryEnum.VALID.getVal())});
        for (DynamicObject lib : libRows) {
            lib.set("auditstatus", QUIT);
            lib.set("expirydate", TimeServiceHelper.now());
        }
        List<DynamicObject> rows = new ArrayList<>(libRows.length);
        Collections.addAll(rows, libRows);
        return save(rows);
    }

    private static Map<String, Object> save(List<DynamicObject> libRows) {
        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("succed", Boolean.TRUE);
        // An empty list returns success without running the save operation.
        if (libRows.isEmpty()) {
            return resultMap;
        }
        for (DynamicObject lib : libRows) {
            // Every row is stamped with the current user and the current time before saving.
            lib.set("modifier_id", RequestContext.get().getCurrUserId());
            lib.set("modifytime", TimeServiceHelper.now());
        }
        OperateOption option = OperateOption.create();
        // ishasright set to true is passed as an operation variable, as in SrmApproveUtil.
        option.setVariableValue("ishasright", "true");
        OperationResult result = SaveServiceHelper.saveOperate("srm_supcategory", libRows.toArray(new DynamicObject[0]), option);
        // A failed operation turns succed false and passes on the operation's message.
        if (!result.isSuccess()) {
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", result.getMessage());
        }
        return resultMap;
    }
}
