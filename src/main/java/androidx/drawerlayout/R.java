package androidx.drawerlayout;

/**
 * The library's R class. Library classes refer to its members as nested classes (R$dimen and so
 * on), so they stand here as members of R.
 */
public final class R
{
    private R() {
    }

    /**
     * The default style attribute DrawerLayout's constructor reads. Its id is pinned in
     * res/values/public.xml.
     */
    public static final class attr
    {
        public static final int drawerLayoutStyle;
    
        static {
            drawerLayoutStyle = 2130772456;
        }
    }

    /**
     * Holds a single constant that is assigned once in the static block.
     */
    public static final class dimen
    {
        public static final int def_drawer_elevation;
    
        static {
            def_drawer_elevation = 2131165312;
        }
    }

    public static final class styleable
    {
        /**
         * Attribute arrays. Each index constant names a position in its array, so the entries must
         * stay in that order.
         */
        public static final int[] ColorStateListItem;
        public static final int[] DrawerLayout;
        /**
         * Index into DrawerLayout. It is valid only while that attribute stays at position 0 of the
         * one-element array.
         */
        public static final int DrawerLayout_elevation = 0;
        public static final int[] FontFamily;
        public static final int[] FontFamilyFont;
        public static final int[] GradientColor;
        public static final int[] GradientColorItem;
    
        static {
            ColorStateListItem = new int[] { 16843173, 16843551, 16844359, 2130968626, 2130969252 };
            DrawerLayout = new int[] { 2130969042 };
            FontFamily = new int[] { 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149 };
            FontFamilyFont = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969141, 2130969150, 2130969151, 2130969152, 2130969901 };
            GradientColor = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
            GradientColorItem = new int[] { 16843173, 16844052 };
        }
    }
}
