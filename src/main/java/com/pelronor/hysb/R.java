package com.pelronor.hysb;

public final class R {
    public static final class anim {
        public static final int animation=0x7f040000;
        public static final int animation_down=0x7f040001;
        public static final int animation_eye=0x7f040002;
        public static final int animation_left=0x7f040003;
        public static final int animation_mouth=0x7f040004;
        public static final int animation_number=0x7f040005;
        public static final int animation_right=0x7f040006;
        public static final int animation_up=0x7f040007;
        public static final int fade=0x7f040008;
        public static final int hold=0x7f040009;
        public static final int loading_no_anim=0x7f04000a;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int cancle_default=0x7f070020;
        public static final int cancle_press=0x7f07001f;
        public static final int confirm_default=0x7f07001e;
        public static final int confirm_press=0x7f07001d;
        public static final int faq_bg=0x7f07001c;
        public static final int help_bg=0x7f07001b;
        public static final int history_bg=0x7f070015;
        public static final int history_list_bg=0x7f070016;
        public static final int history_state_text_color=0x7f070017;
        public static final int info_bg=0x7f070019;
        public static final int info_button_text_color=0x7f07001a;
        public static final int info_whole_bg=0x7f070018;
        public static final int introduce_blue=0x7f070000;
        public static final int login_bg=0x7f070011;
        public static final int login_id_desc=0x7f070013;
        public static final int login_psd_error=0x7f070014;
        public static final int login_title_text_color=0x7f070012;
        public static final int main_bg=0x7f07000c;
        public static final int main_time_color=0x7f07000b;
        public static final int recog_bg=0x7f07000f;
        public static final int recog_text_color=0x7f07000d;
        public static final int recog_title=0x7f070010;
        public static final int recog_title_bar_color=0x7f07000e;
        public static final int text_color=0x7f070021;
        public static final int title_go_back_color=0x7f070009;
        public static final int title_text_color=0x7f07000a;
        public static final int ybzhy_black=0x7f070003;
        public static final int ybzhy_blue=0x7f070004;
        public static final int ybzhy_gray=0x7f070007;
        public static final int ybzhy_green=0x7f070008;
        public static final int ybzhy_light_blue=0x7f070006;
        public static final int ybzhy_red=0x7f070002;
        public static final int ybzhy_red_hint=0x7f070005;
        public static final int ybzhy_white=0x7f070001;
    }
    public static final class dimen {
        public static final int hit_text_size=0x7f080002;
        public static final int login=0x7f080001;
        public static final int mm_up_arrow_margin=0x7f080000;
    }
    public static final class drawable {
        public static final int begin_recog_click=0x7f020000;
        public static final int begin_recog_default_1=0x7f020001;
        public static final int boxok=0x7f020002;
        public static final int btn_bg=0x7f020003;
        public static final int camera_switch_click=0x7f020004;
        public static final int camera_switch_default=0x7f020005;
        public static final int case01=0x7f020006;
        public static final int case02=0x7f020007;
        public static final int case03=0x7f020008;
        public static final int case04=0x7f020009;
        public static final int down=0x7f02000a;
        public static final int drop_down_row_click=0x7f02000b;
        public static final int drop_down_row_default=0x7f02000c;
        public static final int eye=0x7f02000d;
        public static final int faceok=0x7f02000e;
        public static final int faceok_land=0x7f02000f;
        public static final int goback_click=0x7f020010;
        public static final int goback_default=0x7f020011;
        public static final int ic_launcher=0x7f020012;
        public static final int icon_lancher=0x7f020013;
        public static final int induce_bg=0x7f020014;
        public static final int left=0x7f020015;
        public static final int mouth=0x7f020016;
        public static final int nobox=0x7f020017;
        public static final int noface=0x7f020018;
        public static final int noface_land=0x7f020019;
        public static final int normal=0x7f02001a;
        public static final int number=0x7f02001b;
        public static final int number_1=0x7f02001c;
        public static final int number_2=0x7f02001d;
        public static final int number_3=0x7f02001e;
        public static final int pass=0x7f02001f;
        public static final int photo_case=0x7f020020;
        public static final int plat_titlebar_add=0x7f020021;
        public static final int plat_titlebar_back=0x7f020022;
        public static final int plat_titlebar_more=0x7f020023;
        public static final int prompt=0x7f020024;
        public static final int recog_bottom_btn_click=0x7f020025;
        public static final int recog_bottom_btn_default=0x7f020026;
        public static final int recogword_bak=0x7f020027;
        public static final int recreturn=0x7f020028;
        public static final int right=0x7f020029;
        public static final int selector_begin_recog=0x7f02002a;
        public static final int selector_camera_switch=0x7f02002b;
        public static final int selector_drop_down_arrow=0x7f02002c;
        public static final int selector_goback_btn=0x7f02002d;
        public static final int selector_recog_bottom_btn=0x7f02002e;
        public static final int server_line_1=0x7f02002f;
        public static final int server_line_2=0x7f020030;
        public static final int splash=0x7f020031;
        public static final int up=0x7f020032;
    }
    public static final class id {
        public static final int bottombk=0x7f0b000c;
        public static final int faceRect=0x7f0b0006;
        public static final int faceStatus=0x7f0b0007;
        public static final int induceNext=0x7f0b0004;
        public static final int inducePass=0x7f0b0001;
        public static final int induceStep1=0x7f0b0000;
        public static final int induceStep2=0x7f0b0002;
        public static final int induceStep3=0x7f0b0003;
        public static final int ivNumber=0x7f0b000a;
        public static final int ivReturn=0x7f0b0009;
        public static final int movies=0x7f0b000d;
        public static final int preview_view=0x7f0b0005;
        public static final int tvCheckHint=0x7f0b000b;
        public static final int tvRecogTimeCountdown=0x7f0b000e;
        public static final int tvTop=0x7f0b0008;
    }
    public static final class layout {
        public static final int activity_introduce=0x7f030000;
        public static final int activity_recognize=0x7f030001;
    }
    public static final class raw {
        public static final int blinkmouth_model=0x7f060000;
        public static final int down=0x7f060001;
        public static final int eye=0x7f060002;
        public static final int face=0x7f060003;
        public static final int facepose_model=0x7f060004;
        public static final int left=0x7f060005;
        public static final int mark_model=0x7f060006;
        public static final int module=0x7f060007;
        public static final int mouth=0x7f060008;
        public static final int right=0x7f060009;
        public static final int up=0x7f06000a;
    }
    public static final class string {
        public static final int alert_update_model=0x7f090002;
        public static final int app_name=0x7f090000;
        public static final int begin_recog=0x7f090003;
        public static final int camera_error=0x7f090014;
        public static final int capture_fail=0x7f090007;
        public static final int capture_success=0x7f090009;
        public static final int face_blick=0x7f09000d;
        public static final int face_down=0x7f090010;
        public static final int face_left=0x7f090011;
        public static final int face_mouth=0x7f09000e;
        public static final int face_no_detected=0x7f09000a;
        public static final int face_recog=0x7f090004;
        public static final int face_right=0x7f090012;
        public static final int face_up=0x7f09000f;
        public static final int msg_cancel=0x7f090017;
        public static final int msg_retry=0x7f090016;
        public static final int recog_timeout=0x7f090015;
        public static final int title_activity_introduce=0x7f090001;
        public static final int quality_fail = 0x7f090005;
        public static final int alive_fail = 0x7f090006;
        public static final int alive_success = 0x7f090008;
        public static final int user_cancel = 0x7f090013;
        public static final int camera_notice = 0x7f09000c;
        public static final int face_lost = 0x7f09000b;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a0000;
        public static final int AppTheme=0x7f0a0001;
        public static final int CusSplash=0x7f0a0002;
        public static final int Dialog=0x7f0a0003;
        public static final int Theme_Translucent=0x7f0a0004;
        public static final int Theme_splash=0x7f0a0005;
        public static final int CustomDialog=0x7f0a0006;
        public static final int CustomProgressDialog=0x7f0a0007;
        public static final int Translucent_Dialog=0x7f0a0008;
        public static final int selectorDialog=0x7f0a0009;
    }
    public static final class xml {
        public static final int file_paths=0x7f050000;
    }
}
