/*
 * Builds and shows a loading dialog with a message and a repeating progress animation, and returns
 * null when the activity is null, finishing or destroyed. Outside touches cannot close it, and a
 * cancel goes to onLoadingCancel. A window attach listener on the dialog's decor view calls u on
 * the animation view when the window attaches and t when it detaches.
 */
package app.permission

import android.app.Activity
import android.content.DialogInterface
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.dialog.AlertDialogBuilder
import app.text.TextSizeUtils
import com.coloros.musiclink.R
import com.oplus.anim.EffectiveAnimationView

object LoadingDialogUtils {

    @JvmStatic
    fun createLoadingDialog(activity: Activity?, msg: CharSequence): AlertDialog? {
        if (activity == null) {
            Logger.i("DialogUtil", "createLoadingDialog, activity is null, return")
            return null
        }

        if (activity.isFinishing || activity.isDestroyed) {
            return null
        }

        // The builder's show() result is nullable, and a null result skips all setup and is
        // returned as is.
        val dialog = AlertDialogBuilder(activity, R.style.COUIAlertDialog_Rotating).show()?.apply {
            setOnCancelListener { onLoadingCancel(it) }
            setCanceledOnTouchOutside(false)
            val window = window
            if (window != null) {
                var progressView: EffectiveAnimationView? = findViewById(R.id.progress)
                val textView = findViewById<TextView>(R.id.progress_tips)
                if (textView != null) {
                    // The message view's font size is adapted before the text is set, and the
                    // setup is skipped if the layout has no such view.
                    TextSizeUtils.adaptFontSize(textView, 4)
                    textView.text = msg
                }

                if (progressView != null) {
                    // -1 is the infinite-repeat value used by Android animators.
                    progressView.setRepeatCount(-1)
                }

                // The listener is tied to the dialog's own window, not the activity's, so it
                // follows the dialog being attached and detached.
                val windowVT = window.decorView.viewTreeObserver
                windowVT.addOnWindowAttachListener(object : ViewTreeObserver.OnWindowAttachListener {
                    override fun onWindowAttached() {
                        progressView?.u()
                    }

                    override fun onWindowDetached() {
                        progressView?.t()
                    }
                })
            }
        }

        return dialog
    }

    /**
     * Cancel hook set by createLoadingDialog. Its body is empty, so cancelling only closes the
     * dialog.
     */
    @JvmStatic
    fun onLoadingCancel(dialog: DialogInterface) {
    }
}
