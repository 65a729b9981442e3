package cry.app.tracks;

/** Build-time metadata. */
public final class BuildConfig {
  /** True for debug builds. */
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "cry.app.tracks";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  /**
   * Git short commit hash.
   */
  public static final String GIT_HASH = "4c4eca8";
  /**
   * Build timestamp 'YYYY-MM-DD HH:MM'.
   */
  public static final String BUILD_DATE = "2026-06-28 16:30";
}
