/*
 * Notified as clients join and leave, and when the server closes.
 */
package app.net;

public interface ServerListener {
    void onClientConnected(TransferListener client);
    void onClientDisconnected(TransferListener client);
    void onClosed(int reason);
}
