/*
 * Maps 515 names to distinct int constants whose values rise one step at a time in the same order
 * as the names, which are sorted as plain strings. There are no methods and no shared mutable
 * state, and the class is final with a private constructor, so other code can only read these
 * fields statically. Each constant is a compile-time constant, so javac copies its value into any
 * class that reads it; changing a value here only takes effect in those classes once they are
 * compiled again.
 */
package com.teltania.android.app_core;

/**
 * The constants are sorted by comparing names character by character, not by any number inside a
 * name. Values are unique because every value is larger than the one before it. The range is
 * 2131165190 to 2131165727, which is 538 values, but only 515 are used. The 23 unused values fall
 * in four gaps, marked where they occur, so no value can be found by counting fields from the
 * first one.
 */
public final class R$drawable {
    /**
     * This is the smallest value in the class, 2131165190. From here, each entry up to
     * button_wechat_login at 2131165399 is exactly one more than the entry before it.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131165190;
    public static final int abc_action_bar_item_background_material = 2131165191;
    public static final int abc_btn_borderless_material = 2131165192;
    public static final int abc_btn_check_material = 2131165193;
    public static final int abc_btn_check_material_anim = 2131165194;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131165195;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131165196;
    public static final int abc_btn_colored_material = 2131165197;
    public static final int abc_btn_default_mtrl_shape = 2131165198;
    public static final int abc_btn_radio_material = 2131165199;
    public static final int abc_btn_radio_material_anim = 2131165200;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131165201;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131165202;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165203;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165204;
    public static final int abc_cab_background_internal_bg = 2131165205;
    public static final int abc_cab_background_top_material = 2131165206;
    public static final int abc_cab_background_top_mtrl_alpha = 2131165207;
    public static final int abc_control_background_material = 2131165208;
    public static final int abc_dialog_material_background = 2131165209;
    public static final int abc_edit_text_material = 2131165210;
    public static final int abc_ic_ab_back_material = 2131165211;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131165212;
    public static final int abc_ic_clear_material = 2131165213;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165214;
    public static final int abc_ic_go_search_api_material = 2131165215;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165216;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131165217;
    public static final int abc_ic_menu_overflow_material = 2131165218;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165219;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165220;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131165221;
    public static final int abc_ic_search_api_material = 2131165222;
    public static final int abc_ic_star_black_16dp = 2131165223;
    public static final int abc_ic_star_black_36dp = 2131165224;
    public static final int abc_ic_star_black_48dp = 2131165225;
    public static final int abc_ic_star_half_black_16dp = 2131165226;
    public static final int abc_ic_star_half_black_36dp = 2131165227;
    public static final int abc_ic_star_half_black_48dp = 2131165228;
    public static final int abc_ic_voice_search_api_material = 2131165229;
    public static final int abc_item_background_holo_dark = 2131165230;
    public static final int abc_item_background_holo_light = 2131165231;
    public static final int abc_list_divider_material = 2131165232;
    public static final int abc_list_divider_mtrl_alpha = 2131165233;
    public static final int abc_list_focused_holo = 2131165234;
    public static final int abc_list_longpressed_holo = 2131165235;
    public static final int abc_list_pressed_holo_dark = 2131165236;
    public static final int abc_list_pressed_holo_light = 2131165237;
    public static final int abc_list_selector_background_transition_holo_dark = 2131165238;
    public static final int abc_list_selector_background_transition_holo_light = 2131165239;
    public static final int abc_list_selector_disabled_holo_dark = 2131165240;
    public static final int abc_list_selector_disabled_holo_light = 2131165241;
    public static final int abc_list_selector_holo_dark = 2131165242;
    public static final int abc_list_selector_holo_light = 2131165243;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165244;
    public static final int abc_popup_background_mtrl_mult = 2131165245;
    public static final int abc_ratingbar_indicator_material = 2131165246;
    public static final int abc_ratingbar_material = 2131165247;
    public static final int abc_ratingbar_small_material = 2131165248;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131165249;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165250;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165251;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131165252;
    public static final int abc_scrubber_track_mtrl_alpha = 2131165253;
    public static final int abc_seekbar_thumb_material = 2131165254;
    public static final int abc_seekbar_tick_mark_material = 2131165255;
    public static final int abc_seekbar_track_material = 2131165256;
    public static final int abc_spinner_mtrl_am_alpha = 2131165257;
    public static final int abc_spinner_textfield_background_material = 2131165258;
    public static final int abc_switch_thumb_material = 2131165259;
    public static final int abc_switch_track_mtrl_alpha = 2131165260;
    public static final int abc_tab_indicator_material = 2131165261;
    public static final int abc_tab_indicator_mtrl_alpha = 2131165262;
    public static final int abc_text_cursor_material = 2131165263;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131165264;
    public static final int abc_text_select_handle_left_mtrl_light = 2131165265;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131165266;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131165267;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131165268;
    public static final int abc_text_select_handle_right_mtrl_light = 2131165269;
    public static final int abc_textfield_activated_mtrl_alpha = 2131165270;
    public static final int abc_textfield_default_mtrl_alpha = 2131165271;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131165272;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131165273;
    public static final int abc_textfield_search_material = 2131165274;
    public static final int abc_vector_test = 2131165275;
    public static final int album_finish = 2131165276;
    public static final int albumset_preselected = 2131165277;
    public static final int albumset_selected = 2131165278;
    public static final int avd_hide_password = 2131165279;
    public static final int avd_show_password = 2131165280;
    public static final int back = 2131165281;
    public static final int background_border_lighgrey_solid_white = 2131165282;
    public static final int background_bottom_right_triangle = 2131165283;
    public static final int background_bottom_right_triangle_dark_blue = 2131165284;
    public static final int background_bottom_right_triangle_main_blue = 2131165285;
    public static final int background_bottom_right_triangle_yellow = 2131165286;
    public static final int background_button = 2131165287;
    public static final int background_button_agcode_keypad_func_del = 2131165288;
    public static final int background_button_agcode_keypad_func_ok = 2131165289;
    public static final int background_button_agcode_keypad_num = 2131165290;
    public static final int background_button_back = 2131165291;
    public static final int background_button_main_color = 2131165292;
    public static final int background_button_map_my_location = 2131165293;
    public static final int background_button_player_control_left = 2131165294;
    public static final int background_button_player_control_left_pressed = 2131165295;
    public static final int background_button_player_control_mid = 2131165296;
    public static final int background_button_player_control_mid_pressed = 2131165297;
    public static final int background_button_player_control_right = 2131165298;
    public static final int background_button_player_control_right_pressed = 2131165299;
    public static final int background_button_purchase_point = 2131165300;
    public static final int background_button_redpack = 2131165301;
    public static final int background_button_selected = 2131165302;
    public static final int background_button_site_purchase = 2131165303;
    public static final int background_button_unselected = 2131165304;
    public static final int background_chat_edittext = 2131165305;
    public static final int background_dialog_scene_scan_result_picker = 2131165306;
    public static final int background_loading_dialog = 2131165307;
    public static final int background_main_activity_header = 2131165308;
    public static final int background_message_from = 2131165309;
    public static final int background_message_to = 2131165310;
    public static final int background_new_comment_indicator = 2131165311;
    public static final int background_new_message_indicator = 2131165312;
    public static final int background_outline_round = 2131165313;
    public static final int background_outline_round_white = 2131165314;
    public static final int background_popup_add_pic = 2131165315;
    public static final int background_post_comment_listitem = 2131165316;
    public static final int background_round_rect_5_borderless_white = 2131165317;
    public static final int background_round_rect_border_white = 2131165318;
    public static final int background_round_rect_map_info_popup = 2131165319;
    public static final int background_round_rect_private_mesage_order_closed = 2131165320;
    public static final int background_round_rect_private_mesage_order_open = 2131165321;
    public static final int background_round_rect_private_mesage_product = 2131165322;
    public static final int background_round_rect_private_mesage_self_text = 2131165323;
    public static final int background_round_rect_private_mesage_text = 2131165324;
    public static final int background_round_rect_recording = 2131165325;
    public static final int background_round_rect_send_redpack = 2131165326;
    public static final int background_round_rect_site_comment = 2131165327;
    public static final int background_scenelist_toolbar_button = 2131165328;
    public static final int background_translation_message_left = 2131165329;
    public static final int background_translation_message_right = 2131165330;
    public static final int bg_layout_shape = 2131165331;
    public static final int bonuspack_bubble = 2131165332;
    public static final int bottom_layout_selector = 2131165333;
    public static final int bottom_select = 2131165334;
    public static final int bottom_unselect = 2131165335;
    public static final int botton_line_end = 2131165336;
    public static final int btn_checkbox_checked_mtrl = 2131165337;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165338;
    public static final int btn_checkbox_unchecked_mtrl = 2131165339;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165340;
    public static final int btn_moreinfo = 2131165341;
    public static final int btn_posts_camera_l = 2131165342;
    public static final int btn_radio_off_mtrl = 2131165343;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131165344;
    public static final int btn_radio_on_mtrl = 2131165345;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131165346;
    public static final int btn_small_next_page = 2131165347;
    public static final int btn_small_prev_page = 2131165348;
    public static final int btn_stop = 2131165349;
    public static final int button_account = 2131165350;
    public static final int button_account_selected = 2131165351;
    public static final int button_audio = 2131165352;
    public static final int button_audio_selected = 2131165353;
    public static final int button_camera_blue = 2131165354;
    public static final int button_camera_grey = 2131165355;
    public static final int button_camera_red = 2131165356;
    public static final int button_city_add = 2131165357;
    public static final int button_download_site_shadow = 2131165358;
    public static final int button_edit_darkgrey = 2131165359;
    public static final int button_edit_white = 2131165360;
    public static final int button_exchange_grey = 2131165361;
    public static final int button_keyboard_blue = 2131165362;
    public static final int button_keyboard_grey = 2131165363;
    public static final int button_keyboard_red = 2131165364;
    public static final int button_map_pic = 2131165365;
    public static final int button_message = 2131165366;
    public static final int button_message_new = 2131165367;
    public static final int button_message_selected = 2131165368;
    public static final int button_microphone_background_blue = 2131165369;
    public static final int button_microphone_background_grey = 2131165370;
    public static final int button_microphone_background_red = 2131165371;
    public static final int button_microphone_background_solid_blue = 2131165372;
    public static final int button_microphone_background_solid_red = 2131165373;
    public static final int button_microphone_blue = 2131165374;
    public static final int button_microphone_grey = 2131165375;
    public static final int button_microphone_red = 2131165376;
    public static final int button_microphone_white = 2131165377;
    /**
     * The six fields from level0 to level5 hold the consecutive values 2131165378 to 2131165383,
     * so level k equals level0 plus k for k from 0 to 5. For example, level3 is 2131165378 + 3 =
     * 2131165381. The init_animiation entry that follows them takes the next value, 2131165384.
     */
    public static final int button_microphone_white_level0 = 2131165378;
    public static final int button_microphone_white_level1 = 2131165379;
    public static final int button_microphone_white_level2 = 2131165380;
    public static final int button_microphone_white_level3 = 2131165381;
    public static final int button_microphone_white_level4 = 2131165382;
    public static final int button_microphone_white_level5 = 2131165383;
    public static final int button_microphone_white_level_init_animiation = 2131165384;
    public static final int button_next = 2131165385;
    public static final int button_play_site_shadow = 2131165386;
    public static final int button_prev = 2131165387;
    public static final int button_qr_scan = 2131165388;
    public static final int button_search = 2131165389;
    public static final int button_share = 2131165390;
    public static final int button_share2 = 2131165391;
    public static final int button_share_selected = 2131165392;
    public static final int button_speaker_blue = 2131165393;
    public static final int button_speaker_grey = 2131165394;
    public static final int button_translate = 2131165395;
    public static final int button_translate_selected = 2131165396;
    public static final int button_unlock_site_shadow = 2131165397;
    public static final int button_unlocked_shadow = 2131165398;
    /**
     * This value, 2131165399, is the last in its run. The next field, center, jumps to 2131165408,
     * so the eight values from 2131165400 to 2131165407 belong to no field here.
     */
    public static final int button_wechat_login = 2131165399;
    /**
     * This resumes the sequence after the first gap; the one-step pattern holds again from here up
     * to hd_big_white_play_with_shadow.
     */
    public static final int center = 2131165408;
    /**
     * The city_logo fields are sorted by their full names, so their numeric suffixes are not in
     * numeric order. For example, city_logo_10 (2131165410) comes before city_logo_2 (2131165417).
     * Suffixes such as 3, 12, 16 and 17 have no field. city_logo_null sorts after every numbered
     * name and takes the last value of the group, 2131165444.
     */
    public static final int city_logo_1 = 2131165409;
    public static final int city_logo_10 = 2131165410;
    public static final int city_logo_11 = 2131165411;
    public static final int city_logo_13 = 2131165412;
    public static final int city_logo_14 = 2131165413;
    public static final int city_logo_15 = 2131165414;
    public static final int city_logo_18 = 2131165415;
    public static final int city_logo_19 = 2131165416;
    /**
     * city_logo_2 sits between city_logo_19 (2131165416) and city_logo_20 (2131165418). This is
     * because the string "city_logo_2" is a prefix of "city_logo_20" and sorts after
     * "city_logo_19".
     */
    public static final int city_logo_2 = 2131165417;
    public static final int city_logo_20 = 2131165418;
    public static final int city_logo_21 = 2131165419;
    public static final int city_logo_22 = 2131165420;
    public static final int city_logo_26 = 2131165421;
    public static final int city_logo_27 = 2131165422;
    public static final int city_logo_28 = 2131165423;
    public static final int city_logo_31 = 2131165424;
    public static final int city_logo_4 = 2131165425;
    public static final int city_logo_41 = 2131165426;
    public static final int city_logo_42 = 2131165427;
    public static final int city_logo_43 = 2131165428;
    public static final int city_logo_44 = 2131165429;
    public static final int city_logo_45 = 2131165430;
    public static final int city_logo_46 = 2131165431;
    public static final int city_logo_47 = 2131165432;
    public static final int city_logo_48 = 2131165433;
    public static final int city_logo_49 = 2131165434;
    public static final int city_logo_5 = 2131165435;
    public static final int city_logo_50 = 2131165436;
    public static final int city_logo_51 = 2131165437;
    public static final int city_logo_54 = 2131165438;
    public static final int city_logo_55 = 2131165439;
    public static final int city_logo_6 = 2131165440;
    public static final int city_logo_7 = 2131165441;
    public static final int city_logo_8 = 2131165442;
    public static final int city_logo_9 = 2131165443;
    public static final int city_logo_null = 2131165444;
    public static final int dangkr_no_picture_small = 2131165445;
    public static final int default_avatar = 2131165446;
    public static final int design_bottom_navigation_item_background = 2131165447;
    public static final int design_fab_background = 2131165448;
    public static final int design_ic_visibility = 2131165449;
    public static final int design_ic_visibility_off = 2131165450;
    public static final int design_password_eye = 2131165451;
    public static final int design_snackbar_background = 2131165452;
    public static final int direction_arrow = 2131165453;
    public static final int dot_focused = 2131165454;
    public static final int dot_normal = 2131165455;
    /**
     * The twelve flag_ fields hold the consecutive values 2131165456 to 2131165467, in the string
     * order of their suffixes.
     */
    public static final int flag_china = 2131165456;
    public static final int flag_england = 2131165457;
    public static final int flag_france = 2131165458;
    public static final int flag_german = 2131165459;
    public static final int flag_india = 2131165460;
    public static final int flag_italy = 2131165461;
    public static final int flag_japan = 2131165462;
    public static final int flag_korea = 2131165463;
    public static final int flag_russia = 2131165464;
    public static final int flag_spain = 2131165465;
    public static final int flag_thailand = 2131165466;
    public static final int flag_vietnam = 2131165467;
    public static final int hd_big_solid_play = 2131165468;
    public static final int hd_big_solid_qrcode = 2131165469;
    public static final int hd_big_solid_record = 2131165470;
    public static final int hd_big_solid_stop = 2131165471;
    public static final int hd_big_white_download_with_shadow = 2131165472;
    public static final int hd_big_white_lock_with_shadow = 2131165473;
    /**
     * This is the last value, 2131165474, before the second gap. The next field, ic_city, is
     * 2131165483, so the eight values from 2131165475 to 2131165482 are unassigned here.
     */
    public static final int hd_big_white_play_with_shadow = 2131165474;
    /**
     * The sequence resumes at 2131165483 after the eight-value gap and stays contiguous up to
     * small_white_shop.
     */
    public static final int ic_city = 2131165483;
    public static final int ic_country = 2131165484;
    public static final int ic_map_marker_cluster = 2131165485;
    public static final int ic_map_marker_my_location = 2131165486;
    public static final int ic_map_marker_scene_active = 2131165487;
    public static final int ic_map_marker_site_active = 2131165488;
    public static final int ic_map_marker_site_active_selected = 2131165489;
    public static final int ic_menu_compass = 2131165490;
    public static final int ic_menu_mapmode = 2131165491;
    public static final int ic_menu_mylocation = 2131165492;
    public static final int ic_menu_offline = 2131165493;
    public static final int ic_mtrl_checked_circle = 2131165494;
    public static final int ic_mtrl_chip_checked_black = 2131165495;
    public static final int ic_mtrl_chip_checked_circle = 2131165496;
    public static final int ic_mtrl_chip_close_circle = 2131165497;
    public static final int ic_recent_search = 2131165498;
    public static final int ic_search_black = 2131165499;
    public static final int ic_sofa = 2131165500;
    public static final int icon_account = 2131165501;
    public static final int icon_account_selected = 2131165502;
    public static final int icon_autoplay = 2131165503;
    public static final int icon_back2 = 2131165504;
    public static final int icon_back2_white = 2131165505;
    public static final int icon_back_white = 2131165506;
    public static final int icon_backward_white = 2131165507;
    public static final int icon_camera_scan_white = 2131165508;
    public static final int icon_camera_scene_activity_purple = 2131165509;
    public static final int icon_chat = 2131165510;
    public static final int icon_chat_selected = 2131165511;
    public static final int icon_check_green = 2131165512;
    public static final int icon_close_white = 2131165513;
    public static final int icon_comment = 2131165514;
    public static final int icon_comment2 = 2131165515;
    public static final int icon_comment2_white = 2131165516;
    public static final int icon_comment_white = 2131165517;
    public static final int icon_comments = 2131165518;
    public static final int icon_comments_white = 2131165519;
    public static final int icon_contribute_scene_activity_green = 2131165520;
    public static final int icon_coupon = 2131165521;
    public static final int icon_download_dark = 2131165522;
    public static final int icon_download_white = 2131165523;
    public static final int icon_dropdown = 2131165524;
    public static final int icon_entrance = 2131165525;
    public static final int icon_exclamation = 2131165526;
    public static final int icon_flash = 2131165527;
    public static final int icon_forward_white = 2131165528;
    public static final int icon_go = 2131165529;
    public static final int icon_heart_hollow_grey = 2131165530;
    public static final int icon_heart_hollow_white = 2131165531;
    public static final int icon_heart_solid_red = 2131165532;
    public static final int icon_help = 2131165533;
    public static final int icon_like = 2131165534;
    public static final int icon_likes = 2131165535;
    public static final int icon_locate = 2131165536;
    public static final int icon_location_20x20 = 2131165537;
    public static final int icon_location_dark_blue = 2131165538;
    public static final int icon_location_white = 2131165539;
    public static final int icon_lock_white = 2131165540;
    public static final int icon_login_google = 2131165541;
    public static final int icon_login_huawei = 2131165542;
    public static final int icon_logo_error = 2131165543;
    public static final int icon_map_mylocation = 2131165544;
    public static final int icon_map_white = 2131165545;
    public static final int icon_pageview = 2131165546;
    public static final int icon_pic_50x50 = 2131165547;
    public static final int icon_picmap_white = 2131165548;
    public static final int icon_pin = 2131165549;
    public static final int icon_play_white = 2131165550;
    public static final int icon_plus_white = 2131165551;
    public static final int icon_product = 2131165552;
    public static final int icon_product_selected = 2131165553;
    public static final int icon_qr_grey = 2131165554;
    public static final int icon_redpack = 2131165555;
    public static final int icon_report_error_scene_activity = 2131165556;
    public static final int icon_retry_grey = 2131165557;
    public static final int icon_review_star_50x50 = 2131165558;
    public static final int icon_review_star_solid_50x50 = 2131165559;
    public static final int icon_reward = 2131165560;
    public static final int icon_satellite_green = 2131165561;
    public static final int icon_satellite_grey = 2131165562;
    public static final int icon_scene_white = 2131165563;
    public static final int icon_share_qq = 2131165564;
    public static final int icon_share_qzone = 2131165565;
    public static final int icon_share_sms = 2131165566;
    public static final int icon_share_weibo = 2131165567;
    public static final int icon_share_white = 2131165568;
    public static final int icon_share_wx = 2131165569;
    public static final int icon_share_wx_moments = 2131165570;
    public static final int icon_signal = 2131165571;
    /**
     * icon_signal0 to icon_signal5 are not evenly spaced because the names with a second part sort
     * between them. signal0=2131165572, signal1=...573, signal2=...574, signal2_1=...575,
     * signal3=...576, signal3_2=...577, signal4=...578, signal4_3=...579, signal5=...580. So from
     * signal2 onward each numbered step adds 2, not 1.
     */
    public static final int icon_signal0 = 2131165572;
    public static final int icon_signal1 = 2131165573;
    public static final int icon_signal2 = 2131165574;
    public static final int icon_signal2_1 = 2131165575;
    public static final int icon_signal3 = 2131165576;
    public static final int icon_signal3_2 = 2131165577;
    public static final int icon_signal4 = 2131165578;
    public static final int icon_signal4_3 = 2131165579;
    public static final int icon_signal5 = 2131165580;
    /**
     * icon_snow1 to icon_snow5 are consecutive, 2131165581 to 2131165585, so snowN equals
     * 2131165580 + N for N from 1 to 5.
     */
    public static final int icon_snow1 = 2131165581;
    public static final int icon_snow2 = 2131165582;
    public static final int icon_snow3 = 2131165583;
    public static final int icon_snow4 = 2131165584;
    public static final int icon_snow5 = 2131165585;
    public static final int icon_star_color_solid = 2131165586;
    public static final int icon_star_white_hollow = 2131165587;
    public static final int icon_star_white_solid = 2131165588;
    public static final int icon_stop_white = 2131165589;
    public static final int icon_voice_red = 2131165590;
    /**
     * icon_voice_red_animation (2131165591) sorts just before its frame fields. frame_1 to frame_4
     * then take 2131165592 to 2131165595, so frame_n equals 2131165591 + n.
     */
    public static final int icon_voice_red_animation = 2131165591;
    public static final int icon_voice_red_animation_frame_1 = 2131165592;
    public static final int icon_voice_red_animation_frame_2 = 2131165593;
    public static final int icon_voice_red_animation_frame_3 = 2131165594;
    public static final int icon_voice_red_animation_frame_4 = 2131165595;
    public static final int icon_zoom_in_white = 2131165596;
    public static final int icon_zoom_out_white = 2131165597;
    public static final int image_weibo_share = 2131165598;
    public static final int list_divider_10 = 2131165599;
    /**
     * loading_hori_dots_animation (2131165600) is followed by frame_1 to frame_3 at 2131165601 to
     * 2131165603, so frame_n equals 2131165600 + n.
     */
    public static final int loading_hori_dots_animation = 2131165600;
    public static final int loading_hori_dots_frame_1 = 2131165601;
    public static final int loading_hori_dots_frame_2 = 2131165602;
    public static final int loading_hori_dots_frame_3 = 2131165603;
    public static final int lock = 2131165604;
    public static final int logo = 2131165605;
    public static final int logo_alipay = 2131165606;
    public static final int logo_small = 2131165607;
    public static final int logo_water_mark = 2131165608;
    public static final int logo_wepay = 2131165609;
    /**
     * The marker_ fields run from 2131165610 to 2131165616. marker_default_focused_base sorts
     * between marker_default and marker_highlight because it shares the marker_default prefix.
     */
    public static final int marker_cluster = 2131165610;
    public static final int marker_default = 2131165611;
    public static final int marker_default_focused_base = 2131165612;
    public static final int marker_highlight = 2131165613;
    public static final int marker_scene = 2131165614;
    public static final int marker_scene_disabled = 2131165615;
    public static final int marker_site = 2131165616;
    public static final int material_ic_calendar_black_24dp = 2131165617;
    public static final int material_ic_clear_black_24dp = 2131165618;
    public static final int material_ic_edit_black_24dp = 2131165619;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131165620;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131165621;
    public static final int material_ic_menu_arrow_down_black_24dp = 2131165622;
    public static final int material_ic_menu_arrow_up_black_24dp = 2131165623;
    public static final int mid_layout_selector = 2131165624;
    public static final int moreinfo_arrow = 2131165625;
    public static final int moreinfo_arrow_pressed = 2131165626;
    public static final int mtrl_dialog_background = 2131165627;
    public static final int mtrl_dropdown_arrow = 2131165628;
    public static final int mtrl_ic_arrow_drop_down = 2131165629;
    public static final int mtrl_ic_arrow_drop_up = 2131165630;
    public static final int mtrl_ic_cancel = 2131165631;
    public static final int mtrl_ic_error = 2131165632;
    public static final int mtrl_popupmenu_background = 2131165633;
    public static final int mtrl_popupmenu_background_dark = 2131165634;
    public static final int mtrl_tabs_default_indicator = 2131165635;
    public static final int navigation_empty_icon = 2131165636;
    public static final int navto_small = 2131165637;
    public static final int next = 2131165638;
    /**
     * The notification_ entries, together with notify_panel_notification_icon_bg, run contiguously
     * from 2131165639 to 2131165650. Names that extend a shorter name, such as notification_bg_low
     * after notification_bg, sort directly after it.
     */
    public static final int notification_action_background = 2131165639;
    public static final int notification_bg = 2131165640;
    public static final int notification_bg_low = 2131165641;
    public static final int notification_bg_low_normal = 2131165642;
    public static final int notification_bg_low_pressed = 2131165643;
    public static final int notification_bg_normal = 2131165644;
    public static final int notification_bg_normal_pressed = 2131165645;
    public static final int notification_icon_background = 2131165646;
    public static final int notification_template_icon_bg = 2131165647;
    public static final int notification_template_icon_low_bg = 2131165648;
    public static final int notification_tile_bg = 2131165649;
    public static final int notify_panel_notification_icon_bg = 2131165650;
    public static final int person = 2131165651;
    public static final int picture_setting_album_checkbox = 2131165652;
    public static final int place_holder_site = 2131165653;
    public static final int play_2 = 2131165654;
    public static final int post_add_pic = 2131165655;
    public static final int post_pager_delete = 2131165656;
    public static final int previous = 2131165657;
    public static final int progress_icon = 2131165658;
    public static final int rating_bar_star_selector = 2131165659;
    public static final int redpack = 2131165660;
    public static final int retry_btn_default = 2131165661;
    public static final int retry_btn_press = 2131165662;
    public static final int retry_btn_selector = 2131165663;
    /**
     * The three selector_scene_audio_player_control_ fields hold 2131165664 to 2131165666, in the
     * order left, mid, right, which is also the string order of those words.
     */
    public static final int selector_scene_audio_player_control_left = 2131165664;
    public static final int selector_scene_audio_player_control_mid = 2131165665;
    public static final int selector_scene_audio_player_control_right = 2131165666;
    public static final int setting_arrow = 2131165667;
    public static final int shape_circle_main_vi_color = 2131165668;
    public static final int shape_circle_solid_white = 2131165669;
    public static final int shape_pin_bottom = 2131165670;
    public static final int shape_red_solid_circle = 2131165671;
    public static final int shape_round_rect_blue = 2131165672;
    public static final int shape_round_rect_green = 2131165673;
    public static final int shape_round_rect_purple = 2131165674;
    public static final int shape_round_rect_red = 2131165675;
    public static final int single_layout_selector = 2131165676;
    public static final int single_select = 2131165677;
    public static final int single_unselect = 2131165678;
    public static final int site_item_place_holder = 2131165679;
    public static final int small_black_player = 2131165680;
    public static final int small_red_heart = 2131165681;
    public static final int small_white_audio = 2131165682;
    public static final int small_white_gps = 2131165683;
    public static final int small_white_heart = 2131165684;
    public static final int small_white_keyboard = 2131165685;
    public static final int small_white_search = 2131165686;
    public static final int small_white_setting = 2131165687;
    /**
     * small_white_shop is 2131165688, and the next field, standing_white, is 2131165690. The
     * single value 2131165689 belongs to no field here; this is the third gap.
     */
    public static final int small_white_shop = 2131165688;
    /**
     * This resumes after the one-value gap. Its value is two more than the field above, not one.
     */
    public static final int standing_white = 2131165690;
    public static final int test_custom_background = 2131165691;
    public static final int tooltip_frame_dark = 2131165692;
    public static final int tooltip_frame_light = 2131165693;
    public static final int top_layout_selector = 2131165694;
    public static final int top_select = 2131165695;
    public static final int top_unselect = 2131165696;
    public static final int umeng_push_notification_default_large_icon = 2131165697;
    /**
     * This is the last value, 2131165698, before the fourth gap. The six values from 2131165699 to
     * 2131165704 are unassigned, and the next field starts at 2131165705.
     */
    public static final int umeng_push_notification_default_small_icon = 2131165698;
    /**
     * The sequence resumes at 2131165705 after the six-value gap and stays contiguous to the end
     * of the class.
     */
    public static final int user_avatar_background_circle = 2131165705;
    /**
     * walking_white_1 to walking_white_8 are consecutive, 2131165706 to 2131165713, so
     * walking_white_n equals 2131165705 + n for n from 1 to 8. The animation and gif entries
     * follow at 2131165714 and 2131165715.
     */
    public static final int walking_white_1 = 2131165706;
    public static final int walking_white_2 = 2131165707;
    public static final int walking_white_3 = 2131165708;
    public static final int walking_white_4 = 2131165709;
    public static final int walking_white_5 = 2131165710;
    public static final int walking_white_6 = 2131165711;
    public static final int walking_white_7 = 2131165712;
    public static final int walking_white_8 = 2131165713;
    public static final int walking_white_animation = 2131165714;
    public static final int walking_white_gif = 2131165715;
    public static final int watermark = 2131165716;
    /**
     * waving_white_1 to waving_white_5 are consecutive, 2131165717 to 2131165721, so
     * waving_white_n equals 2131165716 + n. waving_white_animation follows at 2131165722.
     */
    public static final int waving_white_1 = 2131165717;
    public static final int waving_white_2 = 2131165718;
    public static final int waving_white_3 = 2131165719;
    public static final int waving_white_4 = 2131165720;
    public static final int waving_white_5 = 2131165721;
    public static final int waving_white_animation = 2131165722;
    public static final int weibosdk_common_shadow_top = 2131165723;
    public static final int weibosdk_empty_failed = 2131165724;
    public static final int white_gray_bg_selector = 2131165725;
    public static final int zoom_in = 2131165726;
    /**
     * This is the largest value in the class, 2131165727. Subtracting the smallest, 2131165190,
     * gives 537, so there are 538 values in the range: the 515 fields plus 23 unused values across
     * the four gaps (8 + 8 + 1 + 6).
     */
    public static final int zoom_out = 2131165727;

    /**
     * The private constructor, together with the final class, means no code outside this class can
     * create or subclass it. The only use of the class is reading its static constants.
     */
    private R$drawable() {
    }
}
