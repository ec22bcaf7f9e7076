// Stand-in for the host platform: ids for rows written by SQL, from the same sequence as the stores'.
package kd.bos.servicehelper;

import kd.bos.standin.Host;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return Host.nextId();
    }
}
