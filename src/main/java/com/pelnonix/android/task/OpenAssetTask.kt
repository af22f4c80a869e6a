/*
 * Reads an app asset file fully into memory: the AssetManager comes from the given Context, and
 * execute opens m_filename and returns its bytes.
 */
package com.pelnonix.android.task

import android.content.Context
import android.content.res.AssetManager
import com.pelnonix.android.util.DataUtil
import java.io.IOException

class OpenAssetTask : Task<ByteArray?> {
    private val m_manager: AssetManager
    private var m_filename: String? = null

    constructor(context: Context) {
        m_manager = context.assets
    }

    constructor(context: Context, m_filename: String?) : this(context) {
        this.m_filename = m_filename
    }

    @Throws(IOException::class)
    override fun execute(): ByteArray? {
        // Throws if no filename was given.
        val `is` = m_manager.open(m_filename!!)
        return DataUtil.readInputStream(`is`)
    }
}
