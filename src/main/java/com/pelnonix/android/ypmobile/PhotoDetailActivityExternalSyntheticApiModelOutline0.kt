/*
 * Declares an empty abstract class with no members or state.
 */
package com.pelnonix.android.ypmobile

abstract class `PhotoDetailActivity$$ExternalSyntheticApiModelOutline0`
