/*
 * Declares an empty abstract class with no members.
 */
package com.pelnonix.android.ypmobile.util

abstract class RemoteConfigFetcherUtilApiModelOutline0 {
}
