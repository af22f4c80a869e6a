package androidx.drawerlayout;

/**
 * The default style attribute DrawerLayout's constructor reads. Its id is pinned in
 * res/values/public.xml.
 */
public abstract class R$attr
{
    public static final int drawerLayoutStyle;
    
    static {
        drawerLayoutStyle = 2130772456;
    }
}
