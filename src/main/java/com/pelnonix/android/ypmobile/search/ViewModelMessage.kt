package com.pelnonix.android.ypmobile.search

/**
 * A dialog for the screen to show: a title, which may be absent, and a message.
 */
class ViewModelMessage(val title: String?, val message: String?)
