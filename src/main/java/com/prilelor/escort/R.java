package com.prilelor.escort;

public final class R {
    private R() {}

    public static final class color {
        public static int bg_end = 2131099681;
        public static int bg_start = 2131099682;
        public static int black = 2131099683;
        public static int bottom_nav_color = 2131099684;
        public static int brand_color = 2131099685;
        public static int ic_launcher_background = 2131099766;
        public static int nav_item_color = 2131100592;
        public static int white = 2131100618;

        private color() {}
    }

    public static final class drawable {
        public static int bg_avatar_shadow = 2131230842;
        public static int bg_badge_red = 2131230843;
        public static int bg_battery_green = 2131230844;
        public static int bg_bento_blue = 2131230845;
        public static int bg_bento_green = 2131230846;
        public static int bg_bento_red = 2131230847;
        public static int bg_call_rounded = 2131230848;
        public static int bg_glass_card = 2131230849;
        public static int bg_glass_clear = 2131230850;
        public static int bg_glass_container = 2131230851;
        public static int bg_glass_dock = 2131230852;
        public static int bg_gradient = 2131230853;
        public static int bg_nav_item_selector = 2131230854;
        public static int bg_privacy_card = 2131230855;
        public static int bg_privacy_scroll_inner = 2131230856;
        public static int bg_quick_capture_card = 2131230857;
        public static int bg_sos_widget = 2131230858;
        public static int btn_privacy_cancel_bg = 2131230863;
        public static int btn_privacy_confirm_bg = 2131230864;
        public static int ic_launcher_background = 2131230988;
        public static int ic_launcher_foreground = 2131230989;
        public static int logo = 2131231008;
        public static int logo88 = 2131231009;
        public static int main_gradient_bg = 2131231022;
        public static int shape_red_dot = 2131231084;
        public static int sos_btn_placeholder = 2131231085;
        public static int widget_bg_rounded = 2131231089;

        private drawable() {}
    }

    public static final class id {
        public static int actionGroup = 2131361844;
        public static int badgeContacts = 2131361890;
        public static int badgeMessages = 2131361891;
        public static int btnAgree = 2131361907;
        public static int btnDisagree = 2131361908;
        public static int btnLogin = 2131361909;
        public static int btnRegister = 2131361910;
        public static int btn_call_1 = 2131361911;
        public static int btn_call_2 = 2131361912;
        public static int btn_call_3 = 2131361913;
        public static int btn_call_4 = 2131361914;
        public static int btn_call_5 = 2131361915;
        public static int btn_cancel = 2131361916;
        public static int btn_cancel_edit = 2131361917;
        public static int btn_delete_task = 2131361919;
        public static int btn_launch_quick_capture = 2131361920;
        public static int btn_save_edit = 2131361923;
        public static int btn_send = 2131361924;
        public static int btn_voice_record = 2131361926;
        public static int card_container = 2131361932;
        public static int card_slot_1 = 2131361933;
        public static int card_slot_2 = 2131361934;
        public static int card_slot_3 = 2131361935;
        public static int card_slot_4 = 2131361936;
        public static int card_slot_5 = 2131361937;
        public static int cbAgree = 2131361939;
        public static int et_input = 2131362023;
        public static int et_task_time = 2131362024;
        public static int et_task_title = 2131362025;
        public static int img_avatar_1 = 2131362132;
        public static int img_avatar_2 = 2131362133;
        public static int img_avatar_3 = 2131362134;
        public static int img_avatar_4 = 2131362135;
        public static int img_avatar_5 = 2131362136;
        public static int layout_header_bar = 2131362152;
        public static int layout_hero_bento = 2131362153;
        public static int layout_input_actions = 2131362154;
        public static int layout_touch_outside = 2131362155;
        public static int local_video_view = 2131362165;
        public static int lv_tasks = 2131362166;
        public static int mainLogo = 2131362168;
        public static int mainLogoCard = 2131362169;
        public static int nativeBottomNav = 2131362231;
        public static int nav_escort = 2131362232;
        public static int nav_home = 2131362233;
        public static int nav_message = 2131362234;
        public static int nav_profile = 2131362235;
        public static int nav_vault = 2131362236;
        public static int pb_loading = 2131362291;
        public static int remote_video_view = 2131362307;
        public static int right_status_group_1 = 2131362315;
        public static int right_status_group_2 = 2131362316;
        public static int right_status_group_3 = 2131362317;
        public static int right_status_group_4 = 2131362318;
        public static int right_status_group_5 = 2131362319;
        public static int tabContacts = 2131362388;
        public static int tabHome = 2131362389;
        public static int tabMessages = 2131362390;
        public static int tabPermissions = 2131362392;
        public static int tabProfile = 2131362393;
        public static int title_group = 2131362431;
        public static int tvPrivacyContent = 2131362449;
        public static int tvPrivacyTitle = 2131362450;
        public static int tv_address_1 = 2131362452;
        public static int tv_address_2 = 2131362453;
        public static int tv_address_3 = 2131362454;
        public static int tv_address_4 = 2131362455;
        public static int tv_address_5 = 2131362456;
        public static int tv_battery_1 = 2131362457;
        public static int tv_battery_2 = 2131362458;
        public static int tv_battery_3 = 2131362459;
        public static int tv_battery_4 = 2131362460;
        public static int tv_battery_5 = 2131362461;
        public static int tv_dialog_title = 2131362462;
        public static int tv_empty_tasks = 2131362463;
        public static int tv_hero_badge = 2131362464;
        public static int tv_hero_summary = 2131362465;
        public static int tv_hero_time = 2131362466;
        public static int tv_hero_title = 2131362467;
        public static int tv_member_quota_badge = 2131362468;
        public static int tv_name_1 = 2131362469;
        public static int tv_name_2 = 2131362470;
        public static int tv_name_3 = 2131362471;
        public static int tv_name_4 = 2131362472;
        public static int tv_name_5 = 2131362473;
        public static int tv_pinned_note_content = 2131362474;
        public static int tv_pinned_note_title = 2131362475;
        public static int tv_steps_1 = 2131362476;
        public static int tv_steps_2 = 2131362477;
        public static int tv_steps_3 = 2131362478;
        public static int tv_steps_4 = 2131362479;
        public static int tv_steps_5 = 2131362480;
        public static int tv_sync_time = 2131362481;
        public static int tv_task_text = 2131362482;
        public static int tv_time_1 = 2131362483;
        public static int tv_time_2 = 2131362484;
        public static int tv_time_3 = 2131362485;
        public static int tv_time_4 = 2131362486;
        public static int tv_time_5 = 2131362487;
        public static int tv_widget_date = 2131362488;
        public static int tv_widget_greeting = 2131362489;
        public static int tv_widget_sync_time = 2131362490;
        public static int txtContacts = 2131362491;
        public static int txtHome = 2131362492;
        public static int txtMessages = 2131362493;
        public static int txtPermissions = 2131362494;
        public static int txtProfile = 2131362495;
        public static int webView = 2131362514;
        public static int widget_root = 2131362518;

        private id() {}
    }

    public static final class layout {
        public static int activity_edit_task = 2131558428;
        public static int activity_home = 2131558429;
        public static int activity_main = 2131558430;
        public static int activity_quick_capture = 2131558431;
        public static int activity_sos_room = 2131558432;
        public static int dialog_privacy = 2131558449;
        public static int item_widget_task = 2131558462;
        public static int view_family_bento_widget = 2131558540;
        public static int view_full_widget = 2131558541;

        private layout() {}
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131689472;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_round = 2131755010;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131886108;
        public static int widget_bento_desc = 2131886327;
        public static int widget_guardian_desc = 2131886328;
        public static int widget_sos_desc = 2131886329;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_GoneIn = 2131951704;
        public static int NavIconStyle = 2131951970;
        public static int NavTabStyle = 2131951971;
        public static int NavTextStyle = 2131951972;
        public static int Theme_GoneIn = 2131952278;
        public static int Theme_Vega_Translucent = 2131952356;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
        public static int file_paths = 2132082690;
        public static int guardian_widget_info = 2132082691;
        public static int widget_family_bento_info = 2132082697;

        private xml() {}
    }
}
