// Stand-in for the host platform: the eventual-consistency (kdtx) switch; no such service runs beside the stand-in.
package kd.bos.kdtx.sdk.ext.consumer;

public class ECServiceSwitch {
    public static boolean isOpened() {
        return false;
    }
}
