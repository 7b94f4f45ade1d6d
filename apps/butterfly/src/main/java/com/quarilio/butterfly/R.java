package com.quarilio.butterfly;

/**
 * 自动生成的R文件
 * 
 */
public final class R {
    public static final class xml {
        public static final int settings=0x7f050000;
    }
    public static final class style {
        public static final int AudioFileInfoOverlayText=0x7f080000;
        public static final int ToolbarBackground=0x7f080001;
        public static final int ChooseContactBackground=0x7f080002;
        public static final int VerticalDividerForList=0x7f080003;
        public static final int VerticalDividerLeft=0x7f080004;
        public static final int VerticalDividerRight=0x7f080005;
        public static final int HorizontalDividerTop=0x7f080006;
        public static final int HorizontalDividerBottom=0x7f080007;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int title_warning=0x7f070001;
        public static final int msg_nosdcard=0x7f070002;
        public static final int btn_ok=0x7f070003;
        public static final int btn_cancel=0x7f070004;
        public static final int btn_wall=0x7f070005;
        public static final int btn_ring=0x7f070006;
        public static final int btn_morapp=0x7f070007;
        public static final int btn_greatapp=0x7f070008;
        public static final int search_edit_box=0x7f070009;
        public static final int btn_record=0x7f07000a;
        public static final int context_menu_play=0x7f07000b;
        public static final int context_menu_delete=0x7f07000c;
        public static final int context_menu_set_ringtone=0x7f07000d;
        public static final int context_menu_set_notification=0x7f07000e;
        public static final int context_menu_set_alarm=0x7f07000f;
        public static final int context_menu_contact=0x7f070010;
        public static final int tip_set_ringtone_success=0x7f070011;
        public static final int tip_set_ring_failed=0x7f070012;
        public static final int tip_set_notification_success=0x7f070013;
        public static final int tip_set_notification_failed=0x7f070014;
        public static final int tip_set_alarm_success=0x7f070015;
        public static final int tip_set_alarm_failed=0x7f070016;
        public static final int menu_share=0x7f070022;
        public static final int menu_unset_ring=0x7f070023;
        public static final int txt_mailsubject=0x7f070024;
        public static final int alertdialog_select=0x7f070026;
        public static final int alertdialog_share=0x7f070027;
        public static final int txt_choice=0x7f070025;
        public static final int page_info_head=0x7f070028;
        public static final int ring_picker_title=0x7f070029;
        public static final int btn_yes=0x7f07002a;
        public static final int title_notice=0x7f07002b;
        public static final int txt_quit_body=0x7f07002c;
        public static final int menu_refresh=0x7f07002d;
        public static final int menu_home=0x7f07002e;
        public static final int choose_contact_title=0x7f07002f;
        public static final int tip_download_end=0x7f070030;
        public static final int tip_get_stream=0x7f070031;
        public static final int btn_stop=0x7f070032;
        public static final int btn_quit=0x7f070033;
        public static final int btn_rate=0x7f070034;
        public static final int quit_rate=0x7f070035;
        public static final int tip_del_album=0x7f070036;
        public static final int txt_localimg=0x7f070037;
        public static final int txt_netimg=0x7f070038;
        public static final int menu_save_album=0x7f070039;
        public static final int menu_set_wallpaper=0x7f07003a;
        public static final int menu_set_save=0x7f07003b;
        public static final int txt_no_wifi_data=0x7f07003c;
        public static final int txt_album_save=0x7f07003d;
        public static final int txt_album_save_exist=0x7f07003e;
        public static final int title_setWallpaper=0x7f070040;
        public static final int title_saveWallpaper=0x7f070041;
        public static final int msg_setWallpaper_body=0x7f070042;
        public static final int txt_viewimgtips=0x7f07003f;
        public static final int tips_lastimg=0x7f070043;
        public static final int tips_download_error=0x7f070044;
        public static final int del_error=0x7f070045;
        public static final int grid_pos_error=0x7f070046;
        public static final int file_not_exist=0x7f070047;
        public static final int title_setting=0x7f070048;
        public static final int key_cb_ring=0x7f070049;
        public static final int key_cb_vibrate=0x7f07004a;
        public static final int title_cb_ring=0x7f07004b;
        public static final int title_cb_viberate=0x7f07004c;
        public static final int bupdate=0x7f07004d;
        public static final int tab_ring_local=0x7f07001c;
        public static final int tab_ring_down=0x7f07001d;
        public static final int tab_ring_more=0x7f07001e;
        public static final int tab_wall_local=0x7f07001f;
        public static final int tab_wall_down=0x7f070020;
        public static final int tab_wall_more=0x7f070021;
        public static final int alert_title_failure=0x7f070019;
        public static final int msg_del=0x7f070018;
        public static final int msg_del_fail=0x7f07001a;
        public static final int msg_del_success=0x7f07001b;
        public static final int success_contact_ringtone=0x7f070017;
    }
    public static final class menu {
        public static final int apk_menu=0x7f090000;
        public static final int local_img_menu=0x7f090001;
        public static final int wp_apk_menu=0x7f090002;
        public static final int wp_grid_menu=0x7f090003;
        public static final int wp_image_menu=0x7f090004;
    }
    public static final class layout {
        public static final int choose_contact=0x7f030000;
        public static final int contact_row=0x7f030001;
        public static final int local_wallpaper=0x7f030002;
        public static final int local_wallpaper_item=0x7f030003;
        public static final int main=0x7f030004;
        public static final int ring_library=0x7f030005;
        public static final int ring_more=0x7f030006;
        public static final int ring_preview=0x7f030007;
        public static final int ring_select=0x7f030008;
        public static final int ring_select_row=0x7f030009;
        public static final int splash=0x7f03000a;
        public static final int wp_grid=0x7f03000b;
        public static final int wp_grid_item=0x7f03000c;
        public static final int wp_image=0x7f03000d;
        public static final int wp_image_library=0x7f03000e;
    }

    public static final class id {
        public static final int search_filter=0x7f0a0000;
        public static final int row_ringtone=0x7f0a0001;
        public static final int row_display_name=0x7f0a0002;
        public static final int row_starred=0x7f0a0003;
        public static final int top_layout=0x7f0a0004;
        public static final int adv_layout=0x7f0a0005;
        public static final int progress_layout=0x7f0a0006;
        public static final int prev=0x7f0a0007;
        public static final int page_info=0x7f0a0008;
        public static final int next=0x7f0a0009;
        public static final int category_list=0x7f0a000a;
        public static final int cat_progressbar=0x7f0a000b;
        public static final int album=0x7f0a000c;
        public static final int tv_txt_cat=0x7f0a000d;
        public static final int tv_txt_cat1=0x7f0a000e;
        public static final int tv_txt_cat2=0x7f0a000f;
        public static final int tv_title=0x7f0a0010;
        public static final int above_layout=0x7f0a0011;
        public static final int btn_ring=0x7f0a0012;
        public static final int btn_wall=0x7f0a0013;
        public static final int btn_more=0x7f0a0014;
        public static final int btn_great=0x7f0a0015;
        public static final int mylibraryweb=0x7f0a0016;
        public static final int wv_page=0x7f0a0017;
        public static final int bk_layout=0x7f0a0018;
        public static final int rlplayer=0x7f0a0019;
        public static final int rl2=0x7f0a001a;
        public static final int mp3_ico=0x7f0a001b;
        public static final int rl3=0x7f0a001d;
        public static final int tv_song_name=0x7f0a001c;
        public static final int tvtime=0x7f0a001e;
        public static final int tvstart=0x7f0a001f;
        public static final int pbview=0x7f0a0021;
        public static final int tvend=0x7f0a0020;
        public static final int btnpause=0x7f0a0022;
        public static final int btnplay=0x7f0a0023;
        public static final int btnstop=0x7f0a0024;
        public static final int btnset=0x7f0a0025;
        public static final int rl1=0x7f0a0026;
        public static final int btn_previewprev=0x7f0a0027;
        public static final int btn_previewnext=0x7f0a0028;
        public static final int adlayout=0x7f0a0029;
        public static final int mediaselect=0x7f0a002a;
        public static final int row_icon=0x7f0a002b;
        public static final int row_title=0x7f0a002c;
        public static final int row_artist=0x7f0a002d;
        public static final int row_album=0x7f0a002e;
        public static final int layout=0x7f0a002f;
        public static final int pgb=0x7f0a0030;
        public static final int grid=0x7f0a0031;
        public static final int grid_img=0x7f0a0032;
        public static final int hsv=0x7f0a0033;
        public static final int image=0x7f0a0034;
        public static final int prev1=0x7f0a0035;
        public static final int next1=0x7f0a0036;
        public static final int txt_progress=0x7f0a0038;
        public static final int img_progressbar=0x7f0a0037;
        public static final int mylib_layer=0x7f0a0039;
        public static final int webparent=0x7f0a003a;
        public static final int web=0x7f0a003b;
        public static final int refresh=0x7f0a003c;
        public static final int home=0x7f0a003d;
        public static final int deletealbum=0x7f0a003e;
        public static final int savegrid=0x7f0a003f;
        public static final int set_wallpaper=0x7f0a0040;
    }
    public static final class drawable {
        public static final int albumring=0x7f020000;
        public static final int albumwp=0x7f020001;
        public static final int bg=0x7f020002;
        public static final int bk=0x7f020003;
        public static final int btn_grate=0x7f020004;
        public static final int btn_grate_s=0x7f020005;
        public static final int btn_more=0x7f020006;
        public static final int btn_more_s=0x7f020007;
        public static final int btn_ring=0x7f020008;
        public static final int btn_ring_s=0x7f020009;
        public static final int btn_wall=0x7f02000a;
        public static final int btn_wall_s=0x7f02000b;
        public static final int customringtone=0x7f02000c;
        public static final int delete=0x7f02000d;
        public static final int delete_s=0x7f02000e;
        public static final int ic_menu_home=0x7f02000f;
        public static final int ic_menu_mute=0x7f020010;
        public static final int ic_menu_refresh=0x7f020011;
        public static final int ic_menu_set=0x7f020012;
        public static final int ic_menu_set_wallpaper=0x7f020013;
        public static final int ic_menu_share=0x7f020014;
        public static final int icon=0x7f020015;
        public static final int mp3=0x7f020016;
        public static final int next=0x7f020017;
        public static final int next_s=0x7f020018;
        public static final int pause=0x7f020019;
        public static final int pause_s=0x7f02001a;
        public static final int play=0x7f02001b;
        public static final int play_s=0x7f02001c;
        public static final int prev=0x7f02001d;
        public static final int prev_s=0x7f02001e;
        public static final int ringlib=0x7f02001f;
        public static final int save_album=0x7f020020;
        public static final int search=0x7f020021;
        public static final int set=0x7f020022;
        public static final int set_s=0x7f020023;
        public static final int splash=0x7f020024;
        public static final int star=0x7f020025;
        public static final int stop=0x7f020026;
        public static final int stop_s=0x7f020027;
        public static final int toast_warnning=0x7f020028;
        public static final int type_alarm=0x7f020029;
        public static final int type_music=0x7f02002a;
        public static final int type_notification=0x7f02002b;
        public static final int type_ringtone=0x7f02002c;
        public static final int wplib=0x7f02002d;
        public static final int xml_btn_delete=0x7f02002e;
        public static final int xml_btn_great=0x7f02002f;
        public static final int xml_btn_more=0x7f020030;
        public static final int xml_btn_next=0x7f020031;
        public static final int xml_btn_pause=0x7f020032;
        public static final int xml_btn_play=0x7f020033;
        public static final int xml_btn_prev=0x7f020034;
        public static final int xml_btn_ring=0x7f020035;
        public static final int xml_btn_set=0x7f020036;
        public static final int xml_btn_stop=0x7f020037;
        public static final int xml_btn_wall=0x7f020038;
        public static final int waveform_selected=0x7f020039;
        public static final int waveform_unselected=0x7f02003a;
        public static final int waveform_unselected_bkgnd_overlay=0x7f02003b;
        public static final int selection_border=0x7f02003c;
        public static final int playback_indicator=0x7f02003d;
        public static final int timecode=0x7f02003f;
        public static final int timecode_shadow=0x7f020040;
        public static final int type_bkgnd_alarm=0x7f020041;
        public static final int type_bkgnd_ringtone=0x7f020042;
        public static final int type_bkgnd_notification=0x7f020043;
        public static final int type_bkgnd_music=0x7f020044;
        public static final int type_bkgnd_unsupported=0x7f020045;
        public static final int grid_line=0x7f02003e;
    }
    public static final class attr {
    }
    public static final class array {
        public static final int select_share_methods=0x7f060000;
        public static final int select_unset_ringtone=0x7f060001;
        public static final int ring_types=0x7f060002;
        public static final int ring_types_a=0x7f060003;
        public static final int set_ring_option=0x7f060004;
    }
    public static final class anim {
        public static final int anim_in=0x7f040000;
        public static final int fade_out=0x7f040001;
        public static final int rotate=0x7f040006;
        public static final int from_right_in=0x7f040002;
        public static final int to_right_out=0x7f040008;
        public static final int scale=0x7f040007;
        public static final int pump_bottom=0x7f040005;
        public static final int grow_from_top=0x7f040004;
        public static final int grow_from_bottomleft_to_topright=0x7f040003;
    }
}
