package au.com.galraro.asciicam;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int settings=0x7f050000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int logo=0x7f020001;
    }
    public static final class id {
        public static final int frame=0x7f070000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int camera_click=0x7f040000;
    }
    public static final class string {
        public static final int about_text=0x7f060002;
        public static final int about_title=0x7f060001;
        public static final int app_name=0x7f060000;
    }
}
