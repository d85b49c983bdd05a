/*
 * Posts text fields and files as one multipart/form-data body and delivers the JSON reply. Volley
 * reads the payload from getBodyContentType and getBody, which share the boundary fixed at
 * construction, so they agree. parseNetworkResponse decodes the reply on Volley's worker thread. A
 * parse failure becomes a ParseError for the error listener, and a parsed object goes to the
 * listener through deliverResponse.
 */
package D3;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * A multipart/form-data POST: the text fields of params and one part per file, answered with a
 * JSON object.
 */
public final class MultipartRequest extends Request<JSONObject> {
    /**
     * The boundary comes from the creation time in milliseconds, so each request gets its own. It
     * must not occur inside any field value or file content.
     */
    private final String boundary = "solvavo-" + System.currentTimeMillis();
    private final Map<String, String> headers;
    private final Map<String, String> params;
    private final Map<String, FilePart> files;
    private final Response.Listener<JSONObject> listener;

    public MultipartRequest(String url, Map<String, String> headers, Map<String, String> params,
                           Map<String, FilePart> files, Response.Listener<JSONObject> listener,
                           Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.headers = headers;
        this.params = params;
        this.files = files;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() {
        // These are sent as given; the Content-Type comes from getBodyContentType instead.
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Text fields come first, in the map's iteration order. Each one is a boundary line, a
        // Content-Disposition line with the field name, a blank line, then the value followed by
        // CRLF.
        for (Map.Entry<String, String> field : params.entrySet()) {
            write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
                    + "\"\r\n\r\n" + field.getValue() + "\r\n");
        }
        // Each file part adds a filename and Content-Type header, then its raw bytes, then the
        // CRLF that separates it from the next boundary.
        for (Map.Entry<String, FilePart> file : files.entrySet()) {
            FilePart part = file.getValue();
            write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                    + "\"; filename=\"" + part.fileName + "\"\r\nContent-Type: " + part.mimeType + "\r\n\r\n");
            body.write(part.data, 0, part.data.length);
            write(body, "\r\n");
        }
        // The closing delimiter is the boundary with two trailing dashes; with no fields and no
        // files, the body is only this line.
        write(body, "--" + boundary + "--\r\n");
        return body.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        // Text is encoded as UTF-8, so non-ASCII names and values are sent as multi-byte
        // sequences.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // parseCharset falls back to UTF-8 when the Content-Type names no charset.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // A reply that isn't a JSON object reaches the error listener as a ParseError, never
            // the success listener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
