/*
 * Builds and shows a sectioned list of party devices from a plain list of names. buildItems turns
 * the names into DevItem rows: a head label, a master label and the first device, then a divider,
 * a slave label and the remaining devices. Each row's type picks one of four holders. Device rows
 * are then styled by computeItemType, which maps the row's position to a card background code and
 * a padding choice. buildItems runs once from init, and the adapter reads the row list kept in
 * items rather than the names.
 */
package app.devices.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.permission.DimenUtils
import app.permission.FontLoader
import com.coloros.musiclink.MusicLinkApplication
import com.coloros.musiclink.R
import com.coui.appcompat.cardlist.a_2

class DeviceListAdapter constructor(mDatas: List<String>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Row view types, also reused by computeItemType as card position codes for device rows.
     */
    companion object {
        const val TYPE_DEVICE_ITEM: Int = 0
        const val TYPE_SLAVE_DEVICE_ITEM: Int = 1
        const val TYPE_DIVIDER_LINE: Int = 2
        const val TYPE_ITEM_LABEL: Int = 3
        const val TYPE_HEAD_LABEL: Int = 4
    }

    /**
     * The caller's list, kept as given. buildItems reads it each time it runs.
     */
    val mDatas = mDatas
    /**
     * Rows actually displayed, filled only by buildItems.
     */
    val items = ArrayList<DevItem>()

    init {
        buildItems()
    }

    /**
     * For n names with n > 1 this yields n + 4 rows; for example 3 names give head, master label,
     * device, divider, slave label, device, device (7 rows, devices at 2, 5 and 6). One name
     * yields 3 rows with the device at 2.
     */
    fun buildItems() {
        // An empty list returns before clear and notify, so the rows already in items stay; from
        // init that means zero rows.
        if (mDatas.isEmpty()) {
            return
        }
        items.clear()
        items.add(DevItem(TYPE_HEAD_LABEL, MusicLinkApplication.getContext().getString(R.string.text_party_members)))
        items.add(DevItem(TYPE_ITEM_LABEL, MusicLinkApplication.getContext().getString(R.string.text_master_dut)))
        if (mDatas.size == 1) {
            items.add(DevItem(TYPE_DEVICE_ITEM, mDatas[0]))
        } else {
            // Only the first name is treated as the master; every later name becomes a slave row
            // under the one slave label.
            mDatas.forEachIndexed { index, name ->
                if (index == 0) {
                    items.add(DevItem(TYPE_DEVICE_ITEM, name))
                    items.add(DevItem(TYPE_DIVIDER_LINE, ""))
                    items.add(DevItem(TYPE_ITEM_LABEL, MusicLinkApplication.getContext().getString(R.string.text_slaver_dut)))
                } else {
                    items.add(DevItem(TYPE_SLAVE_DEVICE_ITEM, name))
                }
            }
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /**
     * Both device types map to DeviceHolder, so the stored type only separates them inside
     * bindDeviceHolder.
     */
    override fun getItemViewType(position: Int): Int = items[position].mType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            TYPE_DIVIDER_LINE -> {
                return DividerHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.device_list_item_div_line,
                        parent,
                        false
                    )
                )
            }

            TYPE_ITEM_LABEL -> {
                return ItemLabelHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.device_list_item_label,
                        parent,
                        false
                    )
                )
            }

            TYPE_HEAD_LABEL -> {
                return HeadLabelHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.device_list_head_label,
                        parent,
                        false
                    )
                )
            }

            else -> {
                // TYPE_DEVICE_ITEM and TYPE_SLAVE_DEVICE_ITEM share this holder. Their look
                // differs only in bind, through computeItemType.
                return DeviceHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.device_list_item,
                        parent,
                        false
                    )
                )
            }
        }
    }

    /**
     * Dispatch is by holder class, not view type; a holder that matches no branch is left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is DeviceHolder -> bindDeviceHolder(holder, position)
            is ItemLabelHolder -> bindItemLabel(holder, position)
            is DividerHolder -> bindDividerHolder(holder, position)
            is HeadLabelHolder -> bindHeadLabel(holder, position)
        }
    }

    fun bindDividerHolder(holder: DividerHolder, position: Int) {

    }

    // Maps a list position to the card background position used for device rows.
    fun computeItemType(itemCount: Int, position: Int): Int {
        // Branches are tried in order, so position 2 wins over the last-row check and a lone name
        // (three rows) gets TYPE_HEAD_LABEL. The results reuse the view-type constants as card
        // position codes. With 6 rows, positions 2 and 5 both give TYPE_HEAD_LABEL. With 7 rows, 5
        // gives TYPE_SLAVE_DEVICE_ITEM and 6 gives TYPE_ITEM_LABEL. With 8 rows, 6 gives
        // TYPE_DIVIDER_LINE. This relies on buildItems placing devices at 2 and from 5 on.
        when (position) {
            2 -> {
                return TYPE_HEAD_LABEL
            }

            itemCount - 1 -> {
                return if (itemCount == 6) {
                    TYPE_HEAD_LABEL
                } else {
                    TYPE_ITEM_LABEL
                }
            }

            5 -> {
                return TYPE_SLAVE_DEVICE_ITEM
            }

            else -> {
                return TYPE_DIVIDER_LINE
            }
        }
    }

    fun bindHeadLabel(holder: HeadLabelHolder, position: Int) {
        holder.headLabel.text = items[position].mName
    }

    /**
     * Splits at the first semicolon into a name and a model; for example "Phone;A1" is formatted
     * with "Phone" and "A1", while the model part may still hold later semicolons.
     */
    fun setDeviceText(tv: TextView, name: String) {
        if (TextUtils.isEmpty(name)) {
            tv.text = ""
            return
        }
        var tvText = name
        val index = name.indexOf(";")
        // index > 0 leaves a name starting with ";" or without any ";" as it is. The second test
        // always holds once a semicolon is found, so "Phone;" formats with an empty model.
        if (index > 0 && index + 1 <= name.length) {
            val deviceName = name.substring(0, index)
            val model = name.substring(index + 1)
            tvText = MusicLinkApplication.getContext().getString(R.string.text_someone_s_moible_phone, deviceName, model)
        }
        tv.text = tvText
    }

    /**
     * Sets the device text, passes the card position code to a_2.d, then picks padding and divider
     * visibility from the same code.
     */
    fun bindDeviceHolder(holder: DeviceHolder, position: Int) {
        val item = items[position]
        setDeviceText(holder.deviceName, item.mName)
        a_2.d(holder.itemView, computeItemType(itemCount, position))
        // Every branch sets all four paddings so a recycled holder never keeps another row's
        // padding. TYPE_SLAVE_DEVICE_ITEM adds 2dp on top, TYPE_ITEM_LABEL adds 2dp at the bottom,
        // and TYPE_HEAD_LABEL adds both.
        when (computeItemType(itemCount, position)) {
            TYPE_SLAVE_DEVICE_ITEM -> {
                holder.itemView.setPadding(
                    0,
                    DimenUtils.dpToPx(holder.itemView.context, 2f),
                    0,
                    0
                )
                holder.dividerLine.visibility = View.VISIBLE
            }

            TYPE_ITEM_LABEL -> {
                holder.itemView.setPadding(
                    0,
                    0,
                    0,
                    DimenUtils.dpToPx(holder.itemView.context, 2f)
                )
                holder.dividerLine.visibility = View.GONE
            }

            TYPE_HEAD_LABEL -> {
                holder.itemView.setPadding(
                    0,
                    DimenUtils.dpToPx(holder.itemView.context, 2f),
                    0,
                    DimenUtils.dpToPx(holder.itemView.context, 2f)
                )
                holder.dividerLine.visibility = View.GONE
            }

            else -> {
                holder.itemView.setPadding(
                    0,
                    0,
                    0,
                    0
                )
                holder.dividerLine.visibility = View.VISIBLE
            }
        }
    }

    fun bindItemLabel(holder: ItemLabelHolder, position: Int) {
        holder.itemLabel.text = items[position].mName
    }

    /**
     * Each new holder loads the typeface again from a fixed system font path.
     */
    inner class DeviceHolder(view: View) : RecyclerView.ViewHolder(view) {
        var masterIcon: ImageView = view.findViewById(R.id.iv_master)
        var deviceName: TextView = view.findViewById(R.id.tv_device)
        var dividerLine: View = view.findViewById(R.id.divider_line)

        init {
            val tf = FontLoader.loadTypeface("/system/fonts/ColorOSUI-Regular.ttf")
            deviceName.typeface = tf
        }
    }

    inner class ItemLabelHolder(view: View) : RecyclerView.ViewHolder(view) {
        var itemLabel: TextView = view.findViewById(R.id.item_label)
    }

    inner class DividerHolder(view: View) : RecyclerView.ViewHolder(view) {
        var dividerLine: ImageView = view.findViewById(R.id.divider_line)
    }

    inner class HeadLabelHolder(view: View) : RecyclerView.ViewHolder(view) {
        var headLabel: TextView = view.findViewById(R.id.head_label)
    }

    /**
     * One display row: its view type plus the text to show, which is empty for divider rows.
     */
    data class DevItem(
        val mType: Int,
        val mName: String,
    )
}
