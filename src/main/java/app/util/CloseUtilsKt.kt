/*
 * Closes a nullable Closeable. If a throwable is already pending, any failure from close is added
 * to it as suppressed instead of being thrown.
 */
package app.util

import java.io.Closeable

fun Closeable?.closeSafely(throwable: Throwable?) {
    if (this == null) {
        return
    }
    if (throwable == null) {
        close()
    } else {
        try {
            close()
        } catch (e: Throwable) {
            throwable.addSuppressed(e)
        }
    }
}
