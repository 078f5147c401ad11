package org.telbenor.wearlogger;

public final class R {
	private R(){}

	public static final class array {
		public static int android_wear_capabilities = 0x7f030000;

		private array(){}
	}

	public static final class color {
		public static int colorAccent = 0x7f06002b;
		public static int colorPrimary = 0x7f06002c;
		public static int colorPrimaryDark = 0x7f06002d;
		public static int heading_blue = 0x7f060041;

		private color(){}
	}

	public static final class dimen {
		public static int activity_horizontal_margin = 0x7f070051;
		public static int activity_vertical_margin = 0x7f070052;
		public static int margin_medium = 0x7f070063;

		private dimen(){}
	}

	public static final class drawable {
		public static int btn_strava_connectwith_light = 0x7f080057;
		public static int google_fit_notification_icon = 0x7f08006b;
		public static int new_wearlogger_icon_512x512_wl = 0x7f080074;
		public static int wear_logger_notification_icon = 0x7f080085;
		public static int wearlogger = 0x7f080086;
		public static int wl_background = 0x7f080087;

		private drawable(){}
	}

	public static final class id {
		public static int accuracyFilterEditText = 0x7f09002c;
		public static int action_GFit = 0x7f090030;
		public static int action_Garmin = 0x7f090031;
		public static int action_Health_Connect = 0x7f090032;
		public static int action_Strava = 0x7f090033;
		public static int action_about = 0x7f090034;
		public static int action_clear_screen = 0x7f09003c;
		public static int action_connect_with_Strava = 0x7f09003d;
		public static int action_delete_data = 0x7f090040;
		public static int action_delete_garmin = 0x7f090041;
		public static int action_delete_health_connect = 0x7f090042;
		public static int action_delete_strava = 0x7f090043;
		public static int action_edit_data = 0x7f090045;
		public static int action_get_health_connect_permissions = 0x7f090046;
		public static int action_help = 0x7f090047;
		public static int action_insert_data = 0x7f090049;
		public static int action_insert_garmin = 0x7f09004a;
		public static int action_insert_health_connect = 0x7f09004b;
		public static int action_insert_strava = 0x7f09004c;
		public static int action_manage_data_files = 0x7f09004d;
		public static int action_options = 0x7f090053;
		public static int action_pair_chest_strap = 0x7f090054;
		public static int action_reset_strava = 0x7f090055;
		public static int action_view_on_strava = 0x7f090057;
		public static int action_write_csv_file = 0x7f090058;
		public static int action_write_gpx_file = 0x7f090059;
		public static int action_write_tcx_file = 0x7f09005a;
		public static int addButton = 0x7f09005e;
		public static int addHCButton = 0x7f09005f;
		public static int ageEntry = 0x7f090062;
		public static int allowButton = 0x7f090066;
		public static int alwaysOn = 0x7f090068;
		public static int ambient_1 = 0x7f090069;
		public static int ambient_2 = 0x7f09006a;
		public static int autoGFit = 0x7f090075;
		public static int autoHealthConnect = 0x7f090076;
		public static int autoLockNo = 0x7f090077;
		public static int autoLockYes = 0x7f090078;
		public static int autoPauseNo = 0x7f090079;
		public static int autoPauseSpeedEditText = 0x7f09007a;
		public static int autoPauseSpeedTextView = 0x7f09007b;
		public static int autoPauseTimeInSecondsEditText = 0x7f09007c;
		public static int autoPauseTimeInSecondsTextView = 0x7f09007d;
		public static int autoPauseYes = 0x7f09007e;
		public static int autoStartNo = 0x7f09007f;
		public static int autoStartYes = 0x7f090080;
		public static int autoStrava = 0x7f090081;
		public static int bottomDisplay = 0x7f090089;
		public static int buttonLayout = 0x7f09008e;
		public static int cancelButton = 0x7f090092;
		public static int chestStrapHRM = 0x7f09009b;
		public static int continueButton = 0x7f0900a3;
		public static int copyButton = 0x7f0900a5;
		public static int debugOff = 0x7f0900ab;
		public static int debugOn = 0x7f0900ac;
		public static int defaultTimeNo = 0x7f0900b0;
		public static int defaultTimeYes = 0x7f0900b1;
		public static int deleteButton = 0x7f0900b3;
		public static int deleteDataLayout = 0x7f0900b4;
		public static int deviceListLayout = 0x7f0900b7;
		public static int devicesListView = 0x7f0900b8;
		public static int directoryListLayout = 0x7f0900bc;
		public static int directoryListView = 0x7f0900bd;
		public static int disableGnssFullTracking = 0x7f0900be;
		public static int disableGpsTracking = 0x7f0900bf;
		public static int disableHrMonitor = 0x7f0900c1;
		public static int discard = 0x7f0900c5;
		public static int displayListView = 0x7f0900c6;
		public static int displayModeText = 0x7f0900c7;
		public static int distanceGFitEditText = 0x7f0900c8;
		public static int distanceGFitTextView = 0x7f0900c9;
		public static int distanceSteps = 0x7f0900ca;
		public static int distanceText = 0x7f0900cb;
		public static int doneButton = 0x7f0900cc;
		public static int editTextActivityName = 0x7f0900d9;
		public static int enableGnssFullTracking = 0x7f0900dc;
		public static int enableGpsTracking = 0x7f0900dd;
		public static int enableHrMonitor = 0x7f0900de;
		public static int fromDatePicker = 0x7f0900e5;
		public static int gpsSamplingRateEditText = 0x7f0900e8;
		public static int healthConnectRationaleTextView = 0x7f0900ee;
		public static int heartPointsGFitEditText = 0x7f0900ef;
		public static int heightEntry = 0x7f0900f0;
		public static int heightEntryText = 0x7f0900f1;
		public static int helpTextView = 0x7f0900f2;
		public static int imperial = 0x7f090100;
		public static int keep = 0x7f090107;
		public static int lapDistanceEditText = 0x7f090108;
		public static int lapDistanceTextView = 0x7f090109;
		public static int main_activity_view = 0x7f090113;
		public static int manualGFit = 0x7f090114;
		public static int manualHealthConnect = 0x7f090115;
		public static int manualStrava = 0x7f090116;
		public static int menuFiles = 0x7f090119;
		public static int menuGFit = 0x7f09011a;
		public static int menuGarmin = 0x7f09011b;
		public static int menuHealthConnect = 0x7f09011c;
		public static int menuOther = 0x7f09011d;
		public static int menuStrava = 0x7f09011e;
		public static int metric = 0x7f090120;
		public static int middleDisplay = 0x7f090122;
		public static int newVersionHeader = 0x7f090128;
		public static int newVersionTextView = 0x7f090129;
		public static int nonGpsSamplingRateEditText = 0x7f09012b;
		public static int okButton = 0x7f090133;
		public static int paceSmoothingEditText = 0x7f090137;
		public static int pedometerSteps = 0x7f09013e;
		public static int radioGroup0 = 0x7f090145;
		public static int radioGroup1 = 0x7f090146;
		public static int radioGroup10 = 0x7f090147;
		public static int radioGroup12 = 0x7f090148;
		public static int radioGroup13 = 0x7f090149;
		public static int radioGroup14 = 0x7f09014a;
		public static int radioGroup15 = 0x7f09014b;
		public static int radioGroup17 = 0x7f09014c;
		public static int radioGroup18 = 0x7f09014d;
		public static int radioGroup19 = 0x7f09014e;
		public static int radioGroup2 = 0x7f09014f;
		public static int radioGroup20 = 0x7f090150;
		public static int radioGroup3 = 0x7f090151;
		public static int radioGroup4 = 0x7f090152;
		public static int radioGroup5 = 0x7f090153;
		public static int radioGroup6 = 0x7f090154;
		public static int radioGroup7 = 0x7f090155;
		public static int radioGroup8 = 0x7f090156;
		public static int scanButton = 0x7f09015e;
		public static int selectAllButton = 0x7f09016d;
		public static int sign_in_button = 0x7f090175;
		public static int spinnerActivityType = 0x7f09017b;
		public static int spinnerFileName = 0x7f09017c;
		public static int stepsGFitEditText = 0x7f09018c;
		public static int stepsText = 0x7f09018d;
		public static int text1a = 0x7f0901a1;
		public static int text1b = 0x7f0901a2;
		public static int text2 = 0x7f0901a3;
		public static int text3 = 0x7f0901a4;
		public static int text4 = 0x7f0901a5;
		public static int text5 = 0x7f0901a6;
		public static int text6 = 0x7f0901a7;
		public static int textview = 0x7f0901aa;
		public static int toDatePicker = 0x7f0901af;
		public static int topDisplay = 0x7f0901b2;
		public static int unlockMethodExplanation = 0x7f0901b9;
		public static int useButton = 0x7f0901bb;
		public static int vibrateOnLapsNoVibrationOrSpeech = 0x7f0901be;
		public static int vibrateOnLapsSpeakOnly = 0x7f0901bf;
		public static int vibrateOnLapsVibrateAndSpeak = 0x7f0901c0;
		public static int vibrateOnLapsVibrateOnly = 0x7f0901c1;
		public static int vibrationLengthEditText = 0x7f0901c2;
		public static int vibrationLengthTextView = 0x7f0901c3;
		public static int watchHRM = 0x7f0901cb;
		public static int write_Files = 0x7f0901d2;

		private id(){}
	}

	public static final class layout {
		public static int activity_main = 0x7f0c001c;
		public static int bt_le_devices_layout = 0x7f0c001d;
		public static int delete_data_layout = 0x7f0c001f;
		public static int directory_list_layout = 0x7f0c0020;
		public static int edit_google_fit_layout = 0x7f0c0021;
		public static int health_connect_rationale_layout = 0x7f0c0022;
		public static int help_text_layout = 0x7f0c0023;
		public static int initial_googlesignin_layout = 0x7f0c0026;
		public static int new_version_message_layout = 0x7f0c0027;
		public static int options_layout = 0x7f0c002e;
		public static int simple_dropdown_item_1line_18sp = 0x7f0c0032;
		public static int simple_list_item_multiple_choice_18sp = 0x7f0c0033;

		private layout(){}
	}

	public static final class menu {
		public static int main = 0x7f0d0000;

		private menu(){}
	}

	public static final class mipmap {
		public static int wl = 0x7f0e0000;
		public static int wl_foreground = 0x7f0e0001;
		public static int wl_round = 0x7f0e0002;

		private mipmap(){}
	}

	public static final class raw {
		public static int android_wear_micro_apk = 0x7f0f0000;

		private raw(){}
	}

	public static final class string {
		public static int app_name = 0x7f10001c;
		public static int text_with_links = 0x7f100038;
		public static int text_with_links_2 = 0x7f100039;

		private string(){}
	}

	public static final class style {
		public static int AppTheme = 0x7f110005;

		private style(){}
	}

	public static final class xml {
		public static int android_wear_micro_apk = 0x7f130000;
		public static int file_paths = 0x7f130001;

		private xml(){}
	}
}
