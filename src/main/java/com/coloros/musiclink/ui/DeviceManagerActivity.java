/*
 * Shows a list of device entries received in the launching intent's "device_list" extra, under a
 * toolbar and app bar. onCreate reads the list, sets up the toolbar and, once the app bar has been
 * measured, adds a spacer header and attaches DeviceAdapter, which renders each entry from the
 * shared deviceList field. The first entry is drawn as the master device with a divider, and the
 * rest get the slave icon. The options menu keeps one cancel action, which closes the screen with
 * a custom exit animation.
 */
package com.coloros.musiclink.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.permission.Logger;
import app.permission.FontLoader;

import com.coloros.musiclink.MusicLinkApplication;
import com.coloros.musiclink.R;
import com.coui.appcompat.list.COUIListView;
import com.google.android.material.appbar.AppBarLayout;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;


@Deprecated
public class DeviceManagerActivity extends BaseActivity {
    public AppBarLayout appBarLayout;
    /**
     * Stays null if the extra is absent or reading it throws; the adapter then reports zero rows.
     */
    public ArrayList<String> deviceList;

    /**
     * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
     */
    public static class DeviceViewHolder {
        public ImageView dividerLine;
        public TextView deviceName;
        public ImageView masterIcon;

        public DeviceViewHolder() {
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so this pair replaces the default exit transition for this
        // close.
        overridePendingTransition(R.anim.coui_zoom_fade_enter, R.anim.coui_push_down_exit);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failure here is only logged, so the screen still opens with an empty list.
        try {
            this.deviceList = getIntent().getStringArrayListExtra("device_list");
        } catch (Exception e) {
            Logger.e("DeviceManagerActivity", "error, e=" + e);
        }
        setContentView(R.layout.activity_device_manager);
        initToolbar();
        COUIListView listView = findViewById(R.id.device_list);
        ViewCompat.setNestedScrollingEnabled(listView, true);
        this.appBarLayout = findViewById(R.id.abl_device);
        this.appBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Removing the listener on its first callback means the header and adapter are
                // added once, not on every later layout pass.
                DeviceManagerActivity.this.appBarLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Invisible header keeps the first list item below the app bar
                int appBarHeight = DeviceManagerActivity.this.appBarLayout.getMeasuredHeight();
                View headerView = new View(DeviceManagerActivity.this);
                // The view keeps its space but draws nothing.
                headerView.setVisibility(View.INVISIBLE);
                // The height is only known after the app bar is laid out, which is why this runs
                // in the layout listener.
                headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, appBarHeight));
                // The header is added before setAdapter, the order older ListView versions
                // require.
                listView.addHeaderView(headerView);
                DeviceAdapter adapter = new DeviceAdapter();
                listView.setAdapter(adapter);
            }
        });
    }

    public class DeviceAdapter extends BaseAdapter {
        public DeviceAdapter() {
        }

        @Override
        public int getCount() {
            // Null-guarding here lets getView index deviceList directly, since it is only called
            // when the count is above zero.
            if (DeviceManagerActivity.this.deviceList != null) {
                return DeviceManagerActivity.this.deviceList.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(DeviceManagerActivity.this, R.layout.device_list_item, null);
                holder = new DeviceViewHolder();
                holder.masterIcon = convertView.findViewById(R.id.iv_master);
                holder.deviceName = convertView.findViewById(R.id.tv_device);
                holder.dividerLine = convertView.findViewById(R.id.divider_line);
                // The typeface is loaded only when a row is first inflated; recycled rows keep it.
                holder.deviceName.setTypeface(FontLoader.loadTypeface("/system/fonts/ColorOSUI-Regular.ttf"));
                convertView.setTag(holder);
            } else {
                holder = (DeviceViewHolder) convertView.getTag();
            }
            if (holder != null) {
                // Positions count adapter items only, not the header, so the first device gets the
                // master icon and divider. The master icon is set again, as a recycled row may show
                // the slave icon.
                if (position == 0) {
                    holder.masterIcon.setImageDrawable(DeviceManagerActivity.this.getResources().getDrawable(R.drawable.ic_device, null));
                    holder.masterIcon.setVisibility(View.VISIBLE);
                    holder.dividerLine.setVisibility(View.VISIBLE);
                } else {
                    holder.dividerLine.setVisibility(View.GONE);
                    holder.masterIcon.setImageDrawable(DeviceManagerActivity.this.getResources().getDrawable(R.drawable.ic_slave_svg, null));
                }
                // Runs for every row, new or recycled, so stale text from a reused row is always
                // replaced.
                setDeviceText(holder.deviceName, DeviceManagerActivity.this.deviceList.get(position));
            }
            return convertView;
        }

        // Entries of the form "name;model" are shown through a formatted string
        public final void setDeviceText(TextView textView, String str) {
            if (!TextUtils.isEmpty(str)) {
                int end = str.lastIndexOf(";");
                if (end > 0) {
                    String name = str.substring(0, end);
                    String model = str.substring(end + 1);
                    textView.setText(MusicLinkApplication.getContext().getString(R.string.text_someone_s_moible_phone, new Object[]{name, model}));
                    return;
                }
                textView.setText(str);
                return;
            }
            textView.setText("");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_qrcode, menu);
        // Assumes the inflated menu has at least two items; the second is blanked and disabled
        // rather than removed, so it stays in the menu but shows and does nothing.
        MenuItem share = menu.getItem(1);
        share.setIcon(null);
        share.setTitle(null);
        share.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the cancel item is handled here; every other id goes to the base class.
        if (item.getItemId() != R.id.menu_cancel) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    public final void initToolbar() {
        // mToolBar is inherited from BaseActivity and must be registered as the support action bar
        // before the options menu is built on it.
        this.mToolBar = findViewById(R.id.device_manage_toolbar);
        this.mToolBar.setTitle(R.string.join_device);
        setSupportActionBar(this.mToolBar);
        // If centring the title throws, the toolbar keeps its default title placement and setup
        // continues.
        try {
            this.mToolBar.setIsTitleCenterStyle(true);
        } catch (Exception e) {
        }
    }
}
