/*
 * Declares progress queries: an overall float value plus total and completed item counts.
 */
package com.rallerex.android.base;

interface ESProgress {
    float progress();
    int totalProgressItems();
    int numCompletedProgressItems();
}
