package com.solmedex.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int launcher_backdrop = 2130837508;
  }

  public static final class drawable {
    private drawable() {}

    public static int solmedex = 2130968576;
    public static int hamster = 2130968577;
    public static int ic_arrow_right = 2130968578;
    public static int ic_arrow_up = 2130968579;
    public static int ic_brain = 2130968580;
    public static int ic_pin_off = 2130968581;
    public static int ic_camera = 2130968587;
    public static int ic_check = 2130968588;
    public static int ic_chevron_down = 2130968589;
    public static int ic_chevron_left = 2130968590;
    public static int ic_chevron_right = 2130968591;
    public static int ic_circle_help = 2130968592;
    public static int ic_clock = 2130968593;
    public static int ic_copy = 2130968594;
    public static int ic_download = 2130968595;
    public static int ic_ellipsis = 2130968596;
    public static int ic_file_text = 2130968597;
    public static int ic_globe = 2130968598;
    public static int ic_history = 2130968599;
    public static int ic_image = 2130968600;
    public static int ic_image_plus = 2130968601;
    public static int ic_key_round = 2130968602;
    public static int ic_link = 2130968603;
    public static int ic_lock_keyhole = 2130968604;
    public static int ic_log_out = 2130968605;
    public static int ic_mail = 2130968606;
    public static int ic_menu = 2130968607;
    public static int ic_message_circle_dashed = 2130968608;
    public static int ic_messages_square = 2130968609;
    public static int ic_mic = 2130968610;
    public static int ic_panel_left = 2130968611;
    public static int ic_panels_top_left = 2130968612;
    public static int ic_paperclip = 2130968613;
    public static int ic_pencil = 2130968614;
    public static int ic_pin = 2130968615;
    public static int ic_plus = 2130968616;
    public static int ic_quote = 2130968617;
    public static int ic_rotate_ccw = 2130968618;
    public static int ic_scan_line = 2130968619;
    public static int ic_search = 2130968620;
    public static int ic_send = 2130968621;
    public static int ic_settings = 2130968622;
    public static int ic_share_2 = 2130968623;
    public static int ic_shield_check = 2130968624;
    public static int ic_square = 2130968625;
    public static int ic_square_pen = 2130968626;
    public static int ic_trash_2 = 2130968627;
    public static int ic_user_round = 2130968628;
    public static int ic_volume_2 = 2130968629;
    public static int ic_x = 2130968630;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;
  }

  public static final class xml {
    private xml() {}

    public static int camera_paths = 2131492864;
  }
}
