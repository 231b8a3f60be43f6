/*
 * Shows the device names passed in its arguments as a list inside a panel. createWithColumns
 * stores a column count and the names in a Bundle. onCreate copies them into fields, and
 * setupDeviceList must run after that to see them. setupDeviceList hides the header, inflates a
 * RecyclerView, chooses a linear or grid layout, attaches DeviceListAdapter and adds the view to
 * the content container. updatePanelSurface also applies a themed surface color to the panel when
 * the parent fragment and its dialog have the expected types.
 */
package app.devices.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.devices.adapter.DeviceListAdapter
import app.permission.WindowPaddingUtils
import base.BasePanelFragment
import com.coloros.musiclink.MusicLinkApplication
import com.coloros.musiclink.R
import com.coui.appcompat.panel.a_2
import com.coui.appcompat.panel.b_2
import app.theme.ThemeColorUtils
import java.util.ArrayList

/**
 * A fragment that shows the list of devices.
 */
class DeviceListFragment : BasePanelFragment() {

    /**
     * Defaults hold only until onCreate replaces them from the arguments.
     */
    var columnCount = 1
    var deviceList = ArrayList<String>()

    companion object {
        const val ARG_COLUMN_COUNT = "column-count"

        @JvmStatic
        fun newInstance(deviceList: ArrayList<String>) =
            createWithColumns(deviceList)

        fun createWithColumns(
            deviceList: ArrayList<String>,
            columnCount: Int = 1
        ) = DeviceListFragment().apply {
            arguments = Bundle().apply {
                putInt(ARG_COLUMN_COUNT, columnCount)
                // This key must match the one read in onCreate; it is written as a literal in both
                // places.
                putStringArrayList("device_list", deviceList)
            }
        }
    }

    override fun setupDeviceList(view: View?) {
        // The panel header is hidden, so the list fills the content area.
        getHeaderView().visibility = View.GONE
        activity?.let {
            val contentView =
                LayoutInflater.from(it).inflate(R.layout.fragment_devices_list_list, null, false)
            contentView?.apply {
                (findViewById<View>(R.id.list) as? RecyclerView)?.run {
                    layoutManager =
                        if (columnCount <= 1)
                            LinearLayoutManager(context)
                        else
                            GridLayoutManager(context, columnCount)
                    this.adapter = DeviceListAdapter(deviceList)
                    Log.d("TAG", "isNeedBottomPadding ${WindowPaddingUtils.shouldAdjustPadding()}")
                    if (WindowPaddingUtils.shouldAdjustPadding()) {
                        val bottomPadding =
                            MusicLinkApplication.getContext().resources.getDimensionPixelSize(R.dimen.dp70)
                        // Only the bottom padding changes; the other three keep their current
                        // values.
                        setPadding(paddingLeft, paddingTop, paddingRight, bottomPadding)
                    }
                }
            }?.also {
                (getContentContainer() as? ViewGroup)?.addView(it)
                // Runs after addView so the layout update sees the new content.
                updateContentLayout()
            }
        }
    }

    override fun updatePanelSurface(isDrag: Boolean?) {
        super.updatePanelSurface(isDrag)
        (parentFragment as? b_2)?.also {
            (it.dialog as? a_2)?.let { panel ->
                val panelSurface: Int =
                    ThemeColorUtils.getAttrColor(context, R.attr.couiColorSurfaceWithCard)
                // Applies the card surface color resolved from the current theme attribute.
                panel.i2(panelSurface);
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            // getInt gives 0 when the key is absent, which setupDeviceList treats as one column.
            columnCount = getInt(ARG_COLUMN_COUNT)
            deviceList = getStringArrayList("device_list") ?: ArrayList()
        }

    }
}
