/*
 * Wraps one shared Apache HttpClient that is created on first use and released by close. doGet and
 * doPost copy the response body into a stream supplied by the caller and return only the HTTP
 * status code. Request failures surface as IOException. Creating and closing the client both
 * happen under lock, and a request made after close builds a fresh client.
 */
package valderex.com.au.api;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.apache.http.impl.client.HttpClients;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;

public class TPClient2 implements Closeable {

    public static final TPClient2 SINGLETON = new TPClient2();

    public final Object lock = new Object();
    /**
     * Volatile, and only assigned while holding lock.
     */
    public volatile CloseableHttpClient httpclient = null;

    @Override
    public void close() {
        synchronized (lock) {
            if (httpclient != null) {
                try {
                    httpclient.close();
                } catch (IOException e) {
                }
            }
            httpclient = null;
        }
    }

    /**
     * Adds the optional headers, which may be null, writes any body into os and flushes it without
     * closing it, so the caller owns os. The response is closed when the try block ends.
     */
    public int doGet(String uri, OutputStream os, Map<String, String> headers) throws IOException {

        CloseableHttpClient c = initClientIfRequired();

        HttpGet get = new HttpGet(uri);
        if (headers != null) {
            for (Map.Entry<String, String> me: headers.entrySet()) {
                get.addHeader(me.getKey(), me.getValue());
            }
        }

        try (CloseableHttpResponse response = c.execute(get)) {

            HttpEntity entity = response.getEntity();
            if (entity != null) {
                entity.writeTo(os);
                os.flush();
            }

            // Any status, including 4xx and 5xx, is returned as a number rather than thrown.
            return response.getStatusLine().getStatusCode();
        }
    }

    public int doPost(String jsonToSend, String uri, OutputStream os, Map<String, String> headers) throws IOException {

        CloseableHttpClient c = initClientIfRequired();

        HttpPost post = new HttpPost(uri);
        if (headers != null) {
            for (Map.Entry<String, String> me: headers.entrySet()) {
                post.addHeader(me.getKey(), me.getValue());
            }
        }

        // Encodes the body as UTF-8; this StringEntity constructor labels it text/plain, so
        // callers that need a JSON type must pass a Content-Type header.
        StringEntity entityJSON = new StringEntity(jsonToSend,"UTF-8");
        post.setEntity(entityJSON);

        try (CloseableHttpResponse response = c.execute(post)) {

            HttpEntity entity = response.getEntity();
            if (entity != null) {
                entity.writeTo(os);
                os.flush();
            }

            return response.getStatusLine().getStatusCode();
        }
    }

    /**
     * Returns the current client, creating one on the first call or after close.
     */
    public final CloseableHttpClient initClientIfRequired() {

        synchronized (lock) {
            if (httpclient == null) {
                httpclient = HttpClients.createDefault();
            }

            return httpclient;
        }
    }
}
