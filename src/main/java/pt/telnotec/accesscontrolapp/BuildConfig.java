package pt.telnotec.accesscontrolapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "pt.telnotec.accesscontrolapp.fulllocalcap";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "fullLocalcap";
    public static final int VERSION_CODE = 16;
    public static final String VERSION_NAME = "3.16";
    public static final EnumAppType APP_TYPE = EnumAppType.FULL;
    public static final String ENDPOINT = System.getProperty("accesscontrolapp.endpoint", "http://192.168.2.151:81/");
}
