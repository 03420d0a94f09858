package kz.valdevik.game;

/**
 * Resource mapping.
 */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2130968587;
    public static int ic_launcher_foreground = 2130968588;
  }

  public static final class font {
    private font() {}

    public static int golos = 2131034112;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131296256;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131361793;
  }

  public static final class style {
    private style() {}

    public static int Theme_Valdevik = 2131427338;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131558400;
  }
}
