/*
 * Drives PasswordInputDialog inside a Robolectric activity. showDialog builds the sheet and takes
 * the confirm callback, and setupInput wires the text field to a per-change callback. The test
 * then edits the field to see when the positive button becomes enabled, and checks that clicking
 * it confirms once and closes the dialog.
 */
package app.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.coloros.musiclink.R;
import com.coloros.musiclink.ui.BaseActivity;
import com.coui.appcompat.edittext.COUIInputView;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PasswordInputDialogTest {
    @Test
    public void confirmNeedsEightCharactersAndHandsTextOn() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        PasswordInputDialog sheet = new PasswordInputDialog();
        // A one-element array lets the lambda count calls while the variable itself stays
        // effectively final.
        int[] confirmed = {0};
        List<String> typed = new ArrayList<>();
        View card = sheet.showDialog(activity, R.layout.dialog_bottom_sheet_edittext_with_discription, () -> {
            confirmed[0]++;
            return Unit.INSTANCE;
        });
        sheet.setupInput(card, "", false, text -> {
            typed.add(text);
            return Unit.INSTANCE;
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button confirm = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        EditText field = ((COUIInputView) card.findViewById(R.id.normal_bottom_sheet_input_view)).getEditText();

        // Seven characters leave confirm disabled and eight enable it; the text callback receives
        // the latest text.
        field.setText("1234567");
        assertFalse(confirm.isEnabled());
        field.setText("12345678");
        assertTrue(confirm.isEnabled());
        assertEquals("12345678", typed.get(typed.size() - 1));

        confirm.performClick();
        // Idling the main looper runs posted work, so the confirm count and the dismissal can be
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, confirmed[0]);
        assertFalse(dialog.isShowing());
    }
}
