package androidx.lifecycle.runtime;

public abstract class R$id
{
    /**
     * Assigned once in the static block and never reassigned afterwards.
     */
    public static final int view_tree_lifecycle_owner;
    
    static {
        view_tree_lifecycle_owner = 2131298131;
    }
}
