package com.pelnonix.android.ypmobile.mystuff.mybook;

import com.google.android.gms.maps.model.LatLng;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.util.UIUtil;

import java.util.Comparator;

/**
 * This class calculates the distance between each of a pair of businesses
 * and the location set on the comparator, and sorts them
 * in ascending order.
 */
public class BusinessDistanceComparator<T> implements Comparator<T> {
    @Override
    public int compare(T lhs, T rhs) {
        // Both arguments must be BusinessDistanceWrapper instances, whatever T is, or the casts
        // throw ClassCastException. Each distance is computed once, on first compare, from the
        // location set at that moment. A later setLocation call does not refresh distances already
        // cached in the wrappers.
        BusinessDistanceWrapper lhsWrapper = (BusinessDistanceWrapper) lhs;
        BusinessDistanceWrapper rhsWrapper = (BusinessDistanceWrapper) rhs;

        // A distance of -1 means it has not been calculated yet
        if (lhsWrapper.distance == -1) {
            lhsWrapper.distance = UIUtil.calculateDistance(lhsWrapper.business, m_location);
        }
        if (rhsWrapper.distance == -1) {
            rhsWrapper.distance = UIUtil.calculateDistance(rhsWrapper.business, m_location);
        }
        return lhsWrapper.distance < rhsWrapper.distance ? -1 :
                lhsWrapper.distance > rhsWrapper.distance ? 1 : 0;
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
        /**
         * -1 marks the distance as not yet computed. compare fills it in lazily and then keeps it.
         */
        public double distance = -1;
    }

    private LatLng m_location;
}
