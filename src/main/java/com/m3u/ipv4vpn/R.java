package com.m3u.ipv4vpn;

/**
 * Classe de recursos gerada pelo Android para o pacote com.m3u.ipv4vpn.
 */
public final class R {

    private R() {
        // Construtor privado - classe utilitária não instanciável
    }

    public static final class id {
        private id() {}
        public static int rootLayout = 2131231105;
        public static int btnActivate = 2131230825;
        public static int btnDisconnect = 2131230826;
        public static int edtDns1 = 2131230902;
        public static int edtDns2 = 2131230903;
        public static int txtStatus = 2131231222;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class color {
        private color() {}
        public static int black = 2131034145;
        public static int white = 2131035057;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        public static int img_escudo = 2131558402;
        public static int img_fundo_azul = 2131558403;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
    }

    public static final class style {
        private style() {}
        public static int Base_Theme_IPv4OnlyVPN = 2131755096;
        public static int Theme_IPv4OnlyVPN = 2131755628;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
    }
}
