package kd.scm.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Whether an interface configuration to an external system is set up: an enabled pur_apiconfig
 * record with the system's code.
 */
public class ApiConfigUtil {

    public static boolean hasCQScmConfig() {
        return hasConfig("CQSCM");
    }

    public static boolean hasXKScmConfig() {
        return hasConfig("XKSCM");
    }

    public static boolean hasEASConfig() {
        return hasConfig("EAS");
    }

    public static boolean hasEASScmConfig() {
        return hasConfig("EASSCM");
    }

    private static boolean hasConfig(String code) {
        return QueryServiceHelper.exists("pur_apiconfig",
                new QFilter[] {new QFilter("number", "=", code).and("enable", "=", "1")});
    }
}
