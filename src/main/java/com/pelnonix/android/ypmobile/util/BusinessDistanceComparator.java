/*
 * Sorts wrapped businesses by distance from the location given to setLocation, nearest first. Each
 * distance is computed through UIUtil.calculateDistance on first comparison and cached in its
 * wrapper, with -1 meaning not yet computed. setLocation must therefore be called before sorting,
 * and distances cached earlier are not recomputed after the location changes.
 */
package com.pelnonix.android.ypmobile.util;

import com.google.android.gms.maps.model.LatLng;
import com.pelnonix.android.ypmobile.data.Business;

import java.util.Comparator;

public class BusinessDistanceComparator<T> implements Comparator<T> {
    private LatLng m_location;

    @Override
    public int compare(T lhs, T rhs) {
        // The type parameter is unchecked; compare casts both arguments, so only
        // BusinessDistanceWrapper objects may be sorted.
        BusinessDistanceWrapper o1 = (BusinessDistanceWrapper) lhs;
        BusinessDistanceWrapper o2 = (BusinessDistanceWrapper) rhs;

        if (o1.distance == -1) {
            o1.distance = UIUtil.calculateDistance(o1.business, m_location);
        }

        if (o2.distance == -1) {
            o2.distance = UIUtil.calculateDistance(o2.business, m_location);
        }

        // Returns the sign of the difference rather than the difference itself, since distances
        // are doubles.
        return o1.distance < o2.distance ? -1 : o1.distance > o2.distance ? 1 : 0;
    }

    @Override
    public boolean equals(Object object) {
        return this == object;
    }

    public void setLocation(LatLng location) {
        m_location = location;
    }

    public static class BusinessDistanceWrapper {
        public Business business;
        public double distance = -1;
    }
}
