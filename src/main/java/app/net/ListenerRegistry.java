package app.net;

public interface ListenerRegistry {
    void addListener(TransferListener listener);
    void removeListener(TransferListener listener);
    void notifyState(int event);
}
