package com.pelnonix.android.ypmobile.data

import android.os.Parcel
import android.os.Parcelable
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.data.DataBlobStream
import org.json.JSONObject

class DirectionsData : DataBlob()
{
    /**
     * The keys must match those read in unmarshall. "end_lat" and "end_lon" mirror the JSON names
     * rather than the property names.
     */
    public override fun marshall(): ByteArray
    {
        val stream = DataBlobStream()

        stream.write("distance", distance)
        stream.write("drivingTime", drivingTime)
        stream.write("end_lat", latitude)
        stream.write("end_lon", longitude)

        return stream.marshall()
    }

    public override fun unmarshall(bytes: ByteArray?)
    {
        val stream = DataBlobStream(bytes)

        // Renaming a key on only one side stops stored values from being restored.
        distance = stream.readDouble("distance")
        drivingTime = stream.readInt("drivingTime")
        latitude = stream.readDouble("end_lat")
        longitude = stream.readDouble("end_lon")
    }

    @JvmField
    var distance = 0.0
    @JvmField
    var drivingTime: Int = 0
    var latitude = 0.0
    var longitude = 0.0

    /** True when these directions were computed for exactly this destination. */
    fun isSameLocation(lat: Double, lon: Double): Boolean = latitude == lat && longitude == lon

    companion object
    {
        @JvmField
        val CREATOR: Parcelable.Creator<DirectionsData?> = (object : Parcelable.Creator<DirectionsData?>
        {
            override fun createFromParcel(parcel: Parcel): DirectionsData?
            {
                // The Parcel carries the marshalled bytes, so restoring goes through
                // DataBlob.readFromParcel.
                val data = DirectionsData()
                data.readFromParcel(parcel)
                return data
            }

            override fun newArray(size: Int): Array<DirectionsData?>
            {
                return arrayOfNulls(size)
            }
        })

        /**
         * parse - returns a new DirectionsData object given the specified JSON
         * object. An example of the JSON format is shown below:
         *
         * "total_distance": 46.959,
         * "total_driving_time": 39,
         * "original_request": {
         * "end_lat": 45.18536,
         * "end_lon": -122.93875
         * }
         */
        fun parse(obj: JSONObject): DirectionsData?
        {
            val data = DirectionsData()

            // Missing fields give NaN from optDouble and 0 from optInt. For example,
            // "total_distance": 46.959 gives distance 46.959.
            data.distance = obj.optDouble("total_distance")
            data.drivingTime = obj.optInt("total_driving_time")
            // Returns null when original_request is absent or not an object, and the
            // coordinates then keep their default values.
            val request = obj.optJSONObject("original_request")
            if (request != null)
            {
                data.latitude = request.optDouble("end_lat")
                data.longitude = request.optDouble("end_lon")
            }

            return data
        }
    }
}
