package com.welvinix.feature.calendar;

public final class R {
  private R() {}
  public static final class string {
    private string() {}
    public static int calendar_add_activity = 2131689528;
    public static int calendar_aircraft = 2131689529;
    public static int calendar_all_day = 2131689530;
    public static int calendar_close = 2131689538;
    public static int calendar_crew = 2131689539;
    public static int calendar_day_activities = 2131689540;
    public static int calendar_edit_activity = 2131689541;
    public static int calendar_events_count = 2131689555;
    public static int calendar_flights_count = 2131689556;
    public static int calendar_home_time = 2131689563;
    public static int calendar_local_time = 2131689564;
    public static int calendar_mode_list = 2131689566;
    public static int calendar_mode_month = 2131689567;
    public static int calendar_mode_rotations = 2131689568;
    public static int calendar_next_month = 2131689569;
    public static int calendar_next_week = 2131689570;
    public static int calendar_no_events = 2131689571;
    public static int calendar_no_notifications = 2131689572;
    public static int calendar_no_results = 2131689573;
    public static int calendar_no_rotations = 2131689574;
    public static int calendar_notifications = 2131689575;
    public static int calendar_previous_month = 2131689576;
    public static int calendar_previous_week = 2131689577;
    public static int calendar_registration = 2131689578;
    public static int calendar_remarks = 2131689579;
    public static int calendar_report = 2131689580;
    public static int calendar_role = 2131689581;
    public static int calendar_rotation = 2131689582;
    public static int calendar_search = 2131689583;
    public static int calendar_search_hint = 2131689584;
    public static int calendar_show_month = 2131689585;
    public static int calendar_today = 2131689586;
    public static int calendar_view_day = 2131689587;
    public static int calendar_z_time = 2131689588;
    public static int weekday_fri = 2131690474;
    public static int weekday_mon = 2131690475;
    public static int weekday_sat = 2131690476;
    public static int weekday_sun = 2131690477;
    public static int weekday_thu = 2131690478;
    public static int weekday_tue = 2131690479;
    public static int weekday_wed = 2131690480;
  }
}
