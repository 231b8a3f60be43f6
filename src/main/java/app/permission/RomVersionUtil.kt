/*
 * Reads a ROM version code by reflection; any failure is logged at debug level and yields 0.
 */
package app.permission

object RomVersionUtil {
    /**
     * 通过反射读取Rom版本号，读取失败时返回0
     * @return RomVersionCode
     */
    fun getRomVersionCode(): Int {
        var versionCode = 0
        try {
            val colorBuild = Class.forName("com.color.os.ColorBuild")
            // A missing class or method, or a result that is not an Int, throws here and leaves
            // versionCode at 0.
            versionCode = colorBuild.getDeclaredMethod("getColorOSVERSION").invoke(colorBuild) as Int
        } catch (e: Exception) {
            Logger.debug("RomVersionUtil", "getRomVersionCode failed. error = ${e.message}")
        }
        return versionCode
    }
}
