/*
 * Stands in for the Graph user of the Facebook SDK 3.x (com.facebook.model.GraphUser), which the
 * served SDK (8.x) no longer has.
 */
package com.facebook.model;

public interface GraphUser {
    String getId();

    String getName();
}
