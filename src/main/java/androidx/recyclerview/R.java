package androidx.recyclerview;

/**
 * The library's R class. Library classes refer to its members as nested classes (R$dimen and so
 * on), so they stand here as members of R.
 */
public final class R
{
    private R() {
    }

    /**
     * The default style attribute RecyclerView's constructor reads. Its id is pinned in
     * res/values/public.xml.
     */
    public static final class attr
    {
        public static final int recyclerViewStyle;
    
        static {
            recyclerViewStyle = 2130771968;
        }
    }

    /**
     * Three constants, each fixed once in the static initializer.
     */
    public static final class dimen
    {
        public static final int fastscroll_default_thickness;
        public static final int fastscroll_margin;
        public static final int fastscroll_minimum_range;
    
        static {
            fastscroll_default_thickness = 2131165364;
            fastscroll_margin = 2131165365;
            fastscroll_minimum_range = 2131165366;
        }
    }

    /**
     * The view tag ItemTouchHelper keeps a dragged item's elevation under. Its id is pinned in
     * res/values/public.xml.
     */
    public static final class id
    {
        public static final int item_touch_helper_previous_elevation;
    
        static {
            item_touch_helper_previous_elevation = 2131296267;
        }
    }

    public static final class styleable
    {
        /**
         * Each RecyclerView_* constant below is a position in this array, so the array order and those
         * indexes must change together.
         */
        public static final int[] RecyclerView;
        public static final int RecyclerView_android_clipToPadding = 1;
        public static final int RecyclerView_android_descendantFocusability = 2;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 7;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 10;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 11;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 8;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 9;
        public static final int RecyclerView_layoutManager = 3;
        public static final int RecyclerView_reverseLayout = 5;
        public static final int RecyclerView_spanCount = 4;
        public static final int RecyclerView_stackFromEnd = 6;
    
        static {
            // Twelve entries, one for each of the indexes 0 through 11 declared above. The app attrs
            // are the ids pinned in res/values/public.xml.
            RecyclerView = new int[] { 16842948, 16842987, 16842993, 2130771969, 2130771970, 2130771971, 2130771972, 2130771973, 2130771974, 2130771975, 2130771976, 2130771977 };
        }
    }
}
