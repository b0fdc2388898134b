package org.telbenor.notificationreader;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int black = 0x7f050021;
        public static int heading_blue = 0x7f05005e;
        public static int purple_200 = 0x7f0504a9;
        public static int purple_500 = 0x7f0504aa;
        public static int purple_700 = 0x7f0504ab;
        public static int teal_200 = 0x7f0504b8;
        public static int teal_700 = 0x7f0504b9;
        public static int white = 0x7f0504bc;
    }
    public static final class drawable {
        private drawable() {}
        public static int baseline_circle_notifications_24 = 0x7f07007a;
        public static int ic_launcher_background = 0x7f070092;
        public static int ic_launcher_foreground = 0x7f070093;
        public static int notification_reader_background = 0x7f0700e1;
    }
    public static final class id {
        private id() {}
        public static int about = 0x7f08000e;
        public static int apkImageView = 0x7f08004b;
        public static int apkTextView1 = 0x7f08004c;
        public static int apkTextView2 = 0x7f08004d;
        public static int appsViewLayout = 0x7f08004e;
        public static int backup = 0x7f080056;
        public static int beingChargedNo = 0x7f08005b;
        public static int beingChargedYes = 0x7f08005c;
        public static int cancelButton = 0x7f080061;
        public static int credits = 0x7f08007d;
        public static int doneButton = 0x7f080093;
        public static int enableButton = 0x7f0800a3;
        public static int exit = 0x7f0800a9;
        public static int headsetConnectedNo = 0x7f0800c5;
        public static int headsetConnectedYes = 0x7f0800c6;
        public static int ignorePeriodSpinner = 0x7f0800d0;
        public static int mediaDuck = 0x7f0800ff;
        public static int mediaKeepPlaying = 0x7f080100;
        public static int mediaPause = 0x7f080101;
        public static int mediaPlaybackRadioGroup = 0x7f080102;
        public static int okButton = 0x7f080134;
        public static int onlySpeakWhenHeadsetConnectedRadioGroup = 0x7f080136;
        public static int onlySpeakWhenNotBeingChargedRadioGroup = 0x7f080137;
        public static int onlySpeakWhenScreenLockedRadioGroup = 0x7f080138;
        public static int optimise = 0x7f080147;
        public static int optimiseTextView = 0x7f080148;
        public static int recyclerview = 0x7f080160;
        public static int restore = 0x7f080162;
        public static int row_container = 0x7f080169;
        public static int screenLockedNo = 0x7f080170;
        public static int screenLockedYes = 0x7f080171;
        public static int settings = 0x7f080184;
        public static int setup = 0x7f080185;
        public static int startupScreenCheckbox = 0x7f0801a0;
        public static int startupScreenTextView = 0x7f0801a1;
        public static int stopSpeechByPalmingNo = 0x7f0801a5;
        public static int stopSpeechByPalmingRadioGroup = 0x7f0801a6;
        public static int stopSpeechByPalmingYes = 0x7f0801a7;
        public static int ttsEngineSpinner = 0x7f0801dc;
        public static int wakeNo = 0x7f0801e9;
        public static int wakeScreenRadioGroup = 0x7f0801ea;
        public static int wakeYes = 0x7f0801eb;
    }
    public static final class layout {
        private layout() {}
        public static int optimise_settings_layout = 0x7f0b0067;
        public static int options_layout = 0x7f0b0068;
        public static int packages_recyclerview_layout = 0x7f0b0069;
        public static int recyclerview_row = 0x7f0b006a;
        public static int simple_dropdown_item_1line_18sp = 0x7f0b006e;
        public static int startup_screen_layout = 0x7f0b006f;
    }
    public static final class menu {
        private menu() {}
        public static int menu = 0x7f0d0000;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
        public static int notification_reader = 0x7f0e0002;
        public static int notification_reader_foreground = 0x7f0e0003;
        public static int notification_reader_round = 0x7f0e0004;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001c;
    }
    public static final class style {
        private style() {}
        public static int Theme_NotificationReader = 0x7f110274;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
    }
}
