package com.midavo.nurav.apksharf;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int default_color=0x7f040001;
        public static final int pressed_color=0x7f040000;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int selector=0x7f020001;
    }
    public static final class id {
        public static final int adView=0x7f080001;
        public static final int description=0x7f080004;
        public static final int icon=0x7f080002;
        public static final int main_layout=0x7f080000;
        public static final int name=0x7f080003;
        public static final int on_sdcard=0x7f080005;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int package_list_item=0x7f030001;
    }
    public static final class string {
        public static final int about=0x7f050008;
        public static final int app_name=0x7f050000;
        public static final int backing_up=0x7f050014;
        public static final int backup=0x7f05000d;
        public static final int backup_fail=0x7f050005;
        public static final int backup_success=0x7f050004;
        public static final int clear_selection=0x7f050010;
        public static final int contact=0x7f05000a;
        public static final int dialog_message=0x7f05000c;
        public static final int dialog_ok=0x7f05000b;
        public static final int midavo_nurav=0x7f050009;
        public static final int loading=0x7f050001;
        public static final int no_selection=0x7f050013;
        public static final int on_sdcard=0x7f050002;
        public static final int on_sdcard_old=0x7f050003;
        public static final int refresh=0x7f050011;
        public static final int saved_to=0x7f050007;
        public static final int select_all=0x7f05000f;
        public static final int share=0x7f05000e;
        public static final int share_apk=0x7f050006;
        public static final int share_apks=0x7f050012;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
    public static final class array {
        public static final int options=0x7f060000;
    }
}
