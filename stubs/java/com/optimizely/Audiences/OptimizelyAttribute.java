// Stand-in for the old Optimizely Android SDK's attribute (not served here): the tree's
// OptimizelyDimension under the names OptimizelyAttributesManager uses.
package com.optimizely.Audiences;

import com.optimizely.Core.OptimizelySegmentsManager;
import com.optimizely.JSON.OptimizelyCustomDimension;
import com.optimizely.JSON.OptimizelySegment;

class OptimizelyAttribute extends OptimizelyDimension {
    OptimizelyAttribute(OptimizelyCustomDimension customDimension) {
        super(customDimension);
    }

    OptimizelyAttribute(OptimizelySegment segment, OptimizelySegmentsManager segmentsManager) {
        super(segment, segmentsManager);
    }

    String getAttributeId() {
        return getDimensionId();
    }

    String getAttributeApiName() {
        return getDimensionAPIName();
    }

    String getAttributeValue() {
        return getDimensionValue();
    }

    void setAttributeValue(String value) {
        setDimensionValue(value);
    }
}
