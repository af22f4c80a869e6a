/*
 * Names hotspot kinds and converts them two ways: toWorldTagType narrows a hotspot kind to the
 * matching ESWorldTagType, and fromOrdinal turns an integer code into a hotspot kind. Both fall
 * back to a default value instead of throwing, so unmatched input never fails.
 */
package com.rallerex.android.entity;

/**
 * Custom hot spot types
 *
 */
public enum ESHotspotType {
    /**
     * Content Marker
     */
    ContentMarker,
    /**
     * Mobile Pin
     */
    MobilePin,
    /**
     * Sign
     */
    PoiSignArrow,
    /**
     * Direction
     */
    DefaultLookDirection,
    /**
     * Sponsored Link
     */
    Slink,
    /**
     * Custom pano style
     */
    PanoSynth,
    /**
     * Text world tag
     */
    TextWorldTag,
    /**
     * Photo world tag
     */
    PhotoWorldTag,
    /**
     * Video world tag
     */
    VideoWorldTag,
    /**
     * Web world tag
     */
    SwfWorldTag,
    /**
     * Empty world tag
     */
    EmptyWorldTag;

    /**
     * Only the five world-tag constants have a counterpart. ContentMarker, MobilePin,
     * PoiSignArrow, DefaultLookDirection, Slink and PanoSynth all reach the default branch and map
     * to ESWorldTagType.Unknown.
     */
    public ESWorldTagType toWorldTagType() {
        ESWorldTagType rv = ESWorldTagType.Unknown;
        switch (this) {
            case TextWorldTag:
                rv = ESWorldTagType.Text;
                break;
            case PhotoWorldTag:
                rv = ESWorldTagType.Photo;
                break;
            case VideoWorldTag:
                rv = ESWorldTagType.Video;
                break;
            case SwfWorldTag:
                rv = ESWorldTagType.Swf;
                break;
            case EmptyWorldTag:
                rv = ESWorldTagType.Empty;
                break;

            default:
                rv = ESWorldTagType.Unknown;
                break;
        }
        return rv;
    }

    /**
     * Codes 0 to 5 match the declaration order, but the four world-tag kinds are read from codes
     * 11 to 14, not from their ordinals 6 to 9. Any other value, for example 7, 10 or -1, reaches
     * the default branch and gives EmptyWorldTag.
     */
    public static ESHotspotType fromOrdinal(int value) {
        ESHotspotType rv = ESHotspotType.ContentMarker;
        switch (value) {
            case 0:
                rv = ESHotspotType.ContentMarker;
                break;
            case 1:
                rv = ESHotspotType.MobilePin;
                break;
            case 2:
                rv = ESHotspotType.PoiSignArrow;
                break;
            case 3:
                rv = ESHotspotType.DefaultLookDirection;
                break;
            case 4:
                rv = ESHotspotType.Slink;
                break;
            case 5:
                rv = ESHotspotType.PanoSynth;
                break;
            case 11:
                rv = ESHotspotType.TextWorldTag;
                break;
            case 12:
                rv = ESHotspotType.PhotoWorldTag;
                break;
            case 13:
                rv = ESHotspotType.VideoWorldTag;
                break;
            case 14:
                rv = ESHotspotType.SwfWorldTag;
                break;
            default:
                rv = ESHotspotType.EmptyWorldTag;
                break;
        }

        return rv;
    }
}
