/*
 * Enumerates each logbook entry field with the key it is stored under, a string resource id for
 * its label and whether it holds a duration. LogbookEditor and LogbookRow map these fields to
 * their text values.
 */
package com.welvinix.feature.logbook

/**
 * key is the stored name, label holds an Android string resource id rather than text, and duration
 * defaults to false.
 */
enum class LogbookField(val key: String, val label: Int, val duration: Boolean = false) {
    DATE("operationalDate", R.string.lb_date), NUMBER("flightNumber", R.string.lb_number),
    FROM("departureIATA", R.string.lb_from), TO("arrivalIATA", R.string.lb_to),
    DIVERSION("diversionIATA", R.string.lb_diversion),
    OPERATOR("operatorName", R.string.lb_operator),
    REGISTRATION("aircraftRegistration", R.string.lb_registration),
    MANUFACTURER("aircraftManufacturer", R.string.lb_manufacturer), MODEL("aircraftModel", R.string.lb_model),
    VARIANT("aircraftVariant", R.string.lb_variant), TYPE("aircraftTypeCode", R.string.lb_type),
    RULES("flightRules", R.string.lb_rules), ROLE("role", R.string.lb_role),
    /**
     * OFF, TAKEOFF, LANDING and ON are the four fields McduTimeDetector fills, each with text such
     * as 12:30.
     */
    PIC("pilotInCommandName", R.string.lb_pic), OFF("actualTiming.offUTC", R.string.lb_off),
    TAKEOFF("actualTiming.takeoffUTC", R.string.lb_takeoff), LANDING("actualTiming.landingUTC", R.string.lb_landing),
    /**
     * Duration is true only for the fifteen totals whose keys end in Minutes, from BLOCK through
     * FSTD.
     */
    ON("actualTiming.onUTC", R.string.lb_on), BLOCK("totals.blockMinutes", R.string.lb_block, true),
    FLIGHT("totals.flightMinutes", R.string.lb_flight, true), NIGHT("totals.nightMinutes", R.string.lb_night, true),
    SINGLE("totals.singleEngineMinutes", R.string.lb_single, true),
    MULTI("totals.multiEngineMinutes", R.string.lb_multi, true),
    MULTIPILOT("totals.multiPilotMinutes", R.string.lb_multipilot, true),
    PICTIME("totals.picMinutes", R.string.lb_pic_time, true), SIC("totals.sicMinutes", R.string.lb_sic, true),
    PICUS("totals.picusMinutes", R.string.lb_picus, true), DUAL("totals.dualMinutes", R.string.lb_dual, true),
    FI("totals.fiMinutes", R.string.lb_fi, true),
    INSTRUCTOR("totals.instructorMinutes", R.string.lb_instructor, true),
    IFR("totals.instrumentMinutes", R.string.lb_ifr, true),
    HOOD("totals.hoodMinutes", R.string.lb_hood, true), FSTD("totals.fstdMinutes", R.string.lb_fstd, true),
    FSTDTYPE("fstdType", R.string.lb_fstd_type), SIMREG("fstdRegistration", R.string.lb_simreg),
    /**
     * APPROACHES and the four takeoff and landing counts also use totals keys, but they keep
     * duration false because their keys name counts, not minutes.
     */
    APPROACH("approachType", R.string.lb_approach), APPROACHES("totals.approachCount", R.string.lb_approaches),
    TODAY("totals.takeoffDayCount", R.string.lb_today), TONIGHT("totals.takeoffNightCount", R.string.lb_tonight),
    LDDAY("totals.landingDayCount", R.string.lb_ldday), LDNIGHT("totals.landingNightCount", R.string.lb_ldnight),
    REMARKS("remarks", R.string.lb_remarks), ENDORSEMENTS("endorsementsText", R.string.lb_endorsements),
}
