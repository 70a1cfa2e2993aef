package com.torvodor.portal;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 2131492893;
        public static int activity_diagnostics = 2131492892;
        public static int activity_router_bridge = 2131492894;
        public static int dialog_report_drawer = 2131492911;
        public static int dialog_send_ticket = 2131492912;
        public static int layout_offline = 2131492915;

        private layout() {}
    }

    public static final class id {
        private id() {}

        public static int tvPathPhone = 2131296849;
        public static int tvPathRouter = 2131296852;
        public static int tvPathIsp = 2131296846;
        public static int tvPathPhoneTitle = 2131296851;
        public static int tvPathRouterTitle = 2131296854;
        public static int tvPathIspTitle = 2131296848;
        public static int tvPathPhoneIp = 2131296850;
        public static int tvPathRouterIp = 2131296853;
        public static int tvPathIspIp = 2131296847;
        public static int lblStatusCardTitle = 2131296548;
        public static int wifiRadarView = 2131296887;
        public static int cardConnectedRouter = 2131296377;
        public static int lblConnectedRouterTitle = 2131296520;
        public static int tvConnectedRouterBody = 2131296807;
        public static int tvChannelAdvice = 2131296805;
        public static int tvTechName = 2131296859;
        public static int tvTenantName = 2131296860;
        public static int tvHomeWifiDetails = 2131296829;
        public static int tvBluetoothAlert = 2131296804;
        public static int tvRouterIp = 2131296856;
        public static int tvAppVersion = 2131296802;
        public static int lblHomeWifiConnTitle = 2131296532;
        public static int lblHomeWifiGraphsTitle = 2131296533;
        public static int tvHomeGraphSignalVal = 2131296827;
        public static int tvHomeGraphThroughputVal = 2131296828;
        public static int tvHomeGraphLatencyVal = 2131296826;
        public static int graphHomeWifiSignal = 2131296475;
        public static int graphHomeWifiThroughput = 2131296476;
        public static int graphHomeWifiLatency = 2131296474;
        public static int lblHomeGraphSignal = 2131296530;
        public static int lblHomeGraphThroughput = 2131296531;
        public static int lblHomeGraphLatency = 2131296529;
        public static int layoutNearbyList = 2131296514;
        public static int lblNearbyListTitle = 2131296542;
        public static int chipTraceYt = 2131296390;
        public static int chipTraceCf = 2131296388;
        public static int chipTraceGoogle = 2131296389;
        public static int tabHome = 2131296751;
        public static int tabWifi = 2131296755;
        public static int tabNearby = 2131296753;
        public static int tabTools = 2131296754;
        public static int layoutActiveSection = 2131296509;
        public static int layoutOtpSection = 2131296515;
        public static int tvStatus = 2131296858;
        public static int etOtp = 2131296449;
        public static int btnAllow = 2131296346;
        public static int btnStop = 2131296368;
        public static int tvTimer = 2131296861;
        public static int tvRequestCount = 2131296855;

        public static int navHomeWrap = 2131296621;
        public static int navWifiWrap = 2131296624;
        public static int navNearbyWrap = 2131296622;
        public static int navToolsWrap = 2131296623;
        public static int ivTabHome = 2131296501;
        public static int ivTabWifi = 2131296504;
        public static int ivTabNearby = 2131296502;
        public static int ivTabTools = 2131296503;
        public static int webView = 2131296886;
        public static int progressBar = 2131296674;
        public static int layoutCheckProgress = 2131296510;
        public static int progressFullCheck = 2131296675;
        public static int tvCheckStep = 2131296806;
        public static int layoutVerdict = 2131296518;
        public static int tvVerdictTag = 2131296868;
        public static int tvVerdictTitle = 2131296869;
        public static int tvVerdictDesc = 2131296865;
        public static int layoutSpeedComparison = 2131296516;
        public static int tvVerdictWifiSpeed = 2131296870;
        public static int tvVerdictWifiSpeedSub = 2131296871;
        public static int tvVerdictNetSpeed = 2131296866;
        public static int tvVerdictNetSpeedSub = 2131296867;
        public static int layoutIssuesList = 2131296511;
        public static int btnRunFullCheck = 2131296362;
        public static int btnDiagnose = 2131296351;
        public static int layoutLanDevices = 2131296512;
        public static int tvLanCountTitle = 2131296830;
        public static int tvLanScanStatus = 2131296831;
        public static int btnScanNearby = 2131296365;
        public static int btnBand24 = 2131296348;
        public static int btnBand5 = 2131296349;
        public static int btnBandAll = 2131296350;
        public static int swipeRefresh = 2131296750;
        public static int offlineContainer = 2131296641;
        public static int btnRetry = 2131296360;
        public static int btnSettings = 2131296367;
        public static int btnRunTrace = 2131296363;
        public static int etTraceHost = 2131296450;
        public static int layoutTraceHops = 2131296517;
        public static int tvTraceOutput = 2131296864;
        public static int btnScanLan = 2131296364;
        public static int btnDrawerSendIsp = 2131296356;
        public static int lblLivePingTitle = 2131296535;
        public static int lblLivePingInterval = 2131296534;
        public static int scrollLiveTerminal = 2131296698;
        public static int tvLiveTerminal = 2131296832;
        public static int btnDrawerClose = 2131296354;
        public static int tvDrawerTime = 2131296817;
        public static int tvDrawerTitle = 2131296818;
        public static int tvDrawerTag = 2131296816;
        public static int tvDrawerVerdictTitle = 2131296820;
        public static int tvDrawerVerdictDesc = 2131296819;
        public static int tvDrawerWifiSpeed = 2131296821;
        public static int tvDrawerNetSpeed = 2131296814;
        public static int tvDrawerWifiSpeedSub = 2131296822;
        public static int tvDrawerNetSpeedSub = 2131296815;
        public static int lblDrawerSpeed = 2131296524;
        public static int lblDrawerNetSpeed = 2131296523;
        public static int lblDrawerIssues = 2131296522;
        public static int lblDrawerDetails = 2131296521;
        public static int lblVerdictWifiSpeed = 2131296551;
        public static int lblVerdictNetSpeed = 2131296550;
        public static int lblDrawerWifiSpeed = 2131296525;
        public static int tvDrawerIssuesBody = 2131296813;
        public static int lblNetDetailsTitle = 2131296543;
        public static int tvNetDetailsBody = 2131296845;
        public static int tvBatteryWarning = 2131296803;
        public static int tvDrawerDetailsBody = 2131296812;
        public static int btnViewReport = 2131296373;
        public static int btnExportPdf = 2131296357;
        public static int tvDialogTitle = 2131296811;
        public static int tvDialogSubtitle = 2131296809;
        public static int tvDialogSummaryBadge = 2131296810;
        public static int tvDialogNoteLabel = 2131296808;
        public static int etDialogNote = 2131296448;
        public static int btnDialogCancel = 2131296352;
        public static int btnDialogSend = 2131296353;

        public static int btnTabHome = 2131296369;
        public static int btnTabWifi = 2131296372;
        public static int btnTabNearby = 2131296370;
        public static int btnTabTools = 2131296371;
        public static int lblWifiConnTitle = 2131296552;
        public static int lblWifiGraphsTitle = 2131296553;
        public static int tvWifiDetails = 2131296872;
        public static int tvWifiDistance = 2131296873;
        public static int graphWifiSignal = 2131296478;
        public static int graphWifiThroughput = 2131296479;
        public static int graphWifiLatency = 2131296477;
        public static int tvGraphSignalVal = 2131296824;
        public static int tvGraphThroughputVal = 2131296825;
        public static int tvGraphLatencyVal = 2131296823;
        public static int bridgeProgressBar = 2131296344;

        public static int lblGraphSignal = 2131296527;
        public static int lblGraphThroughput = 2131296528;
        public static int lblGraphLatency = 2131296526;
        public static int rootDiagContainer = 2131296687;
        public static int swipeDiagRefresh = 2131296749;
        public static int topAppBar = 2131296791;
        public static int nodeRouter = 2131296634;

        public static int btnDrawerPdf = 2131296355;
        public static int lblConflictMapTitle = 2131296519;
        public static int lblMetricSignal = 2131296541;
        public static int tvMetricSignal = 2131296843;
        public static int tvMetricSignalSub = 2131296844;
        public static int lblMetricLink = 2131296538;
        public static int tvMetricLink = 2131296837;
        public static int tvMetricLinkSub = 2131296838;
        public static int lblMetricChannel = 2131296536;
        public static int tvMetricChannel = 2131296833;
        public static int tvMetricChannelSub = 2131296834;
        public static int lblMetricPhone = 2131296539;
        public static int tvMetricPhone = 2131296839;
        public static int tvMetricPhoneSub = 2131296840;
        public static int lblMetricDns = 2131296537;
        public static int tvMetricDns = 2131296835;
        public static int tvMetricDnsSub = 2131296836;
        public static int lblMetricRouterPing = 2131296540;
        public static int tvMetricRouterPing = 2131296841;
        public static int tvMetricRouterPingSub = 2131296842;
        public static int lblRouterRecTitle = 2131296547;
        public static int lblRouterQ1 = 2131296544;
        public static int lblRouterQ2 = 2131296545;
        public static int lblRouterQ3 = 2131296546;
        public static int lblTraceTitle = 2131296549;

        public static int tvTopSsid = 2131296862;
        public static int tvTopSub = 2131296863;
        public static int btnSendToIsp = 2131296366;

        public static int btnBack = 2131296347;
        public static int layoutLivePingRows = 2131296513;
        public static int btnAddPingHost = 2131296345;

        public static int spRouterUsage = 2131296727;
        public static int spRouterDevices = 2131296725;
        public static int spRouterSize = 2131296726;

        public static int btnRouterSupport = 2131296361;
        public static int tvRouterRecResult = 2131296857;
        public static int btnRecommendRouter = 2131296359;
        public static int channelMapView = 2131296385;
        public static int btnWifiSettings = 2131296374;

        public static int btnGrantLocation = 2131296358;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131755037;
        public static int offline_title = 2131755168;
        public static int offline_desc = 2131755167;
        public static int btn_network_settings = 2131755045;
        public static int btn_retry = 2131755046;
        public static int press_again_to_exit = 2131755174;
        public static int download_started = 2131755058;
        public static int apk_download_started = 2131755036;

        // ── Linux/Router Bridge ────────────────────────────────────────
        public static int router_bridge_btn_allow = 2131755175;
        public static int router_bridge_btn_stop = 2131755176;
        public static int router_bridge_gateway_label = 2131755177;
        public static int router_bridge_otp_hint = 2131755178;
        public static int router_bridge_requests_label = 2131755179;
        public static int router_bridge_security_note = 2131755180;
        public static int router_bridge_status_connected = 2131755181;
        public static int router_bridge_status_connecting = 2131755182;
        public static int router_bridge_status_disconnected = 2131755183;
        public static int router_bridge_status_waiting = 2131755184;
        public static int router_bridge_subtitle = 2131755185;
        public static int router_bridge_timer_label = 2131755186;
        public static int router_bridge_title = 2131755187;
    }

    public static final class drawable {
        private drawable() {}
        public static int logo = 2131165352;
        public static int logo_white = 2131165353;
        public static int ic_phone = 2131165348;
        public static int ic_router = 2131165349;
        public static int ic_isp_globe = 2131165335;
        public static int ic_arrow_back = 2131165321;
        public static int status_dot_active = 2131165426;
        public static int status_dot_inactive = 2131165429;
        public static int status_dot_connecting = 2131165427;
        public static int status_dot_error = 2131165428;
        public static int ic_settings_gear = 2131165351;
        public static int ic_diag_run = 2131165333;
        public static int ic_diag_pdf = 2131165331;
        public static int ic_diag_send = 2131165334;
        public static int ic_diag_report = 2131165332;
        public static int ic_nav_home = 2131165344;
        public static int ic_nav_wifi = 2131165347;
        public static int ic_nav_nearby = 2131165345;
        public static int ic_nav_trace = 2131165346;
        public static int bg_nav_pill = 2131165307;
        public static int bg_input_rounded = 2131165306;
        public static int bg_circle_offline = 2131165305;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class color {
        private color() {}
        public static int brand_primary = 2131034149;
        public static int brand_primary_dark = 2131034150;
        public static int brand_navy = 2131034148;
        public static int brand_dark = 2131034147;
        public static int app_bg_dark = 2131034141;
        public static int diag_accent = 2131034203;
        public static int diag_accent_soft = 2131034204;
        public static int diag_bg = 2131034205;
        public static int diag_card_bg = 2131034206;
        public static int diag_card_stroke = 2131034207;
        public static int diag_nav_bg = 2131034208;
        public static int diag_ok_bg = 2131034209;
        public static int diag_ok_text = 2131034210;
        public static int diag_surface_subtle = 2131034211;
        public static int diag_text_primary = 2131034213;
        public static int diag_text_secondary = 2131034214;
        public static int diag_text_muted = 2131034212;
        public static int diag_warn_bg = 2131034215;
        public static int diag_warn_text = 2131034216;
        public static int border = 2131034146;

        public static int text_muted = 2131034900;
        public static int white = 2131034903;
    }

    public static final class style {
        private style() {}
        public static int Theme_TorvoDorPortal = 2131821169;
    }

    public static final class font {
        private font() {}
        public static int hind_siliguri = 2131230720;
        public static int hind_siliguri_bold = 2131230721;
        public static int hind_siliguri_medium = 2131230722;
        public static int hind_siliguri_regular = 2131230723;
        public static int hind_siliguri_semibold = 2131230724;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131951616;
    }
}
