package vlwp.video.live.wallpaper.com;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_folder=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int ic_sff=0x7f020002;
    }
    public static final class id {
        public static final int LinearLayout1=0x7f080002;
        public static final int dirText=0x7f080000;
        public static final int filename_textView=0x7f080005;
        public static final int filesize_textView=0x7f080006;
        public static final int imageView1=0x7f080003;
        public static final int linearLayout1=0x7f080004;
        public static final int listView1=0x7f080001;
    }
    public static final class layout {
        public static final int file_chooser=0x7f030000;
        public static final int listview=0x7f030001;
    }
    public static final class raw {
        public static final int eez=0x7f050000;
        public static final int no_image=0x7f050001;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
    public static final class xml {
        public static final int lwp_resource=0x7f040000;
    }
}
