/*
 * Sends HTTP requests through HttpURLConnection (GET, JSON POST, file download and multipart
 * upload) and wraps each outcome in a TPResponse. The server host and bearer token are read from
 * Config when the client is built. Each request method reloads the token from Config if it is
 * still null, then attaches it as an Authorization header. getUrl turns a relative path into a
 * full URL and picks the scheme from the host. setToken keeps the token in memory and in Config,
 * and ready reports whether one is held.
 */
package valderex.com.au.api;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import valderex.com.au.utils.Config;
import valderex.com.au.utils.GsonManager;

public class TPClient {

    public static final TPClient SINGLETON = new TPClient();
    public String server = null;
    public String token = null;

    public TPClient() {
        // Falls back to "backend.example" when Config has no server entry; getServer and getUrl
        // rely on this being non-null.
        server = Config.SINGLETON.get(String.class, "server", "backend.example");
        // A null token means requests go out without an Authorization header until setToken is
        // called or Config later yields a value.
        token = Config.SINGLETON.get(String.class, "token", null);
    }

    /**
     * Returns the status and body stream inside a TPResponse. Failures after the URL is built are
     * logged and returned as an error response rather than thrown, so the declared IOException
     * comes only from building the URL.
     */
    public <R> TPResponse<R> doGet(Type returnType, String path) throws IOException {

        InputStream  is = null;
        HttpURLConnection conn = null;

        final URL url = new URL(getUrl(path));

        try {

            conn = (HttpURLConnection) url.openConnection();
            // Lazy reload: a token saved to Config after this client was constructed is picked up
            // on the first request that finds the field still null.
            if (token == null) {
                token = Config.SINGLETON.get(String.class, "token", null);
            }
            if (token != null) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }

            // getResponseCode sends the request, so every header has to be set before this call;
            // setting one afterwards is rejected by HttpURLConnection.
            int status = conn.getResponseCode();

            // getInputStream throws for error statuses such as 404 or 500, so the error body is
            // taken from getErrorStream instead; that stream can be null when the server sent no
            // body.
            try {
                is = conn.getInputStream();
            } catch(Exception err) {
                is = conn.getErrorStream();
            }

            // The finally block disconnects as soon as this returns, so whatever TPResponse needs
            // from the stream has to be read inside its constructor.
            return new TPResponse(returnType, status, is);

        } catch(Exception err){

            Log.e("TPClient", path, err);
            return new TPResponse<R>(err);

        } finally {

            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public TPResponse<File> doGetDownload(File dirFile, String path) throws IOException {
        // Same download with the bearer token attached whenever one is available.
        return doGetDownload(dirFile, path, true);
    }

    /**
     * Saves the response body into dirFile under a name taken from Content-Disposition. It writes
     * to name + ".tmp" first, then copies that to the final name and deletes the temp file, so the
     * final file appears only after the whole body was read. With sendToken false, no header is
     * sent and the token is not reloaded.
     */
    public TPResponse<File> doGetDownload(File dirFile, String path, boolean sendToken) throws IOException {

        OutputStream outputStream =  null;
        InputStream  is = null;
        HttpURLConnection conn = null;

        final URL url = new URL(getUrl(path));

        try {

            conn = (HttpURLConnection) url.openConnection();
            if (token == null && sendToken) {
                token = Config.SINGLETON.get(String.class, "token", null);
            }
            if (token != null && sendToken) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }

            int status = conn.getResponseCode();

            // Any status other than 200, including other 2xx codes, returns the status with a null
            // file and reads no body.
            if (status != HttpURLConnection.HTTP_OK) {
                return new TPResponse<>(status, null);
            }

            String fileName = "";
            String disposition = conn.getHeaderField("Content-Disposition");
            conn.getContentType();
            conn.getContentLength();

            if (disposition != null) {
                // extracts file name from header field
                int index = disposition.indexOf("filename=");
                // Example: for attachment; filename="a.fit", index is 12 and index + 10 = 22 skips
                // the nine characters of filename= plus the opening quote; length() - 1 drops the
                // closing quote, giving a.fit. A header with no filename=, or one at position 0,
                // leaves the name empty, and the check below replaces it.
                if (index > 0) {
                    fileName = disposition.substring(index + 10,
                            disposition.length() - 1);
                }
            } else {
                // no header: falls back to a random name
                fileName = UUID.randomUUID().toString();
            }

            // Keeps only the last path element, so a header name such as ../x.fit becomes x.fit
            // and the file is written directly inside dirFile.
            fileName = new File(fileName).getName();

            // An empty, blank, "." or ".." name would resolve to dirFile itself or its parent, so
            // a random UUID name is used instead.
            if (StringUtils.trimToNull(fileName) == null || fileName.equals(".") || fileName.equals("..")) {
                fileName = UUID.randomUUID().toString();
            }

            final File dirTempFile = new File(dirFile, fileName + ".tmp");
            final File dirNewFile = new File(dirFile, fileName);
            // Creates dirFile if it does not exist yet.
            dirTempFile.getParentFile().mkdirs();

            // Removes a temp file left by an earlier attempt at the same name, since a failed
            // download does not delete its .tmp file.
            if (dirTempFile.exists()) {
                dirTempFile.delete();
            }
            dirTempFile.createNewFile();

            is = conn.getInputStream();
            outputStream = new FileOutputStream(dirTempFile);

            int bytesRead = -1;
            byte[] buffer = new byte[4096];
            while ((bytesRead = is.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            // The stream is closed here so all bytes reach the temp file before it is copied;
            // setting it to null stops the finally block from closing it again.
            try {
                outputStream.close();
            } catch (IOException e) {
            }

            outputStream = null;

            try {
                is.close();
            } catch (IOException e) {
            }

            is = null;

            // copyFile overwrites any existing file of the same name in dirFile.
            FileUtils.copyFile(dirTempFile, dirNewFile);

            dirTempFile.delete();

            return new TPResponse<>(status, dirNewFile);


        } catch(Exception err){

            // File and stream errors come back as an error response; unlike doGet, nothing is
            // logged.
            return new TPResponse<>(err);

        } finally {

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }

            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Serializes postObject to JSON with GsonManager and sends it as the POST body; the response
     * is handled the same way as in doGet.
     */
    public <R> TPResponse<R> doPost(final Type returnType, final Object postObject, String path) throws IOException {

        OutputStream os = null;
        InputStream  is = null;
        HttpURLConnection conn = null;

        final URL url = new URL(getUrl(path));

        try {

            conn = (HttpURLConnection) url.openConnection();
            // setDoOutput and setRequestMethod have to be called before getOutputStream opens the
            // connection.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            if (token == null) {
                token = Config.SINGLETON.get(String.class, "token", null);
            }
            if (token != null) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            conn.setRequestMethod("POST");

            os = new BufferedOutputStream(conn.getOutputStream());
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            os.write(GsonManager.SINGLETON.toJson(postObject).getBytes());
            os.flush();
            // The body must be fully written and closed before getResponseCode reads the response.
            os.close();
            os = null;

            int status = conn.getResponseCode();

            try {
                is = conn.getInputStream();
            } catch(Exception err) {
                is = conn.getErrorStream();
            }

            return new TPResponse(returnType, status, is);

        } catch(Exception err){

            return new TPResponse<R>(err);

        } finally {

            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Posts fileToUpload as multipart/form-data in two parts: the raw bytes under the name
     * "attachment", then a part whose content is the file name as text. The result is wrapped in
     * TPResponse as doGet does.
     */
    public TPResponse doUpload(final Type returnType, File fileToUpload, final String path) throws IOException {

        DataOutputStream dos = null;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary =  "*****";
        int bytesRead;
        byte[] buffer;
        int maxBufferSize = 1024;

        FileInputStream fileInputStream = null;

        InputStream  is = null;

        HttpURLConnection conn = null;

        final URL url = new URL(getUrl(path));

        try {

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            if (token == null) {
                token = Config.SINGLETON.get(String.class, "token", null);
            }
            if (token != null) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }

            dos = new DataOutputStream(conn.getOutputStream());
            // Opens the first part; the empty line written after the part headers separates them
            // from the file bytes.
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"attachment\"" + lineEnd);
            dos.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);

            dos.writeBytes(lineEnd);
            dos.flush();

            fileInputStream = new FileInputStream(fileToUpload);

            buffer = new byte[maxBufferSize];

            // read file and write it into form...
            while (( bytesRead = fileInputStream.read(buffer)) != -1) {

                dos.write(buffer, 0, bytesRead);
            }

            try {
                fileInputStream.close();
            } catch(IOException e) {
            }

            fileInputStream = null;

            dos.flush();

            // The CRLF ends the file bytes before the next boundary line starts the second part.
            dos.writeBytes(lineEnd);
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=filename=\"" + fileToUpload.getName() + "\"" + lineEnd);
            dos.writeBytes(lineEnd);

            dos.writeBytes(fileToUpload.getName());
            dos.writeBytes(lineEnd);

            dos.flush();
            dos.writeBytes(lineEnd);

            // The boundary followed by "--" marks the end of the multipart body.
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            dos.flush();
            dos.close();
            dos = null;

            int status = conn.getResponseCode();

            try {
                is = conn.getInputStream();
            } catch(Exception err) {
                is = conn.getErrorStream();
            }

            return new TPResponse(returnType, status, is);

        } catch(Exception err){

            return new TPResponse<>(err);

        } finally {

            // Closes the file stream only when an exception was thrown before it was closed in the
            // normal path.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                }
            }

            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public String getServer() {
        // Trims whitespace that may surround the host value stored in Config.
        return server.trim();
    }

    public String getUrl(String path) {

        if (path.startsWith("http")) {
            return path;
        }

        String preffix = "https";

        String urlServer = getServer();

        if (urlServer.contains("8080") || urlServer.equals("127.0.0.1") || urlServer.equals("localhost")) {
            preffix = "http";
        }

        Log.i("TPClient", preffix + "://" + urlServer + path);

        return preffix + "://" + urlServer + path;
    }

    public boolean ready() {
        // Checks only the in-memory field; unlike the request methods, it does not reload from
        // Config.
        return token != null;
    }

    public void setToken(String token) {

        // A blank or whitespace-only token is normalized to null, so ready() returns false and no
        // Authorization header is sent.
        if (token == null || token.trim().length() == 0) {
            token = null;
        }

        this.token = token;

        // Writes the same normalized value to Config, so a new client or a later lazy reload sees
        // it.
        Config.SINGLETON.set("token", token);
    }
}
