package com.evmetor.titanwar;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int Q1_ADJUST_LINK_TOKEN = 2131755622;
        public static int Q1_BC_ADJUST_APP_TOKEN = 2131755009;
        public static int Q1_BC_ADJUST_BACKTO_THINKING = 2131755010;
        public static int Q1_BC_ADJUST_ENVIRONMENT = 2131755011;
        public static int Q1_BC_ADJUST_INSTALL_STATE = 2131755012;
        public static int Q1_BC_ADJUST_META_APP_ID = 2131755627;
        public static int Q1_BC_ADJUST_OPEN_OAID = 2131755628;
        public static int Q1_BC_ADJUST_UUID_CALLBACK = 2131755013;
        public static int Q1_BC_ADJUST_WAIT_CMP = 2131755630;
        public static int Q1_BC_ADJUST_WAIT_CMP_TO_INIT = 2131755631;
        public static int Q1_BC_AIHELP_APP_APPID = 2131755014;
        public static int Q1_BC_AIHELP_APP_DOMAIN = 2131755015;
        public static int Q1_BC_AIHELP_APP_KEY = 2131755016;
        public static int Q1_BC_AIHELP_APP_USER_MAINLAND = 2131755017;
        public static int Q1_BC_APPSFLYER_DEV_KEY = 2131755636;
        public static int Q1_BC_FACEBOOKCONTENTPROVIDER_AUTHORITIES = 2131755018;
        public static int Q1_BC_FACEBOOK_APP_ID = 2131755019;
        public static int Q1_BC_FACEBOOK_CLIENT_TOKEN = 2131755020;
        public static int Q1_BC_FACEBOOK_FRIEND = 2131755640;
        public static int Q1_BC_FACEBOOK_LOGIN_PROTOCOL_SCHMEM = 2131755021;
        public static int Q1_BC_FIREBASE_CLEAN_PUSH = 2131755642;
        public static int Q1_BC_FIREBASE_WAIT_CMP = 2131755643;
        public static int Q1_BC_GOOGLE_ADMOB_WAIT_CMP = 2131755644;
        public static int Q1_BC_GOOGLE_PLAY_CLIENT_ID = 2131755022;
        public static int Q1_BC_GOOGLE_POINTS_PRODUCT_END = 2131755646;
        public static int Q1_BC_Q1_PRIVACY_POLICY = 2131755647;
        public static int Q1_BC_THINKING_APPID = 2131755023;
        public static int Q1_BC_THINKING_URL = 2131755025;
        public static int Q1_BC_TIKTOK_APP_ID = 2131755651;
        public static int Q1_BC_TIKTOK_ID = 2131755652;
        public static int Q1_BC_TWITTER_CLIENT_ID = 2131755653;
        public static int Q1_BC_TWITTER_CONSUMER_KEY = 2131755654;
        public static int Q1_BC_TWITTER_CONSUMER_SECRET = 2131755655;
        public static int Q1_BC_USER_PROTOCOL = 2131755656;
        public static int Q1_GOOGLE_AD_APPLICATION_ID = 2131755658;
        public static int default_web_client_id = 2131755164;
        public static int gcm_defaultSenderId = 2131755172;
        public static int google_api_key = 2131755173;
        public static int google_app_id = 2131755174;
        public static int google_crash_reporting_api_key = 2131755175;
        public static int google_storage_bucket = 2131755204;
        public static int login_response_success = 2131755314;
        public static int net_work_error_message = 2131755387;
        public static int permissions_request_message = 2131755517;
        public static int project_id = 2131755524;
        public static int q1_channel_type = 2131755528;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131951619;
        public static int data_extraction_rules = 2131951621;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623941;
        public static int ic_launcher_round = 2131623959;
    }
}
