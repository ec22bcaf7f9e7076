/*
 * For each approved blacklist bill, builds a filter that matches the bill's supplier by id and any
 * supplier with the bill's credit code. It passes that filter to the shared disable routine with
 * the blacklisted lifecycle status.
 */
package kd.scm.srm.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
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
        for (DynamicObject bill : bills) {
            QFilter filter = new QFilter("id", "=", SrmCommonUtil.getPkValue(bill.getDynamicObject("supplier")));
            // With a blank number only the id match remains, so a bill without a credit code never
            // disables other suppliers.
            if (StringUtils.isNotBlank(bill.getString("number"))) {
                filter.or("societycreditcode", "=", bill.getString("number"));
            }
            SrmApproveUtil.disableSuppliers(filter, SUPSTATUS_BLACK);
        }
    }
}
