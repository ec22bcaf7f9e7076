package kd.scm.common.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.constant.SupplierLifeCycleConstant;

/**
 * Supplier life-cycle management: its switch, and the state of an enterprise's suppliers.
 */
public class SupplierLifeCycleManagerUtil {
    /** Statuses in which a supplier is still usable: those SrmAptitudeExamLifeCycleValidator counts, and temporary. */
    private static final List<Long> USABLE = Arrays.asList(SupplierLifeCycleConstant.SUPSTATUS_REGISTER,
            SupplierLifeCycleConstant.SUPSTATUS_POTENTIAL, SupplierLifeCycleConstant.SUPSTATUS_NORMAL,
            SupplierLifeCycleConstant.SUPSTATUS_TEMP);

    /** 供应商生命周期管理参数 enablesupplierlifecycle */
    public static boolean isEnableSupplierLifeCycleManager() {
        return SrmCommonUtil.isParamOn("enablesupplierlifecycle");
    }

    /**
     * Orgs of the enterprise's other supplier records (same name and credit code, not the current
     * bill) whose life-cycle status is set and no longer usable, i.e. that quit or were invalidated.
     */
    public static Set<Long> getQuitOrInvalidOrgExcludeCurBillSet(String name, String creditCode, Object pk) {
        Set<Long> orgs = new HashSet<>();
        QFilter filter = new QFilter("name", "=", name).and("societycreditcode", "=", creditCode).and("id", "!=", pk);
        for (DynamicObject row : QueryServiceHelper.query("srm_supplier", "org,supplier_status", new QFilter[] {filter})) {
            long status = row.getLong("supplier_status");
            if (status != 0L && !USABLE.contains(status) && row.getLong("org") != 0L) {
                orgs.add(row.getLong("org"));
            }
        }
        return orgs;
    }

    /** Whether an admission (aptitude exam) of the enterprise is still in progress (not "E", finished). */
    public static boolean hasUncompletedSrmAptitudeBill(String name, String creditCode) {
        return QueryServiceHelper.exists("srm_aptitudeexam", new QFilter[] {new QFilter("supplier.name", "=", name)
                .and("supplier.societycreditcode", "=", creditCode).and("auditstatus", "!=", "E")});
    }
}
