/*
 * Describes one movie and its showtimes, ratings and ticket affiliates. parse builds it from JSON
 * and returns null unless a title text exists and at least one showtime parses; ratings and
 * affiliates are optional and stay null when none parse. marshall and unmarshall store the same
 * fields under matching keys, with the three arrays written as nested blob arrays.
 */
package com.pelnonix.android.ypmobile.data

import android.os.Parcel
import android.os.Parcelable
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.data.DataBlobStream
import com.pelnonix.android.util.JSONUtil
import java.util.ArrayList
import org.json.JSONObject

/**
 * Movie showings.
 */
class Movie : DataBlob() {
    @JvmField
    var title: String? = null
    var language: String? = null
    var movieId: String? = null
    var rootId: String? = null
    @JvmField
    var runtime: Int = 0
    @JvmField
    var showtimes: Array<Showtime>? = null
    @JvmField
    var ratings: Array<MovieRating>? = null
    @JvmField
    var ticketAffiliates: Array<MovieTicketAffiliates>? = null

    override fun marshall(): ByteArray {
        val stream = DataBlobStream()

        // Write properties.
        stream.write("title", title)
        stream.write("language", language)
        stream.write("movieId", movieId)
        stream.write("rootId", rootId)
        stream.write("runtime", runtime)
        stream.write("showtimes", showtimes)
        stream.write("ratings", ratings)
        stream.write("ticketAffiliates", ticketAffiliates)

        return stream.marshall()
    }

    override fun unmarshall(bs: ByteArray?) {
        val stream = DataBlobStream(bs)

        // Read properties.
        title = stream.readString("title")
        language = stream.readString("language")
        movieId = stream.readString("movieId")
        rootId = stream.readString("rootId")
        runtime = stream.readInt("runtime")
        // The casts assume the stream returns arrays of the named classes; null arrays pass
        // through as null.
        showtimes = stream.readDataBlobArray("showtimes", Showtime::class.java) as Array<Showtime>?
        ratings = stream.readDataBlobArray("ratings", MovieRating::class.java) as Array<MovieRating>?
        ticketAffiliates = stream.readDataBlobArray("ticketAffiliates", MovieTicketAffiliates::class.java) as Array<MovieTicketAffiliates>?
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Movie> = object : Parcelable.Creator<Movie> {
            override fun createFromParcel(parcel: Parcel): Movie {
                val dataBlob = Movie()
                dataBlob.readFromParcel(parcel)

                return dataBlob
            }

            override fun newArray(size: Int): Array<Movie?> {
                return arrayOfNulls(size)
            }
        }

        fun parse(json: JSONObject): Movie? {
            val movie = Movie()

            // A movie with no "title" object is rejected outright.
            val titleObject = json.optJSONObject("title") ?: return null

            movie.title = JSONUtil.optString(titleObject, "text")

            // Also rejected when JSONUtil.optString yields null for the title text.
            if (movie.title == null) {
                return null
            }

            // These use JSONObject.optString, which gives "" rather than null for a missing key,
            // unlike the title.
            movie.language = titleObject.optString("language")
            movie.movieId = json.optString("movie_id")
            movie.rootId = json.optString("root_id")
            movie.runtime = json.optInt("run_time")

            // A missing "showtimes" array rejects the whole movie, even though the title parsed.
            val showtimesArray = json.optJSONArray("showtimes") ?: return null

            val showtimesList = ArrayList<Showtime>(showtimesArray.length())

            for (i in 0 until showtimesArray.length()) {
                // Non-object elements are skipped, as are showtimes that Showtime.parse rejects.
                val item = showtimesArray.optJSONObject(i) ?: continue
                val showtime = Showtime.parse(item)
                if (showtime != null) {
                    showtimesList.add(showtime)
                }
            }

            // For example, three showtime entries that all fail to parse make the movie null.
            if (showtimesList.size == 0) {
                return null
            }


            movie.showtimes = showtimesList.toTypedArray()

            // ratings is left null rather than an empty array when the key is absent, empty, or
            // every entry fails, so readers must null-check it.
            val ratingsArray = json.optJSONArray("ratings")
            if (ratingsArray != null && ratingsArray.length() > 0) {
                val list = ArrayList<MovieRating>(ratingsArray.length())
                for (i in 0 until ratingsArray.length()) {
                    val item = ratingsArray.optJSONObject(i) ?: continue
                    val rating = MovieRating.parse(item)
                    if (rating != null) {
                        list.add(rating)
                    }
                }

                if (list.size > 0) {
                    movie.ratings = list.toTypedArray()
                }
            }

            // ticketAffiliates follows the same rules as ratings: it is set only when at least one
            // entry parses.
            val affiliatesArray = json.optJSONArray("ticket_affiliates")
            if (affiliatesArray != null && affiliatesArray.length() > 0) {
                val list = ArrayList<MovieTicketAffiliates>(affiliatesArray.length())
                for (i in 0 until affiliatesArray.length()) {
                    val item = affiliatesArray.optJSONObject(i) ?: continue
                    val affiliates = MovieTicketAffiliates.parse(item)
                    if (affiliates != null) {
                        list.add(affiliates)
                    }
                }

                if (list.size > 0) {
                    movie.ticketAffiliates = list.toTypedArray()
                }
            }

            return movie
        }
    }
}
