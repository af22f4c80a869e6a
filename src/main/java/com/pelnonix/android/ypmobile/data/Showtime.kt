/*
 * Models one screening time, with its date-time and a bargain-price flag, read from JSON and
 * carried through keyed byte serialization and Android parcels. parse builds an instance and
 * returns null when the date-time text does not match its pattern. marshall and unmarshall use the
 * same two keys, and CREATOR rebuilds an instance from a Parcel through the inherited
 * readFromParcel.
 */
package com.pelnonix.android.ypmobile.data

import android.os.Parcel
import android.os.Parcelable
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.data.DataBlobStream
import com.pelnonix.android.util.DataUtil
import com.pelnonix.android.util.JSONUtil
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class Showtime : DataBlob() {

    @JvmField
    var dateTime: Date? = null
    var isBargainPrice: Boolean = false

    /**
     * Each key written here must match the key unmarshall reads, so renaming it on one side only
     * loses that value.
     */
    override fun marshall(): ByteArray? {
        val stream = DataBlobStream()
        DataUtil.writeDate(stream, "dateTime", dateTime)
        stream.write("isBargainPrice", isBargainPrice)
        return stream.marshall()
    }

    override fun unmarshall(bs: ByteArray?) {
        val stream = DataBlobStream(bs)
        dateTime = DataUtil.readDate(stream, "dateTime")
        isBargainPrice = stream.readBoolean("isBargainPrice")
    }

    companion object {

        @JvmField val CREATOR: Parcelable.Creator<Showtime> = object : Parcelable.Creator<Showtime> {
            override fun createFromParcel(source: Parcel): Showtime {
                return Showtime().apply {
                    readFromParcel(source)
                }
            }

            override fun newArray(size: Int): Array<Showtime?> {
                return arrayOfNulls(size)
            }
        }


        fun parse(json: JSONObject): Showtime? {
            // A new formatter is made on each call, so no SimpleDateFormat instance is shared
            // between threads. The pattern has no zone field, so the text is read in the default
            // time zone, and DateFormat.parse may ignore trailing characters after the seconds.
            val mDateFormatter: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            val showtime = Showtime()
            try {
                showtime.dateTime = mDateFormatter.parse(JSONUtil.optString(json, "datetime"))
            } catch (e: ParseException) {
                e.printStackTrace()
                // A datetime that does not match the pattern throws ParseException, and the whole
                // showtime is rejected, not kept without a time.
                return null
            }

            // optBoolean yields false when the key is missing or holds no boolean value.
            showtime.isBargainPrice = json.optBoolean("is_bargain_price")
            return showtime
        }

    }
}
