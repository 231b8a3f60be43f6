/*
 * A TextWatcher whose three callbacks do nothing, so a subclass overrides only the ones it needs.
 */
package app.widget;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * The empty implement of TextWatcher*/
public class EmptyTextWatcher implements TextWatcher {
    /**
     * This is left empty on purpose, like the two callbacks below.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
