/*
 * Uploads photo bytes with a PUT to the blob path through a YupTask and parses the JSON reply into
 * a BusinessPhoto, while keeping notification id 0 updated during the upload. Callers set caption,
 * token, data, content type, request id and promo id before execute. execute posts an
 * indeterminate progress notification, runs the upload, then switches the notification to
 * complete. A reply that fails parsing is turned into an Exception that carries the server message
 * or the raw text. If the upload itself throws, the notification stays in progress until
 * stopAndShowFailedNotification is called.
 */
package com.pelnonix.android.ypmobile.task

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.pelnonix.android.task.Task
import com.pelnonix.android.util.JSONUtil
import com.pelnonix.android.ypmobile.YPM
import com.pelnonix.android.ypmobile.data.AccessToken
import com.pelnonix.android.ypmobile.data.BusinessPhoto
import com.pelnonix.android.ypmobile.util.UIUtil

import org.json.JSONException
import org.json.JSONObject

class PhotoUploadTask(private val m_context: Context) : Task<BusinessPhoto>() {

    private val mTask: YupTask = YupTask(m_context)

    /**
     * This is set only inside execute, so stopAndShowFailedNotification does nothing before
     * execute runs.
     */
    private var mBuilder: NotificationCompat.Builder? = null


    init {
        mTask.setRequestMethod("PUT")
        mTask.setPath("blob")
        mTask.setParam("metadata[user_type]", "YPmobile")
    }

    fun setCaption(caption: String?) {
        mTask.setParam("caption", caption)
    }

    fun setAccessToken(accessToken: AccessToken) {
        mTask.setParam("oauth_token", accessToken.token)
    }

    fun setData(data: ByteArray?) {
        mTask.setData(data)
    }

    fun setContentType(contentType: String?) {
        mTask.setHeader("Content-Type", contentType)
    }

    fun setRequestId(requestId: String?) {
        mTask.setParam("ypc[set_request_id]", requestId)
    }

    @Throws(Exception::class)
    override fun execute(): BusinessPhoto {
        val notifications = m_context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mBuilder = NotificationCompat.Builder(m_context)
        mBuilder!!.setContentTitle("Photo Upload")
                .setContentText("Upload in progress")
                .setSmallIcon(UIUtil.smallNotificationIcon)
                .setAutoCancel(true)

        // Indeterminate progress while uploading
        val PROGRESS_MAX = 0
        val PROGRESS_CURRENT = 0
        mBuilder!!.setProgress(PROGRESS_MAX, PROGRESS_CURRENT, true)

        // Create an explicit intent for an Activity in your app
        val resultIntent = Intent(m_context, YPM::class.java)
        resultIntent.action = "android.intent.action.MAIN"
        resultIntent.addCategory("android.intent.category.LAUNCHER")
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Tapping the notification opens YPM's launcher entry in a new task, and FLAG_IMMUTABLE
        // stops the receiver from altering the intent.
        val resultPendingIntent = PendingIntent.getActivity(m_context, 0, resultIntent,
                PendingIntent.FLAG_IMMUTABLE)
        mBuilder!!.setContentIntent(resultPendingIntent)

        // Every notify here reuses id 0, so each update replaces the same notification.
        notifications.notify(0, mBuilder!!.build())

        val jsonStr = mTask.execute()
        // A max of 0 with indeterminate false removes the progress bar.
        mBuilder!!.setProgress(0, 0, false)
        mBuilder!!.setContentText("Upload Complete")
        notifications.notify(0, mBuilder!!.build())
        try {
            val json = JSONObject(jsonStr)
            return BusinessPhoto.parse(json)
        } catch (e: JSONException) {
            // This runs when the text is not JSON or when BusinessPhoto.parse rejects valid JSON;
            // a message field can be read only in the second case.
            var errMsg = jsonStr
            try {
                val errJson = JSONObject(jsonStr)
                errMsg = JSONUtil.optString(errJson, "message")!!
            } catch (others: JSONException) {
                // not a JSON response, report it as is
            }
            throw Exception(errMsg)
        }

    }

    fun stopAndShowFailedNotification() {
        if (mBuilder != null) {
            val notifications = m_context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mBuilder!!.setProgress(0, 0, false)
            mBuilder!!.setContentText("Upload failed")
            notifications.notify(0, mBuilder!!.build())
        }
    }

    fun setPromoId(promoId: String?) {
        mTask.setParam("promo_id", promoId)
    }
}
