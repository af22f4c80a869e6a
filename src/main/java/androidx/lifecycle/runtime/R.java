package androidx.lifecycle.runtime;

/**
 * The library's R class. Library classes refer to its members as nested classes (R$dimen and so
 * on), so they stand here as members of R.
 */
public final class R
{
    private R() {
    }

    public static final class id
    {
        /**
         * Assigned once in the static block and never reassigned afterwards.
         */
        public static final int view_tree_lifecycle_owner;
    
        static {
            view_tree_lifecycle_owner = 2131298131;
        }
    }
}
