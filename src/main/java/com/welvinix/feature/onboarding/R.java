package com.welvinix.feature.onboarding;

public final class R {
  private R() {}
  public static final class string {
    private string() {}
    public static int app_name = 2131689521;
    public static int onboarding_account_explanation = 2131690200;
    public static int onboarding_account_title = 2131690201;
    public static int onboarding_back = 2131690202;
    public static int onboarding_base_hint = 2131690203;
    public static int onboarding_base_invalid = 2131690204;
    public static int onboarding_base_label = 2131690205;
    public static int onboarding_base_unverified = 2131690206;
    public static int onboarding_calendar_month = 2131690207;
    public static int onboarding_continue = 2131690208;
    public static int onboarding_finish = 2131690209;
    public static int onboarding_import_steps = 2131690210;
    public static int onboarding_import_title = 2131690211;
    public static int onboarding_offline = 2131690212;
    public static int onboarding_rank_title = 2131690213;
    public static int onboarding_role_explanation = 2131690214;
    public static int onboarding_role_title = 2131690215;
    public static int onboarding_same_account = 2131690216;
    public static int onboarding_sync = 2131690217;
    public static int onboarding_tagline = 2131690218;
    public static int rank_captain = 2131690262;
    public static int rank_first_officer = 2131690263;
    public static int role_cabin_crew = 2131690305;
    public static int role_external_pilot = 2131690306;
    public static int role_family = 2131690307;
    public static int role_pilot = 2131690308;
  }
}
