/*
 * Holds one gallery photo's ids, image path, uploader and upload date. It is built from a JSON
 * object or from a Parcel so it can travel in intent extras. Both constructors derive two values
 * from userType: whether the photo counts as the app's own source, and a display label. These
 * derived values are not parcelled but recomputed when unparcelled, so only the six strings need
 * to match between writeToParcel and the Parcel constructor.
 */
package com.pelnonix.android.ypmobile.photouploader;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.ypmobile.util.Utilities;

import org.json.JSONObject;

public class ImageData implements Parcelable {
    private String id;
    private String ypid;
    private String imgPath;
    private String userType;
    private String user;
    private String createdTime;
    private boolean m_sourceYP;
    private String m_userTypeFull;

	/**
	 * optString gives an empty string, not null, for a missing key. So userType is never null
	 * here, and an absent type falls to the no-label branch.
	 */
	public ImageData(JSONObject obj) {
	    imgPath = obj.optString("image_path");
	    id = obj.optString("id");
	    ypid = obj.optString("ext_id");
	    userType = obj.optString("user_type");
	    // The date is converted once here. The parcel carries the converted text, so unparcelling
	    // does not convert it again.
	    createdTime = Utilities.convertYYYYMMddHHmmssZ_To_MDYYYY(obj.optString("created_at"));
	    user = obj.optString("user");

	    // Matching ignores case, so "YPMOBILE" and "ypmobile" both count as own-source.
	    m_sourceYP = (userType != null) &&
                     ((userType.compareToIgnoreCase("yp") == 0) || 
                      (userType.compareToIgnoreCase("yp.com") == 0) || 
                      (userType.compareToIgnoreCase("ypmobile") == 0));
	    
	    // The first two codes share one label and the third has its own. A fourth code gets a
	    // label without counting as own-source. Anything else gets no label, which removes the
	    // caption in the gallery.
	    if (userType == null)
	        m_userTypeFull = null;
	    else if (userType.compareToIgnoreCase("yp") == 0 ||
	             userType.compareToIgnoreCase("yp.com") == 0)
	        m_userTypeFull = new String("YP.com");
	    else if (userType.compareToIgnoreCase("ypmobile") == 0)
	        m_userTypeFull = new String("YPmobile");
	    else if (userType.compareToIgnoreCase("cs") == 0)
	        m_userTypeFull = new String("Citysearch");
	    else
	        m_userTypeFull = null;
	}

    /**
     * Reads in exactly the order writeToParcel writes: id, ypid, userType, createdTime, user,
     * imgPath. Reordering either side would swap fields. readString can give null here, which the
     * userType checks allow for.
     */
    private ImageData(Parcel in) { 
        id = in.readString();
        ypid = in.readString();
        userType = in.readString();
        createdTime = in.readString();
        user = in.readString();
        imgPath = in.readString();

        m_sourceYP = (userType != null) &&
                     ((userType.compareToIgnoreCase("yp") == 0) || 
                      (userType.compareToIgnoreCase("yp.com") == 0) || 
                      (userType.compareToIgnoreCase("ypmobile") == 0));
        
        if (userType == null)
            m_userTypeFull = null;
        else if (userType.compareToIgnoreCase("yp") == 0 ||
                 userType.compareToIgnoreCase("yp.com") == 0)
            m_userTypeFull = new String("YP.com");
        else if (userType.compareToIgnoreCase("ypmobile") == 0)
            m_userTypeFull = new String("YPmobile");
        else if (userType.compareToIgnoreCase("cs") == 0)
            m_userTypeFull = new String("Citysearch");
        else
            m_userTypeFull = null;
    }
	
    public String getId() {
        return id;
    }
    
    public String getImgPath() {
        return imgPath;
    }

    public String getUserType() {
        return userType;
    } 

    public boolean isSourceYP() {
        return m_sourceYP;
    }

    public String getUserTypeFull() {
        return m_userTypeFull;
    } 

    public String getCreatedTime() {
        return createdTime;
    }

    public String getUser() {
        return user;
    }
    
    public String getBusinessId() {
        return ypid;
    }

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
        out.writeString(id);
        out.writeString(ypid);
        out.writeString(userType);
        out.writeString(createdTime);
        out.writeString(user);    
        out.writeString(imgPath);
	}
	
	public static final Parcelable.Creator<ImageData> CREATOR = new Parcelable.Creator<ImageData>() {
		public ImageData createFromParcel(Parcel in) {
            return new ImageData(in);
        }

        public ImageData[] newArray(int size) {
            return new ImageData[size];
        }
	};

}
