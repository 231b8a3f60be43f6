/*
 * A list adapter for alert dialog rows: bindView inflates or reuses a row and fills its text,
 * style and divider, then getView applies per-position padding to the row's main layout. No
 * constructor is shown, so itemLayout, context and items must be assigned through the public
 * fields before the adapter is used; the padding flags are set through their setters.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.res.DimenRes;
import app.res.IdRes;
import app.res.StyleRes;

public class AlertListAdapter extends BaseAdapter {
    public int itemLayout;
    public Context context;
    public CharSequence[] items;
    /**
     * When not null, this is indexed by position, so it must be at least as long as items.
     */
    public int[] textStyles;
    public boolean firstItemPadding;
    public boolean lastItemPadding;

    @Override
    public CharSequence getItem(int position) {
        // Out-of-range positions are not checked and throw.
        return this.items == null ? null : this.items[position];
    }

    @Override
    public int getCount() {
        return this.items == null ? 0 : this.items.length;
    }

    @Override
    public long getItemId(int position) {
        return (long)position;
    }

    public final View bindView(int position, View convertView, ViewGroup parent) {
        AlertListAdapter.AlertViewHolder holder;
        // Only new rows are inflated and have their views looked up; recycled rows reuse the
        // holder stored in their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(this.itemLayout, parent, false);
            holder = new AlertListAdapter.AlertViewHolder();
            holder.text = (TextView)convertView.findViewById(android.R.id.text1);
            holder.divider = (ImageView)convertView.findViewById(IdRes.item_divider);
            holder.mainLayout = (LinearLayout)convertView.findViewById(IdRes.main_layout);
            convertView.setTag(holder);
        } else {
            holder = (AlertListAdapter.AlertViewHolder)convertView.getTag();
        }

        holder.text.setText(this.getItem(position));
        if (this.textStyles != null) {
            int textStyle = this.textStyles[position];
            // A positive style id is applied; zero or negative falls back to the default dialog
            // item style.
            if (textStyle > 0) {
                holder.text.setTextAppearance(this.context, textStyle);
            } else {
                holder.text.setTextAppearance(this.context, StyleRes.DefaultDialogItemTextStyle);
            }
        }

        if (holder.divider != null) {
            // Every row but the last shows a divider; a one-item list shows none.
            if (this.getCount() > 1 && position != this.getCount() - 1) {
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.divider.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    public final void applyPadding(int position, View view) {
        int dialogPaddingBottomExtra = this.context.getResources().getDimensionPixelSize(DimenRes.coui_bottom_alert_dialog_vertical_button_padding_bottom_extra_new);
        Resources resources = this.context.getResources();
        int dialogPaddingVertical = resources.getDimensionPixelSize(DimenRes.coui_bottom_alert_dialog_vertical_button_padding_vertical_new);
        int left = this.context.getResources().getDimensionPixelSize(DimenRes.alert_dialog_list_item_padding_left);
        int bottom = this.context.getResources().getDimensionPixelSize(DimenRes.coui_bottom_alert_dialog_vertical_button_padding_vertical_new);
        int right = this.context.getResources().getDimensionPixelSize(DimenRes.alert_dialog_list_item_padding_right);
        this.context.getResources().getDimensionPixelSize(DimenRes.alert_dialog_list_item_min_height);
        // The last-item check comes first, so in a one-item list with both flags set only the
        // extra bottom padding is added.
        if (position == this.getCount() - 1 && this.lastItemPadding) {
            // For example, with vertical padding 10 and extra 6 the last row gets top 10 and
            // bottom 16.
            view.setPadding(left, dialogPaddingVertical, right, bottom + dialogPaddingBottomExtra);
        } else if (position == 0 && this.firstItemPadding) {
            view.setPadding(left, dialogPaddingVertical + dialogPaddingBottomExtra, right, bottom);
        } else {
            view.setPadding(left, dialogPaddingVertical, right, bottom);
        }

    }

    /**
     * Read on each applyPadding call, so a change shows on rows bound afterwards.
     */
    public void setLastItemPadding(boolean addFlag) {
        this.lastItemPadding = addFlag;
    }

    public void setFirstItemPadding(boolean addFlag) {
        this.firstItemPadding = addFlag;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = this.bindView(position, convertView, parent);
        // Padding goes on the main layout inside the row, not on the row view itself.
        this.applyPadding(position, view.findViewById(IdRes.main_layout));
        return view;
    }

    public class AlertViewHolder {
        public TextView text;
        public ImageView divider;
        public LinearLayout mainLayout;
    }
}
