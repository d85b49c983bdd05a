package D3;

/** One file part of a multipart upload (MultipartRequest): its bytes, file name and MIME type. */
public final class FilePart {
    public final byte[] data;
    public final String fileName;
    public final String mimeType;

    public FilePart(byte[] data, String fileName, String mimeType) {
        this.data = data;
        this.fileName = fileName;
        this.mimeType = mimeType;
    }
}
