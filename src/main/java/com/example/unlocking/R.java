package com.example.unlocking;

/* The application's Resource class */
public final class R {

    /**
     * No Public Constructor
     */
    private R() {}

    /**
     * Color Resources
     */
    public static final class color {
        /* No Public Constructor */
        private color() {}
        /* Integer IDs of Colors */
        public static int black = 2130837506, white = 2130837518;
        public static int teal_200 = 2130837514, teal_700 = 2130837515;
        public static int purple_200 = 2130837511, purple_500 = 2130837512, purple_700 = 2130837513;
    }

    /**
     * Drawable Resources
     */
    public static final class drawable {
        /* No Public Constructor */
        private drawable() {}
        /* Integer IDs of Drawables */
        public static int ic_launcher_background = 2130968583, ic_launcher_foreground = 2130968584,
            storm_studios_logo = 2130968598;
    }

    /**
     * Mipmap Resources
     */
    public static final class mipmap {
        /* No Public Constructor */
        private mipmap() {}
        /* Integer IDs of Mipmaps */
        public static int ic_launcher = 2131230720, ic_launcher_foreground = 2131230721,
            ic_launcher_round = 2131230722;
    }

    /**
     * String Resources
     */
    public static final class string {
        /* No Public Constructor */
        private string() {}
        /* Integer IDs of Strings (used to index them) */
        public static int app_name = 2131296257;
    }

    /**
     * Style Resources
     */
    public static final class style {
        /* No Public Constructor */
        private style() {}
        /* Integer IDs of Styles (used to index them) */
        public static int Theme_Unlocking = 2131361800;
    }

    /**
     * XML Resources
     */
    public static final class xml {
        /* No Public Constructor */
        private xml() {}
        /* Integer IDs of XML Resources (used to index them) */
        public static int backup_rules = 2131492864, data_extraction_rules = 2131492865;
    }

}
