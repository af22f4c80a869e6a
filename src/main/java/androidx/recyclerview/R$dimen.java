package androidx.recyclerview;

/**
 * Three constants, each fixed once in the static initializer.
 */
public abstract class R$dimen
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
