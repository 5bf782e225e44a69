package com.bilibili.bplus.followingshare;

public final class R {

    private R() {
    }

    public static final class xml {
        private xml() {
        }
        public static final int network_security_config = 2131755011;
        public static final int share_file_paths = 2131755012;
    }

    public static final class style {
        private style() {
        }


        public static final int BiliDynamic_AppTheme_NoActionBar = 2131624319;
        public static final int BiliDynamic_FullScreen_Translucent = 2131624320;

    }

    public static final class string {

        private string() {
        }

        public static final int app_name = 2131558403;
        public static final int bili_dynamic_dialog_btn_i_know = 2131558815;
        public static final int bili_dynamic_dialog_btn_i_know_v2 = 2131558816;
        public static final int bili_dynamic_dialog_msg_request_storage_permissions = 2131558817;
        public static final int bili_dynamic_following_file_not_exit = 2131558818;
        public static final int bili_dynamic_following_version_not_support = 2131558819;
        public static final int bili_dynamic_no_support_type = 2131558820;
        public static final int bili_dynamic_not_support_type = 2131558821;
        public static final int bili_dynamic_upload_failure = 2131558822;
    }

    public static final class drawable {

        private drawable() {
        }

        public static final int bili_dynamic_ic_progress_bg = 2131231282;
        public static final int bili_dynamic_ic_progress_primary = 2131231283;
        public static final int bili_dynamic_ic_progress_secondary = 2131231284;
        public static final int bili_dynamic_layerlist_progress_horizontal = 2131231285;

    }


    public static final class color {

        private color() {
        }

        public static final int bili_dynamic_main_color = 2131099829;
    }



}
