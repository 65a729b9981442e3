package cry.app.tracks;

/** Android resource indices into the bundled resources. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2130837519;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 2130968603;

    public static int ic_launcher_monochrome = 2130968604;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;
  }

  public static final class string {
    private string() {}

    /** Application name string resource. */
    public static int app_name = 2131296259;
  }

  public static final class style {
    private style() {}

    public static int Theme_Tracks = 2131361801;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131492864;

    public static int data_extraction_rules = 2131492865;

    public static int file_paths = 2131492866;
  }
}
