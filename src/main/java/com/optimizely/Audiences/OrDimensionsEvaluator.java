package com.optimizely.Audiences;

import java.util.List;

/**
 * A class used to determine whether a given audience/audience condition matches the OptimizelyAttributesManager.
 */
public class OrDimensionsEvaluator implements DimensionsEvaluator<List> {

    /**
     * Provided a Condition associated with a dimension evaluator, fetch the appropriate DimensionEvaluator.
     */
    private DimensionsEvaluatorFactory dimensionsEvaluatorFactory;

    public OrDimensionsEvaluator(DimensionsEvaluatorFactory dimensionsEvaluatorFactory) {
        this.dimensionsEvaluatorFactory = dimensionsEvaluatorFactory;
    }

    /**
     *  This evaluator evaluates the List of conditions to see if this OrCondition matches,
     *  using the dimension evaluator associated with each condition's operator.
     *
     * @param grandCondition a List of condition Objects; the first element is skipped.
     * @return boolean true if all of the conditions' results logically OR'd is true.
     */
    @Override
    public boolean evaluate(List grandCondition) {
        // Iterate through each of the conditions in the the grandCondition List.
        for(int i = 1; i < grandCondition.size(); i++) {
            // Element 0 is skipped, so a list of size 0 or 1 yields false. Evaluation stops at the
            // first true result, and later conditions are never evaluated.
            Object condition = grandCondition.get(i);
            String operator = AudienceUtils.findOperator(condition);
            // The evaluator is chosen per condition by its own operator, so one list can mix
            // condition types.
            DimensionsEvaluator dimensionsEvaluator =
                    dimensionsEvaluatorFactory.get(operator);

            boolean result = dimensionsEvaluator.evaluate(condition);
            if (result == true)
                return true;

        }

        // No condition was true, or there were none to evaluate.
        return false;
    }
}
