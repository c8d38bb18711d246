package valrilio.horizons;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "valrilio.horizons";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "horizons";
    public static final int VERSION_CODE = 66;
    public static final String VERSION_NAME = "2.19.4";
}
