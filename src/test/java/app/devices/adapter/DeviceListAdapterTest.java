/*
 * Checks that the device list adapter turns a master and two slaves into the expected sequence of
 * row types. It also checks that an entry with a semicolon shows as name and model in parentheses,
 * and that a divider line shows only between rows inside one card.
 */
package app.devices.adapter;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceListAdapterTest {
    @Test
    public void rowsOfMasterAndSlavesWithDividersOnlyInsideTheCards() {
        // The first entry is the master. Each entry splits at its semicolon into a name and a
        // model, and "Bob" has no model.
        DeviceListAdapter adapter = new DeviceListAdapter(Arrays.asList("Host;PhoneA", "Ann;PhoneB", "Bob"));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        int[] types = new int[adapter.getItemCount()];
        for (int i = 0; i < types.length; i++) {
            types[i] = adapter.getItemViewType(i);
        }
        // heading, master label, master, divider, slaves label, two slaves
        assertEquals(Arrays.toString(new int[] {4, 3, 0, 2, 3, 1, 1}), Arrays.toString(types));

        DeviceListAdapter.DeviceHolder master = (DeviceListAdapter.DeviceHolder) adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(master, 2);
        assertEquals("Host (PhoneA)", master.getDeviceName().getText().toString());
        // The master is alone in its card, so its row has no divider.
        assertEquals(View.GONE, master.getDividerLine().getVisibility());

        // One holder, recycled from the head of the slaves' card to its tail.
        RecyclerView.ViewHolder slave = adapter.onCreateViewHolder(parent, 1);
        // Position 5 is the first of the two slaves, so a row follows it in the same card and its
        // divider shows.
        adapter.onBindViewHolder(slave, 5);
        assertEquals("Ann (PhoneB)", ((DeviceListAdapter.DeviceHolder) slave).getDeviceName().getText().toString());
        assertEquals(View.VISIBLE, ((DeviceListAdapter.DeviceHolder) slave).getDividerLine().getVisibility());
        // Rebinding the same holder to the last slave must hide the line that the previous bind
        // showed.
        adapter.onBindViewHolder(slave, 6);
        assertEquals("Bob", ((DeviceListAdapter.DeviceHolder) slave).getDeviceName().getText().toString());
        assertEquals(View.GONE, ((DeviceListAdapter.DeviceHolder) slave).getDividerLine().getVisibility());
    }
}
