/*
 * Holds 363 named int constants, one per line, and nothing else: there are no methods, no mutable
 * state and no order of calls to respect. The names are sorted by character code, so digits,
 * uppercase letters and the underscore come before lowercase letters, and the values rise strictly
 * along that order from 2131230726 to 2131231115. Because each value is larger than the one above
 * it, no two constants share a value. The span covers 390 integers, and 27 of them are skipped at
 * gaps between runs of consecutive values.
 */
package app.solveto.tasks;

/**
 * The class is final, so it cannot be subclassed, and every member is a static final int read as
 * ResourceIds.name without an instance. Each field has a literal initializer, which makes it a
 * constant variable under the Java language rules. Such a value can serve as a switch case label,
 * where the distinct values here avoid duplicate-label errors. It is also copied into each class
 * that reads it when that class is compiled, so a changed value here reaches such a class only
 * after it is recompiled.
 */
public final class ResourceIds {
    /**
     * The first and smallest value opens a run of 66 consecutive integers that ends at alertTitle
     * = 2131230791. Within a run each constant is exactly one above the previous one, as
     * about_text shows: 2131230726 + 1 = 2131230727.
     */
    public static final int about_name = 2131230726;
    public static final int about_text = 2131230727;
    /**
     * The action group of 33 constants covers 2131230728 through 2131230760 without a break.
     * action0 precedes action_bar because the digit '0' has code 48, below the underscore's 95.
     */
    public static final int action0 = 2131230728;
    public static final int action_bar = 2131230729;
    public static final int action_bar_activity_content = 2131230730;
    public static final int action_bar_container = 2131230731;
    public static final int action_bar_root = 2131230732;
    public static final int action_bar_spinner = 2131230733;
    public static final int action_bar_subtitle = 2131230734;
    public static final int action_bar_title = 2131230735;
    public static final int action_container = 2131230736;
    public static final int action_context_bar = 2131230737;
    /**
     * Within the custom-enhance names, snap precedes spinner because 'n' sorts before 'p' at the
     * second letter, and this character-code rule also places the popup spacers after tools_popup.
     */
    public static final int action_custom_enhance_extra = 2131230738;
    public static final int action_custom_enhance_freerotate = 2131230739;
    public static final int action_custom_enhance_options = 2131230740;
    public static final int action_custom_enhance_snap = 2131230741;
    public static final int action_custom_enhance_spinner = 2131230742;
    public static final int action_custom_enhance_tools = 2131230743;
    public static final int action_custom_enhance_tools_popup = 2131230744;
    public static final int action_custom_enhance_tools_popup_spacer0 = 2131230745;
    public static final int action_custom_enhance_tools_popup_spacer1 = 2131230746;
    public static final int action_custom_preview_flow = 2131230747;
    public static final int action_custom_preview_flow_colors = 2131230748;
    public static final int action_custom_preview_flow_edges = 2131230749;
    public static final int action_custom_select_tools = 2131230750;
    public static final int action_custom_viewer = 2131230751;
    public static final int action_divider = 2131230752;
    public static final int action_image = 2131230753;
    public static final int action_menu_divider = 2131230754;
    public static final int action_menu_presenter = 2131230755;
    public static final int action_mode_bar = 2131230756;
    public static final int action_mode_bar_stub = 2131230757;
    public static final int action_mode_close_button = 2131230758;
    public static final int action_settings = 2131230759;
    public static final int action_text = 2131230760;
    /**
     * The actionbar_ names follow action_text because '_' (95) sorts below 'b' (98). The 20
     * enhance-tools constants run from 2131230761 to 2131230780, ending at tune.
     */
    public static final int actionbar_enhance_tools_blackandwhite = 2131230761;
    public static final int actionbar_enhance_tools_bleachedcolor = 2131230762;
    public static final int actionbar_enhance_tools_color = 2131230763;
    public static final int actionbar_enhance_tools_gray = 2131230764;
    public static final int actionbar_enhance_tools_header = 2131230765;
    /**
     * The popup names end in single digits 0 through 3, and those digits sort before the letters
     * c, m and t of the following popup names. The values therefore continue upward from
     * 2131230766 with no reordering.
     */
    public static final int actionbar_enhance_tools_popup_0 = 2131230766;
    public static final int actionbar_enhance_tools_popup_1 = 2131230767;
    public static final int actionbar_enhance_tools_popup_2 = 2131230768;
    public static final int actionbar_enhance_tools_popup_3 = 2131230769;
    public static final int actionbar_enhance_tools_popup_close = 2131230770;
    public static final int actionbar_enhance_tools_popup_model = 2131230771;
    public static final int actionbar_enhance_tools_popup_text = 2131230772;
    public static final int actionbar_enhance_tools_rotate = 2131230773;
    public static final int actionbar_enhance_tools_rotate_left = 2131230774;
    public static final int actionbar_enhance_tools_rotate_right = 2131230775;
    public static final int actionbar_enhance_tools_rotate_zero = 2131230776;
    public static final int actionbar_enhance_tools_slider1 = 2131230777;
    public static final int actionbar_enhance_tools_slider2 = 2131230778;
    public static final int actionbar_enhance_tools_tools = 2131230779;
    public static final int actionbar_enhance_tools_tune = 2131230780;
    /**
     * These four select constants take 2131230781 through 2131230784, continuing the same run
     * without a gap.
     */
    public static final int actionbar_select = 2131230781;
    public static final int actionbar_select_tools_collapse = 2131230782;
    public static final int actionbar_select_tools_cycle = 2131230783;
    public static final int actionbar_select_tools_expand = 2131230784;
    public static final int actionitem_label = 2131230785;
    /**
     * actions follows actionitem_label because after the common prefix "action" the letter 'i'
     * sorts before 's'.
     */
    public static final int actions = 2131230786;
    public static final int activity_chooser_view_content = 2131230787;
    public static final int add = 2131230788;
    public static final int adjust_height = 2131230789;
    public static final int adjust_width = 2131230790;
    public static final int alertTitle = 2131230791;
    /**
     * No constant holds 2131230792 or 2131230793, the two integers between alertTitle and this
     * value. A 12-value run starts here and ends at batch2_help = 2131230805.
     */
    public static final int appcarousel = 2131230794;
    public static final int appdescription = 2131230795;
    public static final int appgrid = 2131230796;
    public static final int appicon = 2131230797;
    public static final int appinstall = 2131230798;
    public static final int applist = 2131230799;
    public static final int appsummary = 2131230800;
    public static final int async = 2131230801;
    public static final int auto = 2131230802;
    public static final int batch2_buttons_1 = 2131230803;
    public static final int batch2_checkbox = 2131230804;
    public static final int batch2_help = 2131230805;
    /**
     * One integer, 2131230806, lies between batch2_help and this constant. From here a run of 11
     * values reaches center = 2131230817.
     */
    public static final int blocking = 2131230807;
    public static final int bottom = 2131230808;
    public static final int box_goodbye_buttons_1 = 2131230809;
    public static final int box_goodbye_checkbox = 2131230810;
    public static final int box_goodbye_help = 2131230811;
    /**
     * buttonPanel precedes buttonbar because the uppercase 'P' (80) sorts below the lowercase 'b'
     * (98).
     */
    public static final int buttonPanel = 2131230812;
    public static final int buttonbar = 2131230813;
    public static final int buttonbarpager = 2131230814;
    public static final int cancel_action = 2131230815;
    public static final int caption = 2131230816;
    public static final int center = 2131230817;
    /**
     * Two integers, 2131230818 and 2131230819, are skipped before this value. The run lasts only
     * two constants, since three more integers (2131230822 to 2131230824) are skipped before
     * container.
     */
    public static final int checkbox = 2131230820;
    public static final int chronometer = 2131230821;
    /**
     * An 18-value run from 2131230825 to 2131230842 starts here. convert_swap precedes convertdiv
     * because '_' sorts below 'd'.
     */
    public static final int container = 2131230825;
    public static final int content = 2131230826;
    public static final int contentPanel = 2131230827;
    public static final int convert_swap = 2131230828;
    public static final int convertdiv = 2131230829;
    public static final int coordinator = 2131230830;
    public static final int custom = 2131230831;
    public static final int customPanel = 2131230832;
    public static final int dark = 2131230833;
    public static final int decor_content_parent = 2131230834;
    public static final int default_activity_button = 2131230835;
    public static final int delete_expunge = 2131230836;
    public static final int delete_help = 2131230837;
    public static final int design_bottom_sheet = 2131230838;
    public static final int design_menu_item_action_area = 2131230839;
    public static final int design_menu_item_action_area_stub = 2131230840;
    public static final int design_menu_item_text = 2131230841;
    public static final int design_navigation_view = 2131230842;
    /**
     * 2131230843 is skipped, and a 14-value run goes from here to enhance_or_select = 2131230857.
     */
    public static final int docname = 2131230844;
    public static final int docsframe = 2131230845;
    public static final int docstop = 2131230846;
    public static final int docthumb = 2131230847;
    public static final int drawer_layout = 2131230848;
    public static final int driveupload_buttonbar = 2131230849;
    public static final int driveupload_done = 2131230850;
    public static final int driveupload_help = 2131230851;
    public static final int driveupload_stages = 2131230852;
    public static final int edit_query = 2131230853;
    public static final int end = 2131230854;
    public static final int end_padder = 2131230855;
    public static final int enhance = 2131230856;
    public static final int enhance_or_select = 2131230857;
    /**
     * Three integers, 2131230858 to 2131230860, are skipped before this value, and a 9-value run
     * follows up to fill = 2131230869.
     */
    public static final int expand_activities_button = 2131230861;
    public static final int expanded_menu = 2131230862;
    public static final int export_help = 2131230863;
    public static final int fab2 = 2131230864;
    public static final int fab2_1 = 2131230865;
    public static final int fab2_2 = 2131230866;
    public static final int feature_image = 2131230867;
    public static final int feature_text = 2131230868;
    public static final int fill = 2131230869;
    /**
     * Two integers, 2131230870 and 2131230871, are skipped before filled. The 27-value run that
     * follows reaches home = 2131230898.
     */
    public static final int filled = 2131230872;
    public static final int fixed = 2131230873;
    public static final int forever = 2131230874;
    public static final int gesture_top = 2131230875;
    public static final int ghost_view = 2131230876;
    public static final int goofbar = 2131230877;
    public static final int gridbutton = 2131230878;
    public static final int gridbutton_image = 2131230879;
    public static final int gridbutton_image_frame = 2131230880;
    public static final int gridbutton_label = 2131230881;
    public static final int gridicon = 2131230882;
    public static final int gridimage = 2131230883;
    public static final int gridinfo = 2131230884;
    public static final int gridview = 2131230885;
    public static final int group_divider = 2131230886;
    public static final int hello_button_feedback = 2131230887;
    public static final int hello_button_guide = 2131230888;
    public static final int hello_button_privacy = 2131230889;
    public static final int hello_button_terms = 2131230890;
    public static final int hello_button_upgrade = 2131230891;
    /**
     * hello_buttons_1 follows hello_button_upgrade because at the position after "hello_button"
     * the '_' of the earlier name sorts below 's'.
     */
    public static final int hello_buttons_1 = 2131230892;
    public static final int hello_buttons_2 = 2131230893;
    public static final int hello_buttons_3 = 2131230894;
    public static final int hello_contact = 2131230895;
    public static final int hello_news = 2131230896;
    public static final int hello_thanks = 2131230897;
    public static final int home = 2131230898;
    /**
     * 2131230899 is skipped, and these four icon constants take 2131230900 through 2131230903.
     */
    public static final int icon = 2131230900;
    public static final int icon_frame = 2131230901;
    public static final int icon_group = 2131230902;
    public static final int icon_only = 2131230903;
    /**
     * 2131230904 is skipped. A 37-value run starts at image and ends at message = 2131230941.
     */
    public static final int image = 2131230905;
    public static final int info = 2131230906;
    public static final int italic = 2131230907;
    public static final int item_touch_helper_previous_elevation = 2131230908;
    /**
     * itemimage follows item_touch_helper_previous_elevation because '_' sorts below 'i' after the
     * shared "item" prefix.
     */
    public static final int itemimage = 2131230909;
    public static final int iteminfo = 2131230910;
    public static final int itemmap = 2131230911;
    public static final int itemnext = 2131230912;
    public static final int labeled = 2131230913;
    public static final int largeLabel = 2131230914;
    public static final int left = 2131230915;
    public static final int left_drawer = 2131230916;
    public static final int light = 2131230917;
    public static final int line1 = 2131230918;
    public static final int line3 = 2131230919;
    public static final int listMode = 2131230920;
    public static final int list_item = 2131230921;
    public static final int listview = 2131230922;
    public static final int main_snackbarholder = 2131230923;
    public static final int masked = 2131230924;
    public static final int media_actions = 2131230925;
    public static final int menu_enhance_batch = 2131230926;
    public static final int menu_enhance_done = 2131230927;
    public static final int menu_gallery_adjust = 2131230928;
    public static final int menu_gallery_info = 2131230929;
    public static final int menu_gallery_organize = 2131230930;
    public static final int menu_gallery_remove = 2131230931;
    public static final int menu_gallery_share_jpeg_1 = 2131230932;
    public static final int menu_gallery_share_jpeg_2 = 2131230933;
    public static final int menu_gallery_share_pdf = 2131230934;
    public static final int menu_gallery_view = 2131230935;
    public static final int menu_magnify_next = 2131230936;
    public static final int menu_magnify_previous = 2131230937;
    public static final int menu_select_next = 2131230938;
    public static final int menu_turbo_import = 2131230939;
    public static final int menu_viewer_magnify = 2131230940;
    public static final int message = 2131230941;
    /**
     * 2131230942 is skipped, and a 10-value run goes from here to navitem_label = 2131230952.
     */
    public static final int mini = 2131230943;
    public static final int mtrl_child_content_container = 2131230944;
    public static final int mtrl_internal_children_alpha_tag = 2131230945;
    public static final int multiply = 2131230946;
    public static final int my_toolbar = 2131230947;
    public static final int name_label = 2131230948;
    public static final int namediv = 2131230949;
    public static final int nameinner = 2131230950;
    public static final int navigation_header_container = 2131230951;
    public static final int navitem_label = 2131230952;
    /**
     * 2131230953 is skipped before none. The run that starts here, 67 values up to screen =
     * 2131231020, is the longest in the class.
     */
    public static final int none = 2131230954;
    public static final int normal = 2131230955;
    public static final int notification_background = 2131230956;
    public static final int notification_main_column = 2131230957;
    public static final int notification_main_column_container = 2131230958;
    public static final int outline = 2131230959;
    public static final int overlay = 2131230960;
    public static final int pageholder = 2131230961;
    public static final int parallax = 2131230962;
    public static final int parentPanel = 2131230963;
    public static final int parent_matrix = 2131230964;
    /**
     * The four button names order by character, not by number: "_0", then "_00" and "_01", which
     * extend it, then "_1". Their values rise from 2131230965 to 2131230968 in that order.
     */
    public static final int pdfgrid_button_0 = 2131230965;
    public static final int pdfgrid_button_00 = 2131230966;
    public static final int pdfgrid_button_01 = 2131230967;
    public static final int pdfgrid_button_1 = 2131230968;
    public static final int pdfgrid_buttonbar = 2131230969;
    public static final int pdfgrid_buttonbar_0 = 2131230970;
    public static final int pdfgrid_check_0 = 2131230971;
    public static final int pdfgrid_details = 2131230972;
    public static final int pdfgrid_filler = 2131230973;
    public static final int pdfgrid_filler_1 = 2131230974;
    public static final int pdfgrid_filler_99 = 2131230975;
    public static final int pdfgrid_page0 = 2131230976;
    public static final int pdfgrid_settings_0 = 2131230977;
    public static final int pdfgrid_settings_0_desc = 2131230978;
    public static final int pdfgrid_settings_0_text = 2131230979;
    public static final int pdfgrid_settings_1 = 2131230980;
    /**
     * pdfgrid_settings_11_text precedes pdfgrid_settings_1_box because the second '1' (49) sorts
     * below '_' (95). Numeric-looking suffixes therefore do not follow numeric order here.
     */
    public static final int pdfgrid_settings_11_text = 2131230981;
    public static final int pdfgrid_settings_1_box = 2131230982;
    public static final int pdfgrid_settings_1_text = 2131230983;
    public static final int pdfgrid_settings_2 = 2131230984;
    public static final int pdfgrid_settings_21_text = 2131230985;
    public static final int pdfgrid_settings_2_text = 2131230986;
    public static final int pdfgrid_spinner_0 = 2131230987;
    public static final int pdfgrid_spinner_1 = 2131230988;
    public static final int permissions_button_0 = 2131230989;
    public static final int permissions_button_1 = 2131230990;
    public static final int permissions_buttonbar = 2131230991;
    public static final int permissions_top = 2131230992;
    public static final int picktype_button_jpeg = 2131230993;
    public static final int picktype_button_pdf = 2131230994;
    public static final int picktype_button_zip = 2131230995;
    public static final int picktype_buttons_1 = 2131230996;
    public static final int picktype_help = 2131230997;
    public static final int pin = 2131230998;
    public static final int placeholder = 2131230999;
    public static final int prog_label = 2131231000;
    public static final int progdiv = 2131231001;
    /**
     * progdiv_activity sits between progdiv and progress since "progd" sorts below "progr".
     * progress_horizontal at 2131231006 precedes progressdogspin at 2131231007 because '_' sorts
     * below 'd'.
     */
    public static final int progdiv_activity = 2131231002;
    public static final int progress = 2131231003;
    public static final int progress_activity = 2131231004;
    public static final int progress_circular = 2131231005;
    public static final int progress_horizontal = 2131231006;
    public static final int progressdogspin = 2131231007;
    public static final int progtext = 2131231008;
    public static final int progtext_activity = 2131231009;
    public static final int queuecaption = 2131231010;
    public static final int radio = 2131231011;
    public static final int recycler_view = 2131231012;
    public static final int reset = 2131231013;
    public static final int right = 2131231014;
    public static final int right_icon = 2131231015;
    public static final int right_side = 2131231016;
    public static final int save_image_matrix = 2131231017;
    public static final int save_non_transition_alpha = 2131231018;
    public static final int save_scale_type = 2131231019;
    public static final int screen = 2131231020;
    /**
     * 2131231021 is skipped, and a 34-value run from 2131231022 ends at shortcut = 2131231055.
     * Within it scrollIndicatorDown and scrollView precede scrollable because uppercase letters
     * sort before lowercase.
     */
    public static final int scrollIndicatorDown = 2131231022;
    public static final int scrollIndicatorUp = 2131231023;
    public static final int scrollView = 2131231024;
    public static final int scrollable = 2131231025;
    public static final int search_badge = 2131231026;
    public static final int search_bar = 2131231027;
    public static final int search_button = 2131231028;
    public static final int search_close_btn = 2131231029;
    public static final int search_edit_frame = 2131231030;
    public static final int search_go_btn = 2131231031;
    public static final int search_mag_icon = 2131231032;
    public static final int search_plate = 2131231033;
    public static final int search_src_text = 2131231034;
    public static final int search_voice_btn = 2131231035;
    public static final int seekbar = 2131231036;
    public static final int seekbar_value = 2131231037;
    public static final int seethrough = 2131231038;
    public static final int select_dialog_listview = 2131231039;
    public static final int selected = 2131231040;
    public static final int sharegrid_button_0 = 2131231041;
    public static final int sharegrid_button_1 = 2131231042;
    public static final int sharegrid_buttonbar = 2131231043;
    public static final int sharegrid_check_0 = 2131231044;
    public static final int sharegrid_check_1 = 2131231045;
    public static final int sharegrid_checkbar = 2131231046;
    public static final int sharegrid_choose = 2131231047;
    public static final int sharegrid_details = 2131231048;
    public static final int sharegrid_grid = 2131231049;
    public static final int sharegrid_progdiv = 2131231050;
    public static final int sharegrid_progress = 2131231051;
    public static final int sharegrid_swap = 2131231052;
    public static final int sharegrid_top = 2131231053;
    /**
     * sharegriddialog follows sharegrid_top at 2131231053 + 1 = 2131231054, since '_' sorts below
     * 'd' after "sharegrid".
     */
    public static final int sharegriddialog = 2131231054;
    public static final int shortcut = 2131231055;
    /**
     * Three integers, 2131231056 to 2131231058, are skipped before this value. Only four constants
     * follow in a row, up to snackbarholder = 2131231062.
     */
    public static final int smallLabel = 2131231059;
    public static final int snackbar_action = 2131231060;
    public static final int snackbar_text = 2131231061;
    public static final int snackbarholder = 2131231062;
    /**
     * Two integers, 2131231063 and 2131231064, are skipped. A 22-value run from spacer ends at
     * textSpacerNoTitle = 2131231086.
     */
    public static final int spacer = 2131231065;
    public static final int spinner = 2131231066;
    public static final int split_action_bar = 2131231067;
    public static final int src_atop = 2131231068;
    public static final int src_in = 2131231069;
    public static final int src_over = 2131231070;
    public static final int standard = 2131231071;
    public static final int start = 2131231072;
    public static final int status_bar_latest_event_content = 2131231073;
    public static final int stretch = 2131231074;
    public static final int submenuarrow = 2131231075;
    public static final int submit_area = 2131231076;
    public static final int switchWidget = 2131231077;
    public static final int tabMode = 2131231078;
    public static final int tag_transition_group = 2131231079;
    public static final int tag_unhandled_key_event_manager = 2131231080;
    public static final int tag_unhandled_key_listeners = 2131231081;
    public static final int terms_terms = 2131231082;
    public static final int text = 2131231083;
    public static final int text2 = 2131231084;
    public static final int textSpacerNoButtons = 2131231085;
    public static final int textSpacerNoTitle = 2131231086;
    /**
     * 2131231087 is skipped before this value. text_input_password_toggle precedes
     * textinput_counter because '_' sorts below 'i', and the 21-value run from here ends at upload
     * = 2131231108.
     */
    public static final int text_input_password_toggle = 2131231088;
    public static final int textinput_counter = 2131231089;
    public static final int textinput_error = 2131231090;
    public static final int textinput_helper_text = 2131231091;
    public static final int time = 2131231092;
    public static final int title = 2131231093;
    /**
     * titleDividerNoCustom falls between title and title_template because uppercase 'D' (68) sorts
     * below '_' (95).
     */
    public static final int titleDividerNoCustom = 2131231094;
    public static final int title_template = 2131231095;
    public static final int top = 2131231096;
    public static final int topPanel = 2131231097;
    public static final int topview = 2131231098;
    public static final int touch_outside = 2131231099;
    public static final int transition_current_scene = 2131231100;
    public static final int transition_layout_save = 2131231101;
    public static final int transition_position = 2131231102;
    public static final int transition_scene_layoutid_cache = 2131231103;
    public static final int transition_transform = 2131231104;
    public static final int uniform = 2131231105;
    public static final int unlabeled = 2131231106;
    public static final int up = 2131231107;
    public static final int upload = 2131231108;
    /**
     * 2131231109 is skipped, and four constants take 2131231110 through 2131231113.
     */
    public static final int view_line = 2131231110;
    public static final int view_offset_helper = 2131231111;
    public static final int visible = 2131231112;
    public static final int wide = 2131231113;
    /**
     * 2131231114 is skipped, so this last and largest value is 2131231115. Counting every run
     * gives 363 constants across the 390 integers from 2131230726 to 2131231115, with the 27
     * skipped integers making up the difference.
     */
    public static final int wrap_content = 2131231115;
}
