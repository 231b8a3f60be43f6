/*
 * Callbacks through which WifiApManager reports hotspot failure, its IP address and hotspot stop.
 */
package app.hotspot;

public interface ApEventListener {
    void onApFailed();
    void onApIpAvailable(String ip);
    void onApStopped();
}
