package com.netease.ntunisdk.ngsharecompat;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {

    public static final class xml {
        public static final int sharecompat_file_paths = 2131820561;
    }

    public static final class style {
        public static final int ShareCompatAlertDialog = 2131624750;
        public static final int ShareCompatAlertDialog_AntiAddiction = 2131624751;
        public static final int ShareCompatAlertDialog_AntiAddiction_FontTheme = 2131624752;
        public static final int ShareCompatAlertDialog_AntiAddiction_FontTheme_H13 = 2131624753;
        public static final int ShareCompatAlertDialog_AntiAddiction_FontTheme_H15 = 2131624754;
        public static final int ShareCompatAlertDialog_FontTheme = 2131624755;
        public static final int ShareCompatAlertDialog_FontTheme_H15 = 2131624756;
        public static final int ShareCompatAlertDialog_FontTheme_H16 = 2131624757;
        public static final int ShareCompatAlertDialog_Shadow = 2131624758;
        public static final int ShareCompatAlertDialog_Shadow_02 = 2131624759;
        public static final int ShareCompatAlertDialog_Window = 2131624760;
        public static final int ShareCompatAlertDialog_Window_02 = 2131624761;
        public static final int ShareCompatAlertDialog_Window_02_Dialog = 2131624762;
        public static final int ShareCompatAlertDialog_AlertDialog = 2131624763;
    }

    public static final class string {
        public static final int unishare_compat_float_again_to_back = 2131559084;
        public static final int unishare_compat_float_agree = 2131559085;
        public static final int unishare_compat_float_message = 2131559086;
        public static final int unishare_compat_float_reject = 2131559087;
        public static final int unishare_compat_noapp_btn_cancel = 2131559088;
        public static final int unishare_compat_noapp_btn_download = 2131559089;
        public static final int unishare_compat_noapp_message = 2131559090;
        public static final int unishare_compat_noapp_title = 2131559091;
    }

    public static final class layout {
        public static final int share_compat_alert_dialog_view = 2131427583;
    }

    public static final class id {
        public static final int share_compat__alert_message = 2131297098;
        public static final int share_compat__alert_negative = 2131297099;
        public static final int share_compat__alert_positive = 2131297100;
        public static final int share_compat__alert_dialog_footer = 2131297096;
        public static final int share_compat__alert_dialog_selector = 2131297097;
        public static final int share_compat__alert_title = 2131297101;
        public static final int share_compat__alert_btn_divider = 2131297095;
    }

    public static final class drawable {
        public static final int share_compat_alert_dialog__img_bg = 2131231476;
        public static final int share_compat_alert_dialog__negative_btn = 2131231477;
        public static final int share_compat_alert_dialog__negative_btn_normal = 2131231478;
        public static final int share_compat_alert_dialog__negative_btn_pressed = 2131231479;
        public static final int share_compat_alert_dialog__positive_btn = 2131231480;
        public static final int share_compat_alert_dialog__positive_btn_normal = 2131231481;
        public static final int share_compat_alert_dialog__positive_btn_pressed = 2131231482;
        public static final int unishare_compat_floating_circle = 2131231483;
    }

    public static final class dimen {
        public static final int share_compat__anti_addiction_dialog_width = 2131165948;
        public static final int share_compat__anti_addiction_font_13 = 2131165949;
        public static final int share_compat__anti_addiction_font_15 = 2131165950;
        public static final int share_compat__btn_02_height = 2131165951;
        public static final int share_compat__btn_02_width = 2131165952;
        public static final int share_compat__dialog_content_max_height = 2131165953;
        public static final int share_compat__font_h15 = 2131165954;
        public static final int share_compat__font_h16 = 2131165955;
        public static final int share_compat__shadow_btn_02_landscape_height = 2131165956;
        public static final int share_compat__space_10 = 2131165957;
        public static final int share_compat__space_15 = 2131165958;
        public static final int share_compat__space_20 = 2131165959;
        public static final int share_compat__space_5 = 2131165960;
        public static final int share_compat__space_53 = 2131165961;
        public static final int share_compat__space_6 = 2131165962;
        public static final int share_compat__space_9 = 2131165963;
        public static final int share_compat__window_inner_02_height = 2131165964;
        public static final int share_compat__window_inner_02_width = 2131165965;
    }

    public static final class color {
        public static final int share_compat__anti_addiction_font_13 = 2131100048;
        public static final int share_compat__anti_addiction_font_15 = 2131100049;
        public static final int share_compat__font_h15 = 2131100050;
        public static final int share_compat__font_h15_pressed = 2131100051;
        public static final int share_compat__font_h16 = 2131100052;
        public static final int share_compat__transparent = 2131100053;
        public static final int share_compat_alert_dialog__selector_font_h15 = 2131100054;
    }
}
