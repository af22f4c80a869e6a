/*
 * Geodesic and 3D geometry helpers for moving between panoramas. Vincenty's inverse formula on the
 * WGS84 ellipsoid gives the distance in feet and the initial heading in degrees between two
 * latitude/longitude points. The transition methods turn those two values into a scene translation
 * and rotations stored in an ESPoseCalculation. Yaw values are wrapped with esCanonicalYaw, and
 * the remaining methods build planes and rays from points and intersect or project onto them
 * through ESLinearAlgebra. Every method is static and keeps no state; results go into
 * caller-supplied objects or newly created ones.
 */
package com.rallerex.android.base;

import com.rallerex.android.base.datatype.ESPlane;
import com.rallerex.android.base.datatype.ESPoint3f;
import com.rallerex.android.base.datatype.ESRay;
import com.rallerex.android.base.datatype.ESVector3f;
import com.rallerex.android.entity.ESCoordinateSystem;

public class ESGeometry {

    private static final double DEGREES_TO_RADIANS = 0.017453292519943295;
    private static final double RADIANS_TO_DEGREES = 57.29577951308232;
    // WGS84 flattening and (1 - flattening)
    private static final double FLATTENING = 0.0033528106647474805;
    private static final double ONE_MINUS_FLATTENING = 0.9966471893352525;
    // WGS84 second eccentricity squared
    private static final double SECOND_ECCENTRICITY_SQUARED = 0.006739496742276474;
    /**
     * Equatorial radius in nautical miles; the distance formula multiplies it by
     * ONE_MINUS_FLATTENING to get the polar radius b that Vincenty's length formula scales by.
     */
    private static final double EARTH_RADIUS_NAUTICAL_MILES = 3443.918466522678;
    private static final double FEET_PER_NAUTICAL_MILE = 6076.115485564304;

    // Translation of the given length in the direction given by yaw and pitch (degrees)
    public static void calculateTranslation(ESVector3f translation, float yaw, float pitch, float distance) {
        double yawRadians = yaw * DEGREES_TO_RADIANS;
        double cosYaw = Math.cos(yawRadians);
        double sinYaw = Math.sin(yawRadians);
        double pitchRadians = pitch * DEGREES_TO_RADIANS;
        double cosPitch = Math.cos(pitchRadians);
        double sinPitch = Math.sin(pitchRadians);
        double length = distance;
        // Yaw 0 with pitch 0 points along -z, yaw 90 points along +x and pitch 90 points along +y,
        // so yaw 90, pitch 0, distance 10 gives (10, 0, 0); the direction has unit length, so the
        // vector's length equals distance.
        ESLinearAlgebra.esInitialize3f(translation, (float) (sinYaw * cosPitch * length), (float) (sinPitch * length),
                (float) (-cosYaw * cosPitch * length));
    }

    /**
     * Vincenty's inverse method: latitudes become reduced latitudes, the longitude difference
     * lambda on the auxiliary sphere is iterated to convergence, and the resulting arc sigma is
     * converted to ellipsoid length. Inputs are in degrees and the result is in feet.
     */
    static public double esCalculateGreatCircleDistance(double startLatitude, double startLongitude, double stopLatitude, double stopLongitude) { // [feet]
        double lat1 = startLatitude * DEGREES_TO_RADIANS;
        double lat2 = stopLatitude * DEGREES_TO_RADIANS;
        double lon1 = startLongitude * DEGREES_TO_RADIANS;
        double lon2 = DEGREES_TO_RADIANS * stopLongitude;

        // special case: points on opposite sides of the globe through a pole
        if (lat1 + lat2 == 0.0 && Math.abs(lon1 - lon2) == Math.PI) {
            // Exactly antipodal points make sinSigma zero in the loop, so the sinAlpha division
            // would not be finite; moving lat1 by 1e-5 rad avoids that case.
            lat1 += 1.0e-5;
        }

        // coincident points
        if (lat1 == lat2 && (lon1 == lon2 || Math.abs(Math.abs(lon1 - lon2) - 2.0 * Math.PI) < 5.0e-11)) {
            // Longitudes 2π apart count as equal, so latitude 10 at longitudes -180 and 180
            // returns 0 without entering the iteration.
            return 0.0;
        }

        // The tangent of the reduced latitude U is (1 - f)·tan(latitude), and cos U = 1/sqrt(1 +
        // tan²U). sin U2 is never stored: cosu1sinu2 and sinu1sinu2 are formed by multiplying in
        // the tangents instead.
        double betaL = Math.tan(lat1) * ONE_MINUS_FLATTENING;
        double betaF = Math.tan(lat2) * ONE_MINUS_FLATTENING;
        double cosu1 = 1.0 / Math.sqrt(betaL * betaL + 1.0);
        double sinu1 = cosu1 * betaL;
        double cosu2 = 1.0 / Math.sqrt(betaF * betaF + 1.0);
        double cosu1cosu2 = cosu1 * cosu2;
        double cosu1sinu2 = betaF * cosu1cosu2;
        double sinu1sinu2 = betaL * cosu1sinu2;
        double lambda = lon2 - lon1;
        double sigma = 0.0;
        double cosSqAlpha = 0.0;
        double cos2SigmaM = 0.0;
        double c2 = 0.0;
        double sinSigma = 0.0;
        // The counter starts at 1 and the loop stops when it reaches 100, so at most 99 passes
        // run.
        int iterations = 1;
        double cosSigma = 0.0;
        double sinAlpha;
        double c;
        // Vincenty iteration on the difference in longitude
        for (double lambdaOld = lambda + 1.0; Math.abs(lambdaOld - lambda) > 5.0e-11 && iterations < 100; lambdaOld = lambda, lambda = (1.0 - c)
                * (((c2 * cosSigma * c + cos2SigmaM) * sinSigma * c + sigma) * sinAlpha) * FLATTENING + lon2 - lon1) {
            // lambdaOld starts one radian away, so the first test always passes. Each pass
            // recomputes sigma and alpha from lambda, and the for-update then derives the next
            // lambda from this pass's c, c2, cos2SigmaM and sigma. The loop stops once lambda
            // moves by 5e-11 rad or less.
            iterations++;
            double sinLambda = Math.sin(lambda);
            double cosLambda = Math.cos(lambda);
            double t1 = cosu2 * sinLambda;
            double t2 = cosu1sinu2 - sinu1 * cosu2 * cosLambda;
            sinSigma = Math.sqrt(t1 * t1 + t2 * t2);
            cosSigma = cosLambda * cosu1cosu2 + sinu1sinu2;
            // atan2 keeps sigma in 0..π, including arcs longer than a quarter circle.
            sigma = Math.atan2(sinSigma, cosSigma);
            sinAlpha = sinLambda * cosu1cosu2 / sinSigma;
            cosSqAlpha = 1.0 - sinAlpha * sinAlpha;
            // Preset to 2·sinU1·sinU2. cosSqAlpha is 0 only for a geodesic along the equator,
            // where both sines are 0, so cos2SigmaM then stays 0.
            cos2SigmaM = sinu1sinu2 + sinu1sinu2;
            if (cosSqAlpha > 0.0) {
                cos2SigmaM = cosSigma - cos2SigmaM / cosSqAlpha;
            }
            // 2cos²(2σm) - 1 equals cos(4σm); both the lambda update and the final series reuse
            // it.
            c2 = cos2SigmaM * cos2SigmaM * 2.0 - 1.0;
            // C = f/16·cos²α·(4 + f(4 - 3cos²α)) weights the correction that turns the spherical
            // longitude difference into the ellipsoidal one.
            c = ((-3.0 * cosSqAlpha + 4.0) * FLATTENING + 4.0) * cosSqAlpha * FLATTENING / 16.0;
        }
        // k1 = (√(1+u²) - 1)/(√(1+u²) + 1) with u² = e'²·cos²α; the factor (1 + k1²/4)/(1 - k1) in
        // the return is the coefficient A.
        double sqrtTerm = Math.sqrt(SECOND_ECCENTRICITY_SQUARED * cosSqAlpha + 1.0) + 1.0;
        double k1 = (sqrtTerm - 2.0) / sqrtTerm;
        // deltaFactor is -B, where B = k1(1 - 3k1²/8). Because the sign is folded in, the series
        // in the return adds its term and the result is still σ - Δσ.
        double deltaFactor = (0.375 * k1 * k1 - 1.0) * k1;
        Math.abs(iterations - 100);
        // Length = b·A·(σ - Δσ), with b the equatorial radius in nautical miles times (1 - f); the
        // last factor converts nautical miles to feet.
        return ((((sinSigma * sinSigma * 4.0 - 3.0) * (1.0 - c2 - c2) * cos2SigmaM * deltaFactor / 6.0 - cosSigma * c2) * deltaFactor / 4.0 + cos2SigmaM) * sinSigma
                * deltaFactor + sigma) * ((k1 * k1 / 4.0 + 1.0) / (1.0 - k1)) * EARTH_RADIUS_NAUTICAL_MILES * ONE_MINUS_FLATTENING
                * FEET_PER_NAUTICAL_MILE;
    }

    /**
     * Uses the same Vincenty setup and iteration as the distance method, but keeps the last pair
     * cosU2·sinλ and cosU1·sinU2 - sinU1·cosU2·cosλ, whose atan2 is the initial azimuth at the
     * start point. Returns 0 for coincident points.
     */
    static public double esCalculateGreatCircleHeading(double startLatitude, double startLongitude, double stopLatitude, double stopLongitude) // [degrees]
    {
        double lat1 = startLatitude * DEGREES_TO_RADIANS;
        double lat2 = stopLatitude * DEGREES_TO_RADIANS;
        double lon1 = startLongitude * DEGREES_TO_RADIANS;
        double lon2 = DEGREES_TO_RADIANS * stopLongitude;

        // special case: points on opposite sides of the globe through a pole
        if (lat1 + lat2 == 0.0 && Math.abs(lon1 - lon2) == Math.PI) {
            lat1 += 1.0e-5;
        }

        // coincident points
        if (lat1 == lat2 && (lon1 == lon2 || Math.abs(Math.abs(lon1 - lon2) - 2.0 * Math.PI) < 5.0e-11)) {
            return 0.0;
        }

        double betaL = Math.tan(lat1) * ONE_MINUS_FLATTENING;
        double betaF = ONE_MINUS_FLATTENING * Math.tan(lat2);
        double cosu1 = 1.0 / Math.sqrt(betaL * betaL + 1.0);
        double sinu1 = cosu1 * betaL;
        double cosu2 = 1.0 / Math.sqrt(betaF * betaF + 1.0);
        double cosu1cosu2 = cosu1 * cosu2;
        double cosu1sinu2 = cosu1cosu2 * betaF;
        double sinu1sinu2 = cosu1sinu2 * betaL;
        double lambda = lon2 - lon1;
        int iterations = 1;
        // components of the azimuth, replaced on every iteration
        double azimuthY = betaL;
        double azimuthX = betaF;
        double sinSigma;
        double cosSigma;
        double sigma;
        double sinAlpha;
        double cos2SigmaM;
        double c;
        for (double lambdaOld = lambda + 1.0; Math.abs(lambdaOld - lambda) > 5.0e-11 && iterations < 100; lambdaOld = lambda, lambda = (1.0 - c)
                * ((((cos2SigmaM * cos2SigmaM * 2.0 - 1.0) * cosSigma * c + cos2SigmaM) * sinSigma * c + sigma) * sinAlpha) * FLATTENING
                + lon2 - lon1) {
            iterations++;
            double sinLambda = Math.sin(lambda);
            double cosLambda = Math.cos(lambda);
            azimuthY = cosu2 * sinLambda;
            azimuthX = cosu1sinu2 - sinu1 * cosu2 * cosLambda;
            sinSigma = Math.sqrt(azimuthY * azimuthY + azimuthX * azimuthX);
            cosSigma = cosLambda * cosu1cosu2 + sinu1sinu2;
            sigma = Math.atan2(sinSigma, cosSigma);
            sinAlpha = sinLambda * cosu1cosu2 / sinSigma;
            double cosSqAlpha = 1.0 - sinAlpha * sinAlpha;
            cos2SigmaM = sinu1sinu2 + sinu1sinu2;
            if (cosSqAlpha > 0.0) {
                cos2SigmaM = cosSigma - cos2SigmaM / cosSqAlpha;
            }
            c = ((-3.0 * cosSqAlpha + 4.0) * FLATTENING + 4.0) * cosSqAlpha * FLATTENING / 16.0;
        }
        // With the east component as the first argument, atan2 measures clockwise from north in
        // radians; ESUtilities.modcrs is applied before the conversion to degrees.
        double heading = ESUtilities.modcrs(Math.atan2(azimuthY, azimuthX));
        Math.abs(iterations - 100);
        return heading * RADIANS_TO_DEGREES;
    }

    /**
     * Builds the pose for moving from the start panorama to the stop panorama in scene units: the
     * geodesic distance in feet is divided by scaleFactor, and the geodesic heading is taken
     * relative to finalHeading.
     */
    public static ESPoseCalculation esCalculateTransition(float startLatitude,
            float startLongitude, float finalHeading, float startAltitude,
            float scaleFactor, float stopLatitude, float stopLongitude,
            float stopHeading, float stopAltitude, float stopHeight) {
        float inverseScale = 1.0F / scaleFactor;
        double startLat = startLatitude;
        double stopLon = stopLongitude;
        double startLon = startLongitude;
        double stopLat = stopLatitude;
        float distance = (float) esCalculateGreatCircleDistance(startLat, startLon, stopLat, stopLon) * inverseScale;
        // Example: a geodesic heading of 10 with finalHeading 350 gives esCanonicalYaw(-340) = 20.
        float heading = esCanonicalYaw((float) esCalculateGreatCircleHeading(startLat, startLon, stopLat, stopLon) - finalHeading);
        double headingRadians = heading * DEGREES_TO_RADIANS;
        double cosHeading = Math.cos(headingRadians);
        double sinHeading = Math.sin(headingRadians);
        ESPoseCalculation esPose = new ESPoseCalculation();
        // The horizontal part follows calculateTranslation's convention (heading 0 is -z, 90 is
        // +x). The y part is (stopAltitude + stopHeight - startAltitude - scaleFactor) divided by
        // scaleFactor.
        ESLinearAlgebra.esInitialize3f(esPose.getTranslation(), (float) sinHeading * distance,
                inverseScale * (stopAltitude + stopHeight - (startAltitude + scaleFactor)), (float) -cosHeading * distance);
        esPose.setClickRotation(heading);
        // stopHeading 90 with finalHeading 0 gives 90; stopHeading 10 with finalHeading 30 gives
        // 340.
        esPose.setPanoramaRotation(esCanonicalYaw(stopHeading - finalHeading));
        return esPose;
    }

    /**
     * Works like esCalculateTransition, but the translation points along the hotspot's yaw and
     * pitch rather than the geodesic heading. Only the distance comes from the coordinates, so the
     * height offset comes from pitch. The click rotation is hotspotYaw as given, without wrapping.
     */
    public static ESPoseCalculation esCalculateTransitionWithHotspotDir(float startLatitude,
            float startLongitude, float finalHeading, float startAltitude,
            float scaleFactor, float stopLatitude, float stopLongitude,
            float stopHeading, float stopAltitude, float stopHeight,
            float hotspotYaw, float hotspotPitch) {
        float distance = (float) esCalculateGreatCircleDistance(startLatitude, startLongitude, stopLatitude, stopLongitude)
                * (float) (1.0 / scaleFactor);
        ESPoseCalculation esPose = new ESPoseCalculation();
        calculateTranslation(esPose.getTranslation(), hotspotYaw, hotspotPitch, distance);
        esPose.setClickRotation(hotspotYaw);
        esPose.setPanoramaRotation(esCanonicalYaw(stopHeading - finalHeading));
        return esPose;
    }

    static public float esCanonicalYaw(float yaw) {
        // floor removes whole turns, so negative input comes out positive: -90 gives 270, 720
        // gives 0, and 359.5 is unchanged.
        float canonicalYaw = yaw - (float) Math.floor(yaw / 360.0) * 360.0f;
        return canonicalYaw;
    }

    /**
     * Stores the plane as normal·x = distance. The normal is the unit cross product of p2 - p1 and
     * p3 - p1, so which side it faces depends on the order of the points: it faces the side from
     * which they appear counterclockwise.
     */
    static public void esInitializePlane(ESPlane plane, ESPoint3f p1, ESPoint3f p2, ESPoint3f p3) {
        ESVector3f edge1 = new ESVector3f();
        ESVector3f edge2 = new ESVector3f();

        ESLinearAlgebra.esSubtract3f(edge1, p2, p1);
        ESLinearAlgebra.esSubtract3f(edge2, p3, p1);
        ESLinearAlgebra.esCrossProduct(plane.normal, edge1, edge2);
        ESLinearAlgebra.esNormalize3f(plane.normal, plane.normal);
        plane.distance = ESLinearAlgebra.esDotProduct(plane.normal, p1);
    }

    /**
     * Only the direction toward p1 is kept, normalized, so the distance from o to p1 is lost.
     */
    public static void esInitializeRay(ESRay ray, ESPoint3f o, ESPoint3f p1) {
        ESVector3f d = new ESVector3f();

        ESLinearAlgebra.esInitialize3fv(ray.origin, o);
        ESLinearAlgebra.esSubtract3f(d, p1, o);
        ESLinearAlgebra.esNormalize3f(ray.direction, d);
    }

    /**
     * Treats the ray as an infinite line, so t = (distance - n·origin)/(direction·n) may be
     * negative and give a point behind the origin. It returns false, leaving intersection
     * untouched, only when direction is exactly parallel to the plane. Example: plane y = 5,
     * origin 0 and direction (0, 1, 0) give t = 5 and the point (0, 5, 0).
     */
    public static boolean esIntersectPlaneLine(ESPoint3f intersection, ESPlane plane, ESRay line) {
        float directionDotNormal = ESLinearAlgebra.esDotProduct(line.direction, plane.normal);

        if (directionDotNormal == 0.0f) {
            return false;
        }

        float t = (plane.distance - ESLinearAlgebra.esDotProduct(plane.normal, line.origin)) / directionDotNormal;

        ESLinearAlgebra.esScale3f(intersection, t, line.direction);
        ESLinearAlgebra.esAdd3f(intersection, intersection, line.origin);

        return true;
    }

    /**
     * Projects point onto the ray's line. Dividing by direction·direction means direction need not
     * be unit length, and t is not clamped, so a negative t puts result behind the origin.
     * Example: origin 0, direction (1, 0, 0) and point (3, 4, 0) give t = 3 and result (3, 0, 0).
     */
    public static float esClosestPointOnRay(ESPoint3f result, ESPoint3f point, ESRay ray) {
        ESVector3f m = new ESVector3f();

        ESLinearAlgebra.esSubtract3f(m, point, ray.origin);
        float t = ESLinearAlgebra.esDotProduct(ray.direction, m) / ESLinearAlgebra.esDotProduct(ray.direction, ray.direction);
        // m is reused: from here on it holds t·direction instead of point - origin.
        ESLinearAlgebra.esScale3f(m, t, ray.direction);
        ESLinearAlgebra.esAdd3f(result, ray.origin, m);

        return t;
    }

    static public float esNormalizedYaw(float aYaw, ESCoordinateSystem coordinateSystem) {
        float yaw = 0.0F;
        // Mobile clients get yaw in -180..180 by shifting before and after wrapping, so 270
        // becomes esCanonicalYaw(450) - 180 = -90; the server gets 0..360, and any other system
        // gets 0.
        if (coordinateSystem == ESCoordinateSystem.ES_CS_Client_Mobile) {
            yaw = ESGeometry.esCanonicalYaw(aYaw + 180.0f) - 180.0f;
        } else if (coordinateSystem == ESCoordinateSystem.ES_CS_Server) {
            yaw = ESGeometry.esCanonicalYaw(aYaw);
        } else {
            yaw = 0.0F;
        }
        return yaw;
    }
}
