/*
 * Holds a fixed table of named int ids, one public static final constant per drawable-style name,
 * with no methods and no mutable state. The names appear in ascending character order, and the
 * values rise by exactly one with each declaration, from 2131165190 to 2131165438, so all 249
 * values are distinct. Other code reads these constants directly by name, and nothing here has to
 * be called or initialized first. Because each initializer is a compile-time constant, the Java
 * compiler copies the values into the classes that use them instead of reading them here at run
 * time.
 */
package app.scan;

/**
 * Drawable constant definition class
 */
public final class DrawableIds {
    /**
     * Base of the sequence: any constant's value is 2131165190 plus its zero-based position in the
     * list. For example, the 161st entry, ic_check_black_24dp, is 2131165190 + 160 = 2131165350.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131165190;

    /**
     * Since all values differ, any subset of these constants can serve as case labels in one
     * switch without a duplicate-label compile error.
     */
    public static final int abc_action_bar_item_background_material = 2131165191;

    public static final int abc_btn_borderless_material = 2131165192;

    public static final int abc_btn_check_material = 2131165193;

    /**
     * The _000 and _015 pairs sit next to each other, as do the _00001 and _00012 switch pair
     * below, so the two ids in each pair differ by one: 2131165194 and 2131165195 here.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131165194;

    public static final int abc_btn_check_to_on_mtrl_015 = 2131165195;

    public static final int abc_btn_colored_material = 2131165196;

    public static final int abc_btn_default_mtrl_shape = 2131165197;

    public static final int abc_btn_radio_material = 2131165198;

    public static final int abc_btn_radio_to_on_mtrl_000 = 2131165199;

    public static final int abc_btn_radio_to_on_mtrl_015 = 2131165200;

    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165201;

    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165202;

    public static final int abc_cab_background_internal_bg = 2131165203;

    public static final int abc_cab_background_top_material = 2131165204;

    public static final int abc_cab_background_top_mtrl_alpha = 2131165205;

    public static final int abc_control_background_material = 2131165206;

    public static final int abc_dialog_material_background = 2131165207;

    public static final int abc_edit_text_material = 2131165208;

    /**
     * The abc_ic_ entries run from here through abc_ic_voice_search_api_material, nineteen ids
     * from 2131165209 to 2131165227.
     */
    public static final int abc_ic_ab_back_material = 2131165209;

    public static final int abc_ic_arrow_drop_right_black_24dp = 2131165210;

    public static final int abc_ic_clear_material = 2131165211;

    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165212;

    public static final int abc_ic_go_search_api_material = 2131165213;

    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165214;

    public static final int abc_ic_menu_cut_mtrl_alpha = 2131165215;

    public static final int abc_ic_menu_overflow_material = 2131165216;

    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165217;

    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165218;

    public static final int abc_ic_menu_share_mtrl_alpha = 2131165219;

    public static final int abc_ic_search_api_material = 2131165220;

    /**
     * The star entries come in three sizes each for full and half variants, and the six ids from
     * 2131165221 to 2131165226 follow one another in that name order.
     */
    public static final int abc_ic_star_black_16dp = 2131165221;

    public static final int abc_ic_star_black_36dp = 2131165222;

    public static final int abc_ic_star_black_48dp = 2131165223;

    public static final int abc_ic_star_half_black_16dp = 2131165224;

    public static final int abc_ic_star_half_black_36dp = 2131165225;

    public static final int abc_ic_star_half_black_48dp = 2131165226;

    public static final int abc_ic_voice_search_api_material = 2131165227;

    public static final int abc_item_background_holo_dark = 2131165228;

    public static final int abc_item_background_holo_light = 2131165229;

    public static final int abc_list_divider_material = 2131165230;

    public static final int abc_list_divider_mtrl_alpha = 2131165231;

    public static final int abc_list_focused_holo = 2131165232;

    public static final int abc_list_longpressed_holo = 2131165233;

    public static final int abc_list_pressed_holo_dark = 2131165234;

    public static final int abc_list_pressed_holo_light = 2131165235;

    public static final int abc_list_selector_background_transition_holo_dark = 2131165236;

    public static final int abc_list_selector_background_transition_holo_light = 2131165237;

    public static final int abc_list_selector_disabled_holo_dark = 2131165238;

    public static final int abc_list_selector_disabled_holo_light = 2131165239;

    public static final int abc_list_selector_holo_dark = 2131165240;

    public static final int abc_list_selector_holo_light = 2131165241;

    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165242;

    public static final int abc_popup_background_mtrl_mult = 2131165243;

    /**
     * The three ratingbar entries take 2131165244, 2131165245 and 2131165246, ordered indicator,
     * material, small by name rather than by size.
     */
    public static final int abc_ratingbar_indicator_material = 2131165244;

    public static final int abc_ratingbar_material = 2131165245;

    public static final int abc_ratingbar_small_material = 2131165246;

    public static final int abc_scrubber_control_off_mtrl_alpha = 2131165247;

    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165248;

    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165249;

    public static final int abc_scrubber_primary_mtrl_alpha = 2131165250;

    public static final int abc_scrubber_track_mtrl_alpha = 2131165251;

    public static final int abc_seekbar_thumb_material = 2131165252;

    public static final int abc_seekbar_tick_mark_material = 2131165253;

    public static final int abc_seekbar_track_material = 2131165254;

    public static final int abc_spinner_mtrl_am_alpha = 2131165255;

    public static final int abc_spinner_textfield_background_material = 2131165256;

    public static final int abc_switch_thumb_material = 2131165257;

    public static final int abc_switch_track_mtrl_alpha = 2131165258;

    public static final int abc_tab_indicator_material = 2131165259;

    public static final int abc_tab_indicator_mtrl_alpha = 2131165260;

    public static final int abc_text_cursor_material = 2131165261;

    public static final int abc_text_select_handle_left_mtrl_dark = 2131165262;

    public static final int abc_text_select_handle_left_mtrl_light = 2131165263;

    public static final int abc_text_select_handle_middle_mtrl_dark = 2131165264;

    public static final int abc_text_select_handle_middle_mtrl_light = 2131165265;

    public static final int abc_text_select_handle_right_mtrl_dark = 2131165266;

    public static final int abc_text_select_handle_right_mtrl_light = 2131165267;

    public static final int abc_textfield_activated_mtrl_alpha = 2131165268;

    public static final int abc_textfield_default_mtrl_alpha = 2131165269;

    public static final int abc_textfield_search_activated_mtrl_alpha = 2131165270;

    public static final int abc_textfield_search_default_mtrl_alpha = 2131165271;

    public static final int abc_textfield_search_material = 2131165272;

    /**
     * Last abc_-prefixed entry, at position 83 from the base (2131165273), so the 84 abc_ ids fill
     * 2131165190 through 2131165273.
     */
    public static final int abc_vector_test = 2131165273;

    public static final int action_gradient = 2131165274;

    /**
     * Four appicon_ ids run from 2131165275 through 2131165278. appicon_ds and appicon_ds_lite are
     * separate constants with adjacent values, not one id shared by both.
     */
    public static final int appicon_ds = 2131165275;

    public static final int appicon_ds_lite = 2131165276;

    public static final int appicon_mg = 2131165277;

    public static final int appicon_ws = 2131165278;

    public static final int avd_hide_password = 2131165279;

    public static final int avd_show_password = 2131165280;

    /**
     * Together with bleached_color, full_color and gray_color, this is one of four color-named
     * entries. Their ids are scattered (2131165281, 2131165282, 2131165319, 2131165324) because
     * placement follows name order, not meaning.
     */
    public static final int black_and_white = 2131165281;

    public static final int bleached_color = 2131165282;

    /**
     * box and its four suffixed variants take 2131165283 to 2131165287, and the bare name sorts
     * first because it is a prefix of the others.
     */
    public static final int box = 2131165283;

    public static final int box_import = 2131165284;

    public static final int box_project = 2131165285;

    public static final int box_tab = 2131165286;

    public static final int box_thin = 2131165287;

    public static final int brightness_model = 2131165288;

    public static final int button_medium = 2131165289;

    public static final int button_select = 2131165290;

    /**
     * The common_ group of 19 constants spans 2131165291 to 2131165309. Within it, the icon
     * variants (2131165292 to 2131165300) come before the text variants because "icon" sorts
     * before "text".
     */
    public static final int common_full_open_on_phone = 2131165291;

    public static final int common_google_signin_btn_icon_dark = 2131165292;

    public static final int common_google_signin_btn_icon_dark_focused = 2131165293;

    public static final int common_google_signin_btn_icon_dark_normal = 2131165294;

    public static final int common_google_signin_btn_icon_dark_normal_background = 2131165295;

    public static final int common_google_signin_btn_icon_disabled = 2131165296;

    public static final int common_google_signin_btn_icon_light = 2131165297;

    public static final int common_google_signin_btn_icon_light_focused = 2131165298;

    public static final int common_google_signin_btn_icon_light_normal = 2131165299;

    public static final int common_google_signin_btn_icon_light_normal_background = 2131165300;

    public static final int common_google_signin_btn_text_dark = 2131165301;

    public static final int common_google_signin_btn_text_dark_focused = 2131165302;

    public static final int common_google_signin_btn_text_dark_normal = 2131165303;

    public static final int common_google_signin_btn_text_dark_normal_background = 2131165304;

    public static final int common_google_signin_btn_text_disabled = 2131165305;

    public static final int common_google_signin_btn_text_light = 2131165306;

    public static final int common_google_signin_btn_text_light_focused = 2131165307;

    public static final int common_google_signin_btn_text_light_normal = 2131165308;

    public static final int common_google_signin_btn_text_light_normal_background = 2131165309;

    /**
     * contrast_model, at 2131165310, falls between the common_ and design_ groups because "con"
     * sorts after "com".
     */
    public static final int contrast_model = 2131165310;

    public static final int design_bottom_navigation_item_background = 2131165311;

    public static final int design_fab_background = 2131165312;

    public static final int design_ic_visibility = 2131165313;

    public static final int design_ic_visibility_off = 2131165314;

    public static final int design_password_eye = 2131165315;

    public static final int design_snackbar_background = 2131165316;

    /**
     * The four names ending in _feature (ds, mg, pi_music, ws) are spread across the table at
     * 2131165317, 2131165410, 2131165428 and 2131165438, each placed by its leading letters.
     */
    public static final int ds_feature = 2131165317;

    public static final int ds_status = 2131165318;

    public static final int full_color = 2131165319;

    public static final int googleg_disabled_color_18 = 2131165320;

    public static final int googleg_standard_color_18 = 2131165321;

    public static final int grad_action_box = 2131165322;

    public static final int grad_box = 2131165323;

    public static final int gray_color = 2131165324;

    public static final int grid_selector = 2131165325;

    /**
     * The ic_ block of 82 constants starts here at 2131165326 and ends with ic_tune_white_24dp at
     * 2131165407. Most icons have a black and a white entry with consecutive ids, black first
     * since it sorts first.
     */
    public static final int ic_add_a_photo_black_24dp = 2131165326;

    public static final int ic_add_a_photo_white_24dp = 2131165327;

    /**
     * Names ending in _2 are separate constants with their own ids. ic_add_a_photo_white_24dp is
     * 2131165327 and this one is 2131165328, so code must name the one it wants.
     */
    public static final int ic_add_a_photo_white_24dp_2 = 2131165328;

    public static final int ic_add_black_24dp = 2131165329;

    public static final int ic_add_white_24dp = 2131165330;

    public static final int ic_add_white_24dp_2 = 2131165331;

    public static final int ic_archive_black_24dp = 2131165332;

    public static final int ic_archive_white_24dp = 2131165333;

    public static final int ic_arrow_back_black_24dp = 2131165334;

    public static final int ic_arrow_back_white_24dp = 2131165335;

    /**
     * ic_arrow_down_24dp comes before ic_arrow_downward_black_24dp because the underscore after
     * "down" has a lower character code than "w". That gives it 2131165336 and its neighbor
     * 2131165337.
     */
    public static final int ic_arrow_down_24dp = 2131165336;

    public static final int ic_arrow_downward_black_24dp = 2131165337;

    public static final int ic_arrow_downward_white_24dp = 2131165338;

    public static final int ic_arrow_forward_black_24dp = 2131165339;

    public static final int ic_arrow_forward_white_24dp = 2131165340;

    public static final int ic_arrow_upward_black_24dp = 2131165341;

    public static final int ic_arrow_upward_white_24dp = 2131165342;

    public static final int ic_border_inner_black_24dp = 2131165343;

    public static final int ic_border_inner_white_24dp = 2131165344;

    public static final int ic_border_outer_black_24dp = 2131165345;

    public static final int ic_border_outer_white_24dp = 2131165346;

    public static final int ic_camera_roll_black_24dp = 2131165347;

    public static final int ic_camera_roll_white_24dp = 2131165348;

    public static final int ic_camera_roll_white_24dp_2 = 2131165349;

    public static final int ic_check_black_24dp = 2131165350;

    public static final int ic_check_white_24dp = 2131165351;

    public static final int ic_close_black_24dp = 2131165352;

    public static final int ic_close_white_24dp = 2131165353;

    public static final int ic_cloud_upload_black_24dp = 2131165354;

    public static final int ic_cloud_upload_white_24dp = 2131165355;

    public static final int ic_date_range_black_24dp = 2131165356;

    public static final int ic_date_range_white_24dp = 2131165357;

    public static final int ic_delete_black_24dp = 2131165358;

    public static final int ic_delete_white_24dp = 2131165359;

    public static final int ic_feedback_black_24dp = 2131165360;

    public static final int ic_feedback_white_24dp = 2131165361;

    public static final int ic_folder_open_black_24dp = 2131165362;

    public static final int ic_folder_open_white_24dp = 2131165363;

    public static final int ic_home_black_24dp = 2131165364;

    public static final int ic_home_white_24dp = 2131165365;

    public static final int ic_import_export_black_24dp = 2131165366;

    public static final int ic_import_export_white_24dp = 2131165367;

    public static final int ic_info_black_24dp = 2131165368;

    public static final int ic_info_white_24dp = 2131165369;

    /**
     * Three launcher constants occupy 2131165370 to 2131165372. ic_launcher_lite and
     * ic_launcher_truck_xc are distinct ids, not aliases of ic_launcher.
     */
    public static final int ic_launcher = 2131165370;

    public static final int ic_launcher_lite = 2131165371;

    public static final int ic_launcher_truck_xc = 2131165372;

    public static final int ic_loupe_black_24dp = 2131165373;

    public static final int ic_loupe_white_24dp = 2131165374;

    public static final int ic_mode_edit_black_24dp = 2131165375;

    public static final int ic_mode_edit_white_24dp = 2131165376;

    public static final int ic_more_horiz_black_24dp = 2131165377;

    public static final int ic_more_horiz_white_24dp = 2131165378;

    public static final int ic_mtrl_chip_checked_black = 2131165379;

    public static final int ic_mtrl_chip_checked_circle = 2131165380;

    public static final int ic_mtrl_chip_close_circle = 2131165381;

    public static final int ic_photo_size_select_large_black_24dp = 2131165382;

    public static final int ic_photo_size_select_large_white_24dp = 2131165383;

    public static final int ic_picture_as_pdf_black_24dp = 2131165384;

    public static final int ic_picture_as_pdf_white_24dp = 2131165385;

    public static final int ic_refresh_black_24dp = 2131165386;

    public static final int ic_refresh_white_24dp = 2131165387;

    public static final int ic_rotate_right_black_24dp = 2131165388;

    public static final int ic_rotate_right_white_24dp = 2131165389;

    public static final int ic_school_black_24dp = 2131165390;

    public static final int ic_school_white_24dp = 2131165391;

    public static final int ic_search_black_24dp = 2131165392;

    public static final int ic_search_white_24dp = 2131165393;

    public static final int ic_settings_black_24dp = 2131165394;

    public static final int ic_settings_white_24dp = 2131165395;

    public static final int ic_share_black_24dp = 2131165396;

    public static final int ic_share_white_24dp = 2131165397;

    public static final int ic_shop_black_24dp = 2131165398;

    public static final int ic_shop_white_24dp = 2131165399;

    public static final int ic_sort_black_24dp = 2131165400;

    public static final int ic_sort_white_24dp = 2131165401;

    public static final int ic_sort_white_24dp_2 = 2131165402;

    /**
     * ic_toc_black_24dp has no white counterpart in this list, so it stands alone at 2131165403
     * and ic_transform_black_24dp follows directly at 2131165404.
     */
    public static final int ic_toc_black_24dp = 2131165403;

    public static final int ic_transform_black_24dp = 2131165404;

    public static final int ic_transform_white_24dp = 2131165405;

    public static final int ic_tune_black_24dp = 2131165406;

    public static final int ic_tune_white_24dp = 2131165407;

    /**
     * After the ic_ block, the remaining 31 constants continue the same run, from line at
     * 2131165408 up to ws_feature at 2131165438.
     */
    public static final int line = 2131165408;

    public static final int line_header = 2131165409;

    public static final int mg_feature = 2131165410;

    public static final int mtrl_snackbar_background = 2131165411;

    public static final int mtrl_tabs_default_indicator = 2131165412;

    public static final int navigation_empty_icon = 2131165413;

    public static final int navitem_select = 2131165414;

    /**
     * nothing is an ordinary constant with id 2131165415. Its name gives it no zero or sentinel
     * role in this class.
     */
    public static final int nothing = 2131165415;

    /**
     * Eleven notification_-prefixed ids run from 2131165416 to 2131165426.
     * notify_panel_notification_icon_bg follows them at 2131165427 because "notify" sorts after
     * "notification".
     */
    public static final int notification_action_background = 2131165416;

    public static final int notification_bg = 2131165417;

    public static final int notification_bg_low = 2131165418;

    public static final int notification_bg_low_normal = 2131165419;

    public static final int notification_bg_low_pressed = 2131165420;

    public static final int notification_bg_normal = 2131165421;

    public static final int notification_bg_normal_pressed = 2131165422;

    public static final int notification_icon_background = 2131165423;

    public static final int notification_template_icon_bg = 2131165424;

    public static final int notification_template_icon_low_bg = 2131165425;

    public static final int notification_tile_bg = 2131165426;

    public static final int notify_panel_notification_icon_bg = 2131165427;

    public static final int pi_music_feature = 2131165428;

    public static final int preference_list_divider_material = 2131165429;

    public static final int racing_stripe = 2131165430;

    /**
     * The numeric suffix and the id offset agree here: suffix 0 maps to 2131165431 and suffix 1 to
     * 2131165432, one apart as with every neighbouring pair.
     */
    public static final int selector_box_0 = 2131165431;

    public static final int selector_box_1 = 2131165432;

    public static final int spectrum_model = 2131165433;

    public static final int squares = 2131165434;

    public static final int texture_tile = 2131165435;

    public static final int tooltip_frame_dark = 2131165436;

    public static final int tooltip_frame_light = 2131165437;

    /**
     * Highest value in the table: 2131165438 − 2131165190 = 248, so there are 249 constants, and
     * any int outside that range matches none of them.
     */
    public static final int ws_feature = 2131165438;
}
