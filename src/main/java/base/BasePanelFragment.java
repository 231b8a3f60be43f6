package base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.coloros.musiclink.R;

import app.theme.ThemeColorUtils;

/**
 * A page of a bottom sheet: a header (the drag handle) over a content container that the subclass
 * fills in setupDeviceList, on the sheet's surface colour.
 */
public abstract class BasePanelFragment extends Fragment {
    private View headerView;
    private ViewGroup contentContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_panel, container, false);
        headerView = root.findViewById(R.id.panel_header);
        contentContainer = root.findViewById(R.id.panel_content);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupDeviceList(view);
        updatePanelSurface(false);
    }

    /** Fills the content container. */
    public abstract void setupDeviceList(View view);

    public View getHeaderView() {
        return headerView;
    }

    public View getContentContainer() {
        return contentContainer;
    }

    /** Lays the container out again after its content changed. */
    public void updateContentLayout() {
        contentContainer.requestLayout();
    }

    /** Paints the page in the sheet's surface colour. */
    public void updatePanelSurface(Boolean isDrag) {
        View view = getView();
        if (view != null) {
            view.setBackgroundColor(ThemeColorUtils.getAttrColor(requireContext(), R.attr.couiColorSurfaceWithCard));
        }
    }
}
