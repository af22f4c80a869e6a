/*
 * Records one past search, compared by search term, business id and location.
 */
package com.pelnonix.android.ypmobile.data;

import java.io.Serializable;

public class SearchHistory implements Serializable {
    public String searchTerm;
    public Location location;
    public String ypID;
    public boolean isMenuSearch;

    /**
     * searchTerm must be non-null. A null ypID or location on this object matches any value on the
     * other.
     */
    public boolean equals( Object o ) {
        return ( o instanceof SearchHistory ) &&
                ( searchTerm.equals( ( ( SearchHistory ) o ).searchTerm ) ) &&
                ( ypID == null || ypID.equals( ( ( SearchHistory ) o ).ypID ) ) &&
                        ( location == null || location.equals( ( ( SearchHistory ) o ).location ) );
    }

}
