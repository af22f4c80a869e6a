/*
 * Wraps a Kotlin function as a Java Predicate, delegating each test to SRPActivity.predicateTest.
 */
package com.pelnonix.android.ypmobile.srp

import java.util.function.Predicate

import kotlin.jvm.functions.Function1

class SRPActivityFilterPredicate (val function: Function1<Any, Any>): Predicate<Any> {
    override fun test(t: Any): Boolean {
        return SRPActivity.predicateTest(function, t)
    }
}
