package niveau.tanu.android;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int acier=0x7f020000;
        public static final int bulle_air_0=0x7f020001;
        public static final int bulle_air_h=0x7f020002;
        public static final int bulle_air_v=0x7f020003;
        public static final int grille_h=0x7f020004;
        public static final int grille_s=0x7f020005;
        public static final int ic_lock=0x7f020006;
        public static final int ic_menu_info=0x7f020007;
        public static final int ic_menu_mylocation=0x7f020008;
        public static final int ic_silent=0x7f020009;
        public static final int ic_silent_off=0x7f02000a;
        public static final int ic_unlock=0x7f02000b;
        public static final int icon=0x7f02000c;
        public static final int niveau_h=0x7f02000d;
        public static final int niveau_s=0x7f02000e;
    }
    public static final class id {
        public static final int ScrollView01=0x7f050000;
        public static final int TextViewInfo=0x7f050001;
        public static final int TextView03=0x7f050002;
    }
    public static final class layout {
        public static final int info=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int bouton_etalonner=0x7f040001;
        public static final int bouton_tare=0x7f040002;
        public static final int bouton_raz=0x7f040003;
        public static final int bouton_info=0x7f040004;
        public static final int info_titre=0x7f040005;
        public static final int info_version=0x7f040006;
        public static final int info_text=0x7f040007;
    }
}
