// Stand-in for the maker's UI library bottom sheet (com.coui.appcompat.panel), under the name the
// code calls: a Material bottom sheet fragment (dialog a_2) that shows one panel fragment as its
// child.
package com.coui.appcompat.panel;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class b_2 extends BottomSheetDialogFragment {
    private static final int PANEL_ID = android.R.id.widget_frame;
    private Fragment panel;
    private boolean expanded;

    /** Whether the sheet opens fully expanded. */
    public void r(boolean expanded) {
        this.expanded = expanded;
    }

    /** The panel fragment that the sheet shows. */
    public void s(Fragment panel) {
        this.panel = panel;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new a_2(requireContext(), getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(PANEL_ID);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (panel != null && getChildFragmentManager().findFragmentById(PANEL_ID) == null) {
            getChildFragmentManager().beginTransaction().add(PANEL_ID, panel).commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (expanded && getDialog() instanceof a_2) {
            ((a_2) getDialog()).getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }
}
