/*
 * Holds a photo flag report: its reason, set to INAPPROPRIATE in init until changed, plus optional
 * notes that start as null.
 */
package com.pelnonix.android.ypmobile.data

class FlagPhoto
{
    var flagReason: FlagReason
    var notes: String? = null

    enum class FlagReason
    {
        INAPPROPRIATE,
        COPYRIGHT,
        LOW_RESOLUTION,
        NOT_RELATED,
        OTHER,
        HIDDEN_BY_OWNER,
        LINKED_RATING_SUPPRESSED
    }

    init
    {
        flagReason = FlagReason.INAPPROPRIATE
    }
}
