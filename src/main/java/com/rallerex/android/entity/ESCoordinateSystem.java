package com.rallerex.android.entity;

/**
 * Enumerates all available coordinate systems
 *
 */
public enum ESCoordinateSystem {
/**
 * Server's coordinate system
 */
ES_CS_Server,
/**
 * Mobile phones coordinate system
 */
ES_CS_Client_Mobile,
}
