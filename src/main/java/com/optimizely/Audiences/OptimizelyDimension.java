package com.optimizely.Audiences;

import com.optimizely.Core.OptimizelySegmentsManager;
import com.optimizely.JSON.OptimizelyCustomDimension;
import com.optimizely.JSON.OptimizelySegment;

/**
 * This class is used to represent Optimizely Dimension of a given audience match.
 * In our case, this could be OptimizelySegment or OptimizelyCustomDimension's.
 */
public class OptimizelyDimension {
    private String dimensionAPIName;
    private String dimensionId;
    private String dimensionValue;
    private String segmentId;

    /**
     * Constructs an OptimizelyDimension that represents the OptimizelyCustomDimension given.
     *
     * @param customDimension The dimension type we would like to construct an OptimizelyDimension
     *                        object.
     */
    OptimizelyDimension(OptimizelyCustomDimension customDimension) {
        // A custom dimension starts with no value; setDimensionValue fills it in later.
        this(customDimension.getKey(), customDimension.getId(), null, customDimension.getSegmentId());
    }

    /**
     * Constructs an OptimizelyDimension that represents the OptimizelySegment given.
     * Fetches the value of the segment from OptimizelySegmentsManager.
     *
     * @param segment The dimension type we would like to construct an OptimizelyDimension
     *                        object.
     * @param osm a reference to the OptimizelySegmentsManager object.
     */
    OptimizelyDimension(OptimizelySegment segment, OptimizelySegmentsManager osm) {
        // The id gets a "segment-" prefix, e.g. segment 7 gives "segment-7", while segmentId keeps
        // the bare "7". The value is read from the segments manager once here and does not follow
        // later changes.
        this(segment.getApiName(), "segment-" + segment.getSegmentId(),
                osm.getSegmentValue(segment.getApiName()), segment.getSegmentId());
    }

    /**
     * Constructs an OptimizelyDimension with the pertinent information given.
     *
     * @param apiName String APIName of the Dimension.
     * @param dimensionId String Id of the Dimension.
     * @param value String Value of the Dimension.
     * @param segmentId String segmentId of the Dimension.
     */
    OptimizelyDimension(String apiName, String dimensionId, String value, String segmentId) {
        // No argument is checked, so any field may be null.
        this.dimensionAPIName = apiName;
        this.dimensionId = dimensionId;
        this.dimensionValue = value;
        this.segmentId = segmentId;
    }

    /**
     * Sets the value of the dimension
     *
     * @param value String of the value of dimension
     */
    void setDimensionValue(String value) {
        this.dimensionValue = value;
    }

    /**
     * Returns the API Name of the dimension.
     *
     * @return String Dimension API Name.
     */
    public String getDimensionAPIName() {
        return dimensionAPIName;
    }

    /**
     * Returns the Id of the given dimension.
     *
     * @return String Dimension Id.
     */
    public String getDimensionId() {
        return dimensionId;
    }

    /**
     * Returns the Value of the given dimension.
     *
     * @return String Dimension value.
     */
    public String getDimensionValue() {
        return dimensionValue;
    }

    /**
     * Returns the Segment Id of the given dimension.
     *
     * @return String Dimension Segment Id.
     */
    public String getSegmentId() {
        return segmentId;
    }

    /**
     * Returns a string representation of this object.
     *
     * @return String Representation of the object
     */
    @Override
    public String toString() {
        // The output spans four lines, one per field.
        return String.format("Dimension Id: %s\nDimension API Name: %s\nDimension Value: %s\nSegment Id: %s",
                getDimensionId(), getDimensionAPIName(), getDimensionValue(), getSegmentId());
    }
}
