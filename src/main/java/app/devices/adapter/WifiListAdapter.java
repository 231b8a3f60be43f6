/*
 * Backs a Wi-Fi picker list with scan results. updateResults rebuilds a deduplicated list from raw
 * scans. select moves one network out of that list into connectedResult and puts the previous one
 * back. getView binds each remaining entry into a recycled row whose clicks go to the
 * OnItemClickListener. All of these share scanResults, which stays null until updateResults first
 * runs, so that call must come before getItem, getView or select.
 */
package app.devices.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.coloros.musiclink.R;
import com.coloros.musiclink.connection.WifiApConnector;
import com.coui.appcompat.cardlist.a_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.permission.FontLoader;

public class WifiListAdapter extends BaseAdapter {
    private static final String TEXT_FONT = "/system/fonts/ColorOSUI-Regular.ttf";
    public Context context;
    public WifiManager wifiManager;
    /**
     * Rows are drawn from this list; it holds one entry per SSID and security pair and leaves out
     * the network select last marked as connected.
     */
    public ArrayList<ScanResult> scanResults;//自己过滤
    /**
     * Set by select and cleared by updateResults, so a rescan drops it instead of putting it back
     * into the list.
     */
    public ScanResult connectedResult;
    public OnItemClickListener listener;
    public WifiApConnector connector;
    public String selectedSsid;//保存已连接的热点的ssid
    public int selectedPosition = -1;
    public String filter;

    public interface OnItemClickListener {
        void onItemClick(int position, int wifiInfoId);
    }

    /**
     * 构造方法
     *
     * @param listener    接口
     */
    public WifiListAdapter(Context context, WifiManager wifiManager, OnItemClickListener listener) {
        this.context = context;
        this.wifiManager = wifiManager;
        this.connector = WifiApConnector.Companion.getInstance();
        this.listener = listener;
    }

    public String getSelectedSsid() {
        return selectedSsid;
    }

    @Override
    public ScanResult getItem(int position) {
        // Needs scanResults to exist, so updateResults must have run; positions past the end yield
        // null instead of throwing.
        if (position >= this.scanResults.size()) {
            return null;
        }
        return this.scanResults.get(position);
    }

    /**
     * Returns the first entry whose SSID is exactly equal, so a name seen with two security types
     * resolves to the earlier one; a null or empty ssid, or a list not yet built, gives null.
     */
    public ScanResult findResult(String ssid) {
        ScanResult result = null;
        if (!TextUtils.isEmpty(ssid)) {
            if (this.scanResults != null) {
                for (ScanResult r : this.scanResults) {
                    if (ssid.equals(r.SSID)) {
                        return r;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 将指定热点设为已连接并移出列表，原已连接热点放回列表
     */
    public ScanResult select(String ssid) {
        ScanResult result = findResult(ssid);
        if (result != null) {
            // The old connected network goes back at the end before the new one is removed, so
            // with list [A, B] and C connected, select("A") leaves [B, C] with A connected; an
            // unknown ssid changes nothing and returns null.
            if (this.connectedResult != null) {
                this.scanResults.add(this.connectedResult);
            }
            this.connectedResult = result;
            this.scanResults.remove(result);
            notifyDataSetChanged();
        }
        return result;
    }

    /**
     * 保存已连接热点ssid
     */
    public void setSelectedSsid(String ssid) {
        this.selectedPosition = -1;
        this.selectedSsid = ssid;
        // Storing a new SSID also clears any filter.
        setFilter(null);
    }

    /**
     * 更新热点列表
     */
    public void updateResults(List<ScanResult> scanResults) {
        boolean found;
        this.selectedPosition = -1;
        this.connectedResult = null;
        if (this.scanResults == null) {
            // The list is created once and then cleared and refilled, never replaced, on later
            // updates.
            this.scanResults = new ArrayList();
        }

        this.scanResults.clear();
        if (scanResults != null && !scanResults.isEmpty()) {
            Iterator it = scanResults.iterator();
            while (true) {
                boolean hasNext = it.hasNext();
                if (!hasNext) {
                    break;
                }

                ScanResult scanResult = (ScanResult) it.next();
                if (scanResult != null) {
                    String SSID = scanResult.SSID;

                    // Skips null entries, nameless ones and any whose capabilities contain [IBSS],
                    // the ad-hoc network marker.
                    if (SSID != null && SSID.length() != 0 && !scanResult.capabilities.contains("[IBSS]")) {
                        // 同名且加密方式相同的热点只保留一个
                        found = false;
                        Iterator existing = this.scanResults.iterator();
                        while (existing.hasNext()) {
                            ScanResult other = (ScanResult) existing.next();
                            // Only the first scan for each SSID and security pair is kept, so
                            // scans Home/WPA, Home/WPA, Home/open yield two rows; each check walks
                            // the list built so far.
                            if (scanResult.SSID.equals(other.SSID) && this.connector.getSecurityType(scanResult) == this.connector.getSecurityType(other)) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            this.scanResults.add(scanResult);
                        }
                    }
                }
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Before the first updateResults the list is null, which counts as zero rows.
        if (this.scanResults != null && !this.scanResults.isEmpty()) {
            return this.scanResults.size();
        }
        return 0;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WifiListAdapter.ViewHolder viewHolder;
        ScanResult scanResult = getItem(position);
        if (convertView == null) {
            convertView = View.inflate(this.context, R.layout.wifi_list_item, null);
            viewHolder = new WifiListAdapter.ViewHolder();
            viewHolder.iconConnected = convertView.findViewById(R.id.icon_connected);
            viewHolder.ssidText = convertView.findViewById(R.id.ssid);
            viewHolder.ssidText.setTypeface(FontLoader.loadTypeface(TEXT_FONT));
            viewHolder.iconStatus = convertView.findViewById(R.id.icon_status);
            viewHolder.dividerLine = convertView.findViewById(R.id.divider_line);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (WifiListAdapter.ViewHolder) convertView.getTag();
        }

        // With three rows, positions 0 and 1 show the divider and position 2 hides it; a lone row
        // hides it too.
        if (this.getCount() > 1 && position != this.getCount() - 1) {
            // 除最后一项外的每项都显示特殊分割线
            viewHolder.dividerLine.setVisibility(View.VISIBLE);
        } else {
            //最后一项隐藏
            viewHolder.dividerLine.setVisibility(View.GONE);
        }

        viewHolder.ssidText.setText(scanResult.SSID);
        // Security type 0 gets the open icon and any other type the lock icon; the same ImageView
        // then takes the signal bucket from calculateSignalLevel, 0 to 4, as its drawable level.
        if (this.connector.getSecurityType(scanResult) == 0) {
            viewHolder.iconStatus.setImageResource(R.drawable.wifi_signal_open);
        } else {
            viewHolder.iconStatus.setImageResource(R.drawable.wifi_signal_lock);
        }

        int level = WifiManager.calculateSignalLevel(scanResult.level, 5);
        viewHolder.iconStatus.setImageLevel(level);
        a_2.d(convertView, a_2.a(getCount(), position));
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured at bind time; the id argument is getItemId, which is 0
                // for every row.
                WifiListAdapter.this.listener.onItemClick(position, (int) WifiListAdapter.this.getItemId(position));
            }
        });
        return convertView;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    /**
     * Held in the row's tag, so recycled rows skip the findViewById lookups.
     */
    public static class ViewHolder {
        public ImageView iconConnected;
        public TextView ssidText;
        public ImageView iconStatus;
        public View dividerLine;
    }
}
