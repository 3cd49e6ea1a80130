/*
 * Holds fixed int identifiers in two nested holder classes, one grouping drawable names and one
 * grouping string names, which other code reads by qualified name such as
 * LibraryResources.StringIds.app_name. There are no methods, no object state and no call order to
 * respect: every member is a public static final int. Nearly all of them have literal
 * initializers, which makes them compile-time constants that are copied into each class that reads
 * them. Four are blank finals set in static initializer blocks instead, so reading one of them
 * initializes its nested class at run time, and none of the four can be used where Java demands a
 * constant expression.
 */
package si.torvenia.senseview.library;

@SuppressWarnings("unused")
public final class LibraryResources {    
    
    /**
     * Drawable identifiers keyed by name. Every field except stat_android_sensors has a literal
     * initializer and is therefore a constant variable. A caller compiled against bullet_blue gets
     * 2130837652 written into its own class file, so a value edited here reaches that caller only
     * after the caller is recompiled as well. DrawableIds is initialized independently of
     * StringIds.
     */
    @SuppressWarnings("unused")
    public static final class DrawableIds {
        /**
         * bullet_blue and bullet_grey differ by one (2130837652 and 2130837653), but nothing in
         * this class makes adjacency a rule. Look up each id through its own field rather than
         * deriving one from another by adding an offset.
         */
        public static final int bullet_blue = 2130837652;
        public static final int bullet_grey = 2130837653;
        /**
         * The three button_border variants run from 2130837654 to 2130837656 in name order. The
         * next field, drawer_item_row_drawable, jumps to 2130837770, a gap of 114. So code that
         * selects among these variants should name each field explicitly instead of adding to
         * button_border.
         */
        public static final int button_border = 2130837654;
        public static final int button_border_light = 2130837655;
        public static final int button_border_transparent = 2130837656;
        public static final int drawer_item_row_drawable = 2130837770;
        /**
         * ic_download, ic_download1 and ic_download2 hold 2130837815, 2130837816 and 2130837817.
         * Code that cycles through them by an index i in 0..2 is better served by an int array
         * built from these three fields than by computing ic_download + i, since only the literals
         * keep the trio consecutive.
         */
        public static final int ic_download = 2130837815;
        public static final int ic_download1 = 2130837816;
        public static final int ic_download2 = 2130837817;
        /**
         * ic_launcher and every other literal-initialized field here may appear as a case label in
         * a switch over a drawable id, or as an annotation element value. stat_android_sensors
         * cannot, because it is not a constant expression.
         */
        public static final int ic_launcher = 2130837835;
        public static final int menu_bg = 2130837972;
        /**
         * notificon, notificon1 and notificon2 repeat the numbered-suffix pattern with values
         * 2130838003 to 2130838005. The suffix and the offset agree here (notificon2 equals
         * notificon plus 2), but that agreement lives only in the literals, and no check anywhere
         * in the class enforces it.
         */
        public static final int notificon = 2130838003;
        public static final int notificon1 = 2130838004;
        public static final int notificon2 = 2130838005;
        /**
         * Declaration order does not follow numeric order. semi_black is 2130838159, while the
         * next field, start, is 2130838128, which is 31 lower. Any code that walks these fields in
         * declaration order expecting ascending values, for example to binary-search them, would
         * get wrong results.
         */
        public static final int semi_black = 2130838159;
        /**
         * start and start_light (2130838128 and 2130838129) pair with stop and stop_light
         * (2130838133 and 2130838134), and the three stat_android_sensors fields lie between the
         * two pairs. A caller that toggles between a plain variant and a light one should keep
         * both field names explicit rather than adding one to the plain id.
         */
        public static final int start = 2130838128;
        public static final int start_light = 2130838129;
        /**
         * Declared without an initializer, so it is a blank final that the static block below must
         * assign exactly once; leaving it unassigned, or assigning it twice, fails to compile. Its
         * value, 2130838130, lies between start_light and stat_android_sensors1. Reading it
         * initializes DrawableIds if that has not happened yet, whereas reading its constant
         * neighbors triggers no initialization.
         */
        public static final int stat_android_sensors;
        /**
         * stat_android_sensors1 and stat_android_sensors2 are ordinary constants, so only the
         * unsuffixed member of this trio behaves differently. A switch may write case
         * DrawableIds.stat_android_sensors1 but not case DrawableIds.stat_android_sensors, which
         * has to be compared with an if instead.
         */
        public static final int stat_android_sensors1 = 2130838131;
        public static final int stat_android_sensors2 = 2130838132;
        public static final int stop = 2130838133;
        public static final int stop_light = 2130838134;

        // Assigned at class initialization, so not inlined as a compile-time constant
        static {
            // Runs once, when DrawableIds is initialized. The JVM finishes this block before any
            // other thread can read stat_android_sensors, so ordinary callers see 2130838130
            // rather than the default 0. Any further blank final added to DrawableIds needs its
            // own single assignment here, or the class will not compile.
            stat_android_sensors = 2130838130;
        }
    }
    
    /**
     * String identifiers keyed by name, initialized separately from DrawableIds. Reading
     * foreground_service_id_and, no_step_sensor_available or select_smaller_time_window
     * initializes StringIds alone. Reading any literal field initializes nothing, because its
     * value was already copied into the caller. As with DrawableIds, a changed literal reaches
     * other classes only after they are recompiled.
     */
    @SuppressWarnings("unused")
    public static final class StringIds {
        /**
         * The four a39userdata_*_limit fields, 2131231340 to 2131231343, share their suffixes with
         * preference_key_a39userdata_* at 2131231662 to 2131231665. The distance happens to be 322
         * for all four; for example, age goes from 2131231340 to 2131231662. Nothing here enforces
         * that distance, so map limits to keys by name.
         */
        public static final int a39userdata_age_limit = 2131231340;
        public static final int a39userdata_gender_limit = 2131231341;
        public static final int a39userdata_maxhr_limit = 2131231342;
        public static final int a39userdata_weight_limit = 2131231343;
        /**
         * app_name and back, at 2131230835 and 2131230842, lie well below the rest of StringIds,
         * which resumes at 2131231340, a gap of 498 after back. Any range test such as id >=
         * a39userdata_age_limit would therefore wrongly exclude these two.
         */
        public static final int app_name = 2131230835;
        public static final int back = 2131230842;
        /**
         * The btn_basic_sensor_* fields run consecutively from 2131231361 to 2131231386:
         * twenty-six values for twenty-six fields in name order. Many share a suffix with a
         * preference_key_screen_* field, such as obd_basic at 2131231373 here and 2131231756
         * there. The two lists are kept in step by name only.
         */
        public static final int btn_basic_sensor_a39_advanced = 2131231361;
        public static final int btn_basic_sensor_a39_heart_rate = 2131231362;
        public static final int btn_basic_sensor_bcnapr_basic = 2131231363;
        public static final int btn_basic_sensor_ble_hr_all = 2131231364;
        public static final int btn_basic_sensor_ble_hr_heart_rate = 2131231365;
        public static final int btn_basic_sensor_fit_advanced = 2131231366;
        public static final int btn_basic_sensor_fit_basic = 2131231367;
        public static final int btn_basic_sensor_inmecg_advanced = 2131231368;
        public static final int btn_basic_sensor_inmecg_basic = 2131231369;
        public static final int btn_basic_sensor_mgh_basic = 2131231370;
        public static final int btn_basic_sensor_myt_advanced = 2131231371;
        public static final int btn_basic_sensor_obd_advanced = 2131231372;
        public static final int btn_basic_sensor_obd_basic = 2131231373;
        public static final int btn_basic_sensor_pair = 2131231374;
        public static final int btn_basic_sensor_phone_internal_advanced = 2131231375;
        public static final int btn_basic_sensor_phone_internal_basic = 2131231376;
        public static final int btn_basic_sensor_sensordrone_advanced = 2131231377;
        public static final int btn_basic_sensor_sensordrone_basic = 2131231378;
        public static final int btn_basic_sensor_ti_sensortag_advanced = 2131231379;
        public static final int btn_basic_sensor_ti_sensortag_temperature = 2131231380;
        public static final int btn_basic_sensor_vch_advanced = 2131231381;
        public static final int btn_basic_sensor_vch_ecg = 2131231382;
        public static final int btn_basic_sensor_zephyr_bh3_advanced = 2131231383;
        public static final int btn_basic_sensor_zephyr_bh3_basic = 2131231384;
        public static final int btn_basic_sensor_zephyr_hxm_all = 2131231385;
        public static final int btn_basic_sensor_zephyr_hxm_heart_rate = 2131231386;
        /**
         * button_scan, at 2131231392, sits six above btn_basic_sensor_zephyr_hxm_heart_rate. From
         * here to enter_a_number the values skip irregularly, so a field's position in the class
         * says nothing reliable about its value.
         */
        public static final int button_scan = 2131231392;
        /**
         * Names are used exactly as written. This field spells calculate_virtual, while
         * pref_str_et_calculate_vitrual_interval, preference_default_calculate_vitrual_interval
         * and preference_key_calculate_vitrual_interval spell it differently, so a text search for
         * one spelling misses the others.
         */
        public static final int calculate_virtual_interval_limit = 2131231393;
        public static final int connect_to_internet = 2131231397;
        public static final int dashboard_button = 2131231399;
        public static final int dashboard_buttons_limit = 2131231400;
        public static final int enter_a_number = 2131231406;
        /**
         * Blank final, assigned 2131231409 in the static block at the end of StringIds. Its three
         * siblings, foreground_service_id_manager, _senddata and _server, are constants at
         * 2131231410 to 2131231412. A switch over these ids can therefore use the three siblings
         * as case labels, but it must test this one with an if or leave it to default.
         */
        public static final int foreground_service_id_and;
        public static final int foreground_service_id_manager = 2131231410;
        public static final int foreground_service_id_senddata = 2131231411;
        public static final int foreground_service_id_server = 2131231412;
        /**
         * From install_service_message at 2131231425 to layout_ur_username at 2131231456, every
         * field is exactly one above the field before it. That run covers 32 fields in declaration
         * order.
         */
        public static final int install_service_message = 2131231425;
        public static final int install_service_title = 2131231426;
        public static final int invalid_hr_settings = 2131231427;
        public static final int lay_sensorchooser_title_txt = 2131231428;
        public static final int layout_cam_btnres = 2131231429;
        public static final int layout_cam_btnselection = 2131231430;
        public static final int layout_cam_interval = 2131231431;
        public static final int layout_cam_resolution = 2131231432;
        public static final int layout_cam_selection = 2131231433;
        public static final int layout_hrs_age_txt = 2131231434;
        public static final int layout_hrs_maxhr = 2131231435;
        public static final int layout_hrs_pickmaxhr = 2131231436;
        public static final int layout_hrs_pickresthr = 2131231437;
        public static final int layout_hrs_resthr = 2131231438;
        /**
         * layout_hrs_resthr0 through layout_hrs_resthr6 hold 2131231439 to 2131231445, so resthrN
         * equals resthr0 plus N for N from 0 to 6. The value one past the end, 2131231446, is
         * layout_hrs_sethr. A loop that computes resthr0 + n without stopping at n = 6 would land
         * on that unrelated string; an array of the seven fields bounds the lookup.
         */
        public static final int layout_hrs_resthr0 = 2131231439;
        public static final int layout_hrs_resthr1 = 2131231440;
        public static final int layout_hrs_resthr2 = 2131231441;
        public static final int layout_hrs_resthr3 = 2131231442;
        public static final int layout_hrs_resthr4 = 2131231443;
        public static final int layout_hrs_resthr5 = 2131231444;
        public static final int layout_hrs_resthr6 = 2131231445;
        public static final int layout_hrs_sethr = 2131231446;
        public static final int layout_hrs_title_txt = 2131231447;
        public static final int layout_hrs_useage = 2131231448;
        public static final int layout_info_checking_for_updates = 2131231449;
        public static final int layout_ur_name = 2131231450;
        public static final int layout_ur_password = 2131231451;
        public static final int layout_ur_password2 = 2131231452;
        public static final int layout_ur_register = 2131231453;
        public static final int layout_ur_surname = 2131231454;
        public static final int layout_ur_title_txt = 2131231455;
        public static final int layout_ur_username = 2131231456;
        public static final int menu_dashboard_settings = 2131231459;
        /**
         * Another blank final, set to 2131231463 in the static block. The constant
         * no_update_available that follows is 2131231464. Reading this field forces StringIds to
         * initialize, whereas reading no_update_available does not.
         */
        public static final int no_step_sensor_available;
        public static final int no_update_available = 2131231464;
        public static final int notify_about_needed_update_button = 2131231465;
        public static final int notify_about_needed_update_message = 2131231466;
        public static final int notify_about_needed_update_title = 2131231467;
        public static final int only_available_in_pro_version = 2131231468;
        /**
         * From pref_error_enter_database at 2131231469 through
         * preference_default_a39userdata_weight at 2131231640, each field is one above the one
         * before it. That makes 172 consecutive fields, the longest unbroken run in StringIds.
         */
        public static final int pref_error_enter_database = 2131231469;
        public static final int pref_error_enter_databasepass = 2131231470;
        public static final int pref_error_enter_databaseuser = 2131231471;
        public static final int pref_error_enter_url = 2131231472;
        public static final int pref_list_sessions_sum_retrieving = 2131231473;
        public static final int pref_list_users_sum_retrieving = 2131231474;
        public static final int pref_str_category_connectivity_settings = 2131231475;
        public static final int pref_str_category_export_settings = 2131231476;
        public static final int pref_str_category_server_settings = 2131231477;
        /**
         * Each pref_str_cb_* title is followed by its _sum partner at the next value; for example,
         * pref_str_cb_use_ssl is 2131231499 and pref_str_cb_use_ssl_sum is 2131231500.
         * pref_str_cb_log_to_db at 2131231486 is the only title in this run that has no _sum
         * field.
         */
        public static final int pref_str_cb_export_compressed = 2131231478;
        public static final int pref_str_cb_export_compressed_sum = 2131231479;
        public static final int pref_str_cb_export_only_selected = 2131231480;
        public static final int pref_str_cb_export_only_selected_sum = 2131231481;
        public static final int pref_str_cb_inm_silentmode = 2131231482;
        public static final int pref_str_cb_inm_silentmode_sum = 2131231483;
        public static final int pref_str_cb_inm_testsignal = 2131231484;
        public static final int pref_str_cb_inm_testsignal_sum = 2131231485;
        public static final int pref_str_cb_log_to_db = 2131231486;
        public static final int pref_str_cb_send_anywhere = 2131231487;
        public static final int pref_str_cb_send_anywhere_sum = 2131231488;
        public static final int pref_str_cb_send_data = 2131231489;
        public static final int pref_str_cb_send_data_sum = 2131231490;
        public static final int pref_str_cb_server_user = 2131231491;
        public static final int pref_str_cb_server_user_sum = 2131231492;
        public static final int pref_str_cb_show_newest_data = 2131231493;
        public static final int pref_str_cb_show_newest_data_sum = 2131231494;
        public static final int pref_str_cb_use_alerts = 2131231495;
        public static final int pref_str_cb_use_alerts_sum = 2131231496;
        public static final int pref_str_cb_use_network = 2131231497;
        public static final int pref_str_cb_use_network_sum = 2131231498;
        public static final int pref_str_cb_use_ssl = 2131231499;
        public static final int pref_str_cb_use_ssl_sum = 2131231500;
        public static final int pref_str_cb_use_wakelock = 2131231501;
        public static final int pref_str_cb_use_wakelock_sum = 2131231502;
        public static final int pref_str_et_andmicar_inactivity = 2131231503;
        public static final int pref_str_et_andmicar_inactivity_sum = 2131231504;
        public static final int pref_str_et_andmicar_threshold = 2131231505;
        public static final int pref_str_et_andmicar_threshold_sum = 2131231506;
        public static final int pref_str_et_calculate_vitrual_interval = 2131231507;
        public static final int pref_str_et_calculate_vitrual_interval_sum = 2131231508;
        public static final int pref_str_et_db = 2131231509;
        public static final int pref_str_et_db_password = 2131231510;
        public static final int pref_str_et_db_password_sum = 2131231511;
        public static final int pref_str_et_db_sum = 2131231512;
        public static final int pref_str_et_db_username = 2131231513;
        public static final int pref_str_et_db_username_sum = 2131231514;
        public static final int pref_str_et_dialog_choose_session_id = 2131231515;
        public static final int pref_str_et_dialog_choose_user_id = 2131231516;
        public static final int pref_str_et_dialog_input_mac_address = 2131231517;
        public static final int pref_str_et_dialog_set_new_value = 2131231518;
        public static final int pref_str_et_mac_sum = 2131231519;
        public static final int pref_str_et_num_of_sensors = 2131231520;
        public static final int pref_str_et_num_of_sensors_sum = 2131231521;
        public static final int pref_str_et_send_interval = 2131231522;
        public static final int pref_str_et_send_interval_sum = 2131231523;
        /**
         * pref_str_et_sensor_mac_* holds one field for each of 23 short codes, a39 through zep,
         * plus pref_str_et_sensor_mac_summary placed among them by name. The same 23 codes
         * reappear in pref_str_list_available_sensor_macs_*, preference_key_mac_* and
         * preference_key_screen_choose_*_mac_from_list. A code added to one of these lists has no
         * counterpart in the others until fields are added there too.
         */
        public static final int pref_str_et_sensor_mac_a39 = 2131231524;
        public static final int pref_str_et_sensor_mac_andbth = 2131231525;
        public static final int pref_str_et_sensor_mac_andwif = 2131231526;
        public static final int pref_str_et_sensor_mac_bcnapr = 2131231527;
        public static final int pref_str_et_sensor_mac_inm = 2131231528;
        public static final int pref_str_et_sensor_mac_l1h = 2131231529;
        public static final int pref_str_et_sensor_mac_l2h = 2131231530;
        public static final int pref_str_et_sensor_mac_l3h = 2131231531;
        public static final int pref_str_et_sensor_mac_l4h = 2131231532;
        public static final int pref_str_et_sensor_mac_leh = 2131231533;
        public static final int pref_str_et_sensor_mac_mgh = 2131231534;
        public static final int pref_str_et_sensor_mac_myt = 2131231535;
        public static final int pref_str_et_sensor_mac_obd = 2131231536;
        public static final int pref_str_et_sensor_mac_sdr = 2131231537;
        public static final int pref_str_et_sensor_mac_sfd = 2131231538;
        public static final int pref_str_et_sensor_mac_summary = 2131231539;
        public static final int pref_str_et_sensor_mac_tis = 2131231540;
        public static final int pref_str_et_sensor_mac_vch = 2131231541;
        public static final int pref_str_et_sensor_mac_z1h = 2131231542;
        public static final int pref_str_et_sensor_mac_z2h = 2131231543;
        public static final int pref_str_et_sensor_mac_z3h = 2131231544;
        public static final int pref_str_et_sensor_mac_z4h = 2131231545;
        public static final int pref_str_et_sensor_mac_zeh = 2131231546;
        public static final int pref_str_et_sensor_mac_zep = 2131231547;
        public static final int pref_str_et_server_folder = 2131231548;
        public static final int pref_str_et_server_url = 2131231549;
        /**
         * pref_str_et_set_a39userdata heads four title and _sum pairs, for _age, _gender, _maxhr
         * and _weight, at 2131231551 to 2131231558. The matching preference_default_a39userdata_*
         * fields are at 2131231637 to 2131231640, and the preference_key_a39userdata_* fields are
         * at 2131231662 to 2131231665.
         */
        public static final int pref_str_et_set_a39userdata = 2131231550;
        public static final int pref_str_et_set_a39userdata_age = 2131231551;
        public static final int pref_str_et_set_a39userdata_age_sum = 2131231552;
        public static final int pref_str_et_set_a39userdata_gender = 2131231553;
        public static final int pref_str_et_set_a39userdata_gender_sum = 2131231554;
        public static final int pref_str_et_set_a39userdata_maxhr = 2131231555;
        public static final int pref_str_et_set_a39userdata_maxhr_sum = 2131231556;
        public static final int pref_str_et_set_a39userdata_weight = 2131231557;
        public static final int pref_str_et_set_a39userdata_weight_sum = 2131231558;
        public static final int pref_str_et_ssl_cert_location = 2131231559;
        public static final int pref_str_et_ssl_cert_location_sum = 2131231560;
        public static final int pref_str_et_ssl_pass = 2131231561;
        public static final int pref_str_et_ssl_pass_sum = 2131231562;
        public static final int pref_str_list_andmicar_codec = 2131231563;
        public static final int pref_str_list_andmicar_codec_sum = 2131231564;
        /**
         * This list carries two summaries, _summary at 2131231580 and _wifi_summary at 2131231583,
         * sorted by name among the codes. As a result it has 25 fields, two more than the 23
         * codes. An index into it therefore does not line up with an index into
         * preference_key_mac_*.
         */
        public static final int pref_str_list_available_sensor_macs_a39 = 2131231565;
        public static final int pref_str_list_available_sensor_macs_andbth = 2131231566;
        public static final int pref_str_list_available_sensor_macs_andwif = 2131231567;
        public static final int pref_str_list_available_sensor_macs_bcnapr = 2131231568;
        public static final int pref_str_list_available_sensor_macs_inm = 2131231569;
        public static final int pref_str_list_available_sensor_macs_l1h = 2131231570;
        public static final int pref_str_list_available_sensor_macs_l2h = 2131231571;
        public static final int pref_str_list_available_sensor_macs_l3h = 2131231572;
        public static final int pref_str_list_available_sensor_macs_l4h = 2131231573;
        public static final int pref_str_list_available_sensor_macs_leh = 2131231574;
        public static final int pref_str_list_available_sensor_macs_mgh = 2131231575;
        public static final int pref_str_list_available_sensor_macs_myt = 2131231576;
        public static final int pref_str_list_available_sensor_macs_obd = 2131231577;
        public static final int pref_str_list_available_sensor_macs_sdr = 2131231578;
        public static final int pref_str_list_available_sensor_macs_sfd = 2131231579;
        public static final int pref_str_list_available_sensor_macs_summary = 2131231580;
        public static final int pref_str_list_available_sensor_macs_tis = 2131231581;
        public static final int pref_str_list_available_sensor_macs_vch = 2131231582;
        public static final int pref_str_list_available_sensor_macs_wifi_summary = 2131231583;
        public static final int pref_str_list_available_sensor_macs_z1h = 2131231584;
        public static final int pref_str_list_available_sensor_macs_z2h = 2131231585;
        public static final int pref_str_list_available_sensor_macs_z3h = 2131231586;
        public static final int pref_str_list_available_sensor_macs_z4h = 2131231587;
        public static final int pref_str_list_available_sensor_macs_zeh = 2131231588;
        public static final int pref_str_list_available_sensor_macs_zep = 2131231589;
        public static final int pref_str_list_session_id = 2131231590;
        public static final int pref_str_list_user_id = 2131231591;
        public static final int pref_str_map_path = 2131231592;
        public static final int pref_str_profile_activated = 2131231593;
        public static final int pref_str_register_failed = 2131231594;
        public static final int pref_str_register_network_disabled = 2131231595;
        public static final int pref_str_register_pass_not_match = 2131231596;
        public static final int pref_str_register_successful = 2131231597;
        public static final int pref_str_register_user = 2131231598;
        public static final int pref_str_register_user_sum = 2131231599;
        public static final int pref_str_screen_advanced_sensor = 2131231600;
        public static final int pref_str_screen_andmicar = 2131231601;
        public static final int pref_str_screen_basic_sensor = 2131231602;
        public static final int pref_str_screen_export = 2131231603;
        public static final int pref_str_screen_inm = 2131231604;
        public static final int pref_str_screen_server_storage = 2131231605;
        public static final int pref_str_select_theme = 2131231606;
        public static final int pref_str_set_to = 2131231607;
        public static final int pref_str_setcamera = 2131231608;
        public static final int pref_str_sethr = 2131231609;
        /**
         * pref_str_show_* has 26 fields, and preference_key_sensor_show_* has 26 suffixed fields,
         * but they do not map one to one. Only pref_str_show_* has bh3 and hxm (2131231613 and
         * 2131231616), while only preference_key_sensor_show_* has zeh and zep. Pair them by name,
         * and check that the partner exists.
         */
        public static final int pref_str_show_a39 = 2131231610;
        public static final int pref_str_show_and = 2131231611;
        public static final int pref_str_show_bcn = 2131231612;
        public static final int pref_str_show_bh3 = 2131231613;
        public static final int pref_str_show_cam = 2131231614;
        public static final int pref_str_show_fit = 2131231615;
        public static final int pref_str_show_hxm = 2131231616;
        public static final int pref_str_show_hxmmulti = 2131231617;
        public static final int pref_str_show_imp = 2131231618;
        public static final int pref_str_show_inm = 2131231619;
        public static final int pref_str_show_l1h = 2131231620;
        public static final int pref_str_show_l2h = 2131231621;
        public static final int pref_str_show_l3h = 2131231622;
        public static final int pref_str_show_l4h = 2131231623;
        public static final int pref_str_show_leh = 2131231624;
        public static final int pref_str_show_mgh = 2131231625;
        public static final int pref_str_show_myt = 2131231626;
        public static final int pref_str_show_obd = 2131231627;
        public static final int pref_str_show_sdr = 2131231628;
        public static final int pref_str_show_sfd = 2131231629;
        public static final int pref_str_show_tis = 2131231630;
        public static final int pref_str_show_vch = 2131231631;
        public static final int pref_str_show_z1h = 2131231632;
        public static final int pref_str_show_z2h = 2131231633;
        public static final int pref_str_show_z3h = 2131231634;
        public static final int pref_str_show_z4h = 2131231635;
        public static final int pref_str_theme_value = 2131231636;
        /**
         * The preference_default_* fields skip some values. After
         * preference_default_a39userdata_weight at 2131231640 comes
         * preference_default_andmicar_codec at 2131231642, and 2131231645, 2131231652 and
         * 2131231654 are likewise skipped further down. No field here holds any of those four
         * values.
         */
        public static final int preference_default_a39userdata_age = 2131231637;
        public static final int preference_default_a39userdata_gender = 2131231638;
        public static final int preference_default_a39userdata_maxhr = 2131231639;
        public static final int preference_default_a39userdata_weight = 2131231640;
        public static final int preference_default_andmicar_codec = 2131231642;
        public static final int preference_default_andmicar_inactivity = 2131231643;
        public static final int preference_default_andmicar_threshold = 2131231644;
        public static final int preference_default_btn = 2131231646;
        public static final int preference_default_buttoncount = 2131231647;
        public static final int preference_default_calculate_vitrual_interval = 2131231648;
        public static final int preference_default_database = 2131231649;
        public static final int preference_default_databasepass = 2131231650;
        public static final int preference_default_databaseuser = 2131231651;
        public static final int preference_default_mac = 2131231653;
        public static final int preference_default_sendinterval = 2131231655;
        public static final int preference_default_serveraddress = 2131231656;
        public static final int preference_default_serverfolder = 2131231657;
        public static final int preference_default_session = 2131231658;
        public static final int preference_default_ssl_cert_location = 2131231659;
        public static final int preference_default_ssl_pass = 2131231660;
        public static final int preference_default_user = 2131231661;
        /**
         * The preference_key_* fields span 2131231662 to 2131231863 with several skipped
         * stretches. For instance, 2131231678 to 2131231681 are skipped between
         * preference_key_category_server_connectivity_settings and preference_key_database, and
         * 2131231685 is skipped just after preference_key_databaseuser.
         */
        public static final int preference_key_a39userdata_age = 2131231662;
        public static final int preference_key_a39userdata_gender = 2131231663;
        public static final int preference_key_a39userdata_maxhr = 2131231664;
        public static final int preference_key_a39userdata_weight = 2131231665;
        public static final int preference_key_andmicar_codec = 2131231666;
        public static final int preference_key_andmicar_inactivity = 2131231667;
        public static final int preference_key_andmicar_threshold = 2131231668;
        public static final int preference_key_btn = 2131231669;
        public static final int preference_key_buttoncount = 2131231670;

        public static final int preference_key_calculate_vitrual_interval = 2131231671;
        public static final int preference_key_category_advanced_sensor_settings_camera = 2131231672;
        public static final int preference_key_category_advanced_sensor_settings_heartrate = 2131231673;
        public static final int preference_key_category_advanced_sensor_settings_sensor = 2131231674;
        public static final int preference_key_category_sensor_settings_external = 2131231675;
        public static final int preference_key_category_sensor_settings_profiles = 2131231676;
        public static final int preference_key_category_server_connectivity_settings = 2131231677;
        public static final int preference_key_database = 2131231682;
        public static final int preference_key_databasepass = 2131231683;
        public static final int preference_key_databaseuser = 2131231684;
        public static final int preference_key_export_compressed = 2131231686;
        public static final int preference_key_export_only_selected = 2131231687;
        public static final int preference_key_inm_silentmode = 2131231688;
        public static final int preference_key_inm_testsignal = 2131231689;
        public static final int preference_key_logdb = 2131231690;
        /**
         * The distance from a pref_str_et_sensor_mac_* field to its preference_key_mac_* partner
         * is not constant. For a39 it is 167 (2131231524 to 2131231691), but for tis it is 166
         * (2131231540 to 2131231706). The difference arises because the _summary entry sits
         * between sfd and tis in the pref_str_et_sensor_mac_* list only.
         */
        public static final int preference_key_mac_a39 = 2131231691;
        public static final int preference_key_mac_andbth = 2131231692;
        public static final int preference_key_mac_andwif = 2131231693;
        public static final int preference_key_mac_bcnapr = 2131231694;
        public static final int preference_key_mac_inm = 2131231695;
        public static final int preference_key_mac_l1h = 2131231696;
        public static final int preference_key_mac_l2h = 2131231697;
        public static final int preference_key_mac_l3h = 2131231698;
        public static final int preference_key_mac_l4h = 2131231699;
        public static final int preference_key_mac_leh = 2131231700;
        public static final int preference_key_mac_mgh = 2131231701;
        public static final int preference_key_mac_myt = 2131231702;
        public static final int preference_key_mac_obd = 2131231703;
        public static final int preference_key_mac_sdr = 2131231704;
        public static final int preference_key_mac_sfd = 2131231705;
        public static final int preference_key_mac_tis = 2131231706;
        public static final int preference_key_mac_vch = 2131231707;
        public static final int preference_key_mac_z1h = 2131231708;
        public static final int preference_key_mac_z2h = 2131231709;
        public static final int preference_key_mac_z3h = 2131231710;
        public static final int preference_key_mac_z4h = 2131231711;
        public static final int preference_key_mac_zeh = 2131231712;
        public static final int preference_key_mac_zep = 2131231713;
        public static final int preference_key_screen_a39_advanced = 2131231714;
        public static final int preference_key_screen_a39_heart_rate = 2131231715;
        public static final int preference_key_screen_advanced_sensor = 2131231716;
        public static final int preference_key_screen_andmicar = 2131231717;
        public static final int preference_key_screen_basic_sensor = 2131231718;
        public static final int preference_key_screen_bcnapr_basic = 2131231719;
        public static final int preference_key_screen_ble_hr_all = 2131231720;
        public static final int preference_key_screen_ble_hr_heart_rate = 2131231721;
        /**
         * These 23 chooser keys keep the same codes in the same order as preference_key_mac_*,
         * each 31 above its partner. preference_key_mac_a39 at 2131231691 pairs with 2131231722
         * here, and preference_key_mac_zep at 2131231713 pairs with 2131231744. Only the literals
         * keep that distance fixed.
         */
        public static final int preference_key_screen_choose_a39_mac_from_list = 2131231722;
        public static final int preference_key_screen_choose_andbth_mac_from_list = 2131231723;
        public static final int preference_key_screen_choose_andwif_mac_from_list = 2131231724;
        public static final int preference_key_screen_choose_bcnapr_mac_from_list = 2131231725;
        public static final int preference_key_screen_choose_inm_mac_from_list = 2131231726;
        public static final int preference_key_screen_choose_l1h_mac_from_list = 2131231727;
        public static final int preference_key_screen_choose_l2h_mac_from_list = 2131231728;
        public static final int preference_key_screen_choose_l3h_mac_from_list = 2131231729;
        public static final int preference_key_screen_choose_l4h_mac_from_list = 2131231730;
        public static final int preference_key_screen_choose_leh_mac_from_list = 2131231731;
        public static final int preference_key_screen_choose_mgh_mac_from_list = 2131231732;
        public static final int preference_key_screen_choose_myt_mac_from_list = 2131231733;
        public static final int preference_key_screen_choose_obd_mac_from_list = 2131231734;
        public static final int preference_key_screen_choose_sdr_mac_from_list = 2131231735;
        public static final int preference_key_screen_choose_sfd_mac_from_list = 2131231736;
        public static final int preference_key_screen_choose_tis_mac_from_list = 2131231737;
        public static final int preference_key_screen_choose_vch_mac_from_list = 2131231738;
        public static final int preference_key_screen_choose_z1h_mac_from_list = 2131231739;
        public static final int preference_key_screen_choose_z2h_mac_from_list = 2131231740;
        public static final int preference_key_screen_choose_z3h_mac_from_list = 2131231741;
        public static final int preference_key_screen_choose_z4h_mac_from_list = 2131231742;
        public static final int preference_key_screen_choose_zeh_mac_from_list = 2131231743;
        public static final int preference_key_screen_choose_zep_mac_from_list = 2131231744;
        public static final int preference_key_screen_export = 2131231745;
        public static final int preference_key_screen_fit_advanced = 2131231746;
        public static final int preference_key_screen_fit_basic = 2131231747;
        public static final int preference_key_screen_general = 2131231748;
        public static final int preference_key_screen_inm = 2131231749;
        public static final int preference_key_screen_inmecg_advanced = 2131231750;
        public static final int preference_key_screen_inmecg_basic = 2131231751;
        public static final int preference_key_screen_mgh_basic = 2131231752;
        public static final int preference_key_screen_miscellaneous = 2131231753;
        public static final int preference_key_screen_myt_advanced = 2131231754;
        public static final int preference_key_screen_obd_advanced = 2131231755;
        public static final int preference_key_screen_obd_basic = 2131231756;
        public static final int preference_key_screen_pair_sensor = 2131231757;
        public static final int preference_key_screen_phone_internal_advanced = 2131231758;
        public static final int preference_key_screen_phone_internal_basic = 2131231759;
        public static final int preference_key_screen_register_user = 2131231760;
        public static final int preference_key_screen_root = 2131231761;
        public static final int preference_key_screen_sensordrone_advanced = 2131231762;
        public static final int preference_key_screen_sensordrone_basic = 2131231763;
        public static final int preference_key_screen_server_storage = 2131231764;
        public static final int preference_key_screen_seta39userdata = 2131231765;
        public static final int preference_key_screen_setcamera = 2131231766;
        public static final int preference_key_screen_sethr = 2131231767;
        /**
         * preference_key_screen_stop_services is 2131231776, nine above
         * preference_key_screen_sethr at 2131231767. No field holds any value from 2131231768 to
         * 2131231775.
         */
        public static final int preference_key_screen_stop_services = 2131231776;
        public static final int preference_key_screen_ti_sensortag_advanced = 2131231777;
        public static final int preference_key_screen_ti_sensortag_temperature = 2131231778;
        public static final int preference_key_screen_vch_advanced = 2131231779;
        public static final int preference_key_screen_vch_ecg = 2131231780;
        public static final int preference_key_screen_zephyr_bh3_advanced = 2131231781;
        public static final int preference_key_screen_zephyr_bh3_basic = 2131231782;
        public static final int preference_key_screen_zephyr_hxm_all = 2131231783;
        public static final int preference_key_screen_zephyr_hxm_heart_rate = 2131231784;
        public static final int preference_key_sendanywhere = 2131231785;
        public static final int preference_key_senddata = 2131231786;
        public static final int preference_key_sendinterval = 2131231787;
        public static final int preference_key_sensor_show = 2131231788;
        public static final int preference_key_sensor_show_a39 = 2131231789;
        public static final int preference_key_sensor_show_and = 2131231790;
        public static final int preference_key_sensor_show_bcn = 2131231791;
        public static final int preference_key_sensor_show_cam = 2131231792;
        public static final int preference_key_sensor_show_fit = 2131231793;
        public static final int preference_key_sensor_show_hxmmulti = 2131231794;
        public static final int preference_key_sensor_show_imp = 2131231795;
        public static final int preference_key_sensor_show_inm = 2131231796;
        public static final int preference_key_sensor_show_l1h = 2131231797;
        public static final int preference_key_sensor_show_l2h = 2131231798;
        public static final int preference_key_sensor_show_l3h = 2131231799;
        public static final int preference_key_sensor_show_l4h = 2131231800;
        public static final int preference_key_sensor_show_leh = 2131231801;
        public static final int preference_key_sensor_show_mgh = 2131231802;
        public static final int preference_key_sensor_show_myt = 2131231803;
        public static final int preference_key_sensor_show_obd = 2131231804;
        public static final int preference_key_sensor_show_sdr = 2131231805;
        public static final int preference_key_sensor_show_sfd = 2131231806;
        public static final int preference_key_sensor_show_tis = 2131231807;
        public static final int preference_key_sensor_show_vch = 2131231808;
        public static final int preference_key_sensor_show_z1h = 2131231809;
        public static final int preference_key_sensor_show_z2h = 2131231810;
        public static final int preference_key_sensor_show_z3h = 2131231811;
        public static final int preference_key_sensor_show_z4h = 2131231812;
        public static final int preference_key_sensor_show_zeh = 2131231813;
        public static final int preference_key_sensor_show_zep = 2131231814;
        public static final int preference_key_serveraddress = 2131231816;
        public static final int preference_key_serverdata = 2131231817;
        public static final int preference_key_serverfolder = 2131231818;
        public static final int preference_key_session = 2131231819;
        /**
         * preference_key_show_newest_data jumps to 2131231850, 31 above preference_key_session at
         * 2131231819. No field holds any value from 2131231820 to 2131231849.
         */
        public static final int preference_key_show_newest_data = 2131231850;
        public static final int preference_key_sslcertlocation = 2131231851;
        public static final int preference_key_sslpass = 2131231852;
        public static final int preference_key_themes = 2131231853;
        public static final int preference_key_themes_list = 2131231854;
        public static final int preference_key_upgrades_disable_all = 2131231855;
        public static final int preference_key_upgrades_disable_mobile = 2131231856;
        public static final int preference_key_upgrades_disable_roaming = 2131231857;
        public static final int preference_key_usealerts = 2131231859;
        public static final int preference_key_usenetwork = 2131231860;
        public static final int preference_key_user = 2131231861;
        public static final int preference_key_usessl = 2131231862;
        public static final int preference_key_usewakelock = 2131231863;
        public static final int scanning = 2131231881;
        public static final int section = 2131231882;
        public static final int select_device = 2131231883;
        /**
         * Blank final, assigned 2131231884 in the static block below. Its constant neighbors are
         * select_device at 2131231883 and select_to_install at 2131231885, so by value it sits
         * between them. Unlike them, it cannot serve as a switch case label or an annotation
         * element value.
         */
        public static final int select_smaller_time_window;
        public static final int select_to_install = 2131231885;
        /**
         * service_device through service_trying_to_connect_to_device are consecutive, from
         * 2131231887 to 2131231896: ten fields in name order.
         */
        public static final int service_device = 2131231887;
        public static final int service_got_kill_order = 2131231888;
        public static final int service_has_been_disconnected = 2131231889;
        public static final int service_has_been_reconnected = 2131231890;
        public static final int service_senddata_notif_sending_data = 2131231891;
        public static final int service_senddata_notif_started = 2131231892;
        public static final int service_senddata_notif_waiting = 2131231893;
        public static final int service_srvrdata_notif_started = 2131231894;
        public static final int service_srvrdata_notif_transferring_data = 2131231895;
        public static final int service_trying_to_connect_to_device = 2131231896;

        /**
         * title_advanced_sensor_settings_camera resumes at 2131231914, 18 above the last service_*
         * field. From here to the end of the class, 2131231923 is the only value skipped, between
         * toasts_gps_enable_in_settings and turn_on_bluetooth.
         */
        public static final int title_advanced_sensor_settings_camera = 2131231914;
        public static final int title_advanced_sensor_settings_heartrate = 2131231915;
        public static final int title_advanced_sensor_settings_sensor = 2131231916;
        public static final int title_basic_sensor_settings_external = 2131231917;
        public static final int title_basic_sensor_settings_profiles = 2131231918;
        public static final int title_other_devices = 2131231919;
        public static final int title_paired_devices = 2131231920;
        public static final int toasts_bt_unavailable_enable_in_settings = 2131231921;
        public static final int toasts_gps_enable_in_settings = 2131231922;
        public static final int turn_on_bluetooth = 2131231924;
        public static final int update = 2131231925;
        public static final int update_available = 2131231926;
        /**
         * update_notif_id, at 2131231927, is the largest value in the class. It is 16,251,720
         * below Integer.MAX_VALUE (2147483647), so every literal here fits in an int. A literal
         * above that maximum would not compile as an int initializer.
         */
        public static final int update_notif_id = 2131231927;

        // Assigned at class initialization, so not inlined as compile-time constants
        static {
            // Assigns the three StringIds blank finals, each exactly once. The JVM runs this block
            // when StringIds is first initialized, which a read of any of these three fields
            // triggers, and that read then returns the value assigned here. The right-hand sides
            // are literals, so the values are the same on every run. Only their status as
            // non-constants sets them apart from the other fields.
            foreground_service_id_and = 2131231409;
            no_step_sensor_available = 2131231463;
            select_smaller_time_window = 2131231884;
        }
    }
}
