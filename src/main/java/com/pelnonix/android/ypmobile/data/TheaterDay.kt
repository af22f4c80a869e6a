/*
 * One calendar day of a theater's listing, with the movies shown that day. parse reads a
 * yyyy-MM-dd day and a movies array, handing each entry to Movie.parse. It returns null unless the
 * date parses and at least one movie is accepted. marshall and unmarshall store the day and movies
 * under matching keys, and CREATOR rebuilds an instance from a Parcel.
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
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class TheaterDay : DataBlob() {

    @JvmField
    var day: Date? = null
    /**
     * Calling marshall before movies is assigned throws UninitializedPropertyAccessException.
     * Instances returned by parse always have movies set.
     */
    lateinit var movies: Array<Movie>

    override fun marshall(): ByteArray? {
        val stream = DataBlobStream()
        DataUtil.writeDate(stream, "day", day)
        stream.write("movies", movies)

        return stream.marshall()
    }

    override fun unmarshall(bs: ByteArray?) {
        val stream = DataBlobStream(bs)
        day = DataUtil.readDate(stream, "day")
        // The result is cast to a non-null Array<Movie>, so a stream without a movies entry fails
        // at this line rather than leaving movies unset.
        movies = stream.readDataBlobArray("movies", Movie::class.java) as Array<Movie>
    }

    companion object {

        @JvmField val CREATOR: Parcelable.Creator<TheaterDay> = object : Parcelable.Creator<TheaterDay> {
            override fun createFromParcel(source: Parcel): TheaterDay {
                return TheaterDay().apply {
                    readFromParcel(source)
                }
            }

            override fun newArray(size: Int): Array<TheaterDay?> {
                return arrayOfNulls(size)
            }
        }


        fun parse(json: JSONObject): TheaterDay? {
            // The pattern is date only, so the parsed Date is midnight of that day in the default
            // time zone.
            val mDateFormatter: DateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val theaterDay = TheaterDay()
            try {
                theaterDay.day = mDateFormatter.parse(JSONUtil.optString(json, "day"))
            } catch (e: ParseException) {
                e.printStackTrace()
                return null
            }

            json.optJSONArray("movies")?.let { moviesJson ->

                val movies = ArrayList<Movie>(moviesJson.length())
                // Entries that are not objects, or that Movie.parse rejects, are skipped.
                for (i in 0..moviesJson.length() - 1) {
                    val movieJson = moviesJson.optJSONObject(i)
                    movieJson?.let {
                        Movie.parse(movieJson)?.let { movie ->
                            movies.add(movie)
                        }
                    }
                }

                // A day is returned only with at least one movie. For example, two entries that
                // are both rejected give null, and ShowtimesResult.parse then drops that day.
                if (movies.size > 0) {
                    theaterDay.movies = movies.toTypedArray()
                    return theaterDay
                }
            }
            // Also reached when the movies key is missing or does not hold an array.
            return null
        }
    }
}
