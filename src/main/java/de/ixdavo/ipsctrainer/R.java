package de.ixdavo.ipsctrainer;

public final class R {
    public static final class drawable {
        public static final int scoring_target=0x7f010000;
        public static final int splash_logo=0x7f010001;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f020000;
        public static final int ic_launcher_round=0x7f020001;
    }
    public static final class raw {
        public static final int alpha=0x7f030000;
        public static final int alpha_charlie=0x7f030001;
        public static final int alpha_delta=0x7f030002;
        public static final int bestes_ergebnis=0x7f030003;
        public static final int charlie=0x7f030004;
        public static final int charlie_delta=0x7f030005;
        public static final int delta=0x7f030006;
        public static final int double_alpha=0x7f030007;
        public static final int double_charlie=0x7f030008;
        public static final int double_delta=0x7f03000e;
        public static final int full_house=0x7f03000f;
        public static final int miss=0x7f030009;
        public static final int no_shoot=0x7f03000a;
        public static final int procedural=0x7f03000b;
        public static final int wertung_geloescht=0x7f03000c;
    }
    public static final class style {
        public static final int AppTheme=0x7f040000;
    }
    public static final class xml {
        public static final int file_paths=0x7f050000;
    }
}
