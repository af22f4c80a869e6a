package com.pelnonix.android.ypmobile.util;

//Util to map a swipe angle to a direction
public class SwipeDirectionHelper {

    /**
     * @param   angle   angle in degrees
     * @return          0 for [45, 135), 3 for [0, 45) or [315, 360), 1 for [225, 315), 2 otherwise
     */
    public static int get(double angle) {
        // The ranges are half-open, so 45 gives 0 and 135 falls through to 2. Negative angles and
        // angles of 360 or more also give 2.
        if (inRange(angle, 45, 135))
            return 0;
        else
            if (inRange(angle, 0, 45) || inRange(angle, 315, 360))
                return 3;
            else
                if (inRange(angle, 225, 315))
                    return 1;
                else
                    return 2;
    }

    /**
     * @return  true if init <= angle < end
     */
    private static boolean inRange(double angle, float init, float end) {
        return ((angle >= init) && (angle < end));
    }
}
