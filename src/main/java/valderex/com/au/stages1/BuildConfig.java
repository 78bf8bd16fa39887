package valderex.com.au.stages1;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "valderex.com.au.stages1";
}
