/*
 * Holds one note attached to a listing, built either from a JSON object or from the keyed byte
 * stream that DataBlob parcelling uses. parse and parseArray fill the fields from JSON. marshall
 * and unmarshall write and read the same five keys, so a note survives being passed through a
 * Parcel.
 */
package com.pelnonix.android.ypmobile.data

import android.os.Parcel
import android.os.Parcelable
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.data.DataBlobStream
import com.pelnonix.android.util.JSONUtil
import org.json.JSONArray
import org.json.JSONObject

class BusinessNote : DataBlob() {
    var noteid: String? = null

    @JvmField var notes: String? = null

    @JvmField var timestamp: Long = 0

    var uvrid: String? = null

    @JvmField var ypid: String? = null

    /**
     * The keys written here must match the ones read in unmarshall, or a renamed field would no
     * longer be found when the note is read back.
     */
    public override fun marshall(): ByteArray {
        val stream = DataBlobStream()
        stream.write("noteid", noteid)
        stream.write("notes", notes)
        stream.write("timestamp", timestamp)
        stream.write("uvrid", uvrid)
        stream.write("ypid", ypid)
        return stream.marshall()
    }

    public override fun unmarshall(data: ByteArray?) {
        val stream = DataBlobStream(data)
        noteid = stream.readString("noteid")
        notes = stream.readString("notes")
        timestamp = stream.readLong("timestamp")
        uvrid = stream.readString("uvrid")
        ypid = stream.readString("ypid")
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<*> = object : Parcelable.Creator<BusinessNote> {
            override fun createFromParcel(source: Parcel): BusinessNote {
                val `object` = BusinessNote()
                `object`.readFromParcel(source)
                return `object`
            }

            override fun newArray(size: Int): Array<BusinessNote?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun parse(json: JSONObject): BusinessNote {
            val note = BusinessNote()
            note.noteid = JSONUtil.optString(json, "noteid")
            note.notes = JSONUtil.optString(json, "notes")
            // The JSON field is "ts", not "timestamp", and optLong yields 0 when it is missing or
            // not numeric.
            note.timestamp = json.optLong("ts")
            note.uvrid = JSONUtil.optString(json, "uvrid")
            note.ypid = JSONUtil.optString(json, "ypid")
            return note
        }

        @JvmStatic
        fun parseArray(array: JSONArray): Array<BusinessNote?> {
            // Entries that are not JSON objects leave a null slot, so index i still matches
            // position i in the JSON array; for example [{...}, 5] gives [note, null].
            val notes = arrayOfNulls<BusinessNote>(array.length())
            val len = array.length()
            for (i in 0..<len) {
                val item = array.optJSONObject(i)
                if (item != null) {
                    notes[i] = parse(item)
                }
            }
            return notes
        }
    }
}
