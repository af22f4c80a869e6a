/*
 * Holds six referral strings read from a JSON object and round-trips them through the DataBlob
 * byte form. The Parcelable creator builds an empty instance and fills it through the inherited
 * readFromParcel. parse copies JSON keys into fields, and marshall and unmarshall write and read
 * the same fields under their own stored key names.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.util.JSONUtil;

import org.json.JSONObject;

public class BranchReferringParam extends DataBlob {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<BranchReferringParam>() {
        public BranchReferringParam createFromParcel(Parcel source) {
            BranchReferringParam brp = new BranchReferringParam();
            // The instance has to exist before it can be filled, which is why the creator uses the
            // no-argument constructor first.
            brp.readFromParcel(source);
            return brp;
        }

        public BranchReferringParam[] newArray(int size) {
            return new BranchReferringParam[size];
        }
    };
    public String code;
    public String from;
    public String open;
    public String org;
    public String referral;
    public String campaignTag;

    public static BranchReferringParam parse(JSONObject json) {
        BranchReferringParam params = new BranchReferringParam();
        params.open = JSONUtil.optString(json, "open");
        params.code = JSONUtil.optString(json, "code");
        params.referral = JSONUtil.optString(json, "ref");
        params.org = JSONUtil.optString(json, "org");
        // The JSON key is "~campaign", but marshall stores the field under "campaign". Only
        // marshall and unmarshall must agree with each other on stored names.
        params.campaignTag = JSONUtil.optString(json, "~campaign");
        params.from = JSONUtil.optString(json, "from");
        return params;
    }

    public byte[] marshall() {
        DataBlobStream stream = new DataBlobStream();
        stream.write("open", this.open);
        stream.write("code", this.code);
        stream.write("ref", this.referral);
        stream.write("org", this.org);
        stream.write("campaign", this.campaignTag);
        stream.write("from", this.from);
        return stream.marshall();
    }

    /**
     * Each read uses the key that marshall wrote. Renaming a key on only one side leaves that
     * field null after a round trip.
     */
    public void unmarshall(byte[] memento) {
        DataBlobStream stream = new DataBlobStream(memento);
        this.open = stream.readString("open");
        this.code = stream.readString("code");
        this.referral = stream.readString("ref");
        this.org = stream.readString("org");
        this.campaignTag = stream.readString("campaign");
        this.from = stream.readString("from");
    }
}
