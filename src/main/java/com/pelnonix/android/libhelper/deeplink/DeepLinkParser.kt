package com.pelnonix.android.libhelper.deeplink

import android.net.Uri
import android.text.TextUtils
import java.util.Locale
import java.util.regex.Pattern

object DeepLinkParser {

    /**
     * Holds the location found by the most recent parse call; it is reset to null at the start of
     * each call.
     */
    @JvmField
    var mLocation: String? = null

    @JvmStatic
    fun parseAndReturnYPMUrl(uri: Uri?): Uri {

        // Generate the yp://{path} preset
        val url = StringBuilder("yp://")
        mLocation = null

        if (null != uri) {
            val uriSegments = uri.pathSegments
            if (null != uriSegments && uriSegments.size > 0) {

                // Any segment containing a hyphen matches, since both groups may be empty and
                // find() is unanchored; e.g. "glendale-ca" and "search-app" both take this branch.
                val locationPattern = Pattern.compile("([a-z,-]*)-([a-z]*)")
                val locationMatcher = locationPattern.matcher(uriSegments[0])
                if (locationMatcher.find()) {
                    // The first segment is the location unless it is the search-app marker
                    if ("search-app" != uriSegments[0]) {
                        mLocation = uriSegments[0]
                    }

                    if (uriSegments.size > 1) {
                        val id = uri.getQueryParameter("lid")
                        val couponId = uri.getQueryParameter("coupon_id")

                        // A mip target needs a third segment; the coupon form is chosen only when
                        // the coupon_id query parameter is non-empty.
                        if (uriSegments[1].equals("mip", ignoreCase = true) && uriSegments.size > 2 && !TextUtils.isEmpty(couponId)) {
                            // Build the coupon URL
                            url.append("mip/coupon/")
                            if (!TextUtils.isEmpty(id)) {
                                url.append(id + "-")
                            }
                            // Only the text after the last hyphen is kept, e.g. "joes-pizza-12345"
                            // with lid 7 gives mip/coupon/7-12345; a segment without hyphens is
                            // kept whole.
                            val businessUrlParts = uriSegments[2].split("-").toTypedArray()
                            url.append(businessUrlParts[businessUrlParts.size - 1])
                        } else if (uriSegments[1].equals("mip", ignoreCase = true) && uriSegments.size > 2) {
                            // Build the business URL
                            url.append("mip/business/")
                            if (!TextUtils.isEmpty(id)) {
                                url.append(id + "-")
                            }
                            // Same last-hyphen rule as the coupon branch, under mip/business/.
                            val businessUrlParts = uriSegments[2].split("-").toTypedArray()
                            url.append(businessUrlParts[businessUrlParts.size - 1])
                        } else {


                            // Build out for SRP url
                            if (uriSegments[1].lowercase(Locale.getDefault()).startsWith("gas")) {
                                url.append("srp/gas")
                                var gasValue: String? = uri.getQueryParameter("gas_grade")
                                // A missing or empty gas_grade falls back to regular, giving
                                // srp/gas/regular.
                                if (TextUtils.isEmpty(gasValue)) gasValue = "regular"
                                url.append("/").append(gasValue)
                            } else {
                                // Segment and query values are percent-encoded so each stays a
                                // single path piece.
                                url.append("srp/business/").append(Uri.encode(uriSegments[1]))
                                var possibleParameter = uri.getQueryParameter("refinements")
                                if (!TextUtils.isEmpty(possibleParameter)) {
                                    url.append("/actions/").append(Uri.encode(possibleParameter))
                                }

                                possibleParameter = uri.getQueryParameter("s")
                                if (!TextUtils.isEmpty(possibleParameter)) {
                                    url.append("/s=").append(Uri.encode(possibleParameter))
                                }
                            }

                            if (!TextUtils.isEmpty(mLocation)) {
                                url.append("/").append(mLocation)
                            }
                        }
                    }
                } else {
                    if (uriSegments[0].equals("coupons", ignoreCase = true)) {
                        for (`in` in uriSegments.indices) {
                            url.append(uriSegments[`in`]).append("/")
                        }
                        // Here the second segment, when present and non-empty, becomes the
                        // location.
                        if (uriSegments.size > 1) {
                            if (!TextUtils.isEmpty(uriSegments[1])) {
                                mLocation = uriSegments[1]
                            }
                        }
                    } else if (uriSegments[0].equals("favorites", ignoreCase = true)
                        || uriSegments[0].equals("profile", ignoreCase = true)
                        || uriSegments[0].equals("user", ignoreCase = true)
                        || uriSegments[0].equals("menus", ignoreCase = true)
                    ) {
                        for (`in` in uriSegments.indices) {
                            url.append(uriSegments[`in`]).append("/")
                        }
                    } else if (uriSegments[0].equals("contribute", ignoreCase = true)) {
                        url.append("mip/")
                        // The contribute segment itself is dropped and the rest are placed under
                        // mip/.
                        for (`in` in 1 until uriSegments.size) {
                            url.append(uriSegments[`in`]).append("/")
                        }
                    }
                }
            }
        }
        return Uri.parse(url.toString())
    }
}
