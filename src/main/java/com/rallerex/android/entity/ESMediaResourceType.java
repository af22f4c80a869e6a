package com.rallerex.android.entity;

/**
 * Describes the specific types of media resources that are potentially available
 * for an Rallerex panorama.
 * 
 *
 */
public enum ESMediaResourceType {
    /**
     * Media resource for a panorama rendered by Bing Maps
     */
    Pano_BingFormat1,
    /**
     * Media resource describing the JSON file for a Bing Maps panorama
     */
    Pano_BingJsonFile,
    /**
     * Media resource for a panorama rendered by Bing Maps
     */
    Pano_BingFormat3,
    /**
     * Thumbnail of a Pano_HighResBingFormat1 Panorama
     */
    Pano_BingThumb1,
    /**
     * Thumbnail of a Pano_HighResBingFormat2 Panorama
     */
    Pano_BingThumb2,
    /**
     * Thumbnail of a Pano_HighResBingFormat3 Panorama
     */
    Pano_BingThumb3,
    /**
     * 960 x 960 cubic projection mapped to power of 2 texture with no parallax
     * correction. Used externally and for Standard Web Viewer
     */
    Pano_LowResUntiledAlignedCubeJpg,
    /**
     * JPG image representing a map
     */
    Map_ImageJpeg,
    /**
     * Flash representing a map
     */
    Map_ImageSwf,
    /**
     * Our proprietary morph format
     */
    Morph_Mk3,
    /**
     * .FLV format morph animation
     */
    Morph_MovieFlv,
    /**
     * .WMV format morph animation
     */
    Morph_MovieWmv,
    /**
     * Facebook share HTML for a panorama
     */
    Pano_FacebookShareHtml1,
    /**
     * Facebook SWF for a panorama
     */
    Pano_FacebookSwf1,
    /**
     * Html5 Tile Directories
     */
    Pano_Html5Tile,
    /**
     * Thumbnail version of a POI Callout picture
     */
    Poi_CalloutThumbnail,
    /**
     * Panosynth image file
     */
    PanoSynth_Image,
    /**
     * Panosynth SWF file
     */
    PanoSynth_SWF,
    /**
     * Panosynth thumbnail
     */
    PanoSynth_Thumbnail,
    /**
     * Compressed version of Pano_HighResUntiledSphereJpg
     */
    Pano_PvrFormat1,
    /**
     * 960 x 960 spherical panorama of a single jpg
     */
    Pano_LowResUntiledAlignedSphereJpg,
    /**
     * SWF for a tour
     */
    Tour_FacebookSwf1,
    /**
     * HTML for a tour
     */
    Tour_Html5,
    /**
     * High res tiled aligned spherical panorama
     */
    Pano_HighResTiledAlignedCube,
    /**
     * High res jpg spherical panorama
     */
    Pano_HighResUntiledUnalignedSphereJpg,
    /**
     * High res tiled spherical panorama
     */
    Pano_HighResTiledUnalignedSphere,
    /**
     * Video world tag
     */
    WorldTag_HostedVideo,
    /**
     * Image world tag
     */
    WorldTag_Image,
    /**
     * Source World Tag
     */
    WorldTag_SWF,
    /**
     * Thumbnail of a world tag
     */
    WorldTag_Thumbnail,
    /**
     * Unknown
     */
    Unknown
}
