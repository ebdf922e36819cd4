/*
 * Maps each string-resource name to a fixed int identifier, with no methods and no state beyond
 * these final constants. The values rise by one in the sorted order of the names, from 2131689472
 * up to 2131689890, and skip a few values along the way. Most fields get their value in their own
 * declaration. Fifteen blank finals get theirs in the static initializer at the end of the class,
 * which runs once when the class is first initialized, so those fields are always set before any
 * code can read them.
 */
package app.solveto.tasks;

/**
 * Identifiers of the app's string resources.
 */
public final class StringResources {
  /**
   * a1 holds the lowest value in the class, 2131689472, and each later field adds one in name
   * order: a4 is 2131689475, and abc_action_bar_home_description is 2131689476, four above a1. The
   * names a1 to a4 are kept exactly as they stand. A field added between two neighbours here would
   * need a value not already held by another field, because code that compares ids cannot tell
   * apart two names that share one.
   */
  public static final int a1 = 2131689472;
  public static final int a2 = 2131689473;
  public static final int a3 = 2131689474;
  public static final int a4 = 2131689475;
  /**
   * The abc_ entries run without a skip from 2131689476 to 2131689514, which is 39 values for 39
   * fields. So any id in that range can be traced back to its name by its offset from 2131689476;
   * abc_search_hint, for example, is 2131689506, thirty above the first.
   */
  public static final int abc_action_bar_home_description = 2131689476;
  public static final int abc_action_bar_up_description = 2131689477;
  public static final int abc_action_menu_overflow_description = 2131689478;
  public static final int abc_action_mode_done = 2131689479;
  public static final int abc_activity_chooser_view_see_all = 2131689480;
  public static final int abc_activitychooserview_choose_application = 2131689481;
  public static final int abc_capital_off = 2131689482;
  public static final int abc_capital_on = 2131689483;
  public static final int abc_font_family_body_1_material = 2131689484;
  public static final int abc_font_family_body_2_material = 2131689485;
  public static final int abc_font_family_button_material = 2131689486;
  public static final int abc_font_family_caption_material = 2131689487;
  public static final int abc_font_family_display_1_material = 2131689488;
  public static final int abc_font_family_display_2_material = 2131689489;
  public static final int abc_font_family_display_3_material = 2131689490;
  public static final int abc_font_family_display_4_material = 2131689491;
  public static final int abc_font_family_headline_material = 2131689492;
  public static final int abc_font_family_menu_material = 2131689493;
  public static final int abc_font_family_subhead_material = 2131689494;
  public static final int abc_font_family_title_material = 2131689495;
  public static final int abc_menu_alt_shortcut_label = 2131689496;
  public static final int abc_menu_ctrl_shortcut_label = 2131689497;
  public static final int abc_menu_delete_shortcut_label = 2131689498;
  public static final int abc_menu_enter_shortcut_label = 2131689499;
  public static final int abc_menu_function_shortcut_label = 2131689500;
  public static final int abc_menu_meta_shortcut_label = 2131689501;
  public static final int abc_menu_shift_shortcut_label = 2131689502;
  public static final int abc_menu_space_shortcut_label = 2131689503;
  public static final int abc_menu_sym_shortcut_label = 2131689504;
  public static final int abc_prepend_shortcut_label = 2131689505;
  public static final int abc_search_hint = 2131689506;
  public static final int abc_searchview_description_clear = 2131689507;
  public static final int abc_searchview_description_query = 2131689508;
  public static final int abc_searchview_description_search = 2131689509;
  public static final int abc_searchview_description_submit = 2131689510;
  public static final int abc_searchview_description_voice = 2131689511;
  public static final int abc_shareactionprovider_share_with = 2131689512;
  public static final int abc_shareactionprovider_share_with_application = 2131689513;
  public static final int abc_toolbar_collapse_description = 2131689514;
  /**
   * The about_ entries fill 2131689515 to 2131689523 in name order, so about_text_markdown, the
   * last of them, sits directly below action_about at 2131689524.
   */
  public static final int about_body_0 = 2131689515;
  public static final int about_body_1 = 2131689516;
  public static final int about_body_2 = 2131689517;
  public static final int about_button_0 = 2131689518;
  public static final int about_button_1 = 2131689519;
  public static final int about_button_guide = 2131689520;
  public static final int about_header_0 = 2131689521;
  public static final int about_header_1 = 2131689522;
  public static final int about_text_markdown = 2131689523;
  public static final int action_about = 2131689524;
  public static final int action_settings = 2131689525;
  public static final int add_a_scan = 2131689526;
  /**
   * adjust holds 2131689527, but the next field, announce_import_many, holds 2131689530. No field
   * in this class holds 2131689528 or 2131689529, so from here on each value is two more than its
   * position in the list would suggest.
   */
  public static final int adjust = 2131689527;
  public static final int announce_import_many = 2131689530;
  public static final int announce_import_single = 2131689531;
  public static final int ansi_b = 2131689532;
  public static final int app_description_dslite = 2131689533;
  public static final int app_description_dspro = 2131689534;
  public static final int app_description_motion = 2131689535;
  public static final int app_description_pimusic = 2131689536;
  public static final int app_description_websnaps = 2131689537;
  public static final int app_description_websnapsnoads = 2131689538;
  public static final int app_install = 2131689539;
  /**
   * app_name sorts before app_name_one_cloud because a name that is a prefix of another comes
   * first. In the same way appbar_scrolling_view_behavior follows every app_ name, because the
   * underscore character sorts before the letter b.
   */
  public static final int app_name = 2131689540;
  public static final int app_name_one_cloud = 2131689541;
  public static final int app_name_store = 2131689542;
  public static final int app_summary_dslite = 2131689543;
  public static final int app_summary_dspro = 2131689544;
  public static final int app_summary_motion = 2131689545;
  public static final int app_summary_pimusic = 2131689546;
  public static final int app_summary_websnaps = 2131689547;
  public static final int app_summary_websnapsnoads = 2131689548;
  public static final int appbar_scrolling_view_behavior = 2131689549;
  public static final int arch_b = 2131689550;
  public static final int arch_e1 = 2131689551;
  public static final int are_you = 2131689552;
  public static final int auth_fail = 2131689553;
  public static final int auth_name = 2131689554;
  public static final int auto_name = 2131689555;
  public static final int auto_named = 2131689556;
  public static final int back = 2131689557;
  public static final int batch_convert = 2131689558;
  public static final int batch_help = 2131689559;
  public static final int batch_suppress = 2131689560;
  public static final int beta_expired = 2131689561;
  public static final int beta_expires = 2131689562;
  public static final int black_and_white_mode = 2131689563;
  public static final int bleached_mode = 2131689564;
  public static final int bottom_sheet_behavior = 2131689565;
  public static final int box_create_mode = 2131689566;
  public static final int box_edit_mode = 2131689567;
  public static final int box_goodbye = 2131689568;
  public static final int box_goodbye_expunge = 2131689569;
  public static final int brightness = 2131689570;
  public static final int bugreport = 2131689571;
  public static final int business_card = 2131689572;
  public static final int by_date = 2131689573;
  public static final int by_project = 2131689574;
  public static final int by_type = 2131689575;
  public static final int camera = 2131689576;
  public static final int camera_help = 2131689577;
  public static final int cancel = 2131689578;
  public static final int capture = 2131689579;
  public static final int capture_help = 2131689580;
  public static final int capture_name = 2131689581;
  public static final int character_counter_content_description = 2131689582;
  public static final int character_counter_pattern = 2131689583;
  public static final int choose = 2131689584;
  public static final int choose_camera = 2131689585;
  public static final int choose_camera_auto = 2131689586;
  public static final int choose_camera_auto_0 = 2131689587;
  public static final int choose_folder = 2131689588;
  public static final int choose_source = 2131689589;
  public static final int choose_target = 2131689590;
  public static final int cloud_project = 2131689591;
  public static final int color_mode = 2131689592;
  public static final int color_mode_color = 2131689593;
  public static final int color_proc = 2131689594;
  public static final int color_proc_desc = 2131689595;
  public static final int colors = 2131689596;
  /**
   * The common_google_play_services_ entries take the fifteen consecutive values from 2131689597
   * to 2131689611. The two common_ names after them continue the count without a gap, ending at
   * 2131689614.
   */
  public static final int common_google_play_services_enable_button = 2131689597;
  public static final int common_google_play_services_enable_text = 2131689598;
  public static final int common_google_play_services_enable_title = 2131689599;
  public static final int common_google_play_services_install_button = 2131689600;
  public static final int common_google_play_services_install_text = 2131689601;
  public static final int common_google_play_services_install_title = 2131689602;
  public static final int common_google_play_services_notification_channel_name = 2131689603;
  public static final int common_google_play_services_notification_ticker = 2131689604;
  public static final int common_google_play_services_unknown_issue = 2131689605;
  public static final int common_google_play_services_unsupported_text = 2131689606;
  public static final int common_google_play_services_update_button = 2131689607;
  public static final int common_google_play_services_update_text = 2131689608;
  public static final int common_google_play_services_update_title = 2131689609;
  public static final int common_google_play_services_updating_text = 2131689610;
  public static final int common_google_play_services_wear_update_text = 2131689611;
  public static final int common_open_on_phone = 2131689612;
  public static final int common_signin_button_text = 2131689613;
  public static final int common_signin_button_text_long = 2131689614;
  public static final int confirm_deletion_many = 2131689615;
  public static final int confirm_deletion_single = 2131689616;
  public static final int context_actions = 2131689617;
  public static final int context_actions_header = 2131689618;
  public static final int context_archiving = 2131689619;
  public static final int context_archiving_header = 2131689620;
  public static final int context_business = 2131689621;
  public static final int context_business_header = 2131689622;
  public static final int context_expunging = 2131689623;
  public static final int context_expunging_header = 2131689624;
  public static final int context_intro = 2131689625;
  public static final int context_intro_header = 2131689626;
  public static final int context_ocr = 2131689627;
  public static final int context_ocr_header = 2131689628;
  public static final int context_projects = 2131689629;
  public static final int context_projects_header = 2131689630;
  public static final int context_selecting = 2131689631;
  public static final int context_selecting_header = 2131689632;
  public static final int context_start = 2131689633;
  public static final int context_start_header = 2131689634;
  public static final int context_turbo = 2131689635;
  public static final int context_turbo_header = 2131689636;
  public static final int contrast = 2131689637;
  public static final int convert = 2131689638;
  public static final int convert_name = 2131689639;
  public static final int convert_result = 2131689640;
  public static final int could_not_auth = 2131689641;
  public static final int could_not_read = 2131689642;
  public static final int create_zip_name = 2131689643;
  public static final int default_camera = 2131689644;
  public static final int default_camera_desc = 2131689645;
  public static final int default_source = 2131689646;
  public static final int default_source_desc = 2131689647;
  public static final int defaut = 2131689648;
  public static final int delete = 2131689649;
  public static final int delete_scan = 2131689650;
  public static final int docs_auth_code = 2131689651;
  public static final int docs_auth_desc = 2131689652;
  public static final int docs_help = 2131689653;
  public static final int docs_name = 2131689654;
  public static final int dont_show = 2131689655;
  public static final int drawer_closed = 2131689656;
  public static final int drawer_open = 2131689657;
  /**
   * The eight drive_ fields here are blank finals: they are declared with no value and assigned in
   * the static initializer below. Java requires each of them to be assigned exactly once there, or
   * the class will not compile. Because their values are not constant expressions, they are not
   * compile-time constants. So they cannot be used as switch case labels or annotation values.
   * Other classes also do not inline them, and reading one from outside forces this class to be
   * initialized first.
   */
  public static final int drive_file_not_saved;
  public static final int drive_file_saved;
  public static final int drive_upload_1;
  public static final int drive_upload_2;
  public static final int drive_upload_3;
  public static final int drive_upload_4;
  public static final int drive_upload_error;
  public static final int drive_upload_error_io;
  /**
   * edge_mode holds 2131689666, one above the 2131689665 that the static initializer gives
   * drive_upload_error_io. So the blank finals still occupy their own slots in the sorted run;
   * they only get their values at a different point in the class.
   */
  public static final int edge_mode = 2131689666;
  public static final int edge_proc = 2131689667;
  public static final int edge_proc_desc = 2131689668;
  public static final int edge_proc_mode = 2131689669;
  public static final int edges = 2131689670;
  public static final int enhance_batch = 2131689671;
  public static final int enter_new_name = 2131689672;
  public static final int entire_mode = 2131689673;
  public static final int error_io = 2131689674;
  public static final int expand_button_title = 2131689675;
  public static final int export_desc = 2131689676;
  public static final int export_help = 2131689677;
  public static final int export_name = 2131689678;
  public static final int export_title = 2131689679;
  public static final int expunge_long = 2131689680;
  public static final int expunge_mode = 2131689681;
  public static final int expunge_mode_desc = 2131689682;
  public static final int fab_transformation_scrim_behavior = 2131689683;
  public static final int fab_transformation_sheet_behavior = 2131689684;
  public static final int feature_is = 2131689685;
  public static final int feedback = 2131689686;
  public static final int file_name = 2131689687;
  public static final int for_the_best = 2131689688;
  public static final int free_rotate = 2131689689;
  public static final int free_rotate_desc = 2131689690;
  public static final int generic_database_exit = 2131689691;
  public static final int generic_file_exit = 2131689692;
  public static final int generic_memory_exit = 2131689693;
  public static final int generic_values_exit = 2131689694;
  public static final int got_it = 2131689695;
  public static final int grey_mode = 2131689696;
  public static final int hello_button_feedback = 2131689697;
  public static final int hello_button_privacy = 2131689698;
  public static final int hello_button_terms = 2131689699;
  public static final int hello_contact = 2131689700;
  public static final int hello_contact_header = 2131689701;
  public static final int hello_goodbye = 2131689702;
  public static final int hello_news = 2131689703;
  public static final int hello_news_header = 2131689704;
  public static final int hello_terms = 2131689705;
  public static final int hello_terms_header = 2131689706;
  public static final int hello_thanks = 2131689707;
  public static final int hello_thanks_header = 2131689708;
  public static final int hello_world = 2131689709;
  public static final int help = 2131689710;
  public static final int hide_bottom_view_on_scroll_behavior = 2131689711;
  /**
   * home holds 2131689712 and home_about 2131689713. Both are plain string ids here and have no
   * tie to the -1 or platform home value that a home-id provider returns.
   */
  public static final int home = 2131689712;
  public static final int home_about = 2131689713;
  public static final int home_convert = 2131689714;
  public static final int home_guide = 2131689715;
  public static final int home_import = 2131689716;
  public static final int home_scan = 2131689717;
  public static final int image_settings = 2131689718;
  public static final int import_gallery_name = 2131689719;
  public static final int info = 2131689720;
  public static final int info_scan = 2131689721;
  public static final int inport = 2131689722;
  public static final int install_more = 2131689723;
  public static final int install_more_desc = 2131689724;
  public static final int items_selected = 2131689725;
  public static final int jpeg = 2131689726;
  public static final int large = 2131689727;
  public static final int legal = 2131689728;
  public static final int letter = 2131689729;
  public static final int log_out = 2131689730;
  public static final int logged_in = 2131689731;
  public static final int login = 2131689732;
  public static final int manage_scans = 2131689733;
  /**
   * map holds 2131689734, but match_scan holds 2131689736. No field here takes 2131689735, so this
   * is the second skipped value after the pair after adjust.
   */
  public static final int map = 2131689734;
  public static final int match_scan = 2131689736;
  public static final int medium = 2131689737;
  public static final int move = 2131689738;
  public static final int mtrl_chip_close_icon_content_description = 2131689739;
  public static final int new_folder = 2131689740;
  public static final int new_folder_display = 2131689741;
  public static final int new_import = 2131689742;
  public static final int next = 2131689743;
  public static final int no = 2131689744;
  public static final int no_capture_intent = 2131689745;
  public static final int no_images_click = 2131689746;
  public static final int no_items = 2131689747;
  public static final int no_location = 2131689748;
  public static final int no_recent_captures = 2131689749;
  /**
   * no_scan_info is blank here and receives 2131689750 in the static initializer. That value lies
   * between no_recent_captures at 2131689749 and no_scans_click at 2131689751, matching its place
   * in the sorted names.
   */
  public static final int no_scan_info;
  public static final int no_scans_click = 2131689751;
  public static final int no_sdcard = 2131689752;
  public static final int no_text_viewer = 2131689753;
  public static final int no_zip = 2131689754;
  public static final int ok = 2131689755;
  public static final int optimizing = 2131689756;
  public static final int organize = 2131689757;
  public static final int page_size = 2131689758;
  public static final int page_size_desc = 2131689759;
  public static final int paper_saver = 2131689760;
  public static final int paper_saver_desc = 2131689761;
  public static final int paper_saver_per_page = 2131689762;
  public static final int paper_saver_per_page_desc = 2131689763;
  public static final int password_toggle_content_description = 2131689764;
  public static final int path_password_eye = 2131689765;
  public static final int path_password_eye_mask_strike_through = 2131689766;
  public static final int path_password_eye_mask_visible = 2131689767;
  public static final int path_password_strike_through = 2131689768;
  public static final int paused = 2131689769;
  public static final int pdf = 2131689770;
  /**
   * pdf_create, pdf_details and pdf_share are blank finals, while pdf_creator between them keeps
   * an initializer. Their values still interleave by name: pdf_create 2131689771, pdf_creator
   * 2131689772, pdf_details 2131689773, pdf_share 2131689774. Only pdf_creator is a compile-time
   * constant usable in a switch case label.
   */
  public static final int pdf_create;
  public static final int pdf_creator = 2131689772;
  public static final int pdf_details;
  public static final int pdf_share;
  public static final int permissions_action = 2131689775;
  public static final int permissions_body = 2131689776;
  public static final int permissions_do_not_grant = 2131689777;
  public static final int permissions_grant = 2131689778;
  public static final int permissions_name = 2131689779;
  public static final int pick = 2131689780;
  public static final int pick_box = 2131689781;
  public static final int pick_mode = 2131689782;
  public static final int picktype_help = 2131689783;
  public static final int please_converting = 2131689784;
  public static final int please_decoding = 2131689785;
  public static final int please_wait = 2131689786;
  public static final int prefs = 2131689787;
  public static final int quick_tools = 2131689788;
  public static final int receipt = 2131689789;
  public static final int recognize_text = 2131689790;
  public static final int refresh = 2131689791;
  public static final int rename = 2131689792;
  public static final int reorder = 2131689793;
  /**
   * requesting_scan holds 2131689794 and safe_mode holds 2131689802. That leaves seven values,
   * 2131689795 through 2131689801, held by no field in this class, which is the largest skip in
   * the list.
   */
  public static final int requesting_scan = 2131689794;
  public static final int safe_mode = 2131689802;
  public static final int safe_mode_desc = 2131689803;
  public static final int save_exit = 2131689804;
  public static final int saved_name = 2131689805;
  public static final int saved_zip = 2131689806;
  public static final int scan_now = 2131689807;
  public static final int scan_sd = 2131689808;
  public static final int scan_size = 2131689809;
  /**
   * scans is blank and receives 2131689810 in the static initializer. That places it between
   * scan_size at 2131689809 and scans_in at 2131689811, since scan_ sorts before scans because the
   * underscore comes before the letter s.
   */
  public static final int scans;
  public static final int scans_in = 2131689811;
  public static final int scans_remaining = 2131689812;
  public static final int scans_title = 2131689813;
  public static final int search_menu_title = 2131689814;
  public static final int select_image_options = 2131689815;
  public static final int select_scan_size = 2131689816;
  public static final int set_default = 2131689817;
  public static final int set_default_source = 2131689818;
  public static final int share_scan_jpeg = 2131689819;
  public static final int share_scan_pdf = 2131689820;
  public static final int share_search = 2131689821;
  public static final int share_settings = 2131689822;
  public static final int sharing = 2131689823;
  /**
   * sharing_pdf is blank and receives 2131689824, one above sharing at 2131689823 and one below
   * show_play_legal at 2131689825.
   */
  public static final int sharing_pdf;
  public static final int show_play_legal = 2131689825;
  public static final int skip = 2131689826;
  public static final int small = 2131689827;
  public static final int snap_to_size = 2131689828;
  public static final int snap_to_size_desc = 2131689829;
  public static final int spinner_go = 2131689830;
  public static final int spinner_help_adjust = 2131689831;
  public static final int spinner_help_convert = 2131689832;
  public static final int spinner_help_expunge = 2131689833;
  public static final int spinner_help_generic = 2131689834;
  public static final int spinner_help_import = 2131689835;
  public static final int spinner_help_info = 2131689836;
  public static final int spinner_help_jpeg = 2131689837;
  public static final int spinner_help_move = 2131689838;
  public static final int spinner_help_pdf = 2131689839;
  public static final int spinner_help_remove = 2131689840;
  public static final int spinner_help_rename = 2131689841;
  public static final int spinner_help_reorder = 2131689842;
  public static final int spinner_help_view = 2131689843;
  public static final int spinner_shape_prompt = 2131689844;
  public static final int square = 2131689845;
  public static final int status_bar_notification_info_overflow = 2131689846;
  public static final int summary_collapsed_preference_list = 2131689847;
  public static final int sweep_to = 2131689848;
  public static final int target_long = 2131689849;
  public static final int terms_of = 2131689850;
  public static final int threshold = 2131689851;
  public static final int toast_import_error = 2131689852;
  public static final int toast_import_scan = 2131689853;
  public static final int tools = 2131689854;
  public static final int transcode_description = 2131689855;
  public static final int turbo_capture = 2131689856;
  public static final int turbo_capture_desc = 2131689857;
  public static final int turbo_import = 2131689858;
  public static final int turbo_import_desc = 2131689859;
  public static final int ultra = 2131689860;
  public static final int unable_file = 2131689861;
  public static final int uncheck = 2131689862;
  public static final int upgrade = 2131689863;
  public static final int upload = 2131689864;
  public static final int upload_complete = 2131689865;
  public static final int upload_data = 2131689866;
  public static final int upload_details = 2131689867;
  public static final int upload_label = 2131689868;
  public static final int upload_progress = 2131689869;
  public static final int upload_service = 2131689870;
  public static final int use_turbo_import = 2131689871;
  public static final int user_guide_saved = 2131689872;
  public static final int v7_preference_off = 2131689873;
  public static final int v7_preference_on = 2131689874;
  /**
   * view is blank and receives 2131689875 in the static initializer. This keeps the order
   * v7_preference_on 2131689874, view 2131689875, view_now 2131689876, since a digit sorts before
   * a letter.
   */
  public static final int view;
  public static final int view_now = 2131689876;
  public static final int viewer_android = 2131689877;
  public static final int viewer_archive = 2131689878;
  public static final int viewer_captures = 2131689879;
  public static final int viewer_html = 2131689880;
  public static final int viewer_magnify = 2131689881;
  public static final int viewer_scans = 2131689882;
  public static final int wait_scan = 2131689883;
  public static final int wait_scan_toast = 2131689884;
  public static final int waiting = 2131689885;
  public static final int webkit_gallery_name = 2131689886;
  public static final int working = 2131689887;
  public static final int zip = 2131689888;
  public static final int zipped_jpegs = 2131689889;
  /**
   * zipping holds the highest value, 2131689890. From 2131689472 to here is a span of 419 values
   * covered by 409 fields. The ten values left over are exactly the three skips: two after adjust,
   * one after map and seven after requesting_scan.
   */
  public static final int zipping = 2131689890;

  static {
    // These assignments run once, in textual order, when the class is initialized. Each one gives
    // a blank final declared above its only value, and the values fill the slots between the
    // sorted neighbours of each field. Deleting an assignment or repeating one is a compile error.
    // Moving a field from a declaration initializer to this block turns it from a compile-time
    // constant into a runtime constant, which changes whether switch labels and other classes can
    // use it as a constant.
    drive_file_not_saved = 2131689658;
    drive_file_saved = 2131689659;
    drive_upload_1 = 2131689660;
    drive_upload_2 = 2131689661;
    drive_upload_3 = 2131689662;
    drive_upload_4 = 2131689663;
    drive_upload_error = 2131689664;
    drive_upload_error_io = 2131689665;
    // no_scan_info is assigned alone between the drive_ group and the pdf_ group because this
    // block follows the declaration order of the blank finals, not the numeric order of all
    // fields.
    no_scan_info = 2131689750;
    // pdf_create takes 2131689771 and pdf_details takes 2131689773, skipping 2131689772 because
    // pdf_creator already holds that value in its declaration.
    pdf_create = 2131689771;
    pdf_details = 2131689773;
    pdf_share = 2131689774;
    // scans and sharing_pdf take 2131689810 and 2131689824, each one above the declared neighbour
    // before it: scan_size at 2131689809 and sharing at 2131689823.
    scans = 2131689810;
    sharing_pdf = 2131689824;
    // view takes 2131689875, the last blank final to be assigned. After this line every field in
    // the class holds its final value.
    view = 2131689875;
  }
}
