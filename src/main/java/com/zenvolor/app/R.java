package com.zenvolor.app;

public final class R {
    private R() {}
    public static final class array {
        private array() {}
        public static int font_size_entries = 2130903040;
        public static int font_size_values = 2130903041;
    }
    public static final class color {
        private color() {}
        public static int bg_window = 2131099681;
        public static int bottom_nav_color = 2131099682;
        public static int brand_accent = 2131099683;
        public static int brand_primary = 2131099684;
        public static int brand_primary_dark = 2131099685;
        public static int chip_bg_selector = 2131099698;
        public static int text_primary = 2131100421;
        public static int text_secondary = 2131100422;
    }
    public static final class drawable {
        private drawable() {}
        public static int bg_qq_button = 2131230841;
        public static int bg_search_input = 2131230842;
        public static int ic_forum = 2131230860;
        public static int ic_me = 2131230865;
        public static int ic_message = 2131230866;
        public static int ic_progress = 2131230871;
        public static int ic_tiku = 2131230873;
        public static int ic_tools = 2131230874;
    }
    public static final class id {
        private id() {}
        public static int bottomNav = 2131296344;
        public static int btnCheckUpdate = 2131296346;
        public static int btnJoinQQ = 2131296347;
        public static int btnLater = 2131296348;
        public static int btnUpdate = 2131296349;
        public static int calcHint = 2131296351;
        public static int chipFilter = 2131296362;
        public static int classHint = 2131296365;
        public static int countdownBanner = 2131296379;
        public static int countdownDays = 2131296380;
        public static int countdownTarget = 2131296381;
        public static int countdownTitle = 2131296382;
        public static int emptyText = 2131296420;
        public static int gestureAction = 2131296444;
        public static int gestureList = 2131296445;
        public static int gestureSwitch = 2131296446;
        public static int gestureTitle = 2131296447;
        public static int gestureToolbar = 2131296448;
        public static int hotGroupList = 2131296461;
        public static int hotGroupToolbar = 2131296462;
        public static int hotHint = 2131296463;
        public static int itemAccent = 2131296477;
        public static int itemRoot = 2131296478;
        public static int itemSubtitle = 2131296479;
        public static int itemTitle = 2131296480;
        public static int listAccount = 2131296492;
        public static int listAdmin = 2131296493;
        public static int listCalc = 2131296494;
        public static int listClass = 2131296495;
        public static int listHot = 2131296496;
        public static int listStudents = 2131296498;
        public static int loginBanner = 2131296501;
        public static int nav_forum = 2131296562;
        public static int nav_progress = 2131296563;
        public static int nav_tiku = 2131296564;
        public static int nav_tools = 2131296565;
        public static int pager = 2131296599;
        public static int progressBar = 2131296618;
        public static int recyclerView = 2131296624;
        public static int searchInput = 2131296645;
        public static int sectionAdminHeader = 2131296656;
        public static int sectionStudentsHeader = 2131296657;
        public static int settingsContainer = 2131296663;
        public static int settingsToolbar = 2131296664;
        public static int splashCountdown = 2131296679;
        public static int studentsHint = 2131296697;
        public static int swipe = 2131296700;
        public static int tabLayout = 2131296702;
        public static int toolbar = 2131296738;
        public static int toolsScrollView = 2131296739;
        public static int toolsSwipe = 2131296740;
        public static int updateChangelog = 2131296756;
        public static int updateProgress = 2131296757;
        public static int updateProgressText = 2131296758;
        public static int updateTitle = 2131296759;
        public static int versionLabel = 2131296761;
        public static int webView = 2131296769;
    }
    public static final class layout {
        private layout() {}
        public static int activity_favorites = 2131492892;
        public static int activity_gesture_settings = 2131492893;
        public static int activity_hot_group = 2131492894;
        public static int activity_login = 2131492895;
        public static int activity_main = 2131492896;
        public static int activity_settings = 2131492897;
        public static int activity_simple_web = 2131492898;
        public static int activity_splash = 2131492899;
        public static int activity_wrong_questions = 2131492900;
        public static int dialog_update = 2131492917;
        public static int fragment_tools = 2131492919;
        public static int fragment_web = 2131492920;
        public static int item_gesture = 2131492922;
        public static int item_tool = 2131492923;
    }
    public static final class menu {
        private menu() {}
        public static int bottom_nav_menu = 2131623936;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;
    }
    public static final class string {
        private string() {}
        public static int account_login_subtitle = 2131820571;
        public static int account_logout = 2131820572;
        public static int account_logout_confirm = 2131820573;
        public static int account_logout_subtitle = 2131820574;
        public static int account_section = 2131820575;
        public static int account_signed_in_as = 2131820576;
        public static int account_signed_out = 2131820577;
        public static int action_cancel = 2131820578;
        public static int action_confirm = 2131820579;
        public static int action_login = 2131820580;
        public static int app_name = 2131820582;
        public static int calc_loading = 2131820590;
        public static int calc_offline = 2131820591;
        public static int class_loading = 2131820595;
        public static int class_offline = 2131820596;
        public static int countdown_banner = 2131820599;
        public static int hot_loading = 2131820607;
        public static int hot_offline = 2131820608;
        public static int login_banner = 2131820611;
        public static int login_success = 2131820612;
        public static int login_title = 2131820613;
        public static int nav_forum = 2131820714;
        public static int nav_message = 2131820715;
        public static int nav_progress = 2131820716;
        public static int nav_tiku = 2131820717;
        public static int nav_tools = 2131820718;
        public static int sc_forum_long = 2131820726;
        public static int sc_forum_short = 2131820727;
        public static int sc_tiku_long = 2131820728;
        public static int sc_tiku_short = 2131820729;
        public static int sc_tools_long = 2131820730;
        public static int sc_tools_short = 2131820731;
        public static int splash_countdown = 2131820738;
        public static int splash_countdown_loading = 2131820739;
        public static int splash_footer = 2131820740;
        public static int splash_subtitle = 2131820741;
        public static int students_empty = 2131820743;
        public static int students_loading = 2131820744;
        public static int students_unauth = 2131820745;
        public static int toast_download_failed = 2131820747;
        public static int toast_download_started = 2131820748;
        public static int toast_no_app_for_link = 2131820749;
        public static int toast_storage_denied = 2131820750;
        public static int tool_baoming = 2131820751;
        public static int tool_bind_progress = 2131820752;
        public static int tool_calc_admin = 2131820753;
        public static int tool_chazhi = 2131820754;
        public static int tool_chazhi_alt = 2131820755;
        public static int tool_chongci = 2131820756;
        public static int tool_course_admin = 2131820757;
        public static int tool_dayi_intro = 2131820758;
        public static int tool_dayi_zixun = 2131820759;
        public static int tool_gangjin = 2131820760;
        public static int tool_gzg = 2131820761;
        public static int tool_hot_admin = 2131820762;
        public static int tool_kb_admin = 2131820763;
        public static int tool_more = 2131820764;
        public static int tool_qianghua = 2131820765;
        public static int tools_section_admin = 2131820766;
        public static int tools_section_calc = 2131820767;
        public static int tools_section_class = 2131820768;
        public static int tools_section_hot = 2131820769;
        public static int tools_section_students = 2131820770;
    }
    public static final class style {
        private style() {}
        public static int Theme_ZenvoLorApp = 2131886737;
        public static int Theme_ZenvoLorApp_Splash = 2131886738;
        public static int ToolsSectionHeader = 2131886853;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 2132017152;
        public static int network_security_config = 2132017153;
        public static int preferences = 2132017154;
        public static int shortcuts = 2132017155;
    }
}
