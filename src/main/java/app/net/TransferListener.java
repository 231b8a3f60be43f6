package app.net;

public interface TransferListener {

    void setCallback(Callback callback);

    String getName();

    void onFileInfo(FileInfo fileInfo);

    void onTargetPath(String targetPath);

    void onMessage(Message message);

    interface Callback {

        void onMessage(Message message);

        void onFileStart(FileInfo info);

        void onProgress(int progress);

        void onFileEnd(FileInfo info);

        void onComplete();

        void onMessageSent(Message message);
    }
}
