package kd.scm.srm.common.formula.utils;

import java.math.BigDecimal;

/**
 * 自动评分公式工具
 */
public class AutoFormulaUtils {
    /** 空默认结果的标记值（保存时代替null，用户不会录入的数） */
    public static final BigDecimal DEFALULT_VALUE_VAL = new BigDecimal("-999999999.999999");
}
