package com.netease.ntunisdk.modules.ngwebviewgeneral;

public final class R {
	private R() {}

	public static final class array {
		public static int ng_wv_img_pick_dlg_items = 2130903043;

		private array() {}
	}

	public static final class color {
		public static int loading_blackgroud_black = 2131100054;
		public static int loading_text_white = 2131100055;
		public static int uni_wv_text_color = 2131100056;
		public static int uni_wv_text_focus_color = 2131100057;
		public static int unisdk_webview_black = 2131100058;
		public static int unisdk_webview_white = 2131100059;

		private color() {}
	}

	public static final class dimen {
		public static int uni_wv_avloading_wh = 2131165968;
		public static int uni_wv_f_confirm_dialog_height = 2131165969;
		public static int uni_wv_f_confirm_dialog_width = 2131165970;
		public static int uni_wv_f_expand_item_line_height = 2131165971;
		public static int uni_wv_f_expand_item_line_width = 2131165972;
		public static int uni_wv_f_expand_item_margin = 2131165973;
		public static int uni_wv_top_bar_margin = 2131165974;

		private dimen() {}
	}

	public static final class drawable {
		public static int ng_wv_c = 2131231507;
		public static int ng_wv_c_p = 2131231508;
		public static int ng_wv_c_s = 2131231494;
		public static int ng_wv_close_buttom = 2131231495;
		public static int ng_wv_drag_no_press = 2131231509;
		public static int ng_wv_drag_press = 2131231510;
		public static int ng_wv_drag_switch = 2131231496;
		public static int ng_wv_l_b = 2131231511;
		public static int ng_wv_l_b_p = 2131231512;
		public static int ng_wv_l_b_s = 2131231497;
		public static int ng_wv_l_q = 2131231513;
		public static int ng_wv_l_q_p = 2131231514;
		public static int ng_wv_l_q_s = 2131231498;
		public static int ng_wv_maxsize = 2131231499;
		public static int ng_wv_maxsize_no_press = 2131231515;
		public static int ng_wv_maxsize_press = 2131231516;
		public static int ng_wv_oj_close = 2131231517;
		public static int ng_wv_p_b = 2131231518;
		public static int ng_wv_p_b_d = 2131231519;
		public static int ng_wv_p_b_p = 2131231520;
		public static int ng_wv_p_b_s = 2131231500;
		public static int ng_wv_p_q = 2131231521;
		public static int ng_wv_p_q_d = 2131231522;
		public static int ng_wv_p_q_p = 2131231523;
		public static int ng_wv_p_q_s = 2131231501;
		public static int ng_wv_qst_close = 2131231524;
		public static int ng_wv_r = 2131231525;
		public static int ng_wv_r_p = 2131231526;
		public static int ng_wv_r_s = 2131231502;
		public static int ng_wv_restore = 2131231503;
		public static int ng_wv_restore_no_press = 2131231527;
		public static int ng_wv_restore_press = 2131231528;
		public static int ng_wv_rounded_bg = 2131231504;
		public static int ngwebview_close_button = 2131231506;
		public static int uni_wv_f_alert_dialog_bg = 2131231529;
		public static int unisdk_webview_close = 2131230764;
		public static int unisdk_webview_reload = 2131231530;
		public static int unisdk_webview_reload_btn_selector = 2131231505;
		public static int unisdk_webview_reload_touch = 2131231531;

		private drawable() {}
	}

	public static final class id {
		public static int black_border_right = 2131296753;
		public static int black_border_top = 2131296754;
		public static int bottom_layout = 2131296755;
		public static int cancel_tv = 2131296757;
		public static int confirm1_tv = 2131296768;
		public static int confirm2_tv = 2131296769;
		public static int content_view = 2131296772;
		public static int flVideoContainer = 2131297110;
		public static int gif_loading = 2131297111;
		public static int loading_content_view = 2131297113;
		public static int main = 2131297114;
		public static int native_progressBar = 2131297115;
		public static int ngwebview_close = 2131297116;
		public static int oj_close = 2131297117;
		public static int pdfView = 2131297118;
		public static int qst_loading_close = 2131297119;
		public static int qst_loading_text = 2131297120;
		public static int qst_loading_view = 2131297121;
		public static int qstn_close = 2131297122;
		public static int r_back = 2131296911;
		public static int r_close = 2131296912;
		public static int r_forward = 2131296913;
		public static int r_refresh = 2131296914;
		public static int r_restore = 2131297123;
		public static int right_navigation_bar = 2131296920;
		public static int sure_tv = 2131296949;
		public static int t_back = 2131296950;
		public static int t_close = 2131296951;
		public static int t_drag = 2131297124;
		public static int t_forward = 2131296952;
		public static int t_maxSize = 2131297125;
		public static int t_refresh = 2131296953;
		public static int top_navigation_bar = 2131296971;
		public static int unisdk_webview_icon_iv = 2131297126;
		public static int unisdk_webview_reload_btn = 2131297127;
		public static int unisdk_webview_reload_text = 2131297128;
		public static int webview_Container = 2131297129;
		public static int wv_root_view = 2131297130;

		private id() {}
	}

	public static final class layout {
		public static int activity_uni_we_chat_pay = 2131427586;
		public static int ng_wv_main_act = 2131427587;
		public static int unisdk_webview_confirm_dialog = 2131427588;
		public static int unisdk_webview_error = 2131427589;
		public static int unisdk_webview_out_jump_dialog = 2131427590;
		public static int unisdk_webview_pdf = 2131427591;

		private layout() {}
	}

	public static final class string {
		public static int ng_wv_alipay_not_installed = 2131559118;
		public static int ng_wv_app_not_installed = 2131559119;
		public static int ng_wv_audio_permission_tip = 2131559120;
		public static int ng_wv_camera_permission_tip = 2131559121;
		public static int ng_wv_cancel = 2131559122;
		public static int ng_wv_continue = 2131559123;
		public static int ng_wv_need_audio_permission = 2131559124;
		public static int ng_wv_need_camera_permission = 2131559125;
		public static int ng_wv_open_camera_fail_tip = 2131559126;
		public static int ng_wv_open_position_tips = 2131559127;
		public static int ng_wv_open_storage_tips = 2131559128;
		public static int ng_wv_position_description = 2131559129;
		public static int ng_wv_storage_description = 2131559130;
		public static int ng_wv_wechat_not_installed = 2131559131;
		public static int uni_wv_loading = 2131559132;
		public static int uni_wv_loading_error = 2131559133;
		public static int uni_wv_save_image_cancel = 2131559134;
		public static int uni_wv_save_image_fail_tip = 2131559135;
		public static int uni_wv_save_image_success_tip = 2131559136;
		public static int uni_wv_save_image_sure = 2131559137;
		public static int uni_wv_save_image_tittle = 2131559138;

		private string() {}
	}

	public static final class style {
		public static int uni_ng_activity_theme = 2131624751;
		public static int uni_ng_activity_theme_no_translucent = 2131624752;
		public static int uni_ng_wechat_pay_activity_theme = 2131624753;
		public static int uni_wv_dialog = 2131624754;

		private style() {}
	}

	public static final class xml {
		public static int ngwebview_file_paths = 2131755024;

		private xml() {}
	}
}
