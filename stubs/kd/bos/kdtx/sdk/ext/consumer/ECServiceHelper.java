// Stand-in for the host platform: eventual-consistency (kdtx) calls; the service is not running (ECServiceSwitch is off).
package kd.bos.kdtx.sdk.ext.consumer;

import kd.bos.kdtx.common.CommonParam;

public class ECServiceHelper {
    public static void execute(String business, String scene, String cloud, String app, String service, CommonParam param) {
        throw new IllegalStateException("No eventual-consistency service runs: " + cloud + "." + app + "." + service);
    }
}
