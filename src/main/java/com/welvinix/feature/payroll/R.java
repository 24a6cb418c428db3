package com.welvinix.feature.payroll;

public final class R {
  private R() {}
  public static final class string {
    private string() {}
    public static int payroll_add_payslip = 2131690221;
    public static int payroll_add_prepayroll = 2131690222;
    public static int payroll_cancel = 2131690223;
    public static int payroll_comparisons = 2131690224;
    public static int payroll_error = 2131690225;
    public static int payroll_expected_net = 2131690226;
    public static int payroll_explanation = 2131690227;
    public static int payroll_final_net = 2131690228;
    public static int payroll_gross = 2131690229;
    public static int payroll_gross_difference = 2131690230;
    public static int payroll_gross_label = 2131690231;
    public static int payroll_incomplete = 2131690232;
    public static int payroll_loading = 2131690496;
    public static int payroll_missing = 2131690233;
    public static int payroll_net = 2131690234;
    public static int payroll_net_difference = 2131690235;
    public static int payroll_net_label = 2131690236;
    public static int payroll_pair_missing = 2131690237;
    public static int payroll_payslip = 2131690238;
    public static int payroll_period = 2131690239;
    public static int payroll_period_missing = 2131690240;
    public static int payroll_prepayroll = 2131690241;
    public static int payroll_review = 2131690242;
    public static int payroll_roster_flown = 2131690243;
    public static int payroll_roster_ima = 2131690244;
    public static int payroll_roster_note = 2131690245;
    public static int payroll_roster_positioning = 2131690246;
    public static int payroll_roster_res = 2131690247;
    public static int payroll_roster_title = 2131690248;
    public static int payroll_save = 2131690249;
    public static int payroll_social = 2131690250;
    public static int payroll_social_label = 2131690251;
    public static int payroll_tax = 2131690252;
    public static int payroll_tax_label = 2131690253;
    public static int payroll_title = 2131690254;
    public static int payroll_unclassified = 2131690255;
  }
}
