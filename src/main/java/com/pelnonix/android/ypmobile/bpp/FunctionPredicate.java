/*
 * Lets a Kotlin one-argument function be used wherever a Java Predicate is expected; test hands
 * each object to BPPActivity.invokeFunction, which produces the boolean result.
 */
package com.pelnonix.android.ypmobile.bpp;

import java.util.function.Predicate;

import kotlin.jvm.functions.Function1;

// Adapts a Kotlin function to a java.util.function.Predicate
public final class FunctionPredicate implements Predicate {
    public final Function1 function;

    public FunctionPredicate(Function1 function) {
        this.function = function;
    }

    @Override
    public final boolean test(Object obj) {
        return BPPActivity.invokeFunction(this.function, obj);
    }
}
