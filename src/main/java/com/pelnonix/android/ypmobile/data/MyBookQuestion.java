/*
 * Builds each question either with parse, from four JSON string keys, or in bulk with parseArray.
 * Each question is then written to and read from a keyed DataBlobStream blob under the same field
 * names.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A question with its topic and collection, parsed from JSON and kept through marshall/unmarshall
 * and Parcel.
 */
public class MyBookQuestion extends DataBlob
{
    public String id;
    public String collection;

    public String question;
    public String topic;

    /**
     * Always returns an object; absent keys leave their fields at whatever JSONUtil.optString
     * returns.
     */
    public static MyBookQuestion parse(JSONObject json)
    {
        MyBookQuestion question = new MyBookQuestion();
        question.id = JSONUtil.optString(json, "id");
        question.collection = JSONUtil.optString(json, "collection");
        question.question = JSONUtil.optString(json, "question");
        question.topic = JSONUtil.optString(json, "topic");
        return question;
    }

    /**
     * The result has exactly one slot per array entry, so an empty array gives a zero-length
     * array, not null. getJSONObject throws JSONException when an entry is not an object, which
     * aborts the whole parse instead of skipping that entry.
     */
    public static MyBookQuestion[] parseArray(JSONArray array) throws JSONException
    {
        MyBookQuestion[] questions = new MyBookQuestion[array.length()];
        for (int i = 0; i < questions.length; i++)
            questions[i] = parse(array.getJSONObject(i));
        return questions;
    }

    /* (non-Javadoc)
     * @see com.pelnonix.android.data.DataBlob#marshall()
     */
    @Override
    public byte[] marshall()
    {
        DataBlobStream stream = new DataBlobStream();

        // The keys equal the field names, and unmarshall reads the same four keys back.
        stream.write("id", id);
        stream.write("collection", collection);

        stream.write("question", question);
        stream.write("topic", topic);

        return stream.marshall();
    }

    /* (non-Javadoc)
     * @see com.pelnonix.android.data.DataBlob#unmarshall(byte[])
     */
    @Override
    public void unmarshall( byte[] blob )
    {
        DataBlobStream stream = new DataBlobStream( blob );

        id = stream.readString("id");
        collection = stream.readString("collection");

        question = stream.readString("question");
        topic = stream.readString("topic");

    }

    /**
     * The {@link Parcelable.Creator} for retrieving instances from
     * {@link Parcel} objects
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public MyBookQuestion createFromParcel( Parcel source )
        {
            // Starts from an empty instance and lets the inherited readFromParcel fill it.
            MyBookQuestion obj = new MyBookQuestion();
            obj.readFromParcel(source);
            return obj;
        }

        @Override
        public MyBookQuestion[] newArray( int size )
        {
            return new MyBookQuestion[size];
        }
    };
}
