package be.billington.calendar.recurrencepicker;

public final class R {
    public static final class array {
        public static final int availability = 2131361796;
        public static final int availability_values = 2131361797;
        public static final int buttons_list = 2131361805;
        public static final int change_response_labels = 2131361804;
        public static final int delete_repeating_labels = 2131361801;
        public static final int delete_repeating_labels_no_selected = 2131361803;
        public static final int delete_repeating_values = 2131361802;
        public static final int ordinal_labels = 2131361799;
        public static final int preferences_default_reminder_labels = 2131361816;
        public static final int preferences_skip_reminders_labels = 2131361806;
        public static final int preferences_skip_reminders_values = 2131361807;
        public static final int preferences_week_start_day_labels = 2131361817;
        public static final int recurrence_freq = 2131361808;
        public static final int reminder_methods_labels = 2131361792;
        public static final int reminder_methods_values = 2131361793;
        public static final int reminder_minutes_labels = 2131361794;
        public static final int reminder_minutes_values = 2131361795;
        public static final int repeat_by_nth_fri = 2131361814;
        public static final int repeat_by_nth_mon = 2131361810;
        public static final int repeat_by_nth_sat = 2131361815;
        public static final int repeat_by_nth_sun = 2131361809;
        public static final int repeat_by_nth_thurs = 2131361813;
        public static final int repeat_by_nth_tues = 2131361811;
        public static final int repeat_by_nth_wed = 2131361812;
        public static final int response_labels1 = 2131361800;
        public static final int visibility = 2131361798;
    }

    public static final class id {
        public static final int ampm_hitspace = 2131230949;
        public static final int ampm_label = 2131230950;
        public static final int animator = 2131230727;
        public static final int center_view = 2131230943;
        public static final int date_picker_day = 2131230725;
        public static final int date_picker_header = 2131230721;
        public static final int date_picker_month = 2131230724;
        public static final int date_picker_month_and_day = 2131230723;
        public static final int date_picker_year = 2131230726;
        public static final int day_picker_selected_date_layout = 2131230722;
        public static final int done = 2131230720;
        public static final int done_button = 2131230953;
        public static final int endCount = 2131230909;
        public static final int endDate = 2131230911;
        public static final int endGroup = 2131230907;
        public static final int endSpinner = 2131230908;
        public static final int freqSpinner = 2131230895;
        public static final int hour_space = 2131230944;
        public static final int hours = 2131230946;
        public static final int interval = 2131230900;
        public static final int intervalGroup = 2131230898;
        public static final int intervalPostText = 2131230901;
        public static final int intervalPreText = 2131230899;
        public static final int minutes = 2131230948;
        public static final int minutes_space = 2131230947;
        public static final int monthGroup = 2131230904;
        public static final int month_text_view = 2131230728;
        public static final int options = 2131230897;
        public static final int postEndCount = 2131230910;
        public static final int repeatMonthlyByNthDayOfMonth = 2131230905;
        public static final int repeatMonthlyByNthDayOfTheWeek = 2131230906;
        public static final int repeat_switch = 2131230896;
        public static final int separator = 2131230945;
        public static final int spinner_item = 2131230912;
        public static final int time_picker = 2131230952;
        public static final int time_picker_dialog = 2131230951;
        public static final int weekGroup = 2131230902;
        public static final int weekGroup2 = 2131230903;
    }

    public static final class layout {
        public static final int date_picker_dialog = 2130903071;
        public static final int date_picker_done_button = 2130903072;
        public static final int date_picker_header_view = 2130903073;
        public static final int date_picker_selected_date = 2130903074;
        public static final int date_picker_view_animator = 2130903075;
        public static final int recurrencepicker = 2130903092;
        public static final int recurrencepicker_end_text = 2130903093;
        public static final int recurrencepicker_freq_item = 2130903094;
        public static final int time_header_label = 2130903099;
        public static final int time_picker_dialog = 2130903100;
        public static final int year_label_text_view = 2130903104;
    }

    public static final class plurals {
        public static final int daily = 2131427329;
        public static final int endByCount = 2131427328;
        public static final int recurrence_end_count = 2131427335;
        public static final int recurrence_interval_daily = 2131427331;
        public static final int recurrence_interval_monthly = 2131427333;
        public static final int recurrence_interval_weekly = 2131427332;
        public static final int recurrence_interval_yearly = 2131427334;
        public static final int weekly = 2131427330;
    }

    public static final class string {
        public static final int acessibility_recurrence_choose_end_date_description = 2131034161;
        public static final int ampm_circle_radius_multiplier = 2131034116;
        public static final int circle_radius_multiplier = 2131034113;
        public static final int circle_radius_multiplier_24HourMode = 2131034114;
        public static final int day_of_week_label_typeface = 2131034130;
        public static final int day_picker_description = 2131034124;
        public static final int deleted_key = 2131034133;
        public static final int dismiss_all_label = 2131034145;
        public static final int does_not_repeat = 2131034147;
        public static final int done_label = 2131034123;
        public static final int email_guests_label = 2131034139;
        public static final int email_organizer_label = 2131034140;
        public static final int email_picker_label = 2131034141;
        public static final int email_subject_prefix = 2131034142;
        public static final int endByDate = 2131034148;
        public static final int every_weekday = 2131034149;
        public static final int google_email_domain = 2131034162;
        public static final int hour_picker_description = 2131034134;
        public static final int item_is_selected = 2131034128;
        public static final int minute_picker_description = 2131034135;
        public static final int monthly = 2131034150;
        public static final int monthly_on_day = 2131034152;
        public static final int numbers_radius_multiplier_inner = 2131034118;
        public static final int numbers_radius_multiplier_normal = 2131034117;
        public static final int numbers_radius_multiplier_outer = 2131034119;
        public static final int radial_numbers_typeface = 2131034136;
        public static final int recurrence_dialog_title = 2131034154;
        public static final int recurrence_dialog_title_never = 2131034155;
        public static final int recurrence_end_continously = 2131034157;
        public static final int recurrence_end_count_label = 2131034160;
        public static final int recurrence_end_date = 2131034159;
        public static final int recurrence_end_date_label = 2131034158;
        public static final int recurrence_month_pattern_by_day = 2131034156;
        public static final int sans_serif = 2131034129;
        public static final int save_label = 2131034143;
        public static final int select_day = 2131034126;
        public static final int select_hours = 2131034137;
        public static final int select_minutes = 2131034138;
        public static final int select_year = 2131034127;
        public static final int selection_radius_multiplier = 2131034115;
        public static final int snooze_all_label = 2131034144;
        public static final int snooze_label = 2131034146;
        public static final int text_size_multiplier_inner = 2131034121;
        public static final int text_size_multiplier_normal = 2131034120;
        public static final int text_size_multiplier_outer = 2131034122;
        public static final int time_placeholder = 2131034131;
        public static final int time_separator = 2131034132;
        public static final int year_picker_description = 2131034125;
        public static final int yearly = 2131034153;
        public static final int yearly_plain = 2131034151;
    }
}
