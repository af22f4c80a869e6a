package androidx.drawerlayout;

/**
 * Holds a single constant that is assigned once in the static block.
 */
public abstract class R$dimen
{
    public static final int def_drawer_elevation;
    
    static {
        def_drawer_elevation = 2131165312;
    }
}
