package com.welvinix.feature.family;

public final class R {
  private R() {}
  public static final class string {
    private string() {}
    public static int family_access_error = 2131689686;
    public static int family_access_title = 2131689687;
    public static int family_calendars = 2131689688;
    public static int family_close = 2131689689;
    public static int family_code_intro = 2131689690;
    public static int family_code_label = 2131689691;
    public static int family_expires = 2131689692;
    public static int family_generate = 2131689693;
    public static int family_generate_intro = 2131689694;
    public static int family_people = 2131689695;
    public static int family_redeem = 2131689696;
    public static int family_refresh = 2131689697;
    public static int family_revoke = 2131689698;
    public static int family_status_active = 2131689699;
    public static int family_status_pending = 2131689700;
    public static int family_status_revoked = 2131689701;
    public static int home_briefing = 2131690034;
    public static int home_briefing_values = 2131690035;
    public static int home_clock = 2131690036;
    public static int home_days = 2131690037;
    public static int home_empty = 2131690038;
    public static int home_none = 2131690039;
    public static int home_now = 2131690040;
    public static int home_returns = 2131690041;
    public static int home_subtitle = 2131690042;
    public static int home_title = 2131690043;
    public static int tracking_actual_arrival = 2131690490;
    public static int tracking_cancel = 2131690458;
    public static int tracking_day = 2131690459;
    public static int tracking_empty = 2131690460;
    public static int tracking_external_message = 2131690461;
    public static int tracking_external_title = 2131690462;
    public static int tracking_flight = 2131690491;
    public static int tracking_home_time = 2131690463;
    public static int tracking_intro = 2131690464;
    public static int tracking_no_browser = 2131690465;
    public static int tracking_number = 2131690466;
    public static int tracking_offline = 2131690492;
    public static int tracking_open = 2131690467;
    public static int tracking_route = 2131690468;
    public static int tracking_service_hint = 2131690469;
    public static int tracking_status = 2131690493;
    public static int tracking_time = 2131690494;
    public static int tracking_title = 2131690495;
  }
}
