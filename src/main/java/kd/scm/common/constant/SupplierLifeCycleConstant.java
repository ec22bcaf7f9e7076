package kd.scm.common.constant;

/**
 * Ids of the supplier life-cycle status records (field supplier_status); the upgrade SQL of
 * SrmSupplierLifeCycleUpgradeService writes the same ids.
 */
public class SupplierLifeCycleConstant {
    // 注册供应商
    public static final Long SUPSTATUS_REGISTER = 988406399367190528L;
    // 潜在供应商
    public static final Long SUPSTATUS_POTENTIAL = 880835238786237440L;
    // 正式供应商
    public static final Long SUPSTATUS_NORMAL = 880835462149703680L;
    // 临时供应商
    public static final Long SUPSTATUS_TEMP = 880835351357163520L;
}
