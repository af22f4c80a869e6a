package com.pelnonix.android.ypmobile.autocomplete;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens a prebuilt database copied from the app's assets under the same name. The schema and rows
 * come from that file, which is why onCreate and onUpgrade do nothing.
 */
public class AutocompleteDB extends SQLiteOpenHelper {
    /** The database name */
    private static final String DB_NAME = "autocomplete.db";
    /** The database version */
    private static final int DB_VERSION = 3;
    public static final String BUSINESS_COL_ID = "_id";
    public static final String BUSINESS_COL_NAME = "name";
    public static final String EVENT_COL_ID = "_id";
    public static final String EVENT_COL_NAME = "name";
    public static final String LOCATION_COL_ID = "_id";
    public static final String LOCATION_COL_NAME = "name";
    public static final String LOCATION_COL_CITY = "city";
    public static final String LOCATION_COL_STATE = "state";
    public static final String LOCATION_COL_ZIP = "zip";
    public static final String LOCATION_COL_LAT = "lat";
    public static final String LOCATION_COL_LON = "lon";

    private final Context m_context;

    public AutocompleteDB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        m_context = context;
    }

    /**
     * This checks the existence of the database and copies
     * if need
     * @return true is successfully created, otherwise false
     */
    public boolean createDB() {
        // Returns true only when this call copied the asset. A file that already exists is left as
        // it is, and the call returns false.
        boolean created = __doesDBExists();
        if (created) {
            return false;
        }
        else {
            // Opening once lets the framework create the database file and its directory, so the
            // FileOutputStream below has somewhere to write. Closing first lets the copy replace
            // that file.
            this.getReadableDatabase();
            this.close();
            __copyDBFromAssets();
            return true;
        }
    }

    /**
     * This checks to see if the database already exists in
     * the resource's database directory.
     * @return true if exists, otherwise false
     */
    private boolean __doesDBExists() {
        // Same path the helper opens for DB_NAME.
        String db_path = m_context.getDatabasePath(DB_NAME).toString();
        File db_file = new File(db_path);

        return db_file.exists();
    }

    /**
     * This creates a copy of the assets database by opening the
     * asset database as an input stream and opening the Android
     * database as an output stream and writing in 1024-byte chunks to
     * the Android database.
     *
     */
    private void __copyDBFromAssets() {
        InputStream iStream = null;
        OutputStream oStream = null;
        String oFileName = null;
        byte[] outBuff = null;
        int length = 0;
        try {
            iStream = m_context.getAssets().open(DB_NAME);
            oFileName = m_context.getDatabasePath(DB_NAME).toString();
            oStream = new FileOutputStream(oFileName);
            outBuff = new byte[1024];
            // read returns -1 at end of stream, which ends the loop. Each write copies only the
            // bytes actually read.
            while ((length = iStream.read(outBuff)) > 0) {
                oStream.write(outBuff, 0, length);
            }

            oStream.flush();
            oStream.close();
            iStream.close();
        }
        catch (IOException e) {
            // An IOException is only logged, and createDB still returns true.
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Do nothing
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Do nothing
    }
}
