/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.pelnonix.android.ypmobile.view

abstract class BookAnimationActivityExternalSyntheticApiModelOutline0
