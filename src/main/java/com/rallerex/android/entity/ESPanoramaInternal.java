package com.rallerex.android.entity;

import java.util.List;
import java.util.Map;

/**
 * This is the Internal SDK panorama data model interface.
 * Provides access to fields that should not be exposed to client code.
 */
public interface ESPanoramaInternal extends ESPanorama
{

    /**
     * Groups the resource under its own media type. In ESPanoramaInMemory each type's list keeps
     * insertion order, allows duplicates, and is created on the first add of that type.
     */
    public void addMediaResource(ESMediaResource mediaResource);

    /**
     * Returns a list of all media resources of the given type within the panorama.
     */
    public List<ESMediaResource> getMediaResources(ESMediaResourceType mediaType);

    /**
     * Returns a map of all media resources associated with the panorama.
     * The key of the map is a MediaResourceType.
     */
    public Map<ESMediaResourceType, List<ESMediaResource>> getMediaResources();

    /**
     * @return true if all properties have been loaded for this panorama, or false otherwise.
     */
    public boolean isFullyDefined();

    /**
     * Sets whether all properties have been loaded for this panorama.
     * Getter is available via isFullyDefined().
     *
     * @param fullyDefined true if all properties have been loaded for this panorama, or false otherwise.
     */
    public void setFullyDefined(boolean fullyDefined);

}
