package ru.zenvonex.prohodnaya;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int app_icon = 2131165303;
        public static int face_guide = 2131165319;
        public static int gear = 2131165320;
    }

    public static final class id {
        private id() {}

        public static int choose_btn = 2131230833;
        public static int chosen = 2131230834;
        public static int exit_btn = 2131230904;
        public static int face_guide = 2131230907;
        public static int hint = 2131230939;
        public static int login = 2131230970;
        public static int login_box = 2131230971;
        public static int login_btn = 2131230972;
        public static int nfc_on = 2131231043;
        public static int password = 2131231078;
        public static int settings_btn = 2131231125;
        public static int viewfinder = 2131231225;
        public static int viewfinder_box = 2131231226;
        public static int web = 2131231229;
        public static int write_box = 2131231237;
        public static int write_btn = 2131231238;
    }

    public static final class layout {
        private layout() {}

        public static int screen = 2131427431;
        public static int settings = 2131427435;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
        public static int back = 2131623966;
        public static int cancel = 2131623980;
        public static int card_write = 2131623981;
        public static int card_written = 2131623982;
        public static int choose_employee = 2131623986;
        public static int exit = 2131623990;
        public static int login_about = 2131623997;
        public static int login_do = 2131623998;
        public static int login_hint = 2131623999;
        public static int nfc_about = 2131624100;
        public static int nfc_enable = 2131624101;
        public static int no_nfc = 2131624102;
        public static int nobody_chosen = 2131624103;
        public static int password_hint = 2131624104;
        public static int settings = 2131624114;
        public static int tap_card = 2131624118;
        public static int tap_card_for = 2131624119;
        public static int who_gets_tag = 2131624120;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131689483;
    }
}
