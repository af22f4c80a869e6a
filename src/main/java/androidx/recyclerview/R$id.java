package androidx.recyclerview;

/**
 * The view tag ItemTouchHelper keeps a dragged item's elevation under. Its id is pinned in
 * res/values/public.xml.
 */
public abstract class R$id
{
    public static final int item_touch_helper_previous_elevation;
    
    static {
        item_touch_helper_previous_elevation = 2131296267;
    }
}
