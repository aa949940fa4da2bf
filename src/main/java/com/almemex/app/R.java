package com.almemex.app;

public final class R {
	private R() {}

	public static final class color {
		
		public static int atm_bg_deep = 0x7f05001d;
		
		public static int atm_bg_graphite = 0x7f05001e;
		
		public static int atm_blue = 0x7f05001f;
		
		public static int atm_blue_soft = 0x7f050020;
		
		public static int atm_bottom_nav_color = 0x7f050021;
		
		public static int atm_crimson = 0x7f050022;
		
		public static int atm_crimson_soft = 0x7f050023;
		
		public static int atm_gold = 0x7f050024;
		
		public static int atm_silver = 0x7f050025;
		
		public static int atm_stroke = 0x7f050026;
		
		public static int atm_surface = 0x7f050027;
		
		public static int atm_surface_elevated = 0x7f050028;
		
		public static int atm_text_primary = 0x7f050029;
		
		public static int atm_text_secondary = 0x7f05002a;
		
		public static int green_primary = 0x7f05006b;
		
		public static int green_primary_dark = 0x7f05006c;
		
		public static int vpn_gray = 0x7f050315;
		
		public static int vpn_green = 0x7f050316;
		
		public static int vpn_orange = 0x7f050317;

		private color() {}
	}

	public static final class dimen {
		
		public static int home_content_padding = 0x7f06009a;
		
		public static int home_crest_size = 0x7f06009b;
		
		public static int home_medallion_size = 0x7f06009c;
		
		public static int home_section_gap = 0x7f06009d;

		private dimen() {}
	}

	public static final class drawable {
		
		public static int bg_atm_auth = 0x7f070079;
		
		public static int bg_atm_city = 0x7f07007a;
		
		public static int bg_atmosphere = 0x7f07007b;
		
		public static int bg_btn_signin_red = 0x7f07007c;
		
		public static int bg_card_selected = 0x7f07007d;
		
		public static int bg_chip = 0x7f07007e;
		
		public static int bg_connect_ring_connecting = 0x7f07007f;
		
		public static int bg_connect_ring_disconnected = 0x7f070080;
		
		public static int bg_connect_ring_protected = 0x7f070081;
		
		public static int bg_family_wash = 0x7f070082;
		
		public static int bg_field_glass = 0x7f070083;
		
		public static int bg_location_pill = 0x7f070084;
		
		public static int bg_medallion_ring_connecting = 0x7f070085;
		
		public static int bg_medallion_ring_disconnected = 0x7f070086;
		
		public static int bg_medallion_ring_protected = 0x7f070087;
		
		public static int bg_mode_segment_bar = 0x7f070088;
		
		public static int bg_mode_selected = 0x7f070089;
		
		public static int bg_premium_wash = 0x7f07008a;
		
		public static int bg_radio_inner = 0x7f07008b;
		
		public static int bg_radio_outer = 0x7f07008c;
		
		public static int bg_scrim_vertical = 0x7f07008d;
		
		public static int bg_shell_atmosphere = 0x7f07008e;
		
		public static int bg_shell_layered = 0x7f07008f;
		
		public static int bg_status_dot_blue = 0x7f070090;
		
		public static int bg_status_dot_red = 0x7f070091;
		
		public static int bg_surface_card = 0x7f070092;
		
		public static int crest_family_medallion = 0x7f07009b;
		
		public static int crest_premium_gold = 0x7f07009c;
		
		public static int crest_premium_mark = 0x7f07009d;
		
		public static int crest_primary = 0x7f07009e;
		
		public static int crest_primary_mark = 0x7f07009f;
		
		public static int ic_launcher = 0x7f0700af;
		
		public static int ic_nav_family = 0x7f0700b7;
		
		public static int ic_nav_home = 0x7f0700b8;
		
		public static int ic_nav_locations = 0x7f0700b9;
		
		public static int ic_nav_premium = 0x7f0700ba;
		
		public static int ic_nav_settings = 0x7f0700bb;
		
		public static int ic_vpn = 0x7f0700bd;

		private drawable() {}
	}

	public static final class id {
		
		public static int action_account = 0x7f080033;
		
		public static int action_devices = 0x7f08003d;
		
		public static int action_family = 0x7f08003f;
		
		public static int action_settings = 0x7f080046;
		
		public static int advancedPanel = 0x7f08004b;
		
		public static int bottomNav = 0x7f080063;
		
		public static int btnAccessAction = 0x7f080068;
		
		public static int btnAction = 0x7f080069;
		
		public static int btnAdvanced = 0x7f08006a;
		
		public static int btnAltJoin = 0x7f08006b;
		
		public static int btnAltRegister = 0x7f08006c;
		
		public static int btnCheckUpdates = 0x7f08006d;
		
		public static int btnConnect = 0x7f08006e;
		
		public static int btnDevices = 0x7f08006f;
		
		public static int btnInvite = 0x7f080070;
		
		public static int btnInvites = 0x7f080071;
		
		public static int btnLocationsAccessAction = 0x7f080072;
		
		public static int btnLogout = 0x7f080073;
		
		public static int btnModeAlways = 0x7f080074;
		
		public static int btnModeManual = 0x7f080075;
		
		public static int btnModeSmart = 0x7f080076;
		
		public static int btnOpenWebsite = 0x7f080077;
		
		public static int btnSaveSettings = 0x7f080078;
		
		public static int btnShareAlmeMex = 0x7f080079;
		
		public static int btnTopSettings = 0x7f08007a;
		
		public static int cardRoot = 0x7f08007f;
		
		public static int cbEasy = 0x7f080081;
		
		public static int cbMobile = 0x7f080082;
		
		public static int chipDns = 0x7f08008d;
		
		public static int chipIpv6 = 0x7f08008e;
		
		public static int chipKill = 0x7f08008f;
		
		public static int etApiUrl = 0x7f0800d3;
		
		public static int etEmail = 0x7f0800d4;
		
		public static int etInvite = 0x7f0800d5;
		
		public static int etPassword = 0x7f0800d6;
		
		public static int etTrustedSsids = 0x7f0800d7;
		
		public static int fragmentContainer = 0x7f0800e9;
		
		public static int imgCrest = 0x7f080102;
		
		public static int launchMenuPanel = 0x7f08010f;
		
		public static int locationPill = 0x7f080119;
		
		public static int locationsStatusPanel = 0x7f08011a;
		
		public static int medallion = 0x7f080135;
		
		public static int membersContainer = 0x7f080136;
		
		public static int nav_family = 0x7f080159;
		
		public static int nav_home = 0x7f08015a;
		
		public static int nav_locations = 0x7f08015b;
		
		public static int nav_premium = 0x7f08015c;
		
		public static int nav_settings = 0x7f08015d;
		
		public static int panelCredentials = 0x7f080185;
		
		public static int pbLogin = 0x7f08018e;
		
		public static int radioInner = 0x7f080199;
		
		public static int radioOuter = 0x7f08019a;
		
		public static int rbJoin = 0x7f08019c;
		
		public static int rbLangEnglish = 0x7f08019d;
		
		public static int rbLangRussian = 0x7f08019e;
		
		public static int rbLangSystem = 0x7f08019f;
		
		public static int rbLogin = 0x7f0801a0;
		
		public static int rbRegister = 0x7f0801a1;
		
		public static int rgLanguage = 0x7f0801a5;
		
		public static int rgMode = 0x7f0801a6;
		
		public static int rvServers = 0x7f0801ad;
		
		public static int statusDot = 0x7f0801e6;
		
		public static int thematicWash = 0x7f08020a;
		
		public static int topBar = 0x7f080211;
		
		public static int tvAccessDetail = 0x7f08021f;
		
		public static int tvAccessStatus = 0x7f080220;
		
		public static int tvAccountLine = 0x7f080221;
		
		public static int tvAppVersion = 0x7f080222;
		
		public static int tvAuthModeHint = 0x7f080223;
		
		public static int tvAuthModeTitle = 0x7f080224;
		
		public static int tvDeviceGate = 0x7f080225;
		
		public static int tvDns = 0x7f080226;
		
		public static int tvDuration = 0x7f080227;
		
		public static int tvFamilyEmpty = 0x7f080228;
		
		public static int tvHint = 0x7f080229;
		
		public static int tvIpv6 = 0x7f08022a;
		
		public static int tvKill = 0x7f08022b;
		
		public static int tvLocation = 0x7f08022c;
		
		public static int tvLocationsStatus = 0x7f08022d;
		
		public static int tvLocationsStatusDetail = 0x7f08022e;
		
		public static int tvMessage = 0x7f08022f;
		
		public static int tvSelectedLocation = 0x7f080230;
		
		public static int tvServerMeta = 0x7f080231;
		
		public static int tvServerName = 0x7f080232;
		
		public static int tvServerTags = 0x7f080233;
		
		public static int tvSignedInEmail = 0x7f080234;
		
		public static int tvStatus = 0x7f080235;
		
		public static int tvStatusSub = 0x7f080236;
		
		public static int tvTitle = 0x7f080237;

		private id() {}
	}

	public static final class layout {
		
		public static int activity_login = 0x7f0b001c;
		
		public static int activity_main = 0x7f0b001d;
		
		public static int fragment_family = 0x7f0b002e;
		
		public static int fragment_home = 0x7f0b002f;
		
		public static int fragment_locations = 0x7f0b0030;
		
		public static int fragment_premium = 0x7f0b0031;
		
		public static int fragment_settings = 0x7f0b0032;
		
		public static int include_top_bar = 0x7f0b0035;
		
		public static int item_server = 0x7f0b0036;

		private layout() {}
	}

	public static final class menu {
		
		public static int menu_bottom_nav = 0x7f0d0000;
		
		public static int menu_main = 0x7f0d0001;

		private menu() {}
	}

	public static final class string {
		
		public static int access_action_get_premium = 0x7f0f001b;
		
		public static int access_expired_hint = 0x7f0f001c;
		
		public static int access_expires_at = 0x7f0f001d;
		
		public static int access_free_hint = 0x7f0f001e;
		
		public static int access_status_expired = 0x7f0f001f;
		
		public static int access_status_free = 0x7f0f0020;
		
		public static int access_status_loading = 0x7f0f0021;
		
		public static int access_status_premium = 0x7f0f0022;
		
		public static int access_status_trial = 0x7f0f0023;
		
		public static int access_status_unknown = 0x7f0f0024;
		
		public static int access_traffic_remaining_gb = 0x7f0f0025;
		
		public static int access_trial_ended_at = 0x7f0f0026;
		
		public static int access_trial_ends_at = 0x7f0f0027;
		
		public static int action_connect = 0x7f0f0028;
		
		public static int action_disconnect = 0x7f0f0029;
		
		public static int action_join = 0x7f0f002a;
		
		public static int action_login = 0x7f0f002b;
		
		public static int action_logout = 0x7f0f002c;
		
		public static int action_register = 0x7f0f002d;
		
		public static int activate_test = 0x7f0f002e;
		
		public static int activate_test_done = 0x7f0f002f;
		
		public static int always_on_explain = 0x7f0f0030;
		
		public static int always_on_open_settings = 0x7f0f0031;
		
		public static int app_name = 0x7f0f0033;
		
		public static int app_name_brand = 0x7f0f0034;
		
		public static int auth_create_account = 0x7f0f0036;
		
		public static int auth_have_account = 0x7f0f0037;
		
		public static int auth_hint_join = 0x7f0f0038;
		
		public static int auth_hint_login = 0x7f0f0039;
		
		public static int auth_hint_register = 0x7f0f003a;
		
		public static int auth_join_family = 0x7f0f003b;
		
		public static int auth_join_family_title = 0x7f0f003c;
		
		public static int auth_need_register = 0x7f0f003d;
		
		public static int auth_sign_in = 0x7f0f003e;
		
		public static int cancel = 0x7f0f004c;
		
		public static int chip_dns = 0x7f0f0050;
		
		public static int chip_ipv6 = 0x7f0f0051;
		
		public static int chip_kill_switch = 0x7f0f0052;
		
		public static int chip_off = 0x7f0f0053;
		
		public static int chip_on = 0x7f0f0054;
		
		public static int close = 0x7f0f0056;
		
		public static int confirm_revoke_device = 0x7f0f0057;
		
		public static int device_revoke = 0x7f0f0058;
		
		public static int device_revoked = 0x7f0f0059;
		
		public static int devices_empty = 0x7f0f005a;
		
		public static int easy_mode = 0x7f0f005b;
		
		public static int error_connect_failed = 0x7f0f005d;
		
		public static int error_device_blocked = 0x7f0f005e;
		
		public static int error_device_gate_home = 0x7f0f005f;
		
		public static int error_device_limit = 0x7f0f0060;
		
		public static int error_device_limit_account_ok = 0x7f0f0061;
		
		public static int error_device_revoked = 0x7f0f0062;
		
		public static int error_email_invalid = 0x7f0f0063;
		
		public static int error_email_local_dot = 0x7f0f0064;
		
		public static int error_email_trailing_dot = 0x7f0f0065;
		
		public static int error_enter_credentials = 0x7f0f0066;
		
		public static int error_enter_invite = 0x7f0f0067;
		
		public static int error_entitlement_required = 0x7f0f0068;
		
		public static int error_invalid_credentials = 0x7f0f006a;
		
		public static int error_network = 0x7f0f006b;
		
		public static int error_no_local_device = 0x7f0f006c;
		
		public static int error_no_wg_key = 0x7f0f006d;
		
		public static int error_premium_required = 0x7f0f006e;
		
		public static int error_session_expired = 0x7f0f006f;
		
		public static int error_vpn_permission_denied = 0x7f0f0070;
		
		public static int error_vpn_permission_required = 0x7f0f0071;
		
		public static int family_default_label = 0x7f0f0075;
		
		public static int family_empty = 0x7f0f0076;
		
		public static int family_invite = 0x7f0f0077;
		
		public static int family_invite_cancel = 0x7f0f0078;
		
		public static int family_invite_created = 0x7f0f0079;
		
		public static int family_invite_label_hint = 0x7f0f007a;
		
		public static int family_invites = 0x7f0f007b;
		
		public static int family_invites_empty = 0x7f0f007c;
		
		public static int family_member_removed = 0x7f0f007d;
		
		public static int family_members = 0x7f0f007e;
		
		public static int family_remove_member = 0x7f0f007f;
		
		public static int family_share = 0x7f0f0080;
		
		public static int family_subtitle = 0x7f0f0081;
		
		public static int family_suffix = 0x7f0f0082;
		
		public static int grant = 0x7f0f0083;
		
		public static int hint_email = 0x7f0f0085;
		
		public static int hint_invite = 0x7f0f0086;
		
		public static int hint_invite_long = 0x7f0f0087;
		
		public static int hint_password = 0x7f0f0088;
		
		public static int label_mode = 0x7f0f008b;
		
		public static int label_server = 0x7f0f008c;
		
		public static int location_amsterdam = 0x7f0f008d;
		
		public static int locations_auth_required = 0x7f0f008e;
		
		public static int locations_entitlement_required = 0x7f0f008f;
		
		public static int locations_load_error = 0x7f0f0090;
		
		public static int locations_selected = 0x7f0f0091;
		
		public static int locations_subtitle = 0x7f0f0092;
		
		public static int locations_subtitle_hub = 0x7f0f0093;
		
		public static int menu_account = 0x7f0f00ba;
		
		public static int menu_devices = 0x7f0f00bb;
		
		public static int menu_family = 0x7f0f00bc;
		
		public static int menu_settings = 0x7f0f00bd;
		
		public static int mode_always = 0x7f0f00be;
		
		public static int mode_always_short = 0x7f0f00bf;
		
		public static int mode_hint = 0x7f0f00c0;
		
		public static int mode_join = 0x7f0f00c1;
		
		public static int mode_login = 0x7f0f00c2;
		
		public static int mode_manual = 0x7f0f00c3;
		
		public static int mode_manual_short = 0x7f0f00c4;
		
		public static int mode_register = 0x7f0f00c5;
		
		public static int mode_smart = 0x7f0f00c6;
		
		public static int mode_smart_short = 0x7f0f00c7;
		
		public static int nav_family = 0x7f0f0106;
		
		public static int nav_home = 0x7f0f0107;
		
		public static int nav_locations = 0x7f0f0108;
		
		public static int nav_premium = 0x7f0f0109;
		
		public static int nav_settings = 0x7f0f010a;
		
		public static int notif_channel = 0x7f0f010b;
		
		public static int notif_vpn_active = 0x7f0f010c;
		
		public static int notif_watchdog_active = 0x7f0f010d;
		
		public static int ok = 0x7f0f010e;
		
		public static int premium_active = 0x7f0f0114;
		
		public static int premium_benefit_devices = 0x7f0f0115;
		
		public static int premium_benefit_family = 0x7f0f0116;
		
		public static int premium_benefit_hubs = 0x7f0f0117;
		
		public static int premium_benefits_title = 0x7f0f0118;
		
		public static int premium_body = 0x7f0f0119;
		
		public static int premium_inactive = 0x7f0f011a;
		
		public static int premium_subtitle = 0x7f0f011b;
		
		public static int premium_title = 0x7f0f011c;
		
		public static int server_auto = 0x7f0f0121;
		
		public static int server_auto_long = 0x7f0f0122;
		
		public static int server_auto_sub = 0x7f0f0123;
		
		public static int server_nl_hub = 0x7f0f0124;
		
		public static int server_recommended = 0x7f0f0125;
		
		public static int server_tags_capacity = 0x7f0f0126;
		
		public static int server_tags_perf = 0x7f0f0127;
		
		public static int settings_access_title = 0x7f0f0128;
		
		public static int settings_account_unknown = 0x7f0f0129;
		
		public static int settings_advanced = 0x7f0f012a;
		
		public static int settings_api_url = 0x7f0f012b;
		
		public static int settings_app_version = 0x7f0f012c;
		
		public static int settings_check_updates = 0x7f0f012d;
		
		public static int settings_language = 0x7f0f012e;
		
		public static int settings_language_english = 0x7f0f012f;
		
		public static int settings_language_restart_hint = 0x7f0f0130;
		
		public static int settings_language_russian = 0x7f0f0131;
		
		public static int settings_language_system = 0x7f0f0132;
		
		public static int settings_mobile = 0x7f0f0133;
		
		public static int settings_open_website = 0x7f0f0134;
		
		public static int settings_save = 0x7f0f0135;
		
		public static int settings_saved = 0x7f0f0136;
		
		public static int settings_share_atm_vpn = 0x7f0f0137;
		
		public static int settings_share_text = 0x7f0f0138;
		
		public static int settings_signed_in_as = 0x7f0f0139;
		
		public static int settings_subtitle = 0x7f0f013a;
		
		public static int settings_trusted_ssids = 0x7f0f013b;
		
		public static int settings_updates_disabled = 0x7f0f013c;
		
		public static int smart_permission = 0x7f0f013f;
		
		public static int status_always_on = 0x7f0f0140;
		
		public static int status_always_on_not_protected = 0x7f0f0141;
		
		public static int status_connected = 0x7f0f0143;
		
		public static int status_connecting = 0x7f0f0144;
		
		public static int status_connecting_sub = 0x7f0f0145;
		
		public static int status_disconnected = 0x7f0f0146;
		
		public static int status_encrypted = 0x7f0f0147;
		
		public static int status_not_encrypted = 0x7f0f0148;
		
		public static int status_not_protected = 0x7f0f0149;
		
		public static int status_smart_not_protected = 0x7f0f014a;
		
		public static int unknown_error = 0x7f0f014b;
		
		public static int update_action = 0x7f0f014c;
		
		public static int update_allow_unknown_sources = 0x7f0f014d;
		
		public static int update_available_title = 0x7f0f014e;
		
		public static int update_channel_name = 0x7f0f014f;
		
		public static int update_check_busy = 0x7f0f0150;
		
		public static int update_continue = 0x7f0f0151;
		
		public static int update_downloading_body = 0x7f0f0152;
		
		public static int update_downloading_title = 0x7f0f0153;
		
		public static int update_failed = 0x7f0f0154;
		
		public static int update_later = 0x7f0f0155;
		
		public static int update_no_silent_note = 0x7f0f0156;
		
		public static int update_notif_body = 0x7f0f0157;
		
		public static int update_open_settings = 0x7f0f0158;
		
		public static int update_title = 0x7f0f0159;
		
		public static int update_vpn_warning_body = 0x7f0f015a;
		
		public static int update_vpn_warning_title = 0x7f0f015b;
		
		public static int toast_invite_cancelled = 0x7f0f015c;

		private string() {}
	}

	public static final class style {
		
		public static int Theme_AlmeMex = 0x7f100221;
		
		public static int Widget_AlmeMex_ModeChip = 0x7f100330;

		private style() {}
	}

	public static final class xml {
		
		public static int locales_config = 0x7f120000;
		
		public static int update_file_paths = 0x7f120001;

		private xml() {}
	}
}
