package com.welvinix.feature.upload;

public final class R {
    private R() {}
    public static final class string {
        public static int flight_docs_add = 2131689710;
        public static int flight_docs_flight = 2131689713, flight_docs_flight_help = 2131689714, flight_docs_fuel = 2131689715, flight_docs_intro = 2131689716;
        public static int flight_docs_journey = 2131689717, flight_docs_loadsheet = 2131689718, flight_docs_manual = 2131689719, flight_docs_no_flight = 2131690497, flight_docs_other = 2131689720;
        public static int flight_docs_photo = 2131689721, flight_docs_privacy = 2131689722, flight_docs_remove = 2131689723, flight_docs_send = 2131689724;
        public static int flight_docs_tech = 2131689726, flight_docs_title = 2131689727, roster_account = 2131690309, roster_add = 2131690310, roster_cancel = 2131690311;
        public static int roster_changed = 2131690312, roster_choose = 2131690313, roster_confirm = 2131690314, roster_current = 2131690315, roster_empty = 2131690316;
        public static int roster_failed = 2131690317, roster_incomplete = 2131690318, roster_invalid = 2131690319, roster_keep = 2131690320, roster_large = 2131690321;
        public static int roster_ocr = 2131690322, roster_password = 2131690323, roster_processing = 2131690324, roster_review = 2131690325, roster_same = 2131690326;
        public static int roster_saved = 2131690327, roster_scope = 2131690328, roster_sign_in = 2131690329, roster_sign_in_required = 2131690330;
        public static int roster_skip_row = 2131690331, roster_title = 2131690332, roster_unchanged = 2131690333, roster_use_row = 2131690334;

        private string() {}
    }
}
