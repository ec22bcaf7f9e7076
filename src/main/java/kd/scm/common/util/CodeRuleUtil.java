package kd.scm.common.util;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;

/**
 * Numbers from the coding rules.
 */
public class CodeRuleUtil {

    /** The next number of the entity's coding rule, for a new record of it. */
    public static String getCodeRule(String entity) {
        return CodeRuleServiceHelper.getNumber(entity, BusinessDataServiceHelper.newDynamicObject(entity), "0");
    }
}
