package com.pelnonix.android.app;

/**
 * The application the shell tests run under while YPApplication is out of the build:
 * BaseApplication's lifecycle, with no receivers of its own.
 */
public class ShellTestApplication extends BaseApplication {
    @Override
    protected void registerLocalBroadcastReceivers() {
    }
}
