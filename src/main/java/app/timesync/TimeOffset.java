/*
 * Holds a millisecond clock offset and a listener interface for change reports; SlaveTimeSync
 * updates it.
 */
package app.timesync;

public class TimeOffset {
    public long offset;

    public interface OffsetListener {
        void onOffsetChanged(long newOffset);
    }

    public TimeOffset() {
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }
}
