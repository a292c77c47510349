/*
 * Sends one query to an HTTP endpoint as a form-encoded POST with Basic authentication and turns
 * the reply into a ClientResult. If asked, it requests gzip. The reply must have the type
 * application/x-bml, and its body is read as a BML map. The raw response stream is wrapped in a
 * CounterInputStream before any decompression, so the reported byte count is what crossed the
 * wire. Failures are sorted by HTTP status into plain IOExceptions or a ResponseException.
 */
package org.fenvara.telnerio.client;

import com.teacode.bml.BML;
import com.teacode.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class Client {

    private static final String ENCODING = "UTF-8";

    private final URL url;
    private final String authorization;
    private final boolean useGZip;

    public Client(URL url, String login, String password, boolean gzip) throws UnsupportedEncodingException {
        this.url = url;
        this.useGZip = gzip;
        // The credentials are joined as login:password and Base64-encoded once, so every query
        // from this instance sends the same header value.
        this.authorization = "Basic " + Base64.encodeBytes((login + ':' + password).getBytes("ASCII"));
    }

    public final ClientResult query(String query) throws IOException {
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        try {
            con.setRequestMethod("POST");
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestProperty("Authorization", authorization);
            if (useGZip)
                con.setRequestProperty("Accept-Encoding", "gzip");
            // The body is a single form field, for example the query "a b" is sent as "query=a+b".
            String postData = URLEncoder.encode("query", ENCODING) + '=' + URLEncoder.encode(query, ENCODING);
            // URL-encoded text contains only ASCII characters, so the writer's default charset
            // does not change the bytes sent.
            OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream());
            writer.write(postData);
            writer.flush();
            // Counting wraps the raw stream, beneath any GZIPInputStream, so getLoaded reports the
            // compressed size when gzip is used.
            CounterInputStream counterInputStream = new CounterInputStream(con.getInputStream());
            String mimeType = con.getContentType();
            if (mimeType == null)
                throw new IOException("response MIME type is null");
            if (!mimeType.equals("application/x-bml"))
                throw new IOException("unsupported response MIME type (" + mimeType + ')');
            String encoding = con.getHeaderField("Content-Encoding");
            // The server may ignore Accept-Encoding, so decompression follows the response header
            // rather than useGZip, and the result records what actually happened.
            boolean gzip = encoding != null && encoding.equalsIgnoreCase("gzip");
            InputStream in = gzip ? new GZIPInputStream(counterInputStream) : counterInputStream;
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) BML.load(in);
            return new ClientResult(
                    (String) data.get("query"),
                    (String) data.get("error"),
                    (Collection<Collection<String>>) data.get("result"),
                    (Map<String, String>) data.get("ns"),
                    (Long) data.get("raw-time"),
                    counterInputStream.getLoaded(),
                    gzip);
        } catch (Exception e) {
            // A code of -1 means no valid HTTP status was read. With -1 or 200, the original
            // failure is rethrown, and non-IO exceptions are wrapped unchecked. Any other status
            // becomes a ResponseException that carries the code and message.
            int code = con.getResponseCode();
            if (code == -1 || code == HttpURLConnection.HTTP_OK) {
                if (e instanceof IOException)
                    throw (IOException) e;
                throw new RuntimeException(e);
            }
            throw new ResponseException(code, con.getResponseMessage(), e);
        } finally {
            // Disconnecting in finally releases the connection on both success and failure.
            con.disconnect();
        }
    }
}
