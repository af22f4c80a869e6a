/*
 * An Intent with no target component and no extras set here.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Intent;

public class BusinessReviewsResultIntent extends Intent
{

    public BusinessReviewsResultIntent()
    {
    }
}
