package com.pelnonix.android.ypmobile.data;

import com.pelnonix.android.data.DataBlob;

/**
 * Adds nothing to DataBlob. It only groups its subclasses under one type.
 */
public abstract class Uber extends DataBlob {

}
