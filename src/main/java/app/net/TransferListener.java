/*
 * Declares an endpoint's naming and send operations, plus a Callback for received messages and
 * files, sent messages and files, and connection events.
 */
package app.net;

public interface TransferListener {

    void setCallback(Callback callback);

    String getName();

    void sendFile(FileInfo fileInfo);

    void setName(String name);

    void sendMessage(Message message);

    interface Callback {

        void onMessage(Message message);

        void onFileReceived(FileInfo info);

        void onDisconnected(int cause);

        void onFileSent(FileInfo info);

        void onConnected();

        void onMessageSent(Message message);
    }
}
