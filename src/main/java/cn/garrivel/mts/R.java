package cn.garrivel.mts;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher = 2130968583;

    public static int splash_poster = 2130968597;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;

    public static int ic_launcher_round = 2131230721;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131296257;

    private string() {}
  }

  public static final class style {
    public static int Theme_MTS = 2131361802;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131492864;

    public static int network_security_config = 2131492865;

    private xml() {}
  }
}
