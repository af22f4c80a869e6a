/*
 * Butter Knife binder that returns an SRPActivity_ViewBinding for the given activity, handing over
 * the finder and source it binds views from.
 */
package com.pelnonix.android.ypmobile.srp;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class SRPActivity_ViewBinder implements ViewBinder<SRPActivity> {
    @Override public Unbinder bind(Finder finder, SRPActivity target, Object source) {
        return new SRPActivity_ViewBinding<>(target, finder, source);
    }
}
