/*
 * A list adapter for dialog rows with a title and an optional summary; getView inflates or reuses
 * a row, fills title and summary, sets vertical padding by position, applies an optional title
 * color and shows dividers between rows. The row count comes from titles, and summaries and
 * textColors are looked up by the same position.
 */
package app.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.res.DimenRes;
import app.res.IdRes;
import app.res.LayoutRes;

public class SummaryListAdapter extends BaseAdapter {
    public static final int SUMMARY_ITEM_LAYOUT = LayoutRes.coui_alert_dialog_summary_item;
    public boolean firstItemPadding;
    public boolean lastItemPadding;
    public Context context;
    public CharSequence[] titles;
    /**
     * May be shorter than titles; missing entries count as no summary.
     */
    public CharSequence[] summaries;
    /**
     * Title colors by position; when null, no color is set.
     */
    public int[] textColors;

    public SummaryListAdapter(Context context, boolean firstItemPadding, boolean lastItemPadding, CharSequence[] titles, CharSequence[] summaries, int[] textColors) {
        this.firstItemPadding = firstItemPadding;
        this.lastItemPadding = lastItemPadding;
        this.context = context;
        this.titles = titles;
        this.summaries = summaries;
        this.textColors = textColors;
    }

    @Override
    public CharSequence getItem(int position) {
        return this.titles == null ? null : this.titles[position];
    }

    public CharSequence getSummary(int position) {
        if (this.summaries == null) {
            return null;
        } else {
            // Unlike getItem, positions past the end return null instead of throwing.
            return position >= this.summaries.length ? null : this.summaries[position];
        }
    }

    @Override
    public int getCount() {
        return this.titles == null ? 0 : this.titles.length;
    }

    @Override
    public long getItemId(int position) {
        return (long)position;
    }

    @Override
    public boolean hasStableIds() {
        // Ids equal positions, so an id always maps to the same position.
        return true;
    }

    /**
     * Only top and bottom are replaced; left and right keep the padding already on the view.
     */
    public final void applyPadding(int position, View view) {
        int dialogPaddingBottomExtra = this.context.getResources().getDimensionPixelSize(DimenRes.coui_bottom_alert_dialog_vertical_button_padding_bottom_extra_new);
        int dialogPaddingVertical = this.context.getResources().getDimensionPixelSize(DimenRes.coui_bottom_alert_dialog_vertical_button_padding_vertical_new);
        int left = view.getPaddingLeft();
        int right = view.getPaddingRight();
        if (position == this.getCount() - 1 && this.lastItemPadding) {
            // The last row with the flag gets extra bottom padding; this is checked before the
            // first-row case, so a single row with both flags gets only this.
            view.setPadding(left, dialogPaddingVertical, right, dialogPaddingBottomExtra + dialogPaddingVertical);
        } else if (position == 0 && this.firstItemPadding) {
            // For example, with vertical 10 and extra 6 the first row gets top 16 and bottom 10.
            view.setPadding(left, dialogPaddingBottomExtra + dialogPaddingVertical, right, dialogPaddingVertical);
        } else {
            view.setPadding(left, dialogPaddingVertical, right, dialogPaddingVertical);
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SummaryListAdapter.SummaryViewHolder holder;
        // New rows are inflated and their views looked up once; recycled rows reuse the holder
        // kept in their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(SUMMARY_ITEM_LAYOUT, parent, false);
            holder = new SummaryListAdapter.SummaryViewHolder();
            holder.title = (TextView)convertView.findViewById(android.R.id.text1);
            holder.summary = (TextView)convertView.findViewById(IdRes.summary_text2);
            holder.divider = (ImageView)convertView.findViewById(IdRes.item_divider);
            holder.mainLayout = (LinearLayout)convertView.findViewById(IdRes.main_layout);
            convertView.setTag(holder);
        } else {
            holder = (SummaryListAdapter.SummaryViewHolder)convertView.getTag();
        }

        CharSequence title = this.getItem(position);
        CharSequence summary = this.getSummary(position);
        holder.title.setText(title);
        // An empty or null summary hides the second line, so a recycled row does not keep an old
        // summary.
        if (TextUtils.isEmpty(summary)) {
            holder.summary.setVisibility(View.GONE);
        } else {
            holder.summary.setVisibility(View.VISIBLE);
            holder.summary.setText(summary);
        }

        this.applyPadding(position, holder.mainLayout);
        // Colors are applied only for positions inside the array.
        if (this.textColors != null && position >= 0 && position < this.textColors.length) {
            holder.title.setTextColor(this.textColors[position]);
        }

        if (holder.divider != null) {
            // Dividers separate rows: shown on all but the last, hidden when there is only one.
            if (this.getCount() > 1 && position != this.getCount() - 1) {
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.divider.setVisibility(View.GONE);
            }
        }

        convertView.requestLayout();
        return convertView;
    }

    public class SummaryViewHolder {
        public TextView title;
        public TextView summary;
        public ImageView divider;
        public LinearLayout mainLayout;

        public SummaryViewHolder() {
        }
    }
}
