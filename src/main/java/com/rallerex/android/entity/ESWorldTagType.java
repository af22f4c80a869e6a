/*
 * Converts the server's integer and letter codes into tag types, falling back to Unknown for any
 * code not matched.
 */
package com.rallerex.android.entity;

/**
 * Defines world tag(hotspot) types.
 */
public enum ESWorldTagType
{
    Unknown,
    Memo,
    Text,
    Photo,
    Video,
    Swf,
    Empty;

    /**
     * Returns world tag type based on integer code.
     */
    public static ESWorldTagType valueOf(int tagTypeCode)
    {
        ESWorldTagType type;

        // Integer codes 6 to 10 map to Text, Photo, Video, Swf and Empty; no integer yields Memo.
        // Example: 8 gives Video, 5 gives Unknown.
        switch(tagTypeCode)
        {
            case 6:
                type = Text;
                break;
            case 7:
                type = Photo;
                break;
            case 8:
                type = Video;
                break;
            case 9:
                type = Swf;
                break;
            case 10:
                type = Empty;
                break;
            default:
                type = Unknown;
                break;
        }
        return(type);
    }

    /**
     * Returns world tag type based on the server's String code.
     */
    public static ESWorldTagType valueOfWorldTagTypeCode(String tagTypeCode)
    {
        // Starts as Unknown so an unmatched letter falls through to it.
        ESWorldTagType tagType = ESWorldTagType.Unknown;
        // Comparisons are exact and case-sensitive: "P" gives Photo but "p" gives Unknown, and a
        // null code throws NullPointerException.
        if (tagTypeCode.contentEquals("S")) { //sound/Memo-Voice
            tagType = ESWorldTagType.Memo;
        }
        else if (tagTypeCode.contentEquals("T")) { //text
            tagType = ESWorldTagType.Text;
        }
        else if (tagTypeCode.equals("P"))  { // Image
            tagType = ESWorldTagType.Photo;
        }
        else if (tagTypeCode.equals("V")) { // Video
            tagType = ESWorldTagType.Video;
        }
        else if (tagTypeCode.equals("W")) { //Flash/SWF
            tagType = ESWorldTagType.Swf;
        }
        else if (tagTypeCode.equals("E")) {  // Empty
            tagType = ESWorldTagType.Empty;
        }
        return (tagType);
    }
}
