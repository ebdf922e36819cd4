/*
 * Holds integer ids for string resources as public static final int fields, which other code reads
 * through the class name. Most ids are given inline, while the blank finals get their values in
 * the static initializer below. In the shown set the numbers rise as the field names rise
 * alphabetically, with gaps, so no two fields share an id.
 */
package app.resources;

/**
 * String resource ids.
 */
public final class StringIds {
    /**
     * Each inline initializer is a constant expression, so javac copies the value into every class
     * that reads the field, and a changed value reaches a caller only once that caller is
     * recompiled.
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
     * No field here takes a value from 2131689515 to 2131689522, so the sequence jumps by nine at
     * this point while staying in name order.
     */
    public static final int about_text_markdown = 2131689523;
    public static final int action_about = 2131689524;
    public static final int action_settings = 2131689525;
    /**
     * A blank final is declared without a value, so the compiler demands exactly one assignment to
     * it in the static block. Omitting that assignment, or assigning twice, fails compilation.
     */
    public static final int app_description_dslite;
    public static final int app_description_dspro;
    public static final int app_description_motion = 2131689535;
    public static final int app_description_pimusic;
    public static final int app_description_websnaps;
    public static final int app_description_websnapsnoads;
    public static final int app_install = 2131689539;
    public static final int app_name_store = 2131689542;
    public static final int app_summary_dslite;
    public static final int app_summary_dspro;
    public static final int app_summary_motion = 2131689545;
    public static final int app_summary_pimusic;
    public static final int app_summary_websnaps;
    public static final int app_summary_websnapsnoads;
    /**
     * The common_google_play_services ids run consecutively from 2131689597 to 2131689611, one per
     * field in name order, fifteen in all.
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
    /**
     * Larger jumps follow: 2131689709, 2131689814, 2131689846 and 2131689855, still rising with
     * the names.
     */
    public static final int hello_world = 2131689709;
    public static final int search_menu_title = 2131689814;
    public static final int status_bar_notification_info_overflow = 2131689846;
    public static final int transcode_description = 2131689855;

    // Assigned at class initialization, so these are not compile-time constants.
    static {
        // Reads of these ten fields are real field accesses at run time that trigger
        // initialization of StringIds, so changing a value here takes effect without recompiling
        // the callers. The description ids fill 2131689533 through 2131689538 with the inline
        // app_description_motion at 2131689535, so each value in that run is used once.
        app_description_dslite = 2131689533;
        app_description_dspro = 2131689534;
        app_description_pimusic = 2131689536;
        app_description_websnaps = 2131689537;
        app_description_websnapsnoads = 2131689538;
        // The summary ids fill 2131689543 through 2131689548 in the same way, with the inline
        // app_summary_motion at 2131689545. dslite takes 2131689543, dspro 2131689544, pimusic
        // 2131689546, websnaps 2131689547 and websnapsnoads 2131689548.
        app_summary_dslite = 2131689543;
        app_summary_dspro = 2131689544;
        app_summary_pimusic = 2131689546;
        app_summary_websnaps = 2131689547;
        // This is the last assignment the initializer makes. Each of the ten blank finals declared
        // above gets exactly one assignment in this block, which the compiler checks for every
        // static final without an initializer.
        app_summary_websnapsnoads = 2131689548;
    }
}
