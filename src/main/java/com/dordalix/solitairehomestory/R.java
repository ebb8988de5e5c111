package com.dordalix.solitairehomestory;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f0600a4;

    public static int main_background_color = 0x7f060255;

    public static int snackbar_action_button_color = 0x7f06037b;

    private color() {}
  }

  public static final class drawable {
    public static int default_notification = 0x7f08013d;

    public static int ic_notification = 0x7f080156;

    public static int ic_notification_large = 0x7f080157;

    public static int splash_screen = 0x7f080245;

    private drawable() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0d001c;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f100000;

    public static int ic_launcher_foreground = 0x7f100001;

    public static int ic_launcher_round = 0x7f100002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f130055;

    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f13008c;

    public static int custom_url_scheme = 0x7f1300b7;

    public static int default_web_client_id = 0x7f1300b8;

    public static int facebook_app_id = 0x7f1300d9;

    public static int facebook_client_token = 0x7f1300da;

    public static int game_services_project_id = 0x7f1300de;

    public static int gcm_defaultSenderId = 0x7f1300df;

    public static int google_api_key = 0x7f1300e0;

    public static int google_app_id = 0x7f1300e1;

    public static int google_crash_reporting_api_key = 0x7f1300e2;

    public static int google_storage_bucket = 0x7f1300e3;

    public static int message_update_downloaded = 0x7f13012c;

    public static int package_name = 0x7f13017b;

    public static int project_id = 0x7f130182;

    public static int title_activity_main = 0x7f130191;

    public static int title_restart = 0x7f130192;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f14002d;

    public static int AppTheme_NoActionBar = 0x7f14002e;

    public static int AppTheme_NoActionBarLaunch = 0x7f14002f;

    public static int ErrorDialogTheme = 0x7f14014e;

    private style() {}
  }

  public static final class xml {
    public static int config = 0x7f160001;

    public static int file_paths = 0x7f160002;

    public static int remote_config_defaults = 0x7f160006;

    private xml() {}
  }
}
