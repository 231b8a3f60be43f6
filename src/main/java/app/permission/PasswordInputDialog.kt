/*
 * Shows a bottom-sheet password dialog and wires its input field so the confirm button is enabled
 * only once eight or more characters are entered. Callers run showDialog first, which inflates the
 * layout, creates and shows the dialog and returns the card view. They then pass that view to
 * setupInput and setToolbarName. setupInput reads the positive button from the stored dialog, so
 * it depends on showDialog having run. The fields dialog, positiveButton and inputNotEmpty are
 * shared across calls, and each showDialog replaces or resets them.
 */
package app.permission

import android.app.Activity
import android.content.DialogInterface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.dialog.AlertDialogBuilder
import com.coloros.musiclink.R
import com.coui.appcompat.edittext.COUIEditText
import com.coui.appcompat.edittext.COUIInputView

class PasswordInputDialog {
    private var dialog: AlertDialog? = null
    private var editText: COUIEditText? = null
    private var inputView: COUIInputView? = null
    /**
     * Set by the text watcher and reset to false by every showDialog call.
     */
    private var inputNotEmpty = false

    /**
     * Alive means neither finishing nor destroyed. setToolbarName and showDialog both stop early
     * otherwise.
     */
    fun Activity.isActivityAlive() = !isFinishing && !isDestroyed

    fun setupInput(
        cardView: View?, content: String, setInputFocus: Boolean,
        onInputChange: ((String) -> Unit)?
    ) {
        cardView?.apply {
            inputView = findViewById(R.id.normal_bottom_sheet_input_view)
            inputView?.let { editText = it.getEditText() }
            // The password checkbox starts unchecked each time the input is set up.
            findViewById<CheckBox>(R.id.checkbox_password).apply { isChecked = false }
            dialog?.let {
                // The button starts disabled until the watcher sees enough characters. If no
                // dialog exists, positiveButton keeps whatever value it had before.
                positiveButton = it.getButton(DialogInterface.BUTTON_POSITIVE)?.apply { isEnabled = false }
            }
        }
        editText?.apply {
            setText(content)
            setSingleLine()
            // Stops parent views from intercepting touches on the field. Returning false still
            // lets the field handle the touch itself.
            setOnTouchListener { v, _ ->
                v.parent.requestDisallowInterceptTouchEvent(true)
                return@setOnTouchListener false
            }
            // Masks the typed characters as a password.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // Reads the field's own text rather than s, and the callback fires only for
                    // non-empty text. For example, 7 characters leave the button disabled and 8
                    // enable it.
                    inputNotEmpty = !text.isNullOrEmpty()
                    if (inputNotEmpty) {
                        onInputChange?.invoke(text.toString())
                        positiveButton?.isEnabled = text!!.length >= 8
                    } else {
                        positiveButton?.isEnabled = false
                    }
                }
            })
            if (setInputFocus) {
                isFocusable = true
                requestFocus()
                // Keeps the soft keyboard visible whenever the dialog window has focus.
                dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }
        }
    }

    fun setToolbarName(activity: Activity?, cardView: View?, name: String) {
        if (activity == null || !activity.isActivityAlive() || cardView == null) {
            return
        }
        cardView.findViewById<TextView>(R.id.normal_bottom_sheet_toolbar)?.apply {
            // The toolbar text comes from a formatted string resource filled with the given name.
            text = activity.getString(R.string.hint_please_input_waln_password, name)
        }
    }

    private var showTimestamp = 0L
    private var dismissTimestamp = 0L
    private var lastInputTimestamp = 0L
    /**
     * Assigned in setupInput from the current dialog and toggled by the text watcher.
     */
    private var positiveButton: Button? = null

    /**
     * Runs the caller's confirm callback, then dismisses the dialog.
     */
    private class ConfirmClickListener(private val callback: (() -> Unit)?) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            callback?.invoke()
            dialog!!.dismiss()
        }
    }

    /**
     * show a dialog designed for user input password
     * @param target activity context
     * @param resId layout id for dialog view
     * @param confirmHandle the callback function when user press confirm button
     * @return card view layout for caller to setup its input and other views
     */
    fun showDialog(target: Activity?, resId: Int, confirmHandle: (() -> Unit)?): View? {
        var cardView: View? = null
        if (target != null) {
            if (!target.isActivityAlive()) {
                return null
            }
            // Any dialog left from an earlier call is dismissed before a new one replaces it.
            if (dialog?.isShowing == true) {
                dialog?.dismiss()
            }

            showTimestamp = 0L
            dismissTimestamp = 0L
            lastInputTimestamp = 0L
            // Inflated without a parent, so no container's layout params apply to the root view.
            cardView = target.layoutInflater.inflate(resId, null)
            dialog = AlertDialogBuilder(target, R.style.Theme_COUI_Main, R.style.COUIAlertDialog_BottomAssignment)
                .setView(cardView)
                .setPositiveButton(R.string.panel_click_confirm_button, ConfirmClickListener(confirmHandle))
                .setNegativeButton(R.string.cancel, CancelClickListener())
                .create().apply { show() }
        }
        // With a null target nothing new is shown and null is returned. Any earlier dialog is left
        // as it is, and inputNotEmpty is still reset.
        dialog?.apply {
            if (target != null) {
                val colorStateList = target.getColorStateList(R.color.dialog_button_text_color)
                getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(colorStateList)
                getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(colorStateList)
            }
        }
        inputNotEmpty = false
        return cardView
    }

    /**
     * Dismisses the dialog without invoking any callback.
     */
    private class CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
        }
    }

    companion object
}
