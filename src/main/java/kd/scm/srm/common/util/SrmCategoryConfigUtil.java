/*
 * Tells whether an organization admits suppliers by category: the global iscategory parameter must
 * be on, and the organization must have an enabled srm_categoryconfig record.
 */
package kd.scm.srm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmCommonUtil;

/**
 * 品类配置：启用物料品类参数且该采购组织已配置按品类准入（srm_categoryconfig）
 */
public class SrmCategoryConfigUtil {
    public static boolean isCategory(DynamicObject org) {
        return org != null && isCategoryConfig(SrmCommonUtil.getPkValue(org));
    }

    public static boolean isCategoryConfig(long orgId) {
        // The parameter is checked first, so the query runs only when it is on.
        return SrmCommonUtil.getSrmParameter().get("iscategory") && QueryServiceHelper.exists("srm_categoryconfig",
                new QFilter[]{new QFilter("org", "=", orgId).and("enable", "=", "1")});
    }
}
