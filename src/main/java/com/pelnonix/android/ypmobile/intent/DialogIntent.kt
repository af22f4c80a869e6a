/*
 * Builds the Intent for DialogActivity, passing an argument Bundle and the dialog class to show.
 */
package com.pelnonix.android.ypmobile.intent

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.pelnonix.android.app.DialogActivity

class DialogIntent(context: Context?) :
    Intent(context, DialogActivity::class.java) {

    fun setArgs(args: Bundle?) {
        putExtra("args", args)
    }

    /**
     * Only the class's fully qualified name is stored, under name, not the Class object.
     */
    fun setDialogClass(clazz: Class<*>) {
        putExtra("name", clazz.name)
    }
}
