package com.jallazo.android.hourstracker;

/**
 * App-wide constants. Preference key names come from Keys. The int codes are stored in the
 * database and in preferences, so changing one misreads what was saved under the old value.
 */
public class Constants extends Keys {
    public static String DATABASE_NAME = "hourstracker.db";
    public static String LOG_TAG = "HoursTracker";

    /**
     * Dates are compared as text in SQL, so the database formats must sort in date order. The
     * reminder joins a date and an "HH:mm:ss" time with a space and parses the result with
     * DATABASE_DATE_AND_TIME_FORMAT.
     */
    public static String DATABASE_DATE_FORMAT = "yyyy-MM-dd";
    public static String DATABASE_DATE_AND_TIME_FORMAT = DATABASE_DATE_FORMAT + " HH:mm:ss";
    public static String DATABASE_DATE_AND_TIME_FORMAT_12_HR = DATABASE_DATE_FORMAT + " hh:mm a";
    public static String DATABASE_DATE_AND_TIME_FORMAT_24_HR = DATABASE_DATE_FORMAT + " HH:mm";
    public static String DISPLAY_DATE_FORMAT = "dd MMM yyyy";
    public static String DISPLAY_DATE_WITH_DAY_FORMAT = "EEE, dd MMM yyyy";
    public static String ONLY_DAY_FORMAT = "EEEE";
    public static String TIME_FORMAT_12_HOUR = "hh:mm a";
    public static String TIME_FORMAT_24_HOUR = "HH:mm";

    /**
     * Settings stored as spinner or list position + 1: time_format_array is [12-hour, 24-hour],
     * elapsed_time_array is [hh:mm, decimal hours] and count_time_for_array is [clock-in day,
     * clock-out day, the day holding most of the shift].
     */
    public static int TIME_FORMAT_12_HOURS = 1;
    public static int TIME_FORMAT_24_HOURS = 2;
    public static int ELAPSED_TIME_FORMAT_FRACTIONAL_HOURS = 2;
    public static int MIDNIGHT_VALUE_DAY_CLOCK_IN = 1;
    public static int MIDNIGHT_VALUE_DAY_CLOCK_OUT = 2;

    /**
     * NONE is 1 and the others are the picker index + 2, in the order of
     * rounding_mode_option_array: None, Down, Up, Nearest.
     */
    public static int ROUNDING_MODE_NONE_VALUE = 1;
    public static int ROUNDING_MODE_DOWN_VALUE = 2;
    public static int ROUNDING_MODE_UP_VALUE = 3;
    public static int ROUNDING_MODE_NEAREST_VALUE = 4;

    /**
     * Pay period values are the spinner position + 1, and the spinner lists the names below in
     * this order.
     */
    public static int PAY_PERIOD_WEEKLY_VALUE = 1;
    public static int PAY_PERIOD_EVERY_TWO_WEEKS_VALUE = 2;
    public static int PAY_PERIOD_TWICE_PER_MONTH_VALUE = 3;
    public static int PAY_PERIOD_MONTHLY_VALUE = 4;
    public static int PAY_PERIOD_EVERY_FOUR_WEEKS_VALUE = 5;
    public static String PAY_PERIOD_WEEKLY = "Weekly";
    public static String PAY_PERIOD_EVERY_TWO_WEEKS = "Every two weeks";
    public static String PAY_PERIOD_TWICE_PER_MONTH = "Twice per month";
    public static String PAY_PERIOD_MONTHLY = "Monthly";
    public static String PAY_PERIOD_EVERY_FOUR_WEEKS = "Every four weeks";

    public static int DOUBLE_DIPPING_OFF_VALUE = 0;
    public static int DOUBLE_DIPPING_ON_VALUE = 1;

    /**
     * The bundled database defaults job_Status to JOB_STATUS_OFF_CLOCK and ent_Status to
     * ENTRY_STATUS_COMPLETE, because some inserts leave them out.
     */
    public static int JOB_STATUS_OFF_CLOCK = 0;
    public static int JOB_STATUS_ON_CLOCK = 1;
    public static int JOB_STATUS_DELETED = 2;
    public static int ENTRY_STATUS_ONGOING = 0;
    public static int ENTRY_STATUS_COMPLETE = 1;
    public static int OT_ENTRY_OFF = 0;
    public static int OT_ENTRY_ON = 1;

    public static int OT_MODE_DAILY = 1;
    public static int OT_MODE_WEEKLY = 2;

    /**
     * One list adapter shows both the entry modes and the pay period tabs, so all seven values
     * differ.
     */
    public static int ENTRY_LIST_MODE_DAYS = 1;
    public static int ENTRY_LIST_MODE_WEEKS = 2;
    public static int ENTRY_LIST_MODE_MONTHS = 3;
    public static int ENTRY_LIST_MODE_JOBS = 4;
    public static int ENTRY_LIST_MODE_PAY_PERIOD = 5;
    public static int PAY_PERIOD_TAB_DATE = 6;
    public static int PAY_PERIOD_TAB_JOBS = 7;

    /**
     * Marks "no row selected", so it is not a list position.
     */
    public static int OPERARION_NONE = -1;

    public static int EXPORT_FORMAT_CSV = 0;
    public static int EXPORT_FORMAT_PDF = 1;

    public static int SUBSCRIPTION_NOT_ACTIVE = 0;
    public static int SUBSCRIPTION_ACTIVE = 1;
    public static int MAX_FREE_ALLOWED_JOBS_COUNT = 3;
    public static int MAX_FREE_ALLOWED_ENTRIES_COUNT = 50;

    // BigDecimal scales: intermediate money and tax values, and stored or shown amounts.
    public static int highPrecisionScale = 6;
    public static int normalScale = 2;

    // Map and bundle keys
    public static String WEEK_START_DATE = "week_start_date";
    public static String WEEK_END_DATE = "week_end_date";
    public static String STARAIGHT_TIME_KEY = "straight_time";
    public static String OT1_TIME_KEY = "ot1_time";
    public static String OT2_TIME_KEY = "ot2_time";
    public static String TOTAL_DURATION_KEY = "total_duration";
    public static String FRAGMENT_TAG_NAME = "fragment_tag_name";
    public static String KEY_PERMISSION_STATUS = "key_permission_status";
    public static String KEY_PERMISSION_NAME = "key_permission_name";

    // Fragment tags
    public static String TAG_FRAGMENT_ADD_JOB = "tag_fragment_add_job";
    public static String TAG_FRAGMENT_ADD_ENTRY = "tag_fragment_add_entry";
    public static String TAG_FRAGMENT_JOB_DETAILS = "tag_fragment_job_details";
    public static String TAG_FRAGMENT_ENTRIES_INNER = "tag_fragment_entries_inner";
    public static String TAG_FRAGMENT_FORGOT_CLOCK_IN = "tag_fragment_forgot_clock_in";
    public static String TAG_FRAGMENT_ROUNDING_MODE = "tag_fragment_rounding_mode";
    public static String TAG_FRAGMENT_CLOCK_OUT_REMINDER = "tag_fragment_clock_out_reminder";
    public static String TAG_FRAGMENT_DAILY_OVERTIME = "tag_fragment_daily_overtime";
    public static String TAG_FRAGMENT_WEEKLY_OVERTIME = "tag_fragment_weekly_overtime";
    public static String TAG_FRAGMENT_SUBSCRIPTION = "tag_fragment_subscription";
    public static String TAG_FRAGMENT_EXPORT_DATA = "tag_fragment_export_data";
    public static String TAG_FRAGMENT_PREFERENCES = "tag_fragment_preferences";
    public static String TAG_FRAGMENT_USER_GUIDE = "tag_fragment_user_guide";
    public static String TAG_FRAGMENT_REMINDERS = "tag_fragment_reminders";
    public static String TAG_FRAGMENT_DEFAULT_CURRENCY = "tag_fragment_default_currency";
    public static String TAG_FRAGMENT_ELAPSED_TIME = "tag_fragment_elapsed_time";
    public static String TAG_FRAGMENT_COUNT_TIME_FOR = "tag_fragment_count_time_for";

    // Preference keys
    public static String KEY_SUB_PREF = "key_sub_pref";
    public static String KEY_DATABASE_VERSION_NUMBER = "key_database_version_number";
    public static String KEY_ALARM_IDS = "key_alarm_ids";

    public static String SKU_MONTHLY_SUBSCRIPTION = "monthly_subscription";
    public static String SKU_ANNUAL_SUBSCRIPTION = "annual_subscription";
    public static String NOTIFICATION_CHANNEL_ID = "hours_tracker_reminders";
    public static String SUPPORT_EMAIL = "support@example.com";
}
