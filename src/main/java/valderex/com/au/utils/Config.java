/*
 * Persists arbitrary values as JSON strings in the private "config" SharedPreferences file,
 * encoding and decoding them with GsonManager.SINGLETON. set writes a key or, for a null value,
 * removes it; both get overloads return the caller's default when the key is absent or its stored
 * JSON fails to parse, and in the failing case they also erase the key through set so later reads
 * skip the bad entry.
 */
package valderex.com.au.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.internal.Primitives;
import java.lang.reflect.Type;

public class Config {

    public static Config SINGLETON = null;

    public SharedPreferences prefs = null;

    public final Object lock = new Object();

    public Config(Context context) {
        this.prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public <T> T get(Type type, String key, T defval) {
        String val = this.prefs.getString(key, null);
        if (val == null) {
            return defval;
        } else {
            try {
                return GsonManager.SINGLETON.fromJson(val, type);
            } catch(Exception ex) {
                Log.e(Config.class.getSimpleName(), String.format("Unexpected exception reading from config. key=%s, val=%s", key, val), ex);
                // We found a value in cache but it wouldn't parse
                this.set(key, null);
                return defval;
            }
        }
    }

    @SuppressLint("ApplySharedPref")
    public boolean set(String key, Object val) {
        // Only set takes this lock, so concurrent writes commit one at a time while reads go
        // straight to the preferences.
        synchronized(this.lock) {
            SharedPreferences.Editor edit = this.prefs.edit();
            if (val == null) {
                edit.remove(key);
            } else {
                String json = GsonManager.SINGLETON.toJson(val);
                edit.putString(key, json);
            }
            return edit.commit();
        }
    }

    public <T> T get(Class<T> cls, String key, T defval) {
        String val = this.prefs.getString(key, null);
        if (val == null) {
            return defval;
        } else {
            try {
                Object obja = GsonManager.SINGLETON.fromJson(val, (Type) cls);
                // Wrap primitive classes so the cast succeeds on boxed values
                return Primitives.wrap(cls).cast(obja);
            } catch(Exception ex) {
                // We found a value in cache but it wouldn't parse
                this.set(key, null);
                return defval;
            }
        }
    }

}
