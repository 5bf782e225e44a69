package com.netease.ntunisdk.modules.permission;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static final int netease_permissionkit_sdk__pe_1 = 0x7F06017F;
        public static final int netease_permissionkit_sdk__pe_2 = 0x7F060180;
        public static final int netease_permissionkit_sdk__pe_3 = 0x7F060181;
        public static final int netease_permissionkit_sdk__pe_5 = 0x7F060182;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int netease_permissionkit_sdk__height_15 = 0x7F0702DB;
        public static final int netease_permissionkit_sdk__height_35 = 0x7F0702DC;
        public static final int netease_permissionkit_sdk__margin_15 = 0x7F0702DD;
        public static final int netease_permissionkit_sdk__margin_20 = 0x7F0702DE;
        public static final int netease_permissionkit_sdk__margin_minus_2 = 0x7F0702DF;
        public static final int netease_permissionkit_sdk__margin_minus_7 = 0x7F0702E0;
        public static final int netease_permissionkit_sdk__padding_5 = 0x7F0702E1;
        public static final int netease_permissionkit_sdk__text_12 = 0x7F0702E2;
        public static final int netease_permissionkit_sdk__text_15 = 0x7F0702E3;
        public static final int netease_permissionkit_sdk__width_1 = 0x7F0702E4;
        public static final int netease_permissionkit_sdk__width_280 = 0x7F0702E5;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int netease_permissionkit_sdk__dialog_ui_left_btn = 0x7F0802F0;
        public static final int netease_permissionkit_sdk__dialog_ui_right_btn = 0x7F0802F1;
        public static final int netease_permissionkit_sdk__permission_btn_01_normal = 0x7F0802F2;
        public static final int netease_permissionkit_sdk__permission_btn_01_pressed = 0x7F0802F3;
        public static final int netease_permissionkit_sdk__permission_btn_02_normal = 0x7F0802F4;
        public static final int netease_permissionkit_sdk__permission_btn_02_pressed = 0x7F0802F5;
        public static final int netease_permissionkit_sdk__permission_line = 0x7F0802F6;
        public static final int netease_permissionkit_sdk__permission_popup_bg = 0x7F0802F8;
        public static final int netease_permissionkit_sdk__toast_background = 0x7F0802F7;
    }

    public static final class id {
        private id() {
        }

        public static final int dialog_ui_btn_2 = 0x7F090325;
        public static final int netease_permissionkit_sdk__content = 0x7F090326;
        public static final int netease_permissionkit_sdk__dialog_ui_btn_negative = 0x7F090327;
        public static final int netease_permissionkit_sdk__dialog_ui_btn_positive = 0x7F090328;
        public static final int netease_permissionkit_sdk__dialog_ui_button_bg = 0x7F090329;
        public static final int netease_permissionkit_sdk__dialog_ui_button_rl = 0x7F09032A;
        public static final int netease_permissionkit_sdk__dialog_ui_cb = 0x7F09032B;
        public static final int netease_permissionkit_sdk__dialog_ui_cb_tv = 0x7F09032C;
        public static final int netease_permissionkit_sdk__dialog_ui_rl = 0x7F09032D;
        public static final int netease_permissionkit_sdk__dialog_ui_rootview = 0x7F09032E;
        public static final int netease_permissionkit_sdk__divide_line = 0x7F09032F;
        public static final int netease_permissionkit_sdk__toast_content = 0x7F090330;
        public static final int permission_02_selector = 0x7F090331;
        public static final int permission_btn_01_pressed = 0x7F090332;
        public static final int permission_btn_02_normal = 0x7F090333;
        public static final int permission_btn_02_pressed = 0x7F090334;
    }

    public static final class layout {
        private layout() {
        }

        public static final int netease_permissionkit_sdk__dialog_ui = 0x7F0B00FB;
        public static final int netease_permissionkit_sdk__toast_layout = 0x7F0B00FC;
    }

    public static final class string {
        private string() {
        }

        public static final int netease_permissionkit_sdk__cancel = 0x7F0D02AE;
        public static final int netease_permissionkit_sdk__continue = 0x7F0D02AF;
        public static final int netease_permissionkit_sdk__goto_settings = 0x7F0D02B0;
        public static final int netease_permissionkit_sdk__goto_settings_tip = 0x7F0D02B1;
        public static final int netease_permissionkit_sdk__refuse_tip = 0x7F0D02B2;
    }
}
