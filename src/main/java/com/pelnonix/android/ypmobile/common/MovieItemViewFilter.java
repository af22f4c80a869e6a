/*
 * Builds one showtime list row from a movie JSON object. The title line shows the bold title
 * followed by the rating code and run time, and the body line lists the showtimes. Each missing
 * field falls back instead of failing, and a null movie still inflates a row.
 */
package com.pelnonix.android.ypmobile.common;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.util.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;

public class MovieItemViewFilter {
	


	public static View createViewFromJSON(JSONObject movie, LayoutInflater inf){
		JSONObject title = null;
		JSONObject code = null;
		JSONArray shows = null;
		JSONObject date = null;
		String time = null;
		JSONArray ratings = null;
		
		StringBuffer schedule = new StringBuffer();
		String movieTitle = null;
		String movieRating = null;
		
		if (movie != null){
			shows = movie.optJSONArray("showtimes");
			if(shows != null){
				for(int i = 0,length = shows.length(); i < length; i++){
					date = shows.optJSONObject(i);
					if(date != null){
						time = date.optString("datetime");
						time = Utilities.getTimehm(time);
						// Each time is added with a trailing " |", and every time after the first
						// gets a leading space. If getTimehm gives "7:00" and "9:30", the buffer
						// becomes "7:00 | 9:30 |" before the trim below.
						if(i != 0){
							schedule.append(" ");
						}
						schedule.append(time);
						schedule.append(" |");
					}
				}
				// drop the trailing " |"
				if(schedule.length() >= 2){
					schedule.setLength(schedule.length() - 2);
				}
			}
			
			title = movie.optJSONObject("title");
			if(title != null){
				movieTitle = title.optString("text");
			}
			
			ratings = movie.optJSONArray("ratings");
			if(ratings != null){
				// Only the first rating entry is read. A code "PG" with run_time "120" yields
				// "(PG, 120 MIN)".
				code = ratings.optJSONObject(0);
				if(code != null){
					movieRating = "(" + code.optString("code") + ", ";
				}
			}
			if(movieRating != null){
				movieRating += movie.optString("run_time") + " MIN)";
			}else{
				// With no usable rating entry, the text holds the run time alone, for example
				// "(120 MIN)".
				movieRating = "(" + movie.optString("run_time") + " MIN)";
			}
		}
		
		// With no parent given, inflate returns the layout's root view. The cast requires that
		// root to be a ViewGroup.
		ViewGroup v = (ViewGroup)inf.inflate(R.layout.showtime_movie_item, null);
		TextView titleView = (TextView)v.findViewById(R.id.showtime_item_title);
		titleView.setText(Html.fromHtml("<b>" + movieTitle + "</b> " + movieRating));
		TextView scheduleView = (TextView)v.findViewById(R.id.showtime_item_body);
		scheduleView.setText(schedule.toString());
		return v;
	}
}
