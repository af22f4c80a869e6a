package com.rallerex.android.entity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is the data holder for world tag(hotspot) information.
 */
public class ESWorldTag
{

    /**
     * Defines well-known world tag attribute codes.
     */
    public static enum AttributeType
    {
        /**
         * Each constant's code is the key used in the attribute map.
         * getAttributeValue(AttributeType) looks values up by this code.
         */
        Title("T"),
        Description("D"),
        TitleUrl("TU"),
        TagCategory("TC"),
        Source("S"),
        SourceRequest("SR"),
        SourceBrandingHtml("SBH"),
        ContentUrl("CU"),
        ContentUrllDisplay("CUD"),
        PhotoUrl("PU"),
        PhotoUrlDisplay("PUD"),
        PhotoType("PT"),
        VideoUrl("VU"),
        VideoUrlDisplay("VUD"),
        VideoType("VT"),
        ThumbnailImageUrl("TIU"),
        VideoThumbnailUrl("VTU"),
        SwfUrl("WU"),
        ;

        private String _code;

        private AttributeType(String code)
        {
            _code = code;
        }

        public String getCode()
        {
            return (_code);
        }
    }


    /**
     * Compared exactly and case-sensitively against the Source attribute.
     */
    static String SOURC_YOUTUBE = "YouTube";
    static String YOUTUBE_VIDEO_URL_BASE = "http://www.youtube.com/watch?v=";
    private long mId = 0;
    private ESLookDirection mLookDirection;
    private String mName;
    private ESWorldTagType mTagType;
    private Map<String, String> mAttributes;
    /** world tag's media resources */
    private Map<ESMediaResourceType, List<ESMediaResource>> mMediaResources;


    public ESWorldTag(long id)
    {
        // Collections and the look direction are created here, so they are non-null until a setter
        // replaces the direction. The type starts as Unknown.
        mTagType = ESWorldTagType.Unknown;
        mMediaResources = new HashMap<ESMediaResourceType, List<ESMediaResource>>();
        mLookDirection = new ESLookDirection(0, 0, ESCoordinateSystem.ES_CS_Server);
        mAttributes = new HashMap<String, String>();
        mId = id;
    }

    public void addAttribute(String key, String value)
    {
        // Keys are raw code strings. A repeated key replaces the earlier value.
        mAttributes.put(key, value);
    }

    /**
     * Synchronized together with getMediaResourcesOfType. getMediaResourceTypes reads the same map
     * without the lock.
     */
    public synchronized void addMediaResource(ESMediaResource mediaResource)
    {
        ESMediaResourceType mediaType = mediaResource.getMediaType();
        List<ESMediaResource> list = mMediaResources.get(mediaType);
        if (list == null)
        {
            list = new ArrayList<ESMediaResource>();
            mMediaResources.put(mediaType, list);
        }
        list.add(mediaResource);
    }

    public Set<String> getAttributeCodes()
    {
        // Returns the live key set of the attribute map.
        return (mAttributes != null ? mAttributes.keySet() : null);
    }

    public String getAttributeValue(AttributeType attributeType)
    {
        return (getAttributeValue(attributeType.getCode()));
    }

    public String getAttributeValue(String code)
    {
        return (mAttributes.get(code));
    }

    /**
     * Returns the CATEGORY attribute.
     *
     * @return tag's CATEGORY attribute
     */
    public String getCategory()
    {
        return (getAttributeValue(AttributeType.TagCategory));
    }

    /**
     * Returns the CONTENT URL attribute.
     *
     * @return tag's CONTENT URL attribute
     */
    public String getContentUrl()
    {
        return (getAttributeValue(AttributeType.ContentUrl));
    }

    /**
     * Returns the first MediaResource of the given type associated with this world tag, if any.
     * A predefined order is NOT guaranteed.
     */
    public ESMediaResource getFirstMediaResourceOfType(ESMediaResourceType mediaType)
    {
        ESMediaResource rs = null;
        List<ESMediaResource> list = getMediaResourcesOfType(mediaType);
        // Both a missing list and an empty list yield null.
        if (list != null && list.size() > 0)
        {
            rs = list.get(0);
        }
        return (rs);
    }

    public long getId()
    {
       return (mId);
    }

    public ESLookDirection getLookDirection()
    {
        return mLookDirection;
    }

    public Set<ESMediaResourceType> getMediaResourceTypes()
    {
        return (mMediaResources != null ? mMediaResources.keySet() : null);
    }


    /**
     * Returns a list of all media resources of a given type associated with this world tag.
     */
    public synchronized List<ESMediaResource> getMediaResourcesOfType(ESMediaResourceType mediaType)
    {
        return (mMediaResources.get(mediaType));
    }

    /**
     * Returns the media URL of a photo or video tag, or null for other tag types.
     */
    public URL getMediaUrl()
    {
        String tempUrlString = null;
        URL tempUrl = null;
        // Only Photo and Video tags produce a URL. Every other type returns null.
        if (getTagType() == ESWorldTagType.Photo)
        {
            tempUrlString = getAttributeValue(AttributeType.PhotoUrl);
        }
        else if (getTagType() == ESWorldTagType.Video)
        {
            // Look for a hosted video resource first
            ESMediaResource mediaResource = getFirstMediaResourceOfType(ESMediaResourceType.WorldTag_HostedVideo);
            // A hosted video resource takes priority over the VideoUrl attribute.
            if (mediaResource != null)
            {
                tempUrl = mediaResource.getUrl();
            }
            else
            {
                // No hosted video resource found, use the video URL attribute.
                tempUrlString = getAttributeValue(AttributeType.VideoUrl);
                // A YouTube source holds a video id; prefix the watch URL base
                String source = getAttributeValue(AttributeType.Source);
                // For a YouTube source, VideoUrl holds only the video id, which is appended to the
                // watch URL base. A YouTube tag must carry VideoUrl, because concat throws
                // NullPointerException on null.
                if (source != null && source.equals(SOURC_YOUTUBE))
                {
                    tempUrlString = YOUTUBE_VIDEO_URL_BASE.concat(tempUrlString);
                }
            }
        }
        // The string is parsed only when no resource URL was found. A malformed string is printed
        // and the method returns null.
        if (tempUrl == null && tempUrlString != null)
        {
            try
            {
                tempUrl = new URL(tempUrlString);
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
        }
        return (tempUrl);
    }

    public String getName()
    {
        return (mName);
    }

    public float getPitch()
    {
        // Reads 0 once setLookDirection(null) has been called.
        return (mLookDirection != null ? mLookDirection.getPitch() : 0);
    }

    /**
     * Returns the enumerated world tag type.
     *
     * @return world tag type
     */
    public ESWorldTagType getTagType()
    {
        return mTagType;
    }

    /**
     * Returns the TITLE attribute.
     *
     * @return tag's TITLE attribute
     */
    public String getTitle()
    {
        return (getAttributeValue(AttributeType.Title));
    }

    public float getYaw()
    {
        return (mLookDirection != null ? mLookDirection.getYaw() : 0);
    }

    public void setHotspotPitch(float pitch)
    {
        // No-op while the look direction is null.
        if (mLookDirection != null)
        {
            mLookDirection.setPitch(pitch);
        }
    }

    public void setHotspotYaw(float yaw)
    {
        if (mLookDirection != null)
        {
            mLookDirection.setYaw(yaw);
        }
    }

    public void setLookDirection(ESLookDirection lookDirection)
    {
        mLookDirection = lookDirection;
    }

    public void setName(String name)
    {
        mName = name;
    }

    public void setTagType(ESWorldTagType tagType)
    {
        mTagType = tagType;
    }
}
