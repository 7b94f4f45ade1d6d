package com.quarilio.sexy;

public final class R {

    public static final class anim {
        public static final int anim_in = 2130968576;
        public static final int fade_out = 2130968577;
        public static final int from_right_in = 2130968578;
        public static final int grow_from_bottomleft_to_topright = 2130968579;
        public static final int grow_from_top = 2130968580;
        public static final int pump_bottom = 2130968581;
        public static final int rotate = 2130968582;
        public static final int scale = 2130968583;
        public static final int to_right_out = 2130968584;
    }

    public static final class array {
        public static final int ring_types = 2131099650;
        public static final int ring_types_a = 2131099651;
        public static final int select_share_methods = 2131099648;
        public static final int select_unset_ringtone = 2131099649;
        public static final int set_ring_option = 2131099652;
    }

    public static final class attr {
    }

    public static final class drawable {
        public static final int albumring = 2130837504;
        public static final int albumwp = 2130837505;
        public static final int bg = 2130837506;
        public static final int bk = 2130837507;
        public static final int btn_grate = 2130837508;
        public static final int btn_grate_s = 2130837509;
        public static final int btn_more = 2130837510;
        public static final int btn_more_s = 2130837511;
        public static final int btn_ring = 2130837512;
        public static final int btn_ring_s = 2130837513;
        public static final int btn_wall = 2130837514;
        public static final int btn_wall_s = 2130837515;
        public static final int customringtone = 2130837516;
        public static final int delete = 2130837517;
        public static final int delete_s = 2130837518;
        public static final int grid_line = 2130837566;
        public static final int ic_menu_home = 2130837519;
        public static final int ic_menu_mute = 2130837520;
        public static final int ic_menu_refresh = 2130837521;
        public static final int ic_menu_set = 2130837522;
        public static final int ic_menu_set_wallpaper = 2130837523;
        public static final int ic_menu_share = 2130837524;
        public static final int icon = 2130837525;
        public static final int mp3 = 2130837526;
        public static final int next = 2130837527;
        public static final int next_s = 2130837528;
        public static final int pause = 2130837529;
        public static final int pause_s = 2130837530;
        public static final int play = 2130837531;
        public static final int play_s = 2130837532;
        public static final int playback_indicator = 2130837565;
        public static final int prev = 2130837533;
        public static final int prev_s = 2130837534;
        public static final int ringlib = 2130837535;
        public static final int save_album = 2130837536;
        public static final int search = 2130837537;
        public static final int selection_border = 2130837564;
        public static final int set = 2130837538;
        public static final int set_s = 2130837539;
        public static final int splash = 2130837540;
        public static final int star = 2130837541;
        public static final int stop = 2130837542;
        public static final int stop_s = 2130837543;
        public static final int timecode = 2130837567;
        public static final int timecode_shadow = 2130837568;
        public static final int toast_warnning = 2130837544;
        public static final int type_alarm = 2130837545;
        public static final int type_bkgnd_alarm = 2130837569;
        public static final int type_bkgnd_music = 2130837572;
        public static final int type_bkgnd_notification = 2130837571;
        public static final int type_bkgnd_ringtone = 2130837570;
        public static final int type_bkgnd_unsupported = 2130837573;
        public static final int type_music = 2130837546;
        public static final int type_notification = 2130837547;
        public static final int type_ringtone = 2130837548;
        public static final int waveform_selected = 2130837561;
        public static final int waveform_unselected = 2130837562;
        public static final int waveform_unselected_bkgnd_overlay = 2130837563;
        public static final int wplib = 2130837549;
        public static final int xml_btn_delete = 2130837550;
        public static final int xml_btn_great = 2130837551;
        public static final int xml_btn_more = 2130837552;
        public static final int xml_btn_next = 2130837553;
        public static final int xml_btn_pause = 2130837554;
        public static final int xml_btn_play = 2130837555;
        public static final int xml_btn_prev = 2130837556;
        public static final int xml_btn_ring = 2130837557;
        public static final int xml_btn_set = 2130837558;
        public static final int xml_btn_stop = 2130837559;
        public static final int xml_btn_wall = 2130837560;
    }

    public static final class id {
        public static final int above_layout = 2131361809;
        public static final int adlayout = 2131361833;
        public static final int adv_layout = 2131361797;
        public static final int album = 2131361804;
        public static final int bk_layout = 2131361816;
        public static final int btn_great = 2131361813;
        public static final int btn_more = 2131361812;
        public static final int btn_previewnext = 2131361832;
        public static final int btn_previewprev = 2131361831;
        public static final int btn_ring = 2131361810;
        public static final int btn_wall = 2131361811;
        public static final int btnpause = 2131361826;
        public static final int btnplay = 2131361827;
        public static final int btnset = 2131361829;
        public static final int btnstop = 2131361828;
        public static final int cat_progressbar = 2131361803;
        public static final int category_list = 2131361802;
        public static final int deletealbum = 2131361854;
        public static final int grid = 2131361841;
        public static final int grid_img = 2131361842;
        public static final int home = 2131361853;
        public static final int hsv = 2131361843;
        public static final int image = 2131361844;
        public static final int img_progressbar = 2131361847;
        public static final int layout = 2131361839;
        public static final int mediaselect = 2131361834;
        public static final int mp3_ico = 2131361819;
        public static final int mylib_layer = 2131361849;
        public static final int mylibraryweb = 2131361814;
        public static final int next = 2131361801;
        public static final int next1 = 2131361846;
        public static final int page_info = 2131361800;
        public static final int pbview = 2131361825;
        public static final int pgb = 2131361840;
        public static final int prev = 2131361799;
        public static final int prev1 = 2131361845;
        public static final int progress_layout = 2131361798;
        public static final int refresh = 2131361852;
        public static final int rl1 = 2131361830;
        public static final int rl2 = 2131361818;
        public static final int rl3 = 2131361821;
        public static final int rlplayer = 2131361817;
        public static final int row_album = 2131361838;
        public static final int row_artist = 2131361837;
        public static final int row_display_name = 2131361794;
        public static final int row_icon = 2131361835;
        public static final int row_ringtone = 2131361793;
        public static final int row_starred = 2131361795;
        public static final int row_title = 2131361836;
        public static final int savegrid = 2131361855;
        public static final int search_filter = 2131361792;
        public static final int set_wallpaper = 2131361856;
        public static final int top_layout = 2131361796;
        public static final int tv_song_name = 2131361820;
        public static final int tv_title = 2131361808;
        public static final int tv_txt_cat = 2131361805;
        public static final int tv_txt_cat1 = 2131361806;
        public static final int tv_txt_cat2 = 2131361807;
        public static final int tvend = 2131361824;
        public static final int tvstart = 2131361823;
        public static final int tvtime = 2131361822;
        public static final int txt_progress = 2131361848;
        public static final int web = 2131361851;
        public static final int webparent = 2131361850;
        public static final int wv_page = 2131361815;
    }

    public static final class layout {
        public static final int choose_contact = 2130903040;
        public static final int contact_row = 2130903041;
        public static final int local_wallpaper = 2130903042;
        public static final int local_wallpaper_item = 2130903043;
        public static final int main = 2130903044;
        public static final int ring_library = 2130903045;
        public static final int ring_more = 2130903046;
        public static final int ring_preview = 2130903047;
        public static final int ring_select = 2130903048;
        public static final int ring_select_row = 2130903049;
        public static final int splash = 2130903050;
        public static final int wp_grid = 2130903051;
        public static final int wp_grid_item = 2130903052;
        public static final int wp_image = 2130903053;
        public static final int wp_image_library = 2130903054;
    }

    public static final class menu {
        public static final int apk_menu = 2131296256;
        public static final int local_img_menu = 2131296257;
        public static final int wp_apk_menu = 2131296258;
        public static final int wp_grid_menu = 2131296259;
        public static final int wp_image_menu = 2131296260;
    }

    public static final class string {
        public static final int alert_title_failure = 2131165209;
        public static final int alertdialog_select = 2131165222;
        public static final int alertdialog_share = 2131165223;
        public static final int app_name = 2131165184;
        public static final int btn_cancel = 2131165188;
        public static final int btn_greatapp = 2131165192;
        public static final int btn_morapp = 2131165191;
        public static final int btn_ok = 2131165187;
        public static final int btn_quit = 2131165235;
        public static final int btn_rate = 2131165236;
        public static final int btn_record = 2131165194;
        public static final int btn_ring = 2131165190;
        public static final int btn_stop = 2131165234;
        public static final int btn_wall = 2131165189;
        public static final int btn_yes = 2131165226;
        public static final int bupdate = 2131165261;
        public static final int choose_contact_title = 2131165231;
        public static final int context_menu_contact = 2131165200;
        public static final int context_menu_delete = 2131165196;
        public static final int context_menu_play = 2131165195;
        public static final int context_menu_set_alarm = 2131165199;
        public static final int context_menu_set_notification = 2131165198;
        public static final int context_menu_set_ringtone = 2131165197;
        public static final int del_error = 2131165253;
        public static final int file_not_exist = 2131165255;
        public static final int grid_pos_error = 2131165254;
        public static final int key_cb_ring = 2131165257;
        public static final int key_cb_vibrate = 2131165258;
        public static final int menu_home = 2131165230;
        public static final int menu_refresh = 2131165229;
        public static final int menu_save_album = 2131165241;
        public static final int menu_set_save = 2131165243;
        public static final int menu_set_wallpaper = 2131165242;
        public static final int menu_share = 2131165218;
        public static final int menu_unset_ring = 2131165219;
        public static final int msg_del = 2131165208;
        public static final int msg_del_fail = 2131165210;
        public static final int msg_del_success = 2131165211;
        public static final int msg_nosdcard = 2131165186;
        public static final int msg_setWallpaper_body = 2131165250;
        public static final int page_info_head = 2131165224;
        public static final int quit_rate = 2131165237;
        public static final int ring_picker_title = 2131165225;
        public static final int search_edit_box = 2131165193;
        public static final int success_contact_ringtone = 2131165207;
        public static final int tab_ring_down = 2131165213;
        public static final int tab_ring_local = 2131165212;
        public static final int tab_ring_more = 2131165214;
        public static final int tab_wall_down = 2131165216;
        public static final int tab_wall_local = 2131165215;
        public static final int tab_wall_more = 2131165217;
        public static final int tip_del_album = 2131165238;
        public static final int tip_download_end = 2131165232;
        public static final int tip_get_stream = 2131165233;
        public static final int tip_set_alarm_failed = 2131165206;
        public static final int tip_set_alarm_success = 2131165205;
        public static final int tip_set_notification_failed = 2131165204;
        public static final int tip_set_notification_success = 2131165203;
        public static final int tip_set_ring_failed = 2131165202;
        public static final int tip_set_ringtone_success = 2131165201;
        public static final int tips_download_error = 2131165252;
        public static final int tips_lastimg = 2131165251;
        public static final int title_cb_ring = 2131165259;
        public static final int title_cb_viberate = 2131165260;
        public static final int title_notice = 2131165227;
        public static final int title_saveWallpaper = 2131165249;
        public static final int title_setWallpaper = 2131165248;
        public static final int title_setting = 2131165256;
        public static final int title_warning = 2131165185;
        public static final int txt_album_save = 2131165245;
        public static final int txt_album_save_exist = 2131165246;
        public static final int txt_choice = 2131165221;
        public static final int txt_localimg = 2131165239;
        public static final int txt_mailsubject = 2131165220;
        public static final int txt_netimg = 2131165240;
        public static final int txt_no_wifi_data = 2131165244;
        public static final int txt_quit_body = 2131165228;
        public static final int txt_viewimgtips = 2131165247;
    }

    public static final class style {
        public static final int AudioFileInfoOverlayText = 2131230720;
        public static final int ChooseContactBackground = 2131230722;
        public static final int HorizontalDividerBottom = 2131230727;
        public static final int HorizontalDividerTop = 2131230726;
        public static final int ToolbarBackground = 2131230721;
        public static final int VerticalDividerForList = 2131230723;
        public static final int VerticalDividerLeft = 2131230724;
        public static final int VerticalDividerRight = 2131230725;
    }

    public static final class xml {
        public static final int settings = 2131034112;
    }
}
