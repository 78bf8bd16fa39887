/*
 * Builds two shared Gson instances once at class load; getInstance(true) returns the
 * pretty-printing one and getInstance(false) the compact one.
 */
package valderex.com.au.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Both instances use the SuperclassExclusionStrategy and Gson's other defaults; they differ only in
 * prettyPrinting.
 */
public class GsonManager {

    public static final Gson SINGLETON;
    public static final Gson SINGLETON_PRETTY;
    static {
        // The strategy skips any field whose name is also declared in a superclass, both when
        // writing and when reading JSON.
        SINGLETON = new GsonBuilder()
                .addDeserializationExclusionStrategy(new SuperclassExclusionStrategy())
                .addSerializationExclusionStrategy(new SuperclassExclusionStrategy())
                .create();

        SINGLETON_PRETTY = new GsonBuilder()
                .addDeserializationExclusionStrategy(new SuperclassExclusionStrategy())
                .addSerializationExclusionStrategy(new SuperclassExclusionStrategy())
                .setPrettyPrinting()
                .create();

    }

    public static Gson getInstance(boolean pretty) {
        return pretty ? SINGLETON_PRETTY : SINGLETON;
    }

}
