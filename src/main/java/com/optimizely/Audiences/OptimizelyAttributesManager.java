package com.optimizely.Audiences;

import android.content.Context;

import com.optimizely.Core.OptimizelySegmentsManager;
import com.optimizely.Core.OptimizelyStorage;
import com.optimizely.Core.OptimizelyStorageFactory;
import com.optimizely.JSON.OptimizelyCustomDimension;
import com.optimizely.JSON.OptimizelySegment;
import com.optimizely.Optimizely;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which houses logic for finding and storing OptimizelyAttribute instances.
 */
public class OptimizelyAttributesManager implements DimensionsEvaluator<Map<String, String>> {

    // The instance of SDK
    private final Optimizely optimizely;
    // The map from attribute id to OptimizelyAttribute
    private Map<String, OptimizelyAttribute> attributesById;
    // The map from attribute API name to OptimizelyAttribute
    private Map<String, OptimizelyAttribute> attributesByAPIName;
    // The OptimizelyStorage where the attribute value will be fetched from
    private OptimizelyStorage optimizelyStorage;
    // Segments Manager
    private final OptimizelySegmentsManager segmentsManager;

    /**
     * Constructs an OptimizelyAttributesManager with storage and the OptimizelySegmentsManager
     *
     * @param optlyInstance Optimizely instance
     * @param storage Optimizely storage
     * @param segmentsManager Manager used to look up segment values
     */
    public OptimizelyAttributesManager(Optimizely optlyInstance, OptimizelyStorage storage,
                                       OptimizelySegmentsManager segmentsManager) {
        // The caller supplies the storage; a later inactive lookup with a context replaces it with
        // the factory instance.
        this.optimizely = optlyInstance;
        this.segmentsManager = segmentsManager;
        attributesById = new HashMap<>();
        attributesByAPIName = new HashMap<>();
        optimizelyStorage = storage;
    }

    /**
     * Reloads OptimizelyAttributes using segments and custom dimensions from OptimizelyData.
     */
    public void reloadAttributes() {
        // Fill in cached segments.
        for (OptimizelySegment segment: optimizely.getOptimizelyData().getSegments()) {
            // Both maps are only added to here and never cleared, so entries from an earlier
            // reload stay unless a new entry with the same key replaces them.
            OptimizelyAttribute attribute = createOptimizelyAttribute(segment);
            attributesById.put(attribute.getAttributeId(), attribute);
            attributesByAPIName.put(attribute.getAttributeApiName(), attribute);
        }

        // Fill in cached custom dimensions.
        for (OptimizelyCustomDimension customDimension: optimizely.getOptimizelyData().getCustomDimensions()) {
            OptimizelyAttribute attribute = createOptimizelyAttribute(customDimension);

            // Persisted values may be stored under the API name or the id; a value stored
            // under the id takes precedence.
            if (optimizelyStorage.getString(attribute.getAttributeApiName()) != null)
                attribute.setAttributeValue(optimizelyStorage.getString(attribute.getAttributeApiName()));
            // If neither key is stored, the value stays as the attribute was created with it.
            if (optimizelyStorage.getString(attribute.getAttributeId()) != null)
                attribute.setAttributeValue(optimizelyStorage.getString(attribute.getAttributeId()));

            // Custom dimensions are put after segments, so one sharing an id or API name with a
            // segment replaces that segment's entry.
            attributesById.put(attribute.getAttributeId(), attribute);
            attributesByAPIName.put(attribute.getAttributeApiName(), attribute);
        }
    }

    /**
     * Returns the value that corresponds to the attribute id specified
     *
     * @param attributeId ID of OptimizelyAttribute.
     * @return String attribute value corresponding to attributeId provided or null if unable to do so.
     */
    public String getValueForAttributeId(String attributeId) {
        // With a null context this returns null whenever the SDK is inactive.
        return getValueForAttributeId(attributeId,null);
    }

    /**
     * Returns the value that corresponds to the attribute id specified
     *
     * @param attributeId ID of OptimizelyAttribute.
     * @param context Android Activity Context
     * @return String attribute value corresponding to attributeId provided or null if unable to do so.
     */
    public String getValueForAttributeId(String attributeId, Context context) {
        String attributeValue = null;
        // When active, values come only from the in-memory maps filled by reloadAttributes; when
        // inactive, they come from storage, and only if a context is given.
        if (optimizely.isActive()) {
            final OptimizelyAttribute attribute = attributesById.get(attributeId);
            if (attribute == null) {
                // An unknown id returns null, and its persisted value is also deleted so later
                // reads through storage don't return it.
                optimizely.verboseLog(true, "Optimizely Attributes Manager",
                        "An OptimizelyAttribute with attributeID %s could not be found.",
                        new Object[]{attributeId});
                // Remove the dangling persisted dimension.
                optimizelyStorage.remove(attributeId);
            } else {
                attributeValue = attribute.getAttributeValue();
            }
        } else {
            // Extracting attributeValue from Optimizely storage in case context is explicitly provided
            if (context != null ) {
                // This overwrites the field, so later reloads and removals use this storage
                // instance too.
                optimizelyStorage = OptimizelyStorageFactory.getStorageInstance(context);
                attributeValue = optimizelyStorage.getString(attributeId);
            }
        }

        return attributeValue;
    }

    /**
     * Initiates a new OptimizelyAttribute instance which will wrap
     * the OptimizelyCustomDimension instance given.
     *
     * @param dimension OptimizelyCustomDimension instance.
     * @return New OptimizelyAttribute wrapping the OptimizelyCustomDimension provided.
     */
    private OptimizelyAttribute createOptimizelyAttribute(OptimizelyCustomDimension dimension) {
        OptimizelyAttribute attribute = new OptimizelyAttribute(dimension);
        return attribute;
    }

    /**
     * Initiates a new OptimizelyAttribute instance which will wrap
     * the OptimizelySegment instance given.
     *
     * @param segment OptimizelySegment instance.
     * @return New OptimizelyAttribute wrapping the OptimizelySegment provided.
     */
    private OptimizelyAttribute createOptimizelyAttribute(OptimizelySegment segment) {
        OptimizelyAttribute attribute = new OptimizelyAttribute(segment, segmentsManager);
        return attribute;
    }

    /**
     * The OptimizelyAttributesManager may also be used as a DimensionsEvaluator to determine
     * whether or not we have an "audience match" for a given condition, meaning that the value
     * given for an attribute id matches the value of the OptimizelyAttribute stored in this class.
     *
     * @param audience Map holding the attribute "id" and the expected "value".
     * @return boolean true if the stored value for the attribute id equals the given value.
     */
    @Override
    public boolean evaluate(Map<String, String> audience) {
        // A missing "id" or "value" never matches. Otherwise the match is exact, case-sensitive
        // string equality, so an attribute with a null value never matches.
        String attributeId = audience.get("id");
        String attributeValue = audience.get("value");
        if (attributeId != null && attributeValue != null) {
            return attributeValue.equals(getValueForAttributeId(attributeId));
        }

        return false;
    }

    /**
     * Stamps the passed in JSONObject with the current attribute values.
     * @param eventDict It is a JSONObject that has some attributes set upon
     * @throws JSONException Thrown when this class fails to process the JSON data
     */
    public void addAttributeInformationToEventDict(JSONObject eventDict) throws JSONException {
        // Keys are "s" plus the segment id, e.g. segment id 42 writes "s42". Attributes without a
        // value are left out. If two attributes share a segment id, the one iterated last wins,
        // and HashMap order is unspecified.
        for (OptimizelyAttribute attribute : attributesById.values()) {
            if (attribute.getAttributeValue() == null)
                continue;
            eventDict.put("s" + attribute.getSegmentId(), attribute.getAttributeValue());
        }
    }
}
