/*
 * Wraps the outcome of one server call as a numeric code, an optional typed result, an error text
 * and the body stream. One constructor takes a ready result, and one maps a thrown exception to a
 * negative code. The third takes an HTTP status and body: a 200 body is parsed with GsonManager
 * into the requested type, and other bodies become the error text. Some known 401 and 404 texts
 * are rewritten into user messages, and for login failures UserManager is told to log out.
 */
package valderex.com.au.api;

import android.util.Log;

import com.drabetec.link.api.UserManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import com.drabetec.utils.Utils;

import valderex.com.au.utils.GsonManager;

public class TPResponse<R> {
    /**
     * HTTP status, or a negative code set below: -2 for a network failure, -3 for a login or other
     * failure, -4 for lost permission.
     */
    public int code;
    public R result = null;
    public String error = null;
    public InputStream data;

    public TPResponse(int code, R result) {
        this.code = code;
        this.result = result;
    }

    @Override
    public String toString() {
        return "TPResponse{" +
                "code=" + code +
                ", result=" + result +
                ", error='" + error + '\'' +
                '}';
    }

    /**
     * Network-level failures get -2 and a message naming the server from TPClient; any other
     * exception gets -3 and keeps its own message.
     */
    public TPResponse(Exception e) {
        if (e instanceof FileNotFoundException
                || e instanceof UnknownHostException
                || e instanceof SocketException
                || e instanceof SSLException
                || e instanceof SSLHandshakeException) {
            code = -2;
            error = "Unable to resolve " + TPClient.SINGLETON.getServer() + " - Check your Internet connection";
        } else {
            code = -3;
            error = e.getMessage();
        }
    }

    public TPResponse(Type method, int code, InputStream body) throws IOException {
        this.code = code;
        if (code == 200) {
            try {
                // A null or Void type means no object is expected, so the body text is kept in
                // error even on success.
                if (method != null && method != Void.class) {
                    if (body != null) {
                        result = GsonManager.SINGLETON.fromJson(new InputStreamReader(body), method);
                        this.data = body;
                    }
                } else {
                    error = Utils.toString(body);
                }
            } catch (Exception e) {
                Log.w("TPResponse", "Error deserializing " + Utils.toString(body), e);
                error = "Unable to deserialize response";
            }
        } else {
            error = Utils.toString(body);
            if (error == null) {
                error = "";
            }
            // The auth texts are tested before the generic 401 branch, so a 401 holding them
            // always logs out instead of being parsed as JSON.
            if (code == 401 && (error.contains("This request requires HTTP authentication") || error.contains("Please login to access this resource"))) {
                this.code = -3;
                error = "Login failed - please logout and log back in";
                UserManager.get().logout();
            } else if (code == 404 && error.contains("The record you have requested does not exist")) {
                this.code = -4;
                error = "Permission denied - you no longer have permission to this rider";
            } else if (code == 401 && error.contains("message")) {
                try {
                    Map<String, String> json = GsonManager.SINGLETON.fromJson(error, Map.class);
                    if (json.containsKey("message"))
                        error = json.get("message");
                } catch (Exception ignored) {
                }
            } else if (code == 404 && error.contains("You do not have sufficient privileges")) {
                this.code = -3;
                error = "Login failed - please logout and log back in";
                UserManager.get().logout();
            }
        }
    }

}
