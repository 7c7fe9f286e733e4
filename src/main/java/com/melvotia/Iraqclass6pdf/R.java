package com.melvotia.Iraqclass6pdf;

public final class R {
    private R() {}

    public static final class anim {
        public static int glow_pulse = 2130771997;

        private anim() {}
    }

    public static final class color {
        public static int colorAccent = 2131034165;

        public static int colorPrimary = 2131034166;

        public static int colorPrimaryDark = 2131034167;

        public static int gray = 2131034227;

        public static int ic_launcher_background = 2131034230;

        public static int tab_icon_color = 2131034876;

        private color() {}
    }

    public static final class drawable {
        public static int circle_white_bg = 2131165317;

        public static int countdown_bg = 2131165337;

        public static int fastscroll_thumb = 2131165343;

        public static int fastscroll_thumb_horizontal = 2131165344;

        public static int fastscroll_track = 2131165345;

        public static int fastscroll_track_horizontal = 2131165346;

        public static int glow_background = 2131165347;

        public static int ic_apps = 2131165350;

        public static int ic_baseline_arrow_back_24 = 2131165352;

        public static int ic_baseline_card_giftcard_24 = 2131165353;

        public static int ic_baseline_info_24 = 2131165354;

        public static int ic_baseline_policy_24 = 2131165355;

        public static int ic_books = 2131165356;

        public static int ic_launcher_background = 2131165366;

        public static int ic_launcher_foreground = 2131165367;

        public static int ic_no_ads = 2131165375;

        public static int ic_notes = 2131165376;

        public static int ic_share = 2131165378;

        public static int ic_star_filled = 2131165379;

        public static int ic_star_outline = 2131165380;

        public static int info_button_bg = 2131165381;

        public static int link_background = 2131165382;

        public static int logo1 = 2131165383;

        public static int no_ads_button_bg = 2131165444;

        public static int page_indicator_bg = 2131165458;

        public static int rounded_corner = 2131165459;

        public static int rounded_corner_white = 2131165460;

        public static int scroll_thumb_bg = 2131165461;

        public static int scroll_track_bg = 2131165462;

        private drawable() {}
    }

    public static final class id {
        public static int AdContainer = 2131230721;

        public static int aboutButton = 2131230735;

        public static int aboutRoot = 2131230736;

        public static int aboutText = 2131230737;

        public static int ad_app_icon = 2131230794;

        public static int ad_body = 2131230795;

        public static int ad_call_to_action = 2131230796;

        public static int ad_headline = 2131230797;

        public static int ad_media = 2131230798;

        public static int ad_stars = 2131230799;

        public static int ad_store = 2131230800;

        public static int answerText = 2131230811;

        public static int appsButtonContainer = 2131230814;

        public static int appsScrollView = 2131230815;

        public static int backButton = 2131230823;

        public static int buttonContainer = 2131230840;

        public static int countdownContainer = 2131230875;

        public static int countdownText = 2131230876;

        public static int developerEmail = 2131230896;

        public static int disclaimerBanner = 2131230904;

        public static int expandArrow = 2131230929;

        public static int expandHint = 2131230930;

        public static int explanationLayout = 2131230933;

        public static int explanationText = 2131230934;

        public static int filesScrollView = 2131230936;

        public static int jsonOverlay = 2131230985;

        public static int mlazemButtonContainer = 2131231028;

        public static int mlazemScrollView = 2131231029;

        public static int noADcontainer = 2131231071;

        public static int noADtext = 2131231072;

        public static int pageIndicator = 2131231088;

        public static int pagenumber = 2131231089;

        public static int pdfLoading = 2131231098;

        public static int pdfView = 2131231099;

        public static int privacyPolicyButton = 2131231108;

        public static int qaRecyclerView = 2131231111;

        public static int questionText = 2131231112;

        public static int scrollHandle = 2131231130;

        public static int scrollThumb = 2131231133;

        public static int scrollTrack = 2131231134;

        public static int searchBox = 2131231138;

        public static int solutionButton = 2131231180;

        public static int sourceLink = 2131231181;

        public static int tabLayout = 2131231207;

        public static int toolbarmain = 2131231243;

        private id() {}
    }

    public static final class layout {
        public static int activity_about = 2131427356;

        public static int activity_main = 2131427357;

        public static int activity_study = 2131427358;

        public static int item_qa = 2131427381;

        public static int layout_dialog_main = 2131427382;

        public static int native_ad_layout = 2131427434;

        public static int toolbarmain = 2131427446;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        public static int ic_launcher_adaptive_back = 2131558401;

        public static int ic_launcher_adaptive_fore = 2131558402;

        public static int ic_launcher_foreground = 2131558403;

        public static int ic_launcher_round = 2131558404;

        private mipmap() {}
    }

    public static final class string {
        public static int about_button = 2131755036;

        public static int about_title = 2131755037;

        public static int app_ID = 2131755039;

        public static int app_name = 2131755040;

        public static int app_name_ar = 2131755041;

        public static int banner_ad_id_offical = 2131755043;

        public static int banner_ad_id_testing = 2131755044;

        public static int banner_ad_unit_id = 2131755045;

        public static int disclaimer_banner = 2131755083;

        public static int disclaimer_text = 2131755084;

        public static int disclaimer_title = 2131755085;

        public static int full_screen_ad_id_offical = 2131755095;

        public static int full_screen_ad_id_test = 2131755096;

        public static int gcm_defaultSenderId = 2131755097;

        public static int google_api_key = 2131755098;

        public static int google_app_id = 2131755099;

        public static int google_crash_reporting_api_key = 2131755100;

        public static int google_storage_bucket = 2131755101;

        public static int interstitial_ad_unit_id = 2131755104;

        public static int native_ad_id_offical = 2131755211;

        public static int native_ad_id_testing = 2131755212;

        public static int policyLink = 2131755221;

        public static int privacy_policy = 2131755222;

        public static int privacy_policy_description = 2131755223;

        public static int privacy_policy_title = 2131755224;

        public static int project_id = 2131755225;

        public static int reward_ad_id_offical = 2131755226;

        public static int reward_ad_id_test = 2131755227;

        public static int source_description = 2131755234;

        public static int source_title = 2131755235;

        public static int tab_apps = 2131755237;

        public static int tab_files = 2131755238;

        public static int tab_mlazem = 2131755239;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131820553;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;

        public static int data_extraction_rules = 2131951617;

        public static int remote_config_defaults = 2131951619;

        private xml() {}
    }
}
