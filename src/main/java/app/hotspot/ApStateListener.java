/*
 * Callbacks for a hotspot that turned on, with its IP address, or turned off.
 */
package app.hotspot;

public interface ApStateListener {
    void onApEnabled(String ipAddress);
    void onApDisabled();
}
