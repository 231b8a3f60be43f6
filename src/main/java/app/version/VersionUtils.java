/*
 * Reports whether the OS build version is at least 22, treating any throwable from the check as
 * unsupported after logging it.
 */
package app.version;

import com.oplus.os.OplusBuild;

public class VersionUtils {

    public static synchronized boolean isOplusOsVersionSupported() {
        try {
            if (OplusBuild.getOplusOSVERSION() >= 22) {
                return true;
            }
        } catch (Throwable e) {
            Logger.error("VersionUtils", "Get OsVersion Exception : " + e.toString());
        }
        return false;
    }

}
