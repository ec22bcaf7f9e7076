package kd.scm.srm.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.SrmCommonUtil;

/**
 * 企业黑名单
 */
public class BlackEnterpriseUtil {
    /** 供应商生命周期状态：禁用且拉黑（同供应商生命周期升级） */
    private static final long SUPSTATUS_BLACK = 880835708355347456L;

    /**
     * 拉黑审核后：单据上的供应商及统一信用代码相同的供应商禁用并置为拉黑状态，其主数据供应商禁用
     */
    public static void auditUpdateSup(DynamicObject[] bills) {
        List<DynamicObject> suppliers = new ArrayList<>(8);
        List<DynamicObject> bdSuppliers = new ArrayList<>(8);
        for (DynamicObject bill : bills) {
            QFilter filter = new QFilter("id", "=", SrmCommonUtil.getPkValue(bill.getDynamicObject("supplier")));
            if (StringUtils.isNotBlank(bill.getString("number"))) {
                filter.or("societycreditcode", "=", bill.getString("number"));
            }
            for (DynamicObject supplier : BusinessDataServiceHelper.load("srm_supplier", "id,enable,supplier_status,supplier",
                    filter.toArray())) {
                supplier.set("enable", "0");
                supplier.set("supplier_status", SUPSTATUS_BLACK);
                suppliers.add(supplier);
                if (supplier.getDynamicObject("supplier") != null) {
                    DynamicObject bdSupplier = BusinessDataServiceHelper.loadSingle(supplier.getLong("supplier_id"), "bd_supplier", "id,enable");
                    bdSupplier.set("enable", "0");
                    bdSuppliers.add(bdSupplier);
                }
            }
        }
        SaveServiceHelper.save(suppliers.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(bdSuppliers.toArray(new DynamicObject[0]));
    }
}
