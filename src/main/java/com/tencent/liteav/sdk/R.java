package com.tencent.liteav.sdk;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int alpha = 2130968624;
        public static int font = 2130969149;
        public static int fontProviderAuthority = 2130969151;
        public static int fontProviderCerts = 2130969152;
        public static int fontProviderFetchStrategy = 2130969154;
        public static int fontProviderFetchTimeout = 2130969155;
        public static int fontProviderPackage = 2130969156;
        public static int fontProviderQuery = 2130969157;
        public static int fontProviderSystemFontFamily = 2130969158;
        public static int fontStyle = 2130969159;
        public static int fontVariationSettings = 2130969160;
        public static int fontWeight = 2130969161;
        public static int nestedScrollViewStyle = 2130969545;
        public static int queryPatterns = 2130969613;
        public static int shortcutMatchRequired = 2130969685;
        public static int ttcIndex = 2130969992;

        private attr() {
        }
    }

    public static final class color {
        public static int androidx_core_ripple_material_light = 2131099675;
        public static int androidx_core_secondary_text_default_material_light = 2131099676;
        public static int notification_action_color_filter = 2131100593;
        public static int notification_icon_bg_color = 2131100594;

        private color() {
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2131165270;
        public static int compat_button_inset_vertical_material = 2131165271;
        public static int compat_button_padding_horizontal_material = 2131165272;
        public static int compat_button_padding_vertical_material = 2131165273;
        public static int compat_control_corner_material = 2131165274;
        public static int compat_notification_large_icon_max_height = 2131165275;
        public static int compat_notification_large_icon_max_width = 2131165276;
        public static int notification_action_icon_size = 2131166227;
        public static int notification_action_text_size = 2131166228;
        public static int notification_big_circle_margin = 2131166229;
        public static int notification_content_margin_start = 2131166230;
        public static int notification_large_icon_height = 2131166231;
        public static int notification_large_icon_width = 2131166232;
        public static int notification_main_column_padding_top = 2131166233;
        public static int notification_media_narrow_margin = 2131166234;
        public static int notification_right_icon_size = 2131166235;
        public static int notification_right_side_padding_top = 2131166236;
        public static int notification_small_icon_background_padding = 2131166237;
        public static int notification_small_icon_size_as_large = 2131166238;
        public static int notification_subtext_size = 2131166239;
        public static int notification_top_pad = 2131166240;
        public static int notification_top_pad_large_text = 2131166241;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int notification_action_background = 2131231071;
        public static int notification_bg = 2131231072;
        public static int notification_bg_low = 2131231073;
        public static int notification_bg_low_normal = 2131231074;
        public static int notification_bg_low_pressed = 2131231075;
        public static int notification_bg_normal = 2131231076;
        public static int notification_bg_normal_pressed = 2131231077;
        public static int notification_icon_background = 2131231078;
        public static int notification_template_icon_bg = 2131231080;
        public static int notification_template_icon_low_bg = 2131231081;
        public static int notification_tile_bg = 2131231082;
        public static int notify_panel_notification_icon_bg = 2131231083;

        private drawable() {
        }
    }

    public static final class id {
        public static int accessibility_action_clickable_span = 2131361808;
        public static int accessibility_custom_action_0 = 2131361809;
        public static int accessibility_custom_action_1 = 2131361810;
        public static int accessibility_custom_action_10 = 2131361811;
        public static int accessibility_custom_action_11 = 2131361812;
        public static int accessibility_custom_action_12 = 2131361813;
        public static int accessibility_custom_action_13 = 2131361814;
        public static int accessibility_custom_action_14 = 2131361815;
        public static int accessibility_custom_action_15 = 2131361816;
        public static int accessibility_custom_action_16 = 2131361817;
        public static int accessibility_custom_action_17 = 2131361818;
        public static int accessibility_custom_action_18 = 2131361819;
        public static int accessibility_custom_action_19 = 2131361820;
        public static int accessibility_custom_action_2 = 2131361821;
        public static int accessibility_custom_action_20 = 2131361822;
        public static int accessibility_custom_action_21 = 2131361823;
        public static int accessibility_custom_action_22 = 2131361824;
        public static int accessibility_custom_action_23 = 2131361825;
        public static int accessibility_custom_action_24 = 2131361826;
        public static int accessibility_custom_action_25 = 2131361827;
        public static int accessibility_custom_action_26 = 2131361828;
        public static int accessibility_custom_action_27 = 2131361829;
        public static int accessibility_custom_action_28 = 2131361830;
        public static int accessibility_custom_action_29 = 2131361831;
        public static int accessibility_custom_action_3 = 2131361832;
        public static int accessibility_custom_action_30 = 2131361833;
        public static int accessibility_custom_action_31 = 2131361834;
        public static int accessibility_custom_action_4 = 2131361835;
        public static int accessibility_custom_action_5 = 2131361836;
        public static int accessibility_custom_action_6 = 2131361837;
        public static int accessibility_custom_action_7 = 2131361838;
        public static int accessibility_custom_action_8 = 2131361839;
        public static int accessibility_custom_action_9 = 2131361840;
        public static int action_container = 2131361853;
        public static int action_divider = 2131361855;
        public static int action_image = 2131361856;
        public static int action_text = 2131361862;
        public static int actions = 2131361864;
        public static int async = 2131361881;
        public static int blocking = 2131361901;
        public static int chronometer = 2131361950;
        public static int dialog_button = 2131361990;
        public static int forever = 2131362098;
        public static int icon = 2131362120;
        public static int icon_group = 2131362121;
        public static int info = 2131362142;
        public static int italic = 2131362146;
        public static int line1 = 2131362160;
        public static int line3 = 2131362161;
        public static int normal = 2131362253;
        public static int notification_background = 2131362255;
        public static int notification_main_column = 2131362256;
        public static int notification_main_column_container = 2131362257;
        public static int right_icon = 2131362313;
        public static int right_side = 2131362314;
        public static int tag_accessibility_actions = 2131362394;
        public static int tag_accessibility_clickable_spans = 2131362395;
        public static int tag_accessibility_heading = 2131362396;
        public static int tag_accessibility_pane_title = 2131362397;
        public static int tag_on_apply_window_listener = 2131362399;
        public static int tag_on_receive_content_listener = 2131362400;
        public static int tag_on_receive_content_mime_types = 2131362401;
        public static int tag_screen_reader_focusable = 2131362402;
        public static int tag_state_description = 2131362403;
        public static int tag_transition_group = 2131362405;
        public static int tag_unhandled_key_event_manager = 2131362406;
        public static int tag_unhandled_key_listeners = 2131362407;
        public static int tag_window_insets_animation_callback = 2131362408;
        public static int text = 2131362409;
        public static int text2 = 2131362410;
        public static int time = 2131362428;
        public static int title = 2131362429;
        public static int view_tree_lifecycle_owner = 2131362507;

        private id() {
        }
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131427401;

        private integer() {
        }
    }

    public static final class layout {
        public static int custom_dialog = 2131558433;
        public static int notification_action = 2131558521;
        public static int notification_action_tombstone = 2131558522;
        public static int notification_template_custom_big = 2131558529;
        public static int notification_template_icon_group = 2131558530;
        public static int notification_template_part_chronometer = 2131558534;
        public static int notification_template_part_time = 2131558535;

        private layout() {
        }
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 2131886326;

        private string() {
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 2131952143;
        public static int TextAppearance_Compat_Notification_Info = 2131952144;
        public static int TextAppearance_Compat_Notification_Line2 = 2131952146;
        public static int TextAppearance_Compat_Notification_Time = 2131952149;
        public static int TextAppearance_Compat_Notification_Title = 2131952151;
        public static int Widget_Compat_NotificationActionContainer = 2131952550;
        public static int Widget_Compat_NotificationActionText = 2131952551;

        private style() {
        }
    }

    public static final class styleable {
        public static int Capability_queryPatterns = 0;
        public static int Capability_shortcutMatchRequired = 1;
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
        public static int[] Capability = {R.attr.queryPatterns, R.attr.shortcutMatchRequired};
        public static int[] ColorStateListItem = {16843173, 16843551, 16844359, R.attr.alpha, 2130969287};
        public static int[] FontFamily = {R.attr.fontProviderAuthority, R.attr.fontProviderCerts, 2130969153, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery, R.attr.fontProviderSystemFontFamily};
        public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, R.attr.font, R.attr.fontStyle, R.attr.fontVariationSettings, R.attr.fontWeight, R.attr.ttcIndex};
        public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int[] GradientColorItem = {16843173, 16844052};

        private styleable() {
        }
    }
}
