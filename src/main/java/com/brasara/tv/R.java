package com.brasara.tv;

public final class R {
    private R() {}

    public static final class drawable {
        public static int slate_background = 2131034207;
        public static int brasara_logo = 2131034194;
        public static int banner = 2131034112;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131558400;
        public static int brand_wordmark = 2131558401;
        public static int status_connecting = 2131558464;
        public static int status_reconnecting = 2131558469;
        public static int status_reconnecting_now = 2131558470;
        public static int status_off_air = 2131558466;
        public static int status_waiting_network = 2131558471;
        public static int status_not_configured = 2131558465;
        public static int status_pairing = 2131558467;
        public static int status_pairing_unreachable = 2131558468;
        public static int reason_decoder = 2131558455;
        public static int reason_network = 2131558458;
        public static int reason_bad_stream = 2131558454;
        public static int reason_http = 2131558457;
        public static int reason_ended = 2131558456;
        public static int reason_url_rejected = 2131558462;
        public static int reason_stalled = 2131558460;
        public static int reason_off_air = 2131558459;
        public static int reason_unknown = 2131558461;
        private string() {}
    }

    public static final class color {
        public static int g1_background = 2130903049;
        public static int g1_blue = 2130903050;
        public static int g1_blue_dark = 2130903051;
        public static int g1_text = 2130903053;
        public static int g1_text_muted = 2130903054;
        public static int g1_icon_background = 2130903052;
        private color() {}
    }

    public static final class id {
        public static int player_view = 2131165305;
        public static int spinner = 2131165312;
        public static int reason_text = 2131165307;
        public static int status_text = 2131165313;
        public static int pairing_code = 2131165304;
        public static int debug_text = 2131165229;
        public static int intro_view = 2131165290;
        public static int slate = 2131165310;
        public static int intro_cover = 2131165289;
        private id() {}
    }

    public static final class layout {
        public static int activity_player = 2131296257;
        public static int activity_intro = 2131296256;
        private layout() {}
    }

    public static final class raw {
        public static int brasara_intro = 2131492864;
        private raw() {}
    }

    public static final class style {
        public static int Theme_Brasara_Intro = 2131623974;
        public static int Theme_Brasara = 2131623973;
        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher_foreground = 2131361793;
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361794;
        private mipmap() {}
    }

    public static final class xml {
        public static int network_security_config = 2131755008;
        private xml() {}
    }
}
