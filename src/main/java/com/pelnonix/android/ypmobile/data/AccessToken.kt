/*
 * Holds an access token string and its expiry time, and moves that pair between a keyed data blob,
 * the app settings, a Parcel and a JSON response. parseJSON turns a relative lifetime in seconds
 * into an absolute Date. loadFromAppSettings hands back a token only while its stored expiry lies
 * in the future. marshall and unmarshall must use the same keys, "accessToken" and "tokenExpires",
 * or a round trip loses the values.
 */
package com.pelnonix.android.ypmobile.data

import android.os.Parcel
import android.os.Parcelable
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.data.DataBlobStream
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

class AccessToken : DataBlob {
    @JvmField
    var token: String? = null
    /**
     * Defaults to the moment of construction, so an instance from the no-arg constructor reads as
     * already expiring until unmarshall or a Parcel read assigns a real expiry.
     */
    private var tokenExpires = Date()

    constructor() : super()

    constructor(token: String?, expires: Date) : super() {
        this.token = token
        this.tokenExpires = expires
    }

    override fun marshall(): ByteArray {
        val blobOut = DataBlobStream()
        blobOut.write("accessToken", this.token)
        // The expiry is written as epoch milliseconds and turned back into a Date by the readLong
        // call in unmarshall.
        blobOut.write("tokenExpires", this.tokenExpires.getTime())
        return blobOut.marshall()
    }

    override fun unmarshall(blob: ByteArray?) {
        val blobIn = DataBlobStream(blob)
        this.token = blobIn.readString("accessToken")
        this.tokenExpires = Date(blobIn.readLong("tokenExpires"))
    }

    fun saveToAppSettings() {
        Data.appSettings().accessToken().set(this.token)
        Data.appSettings().accessTokenExpiration().set(this.tokenExpires.getTime())
    }

    companion object {
        @JvmStatic
        fun loadFromAppSettings(): AccessToken? {
            val token: String? = Data.appSettings().accessToken().get()
            val tokenExpires = Data.appSettings().accessTokenExpiration().get()
            // The setting holds epoch milliseconds, as written by saveToAppSettings.
            val tokenExpiresDate = Date(tokenExpires!!.toLong())
            // The comparison is strict, so an expiry equal to the current instant counts as
            // expired and yields null.
            return if ((token != null) && tokenExpiresDate.after(Date())) {
                AccessToken(token, tokenExpiresDate)
            } else {
                null
            }
        }

        @JvmStatic
        fun clearFromAppSettings() {
            // Token and expiration are cleared together, matching how saveToAppSettings writes
            // them as a pair.
            Data.appSettings().accessToken().set(null)
            Data.appSettings().accessTokenExpiration().set(null)
        }

        fun parseJSON(accessTokenJSON: JSONObject): AccessToken? {
            // create access token here
            try {
                val accessToken =
                    accessTokenJSON.getString("access_token")
                // expires_in is a lifetime in seconds, added to the current time in milliseconds;
                // for example expires_in 3600 gives an expiry 3,600,000 ms after now.
                val accessTokenExpires =
                    Date().getTime() + (accessTokenJSON.getLong("expires_in") * 1000)
                return AccessToken(
                    accessToken,
                    Date(accessTokenExpires)
                )
            } catch (e: JSONException) {
                // getString and getLong throw when access_token or expires_in is missing or has
                // the wrong type; the error is only logged and the method returns null.
                e.printStackTrace()
            }
            return null
        }

        @JvmField
        val CREATOR: Parcelable.Creator<*> = object : Parcelable.Creator<AccessToken?> {
            // Builds an empty token and lets readFromParcel fill it from the source.
            override fun createFromParcel(source: Parcel): AccessToken? {
                val result = AccessToken()
                result.readFromParcel(source)
                return result
            }

            override fun newArray(size: Int): Array<AccessToken?> {
                return arrayOfNulls(size)
            }
        }
    }
}
