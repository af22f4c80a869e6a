/*
 * Wraps a MixpanelAPI instance into a Result by passing a callback to MixpanelAPI.allInstances and
 * returning the holder.
 */
package com.mixpanel.android.mpmetrics;

import com.optimizely.LogAndEvent.Result;

public class MixpanelApiRetriever {

    public static Result<MixpanelAPI> getApiInstance() {
        final Result<MixpanelAPI> result = new Result<>();

        MixpanelAPI.allInstances(new MixpanelAPI.InstanceProcessor() {
            @Override
            public void process(MixpanelAPI mixpanel) {
                // Called once for each instance the callback visits; which instance the holder
                // keeps after repeated calls depends on Result.set.
                result.set(mixpanel);
            }
        });

        return result;
    }
}
