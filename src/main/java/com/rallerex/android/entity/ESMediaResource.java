package com.rallerex.android.entity;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * An entity representing all aspects of a support media resource type.
 * 
 *
 */
public class ESMediaResource {
    /**
     * Maps a four-letter code to its type. Codes are case-sensitive and must match exactly.
     */
    static final Map<String, ESMediaResourceType> s_mediaResourceCodeToType;
    /**
     * Indexed by ESMediaResourceType ordinal, so its order must follow the enum declaration
     * exactly. Adding, removing or reordering an enum constant without updating both this array
     * and the map makes the two lookups disagree.
     */
    static final String[] s_mediaResourceTypeToCode;

    /**
     * Free-form string that is null until setMediaSubType is called.
     */
    private String mediaSubType;
    
    static {
        s_mediaResourceCodeToType = new HashMap<String, ESMediaResourceType>();
        
        s_mediaResourceCodeToType.put("BNG1", ESMediaResourceType.Pano_BingFormat1);
        s_mediaResourceCodeToType.put("BNG2", ESMediaResourceType.Pano_BingJsonFile);
        s_mediaResourceCodeToType.put("BNG3", ESMediaResourceType.Pano_BingFormat3);
        s_mediaResourceCodeToType.put("BTH1", ESMediaResourceType.Pano_BingThumb1);
        s_mediaResourceCodeToType.put("BTH2", ESMediaResourceType.Pano_BingThumb2);
        s_mediaResourceCodeToType.put("BTH3", ESMediaResourceType.Pano_BingThumb3);
        s_mediaResourceCodeToType.put("CUBE", ESMediaResourceType.Pano_LowResUntiledAlignedCubeJpg);
        s_mediaResourceCodeToType.put("MAPJ", ESMediaResourceType.Map_ImageJpeg);
        s_mediaResourceCodeToType.put("MAPS", ESMediaResourceType.Map_ImageSwf);
        s_mediaResourceCodeToType.put("MK3F", ESMediaResourceType.Morph_Mk3);
        s_mediaResourceCodeToType.put("MORF", ESMediaResourceType.Morph_MovieFlv);
        s_mediaResourceCodeToType.put("MORW", ESMediaResourceType.Morph_MovieWmv);
        s_mediaResourceCodeToType.put("PFH1", ESMediaResourceType.Pano_FacebookShareHtml1);
        s_mediaResourceCodeToType.put("PFS1", ESMediaResourceType.Pano_FacebookSwf1);
        s_mediaResourceCodeToType.put("PH5T", ESMediaResourceType.Pano_Html5Tile);
        s_mediaResourceCodeToType.put("POTH", ESMediaResourceType.Poi_CalloutThumbnail);
        s_mediaResourceCodeToType.put("PSIM", ESMediaResourceType.PanoSynth_Image);
        s_mediaResourceCodeToType.put("PSSW", ESMediaResourceType.PanoSynth_SWF);
        s_mediaResourceCodeToType.put("PSTH", ESMediaResourceType.PanoSynth_Thumbnail);
        s_mediaResourceCodeToType.put("PVR1", ESMediaResourceType.Pano_PvrFormat1);
        s_mediaResourceCodeToType.put("SPHR", ESMediaResourceType.Pano_LowResUntiledAlignedSphereJpg);
        s_mediaResourceCodeToType.put("TFS1", ESMediaResourceType.Tour_FacebookSwf1);
        s_mediaResourceCodeToType.put("TH5T", ESMediaResourceType.Tour_Html5);
        s_mediaResourceCodeToType.put("TILE", ESMediaResourceType.Pano_HighResTiledAlignedCube);
        s_mediaResourceCodeToType.put("USPR", ESMediaResourceType.Pano_HighResUntiledUnalignedSphereJpg);
        s_mediaResourceCodeToType.put("UTSP", ESMediaResourceType.Pano_HighResTiledUnalignedSphere);
        s_mediaResourceCodeToType.put("WTHV", ESMediaResourceType.WorldTag_HostedVideo);
        s_mediaResourceCodeToType.put("WTIM", ESMediaResourceType.WorldTag_Image);
        s_mediaResourceCodeToType.put("WTSW", ESMediaResourceType.WorldTag_SWF);
        s_mediaResourceCodeToType.put("WTTH", ESMediaResourceType.WorldTag_Thumbnail);

        // Holds 30 codes for the 30 constants before Unknown. For example, Pano_BingFormat1 has
        // ordinal 0 and maps to BNG1, and Morph_Mk3 has ordinal 9 and maps to MK3F.
        s_mediaResourceTypeToCode = new String[] { 
                "BNG1", // Pano_BingFormat1 = 0,
                "BNG2", // Pano_BingJsonFile,
                "BNG3", // Pano_BingFormat3,
                "BTH1", // Pano_BingThumb1,
                "BTH2", // Pano_BingThumb2,
                "BTH3", // Pano_BingThumb3,
                "CUBE", // Pano_LowResUntiledAlignedCubeJpg,
                "MAPJ", // Map_ImageJpeg,
                "MAPS", // Map_ImageSwf,
                "MK3F", // Morph_Mk3,
                "MORF", // Morph_MovieFlv,
                "MORW", // Morph_MovieWmv,
                "PFH1", // Pano_FacebookShareHtml1,
                "PFS1", // Pano_FacebookSwf1,
                "PH5T", // Pano_Html5Tile,
                "POTH", // Poi_CalloutThumbnail,
                "PSIM", // PanoSynth_Image,
                "PSSW", // PanoSynth_SWF,
                "PSTH", // PanoSynth_Thumbnail,
                "PVR1", // Pano_PvrFormat1,
                "SPHR", // Pano_LowResUntiledAlignedSphereJpg,
                "TFS1", // Tour_FacebookSwf1,
                "TH5T", // Tour_Html5,
                "TILE" // Pano_HighResTiledAlignedCube,
                      , 
                "USPR", // Pano_HighResUntiledUnalignedSphereJpg,
                "UTSP", // Pano_HighResTiledUnalignedSphere,
                "WTHV", // WorldTag_HostedVideo,
                "WTIM", // WorldTag_Image,
                "WTSW", // WorldTag_SWF,
                "WTTH", // WorldTag_Thumbnail,
        };

    }

    /**
     * Gets the codes associated with a specific type of ESMediaResourceType.
     * 
     * @param type
     *        Type of the Panorama/Marker resource.
     * @return the four letter code describing the type of resource we are
     *         working with.
     */
    public static String getCodeFromMediaType(ESMediaResourceType type) {
        // A null type throws NullPointerException here.
        int index = type.ordinal();
        // Unknown has ordinal 30, one past the last index, so it gives null instead of a code.
        return index < s_mediaResourceTypeToCode.length ? s_mediaResourceTypeToCode[index] : null;
    }

    /**
     * Returns the ESMediaResourceType object of a specific media resource code.
     * 
     * @param code
     *        the code to get the ESMediaResourceType of.
     * @return the ESMediaResourceType of the passed in code.
     */
    public static ESMediaResourceType getMediaTypeFromCode(String code) {
        // Codes missing from the map, including null, give Unknown rather than null.
        ESMediaResourceType mediaType = ESMediaResourceType.Unknown;
        if (s_mediaResourceCodeToType.containsKey(code)) {
            mediaType = s_mediaResourceCodeToType.get(code);
        }
        return mediaType;
    }

    /**
     * Starts as Unknown rather than null, so getMediaType returns null only if setMediaType was
     * given null.
     */
    private ESMediaResourceType _mediaType = ESMediaResourceType.Unknown;
    private URL _url;

    /**
     * returns the media sub type for this media resource
     * @return
     */
    public String getMediaSubType() {
        return mediaSubType;
    }
    
    /**
     * Gets the media type of this panoramic data object.
     * 
     * @return The type of media that this panoramic object represents.
     */
    public ESMediaResourceType getMediaType() {
        return _mediaType;
    }

    /**
     * Gets the base URL describing where this panoramic object is located.
     * 
     * @return The URL of where this panoramic media object is located.
     */
    public URL getUrl() {
        return _url;
    }

    public void setMediaSubType(String mediaSubType) {
        this.mediaSubType = mediaSubType;
    }

    /**
     * Sets the media type of this panoramic data object.
     * 
     * @param mediaType
     */
    public void setMediaType(ESMediaResourceType mediaType) {
        this._mediaType = mediaType;
    }

    /**
     * Sets the base URL describing where this panoramic object is located.
     * 
     * @param url
     */
    public void setUrl(URL url) {
        this._url = url;
    }

}
