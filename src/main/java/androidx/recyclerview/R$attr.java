package androidx.recyclerview;

/**
 * The default style attribute RecyclerView's constructor reads. Its id is pinned in
 * res/values/public.xml.
 */
public abstract class R$attr
{
    public static final int recyclerViewStyle;
    
    static {
        recyclerViewStyle = 2130771968;
    }
}
