package D3;

/** One file part of a multipart upload (RingerManager): its bytes, file name and MIME type. */
public final class CallNotificationHelper {
    public final byte[] data;
    public final String fileName;
    public final String mimeType;

    public CallNotificationHelper(byte[] data, String fileName, String mimeType) {
        this.data = data;
        this.fileName = fileName;
        this.mimeType = mimeType;
    }
}
