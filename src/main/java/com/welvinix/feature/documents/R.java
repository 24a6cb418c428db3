package com.welvinix.feature.documents;

public final class R {
  private R() {}
  public static final class string {
    private string() {}
    public static int docs_add = 2131689647;
    public static int docs_cancel = 2131689648;
    public static int docs_class = 2131689649;
    public static int docs_delete = 2131689650;
    public static int docs_delete_confirm = 2131689651;
    public static int docs_empty = 2131689652;
    public static int docs_expired = 2131689653;
    public static int docs_expires = 2131689654;
    public static int docs_expires_soon = 2131689655;
    public static int docs_expires_today = 2131689656;
    public static int docs_expiry_date = 2131689657;
    public static int docs_expiry_missing = 2131689658;
    public static int docs_explanation = 2131689659;
    public static int docs_issue_date = 2131689660;
    public static int docs_kind_id = 2131689661;
    public static int docs_kind_instructor = 2131689662;
    public static int docs_kind_license = 2131689663;
    public static int docs_kind_medical = 2131689664;
    public static int docs_kind_other = 2131689665;
    public static int docs_kind_passport = 2131689666;
    public static int docs_kind_revalidation = 2131689667;
    public static int docs_kind_visa = 2131689668;
    public static int docs_name = 2131689669;
    public static int docs_professional = 2131689670;
    public static int docs_read_error = 2131689671;
    public static int docs_review = 2131689672;
    public static int docs_review_notice = 2131689673;
    public static int docs_save = 2131689674;
  }
}
