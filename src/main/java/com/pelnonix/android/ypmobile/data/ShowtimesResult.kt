/*
 * Holds one theater's listing: id, name, address and coordinates, telephone, and the days it shows
 * movies. parse maps the JSON keys theatre_id, theatre_name, location and theatre_days onto these
 * fields. It hands each day to TheaterDay.parse and keeps only the days that call accepts.
 * marshall and unmarshall store the fields under matching keys, with location and theaterDays
 * nested as blobs. CREATOR restores an instance from a Parcel.
 */
package com.pelnonix.android.ypmobile.data

import android.os.Parcel
import android.os.Parcelable
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.data.DataBlobStream
import java.util.ArrayList
import org.json.JSONObject

class ShowtimesResult : DataBlob() {

    var theaterName: String? = null
    @JvmField
    var theaterId: String? = null
    var location: Location? = null
    var telephone: String? = null
    @JvmField
    var theaterDays: Array<TheaterDay>? = null

    /**
     * The key order differs from the order of the fields, but each key here must match the one
     * unmarshall reads.
     */
    override fun marshall(): ByteArray? {
        val stream = DataBlobStream()
        stream.write("theaterId", theaterId)
        stream.write("theaterName", theaterName)
        stream.write("location", location)
        stream.write("telephone", telephone)
        stream.write("theaterDays", theaterDays)

        return stream.marshall()
    }

    override fun unmarshall(bs: ByteArray?) {
        val stream = DataBlobStream(bs)
        theaterId = stream.readString("theaterId")
        theaterName = stream.readString("theaterName")
        // readDataBlob takes the class to build and returns it as a general blob, so the result is
        // cast back to Location.
        location = stream.readDataBlob("location", Location::class.java) as Location?
        telephone = stream.readString("telephone")
        theaterDays = stream.readDataBlobArray("theaterDays", TheaterDay::class.java) as Array<TheaterDay>?
    }

    companion object {

        @JvmField val CREATOR: Parcelable.Creator<ShowtimesResult> = object : Parcelable.Creator<ShowtimesResult> {
            override fun createFromParcel(source: Parcel): ShowtimesResult {
                return ShowtimesResult().apply {
                    readFromParcel(source)
                }
            }

            override fun newArray(size: Int): Array<ShowtimesResult?> {
                return arrayOfNulls(size)
            }
        }

        fun parse(json: JSONObject): ShowtimesResult {

            // The result label lets the nested apply blocks reach this ShowtimesResult, because
            // inside Location's apply, this is the Location.
            return ShowtimesResult().apply result@{
                // theater info
                theaterId = json.optString("theatre_id")
                theaterName = json.optString("theatre_name")
                // A Location is always created, even when the JSON has no location object, and it
                // then keeps its default field values.
                location = Location().apply {
                    val locJson = json.optJSONObject("location")
                    locJson?.let {
                        val address = it.optJSONObject("address")
                        address?.let {
                            this.street = address.optString("street1")
                            this.city = address.optString("city")
                            this.state = address.optString("state")
                            this.zip = address.optString("postal_code")
                        }

                        val geocode = it.optJSONObject("geo_code")
                        geocode?.let {
                            // Coordinates arrive as strings. Text that is not a number leaves the
                            // default in place: "40.7" sets 40.7, while "n/a" is skipped.
                            geocode.optString("latitude").toDoubleOrNull()?.let {
                                this.latitude = it
                            }
                            geocode.optString("longitude").toDoubleOrNull()?.let {
                                this.longitude = it
                            }
                        }

                        // The telephone is read from inside the location object, not from the top
                        // level, and is set on the result through this@result.
                        this@result.telephone = it.optString("telephone")
                    }
                }
                // theater days
                json.optJSONArray("theatre_days")?.let { theaterDaysJson ->

                    if (theaterDaysJson.length() > 0) {
                        val theaterDays = ArrayList<TheaterDay>(theaterDaysJson.length())
                        // Entries that are not objects, or that TheaterDay.parse rejects, are
                        // skipped, so positions in theaterDays may not match positions in the JSON
                        // array.
                        for (i in 0..theaterDaysJson.length() - 1) {
                            theaterDaysJson.optJSONObject(i)?.let { theaterDayJson ->
                                TheaterDay.parse(theaterDayJson)?.let { theaterDay -> theaterDays.add(theaterDay) }
                            }
                        }
                        // When no day survives, theaterDays stays null rather than becoming an
                        // empty array. For example, three days that each lack movies leave it
                        // null.
                        if (theaterDays.size > 0)
                            this.theaterDays = theaterDays.toTypedArray()
                    }
                }
            }
        }

    }
}
