/*
 * Moves saved favorites and history from old text files in the app's data directory into
 * RecordKeeper. Each file is read line by line, the JSON object starting at the first brace is
 * parsed, and records whose type is Business or Event are tagged with ypobjectType and stored;
 * other types are ignored. migrateData runs favorites before history, and each file is handled on
 * its own.
 */
package com.pelnonix.android.ypmobile;

import android.util.Log;

import com.pelnonix.android.ypmobile.util.RecordKeeper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DataMigration {
	private static final String S_FAVORITES_PATH = "filesfavorites.db" +
			".txt";
	private static final String S_HISTORY_PATH = "fileshistory.db.txt";
	private String m_filePath;

	public DataMigration(YPM app) {
		// The parent of the files directory is the app's data directory, so the favorites path
		// becomes that directory plus "/filesfavorites.db.txt".
		m_filePath = app.getFilesDir().getParent();
	}

	public void migrateData() {
		migrateFavorites();
		migrateHistory();
	}

	public void migrateFavorites() {
		String favoritesFullPath = m_filePath + "/" + S_FAVORITES_PATH;
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new FileInputStream(favoritesFullPath));
			String line;
			while ((line = dis.readLine()) != null) {
				// Lines without '{' are skipped. Text before the first brace is dropped so only the
				// JSON object is parsed.
				if (line.indexOf('{') < 0)
					continue;
				line = line.substring(line.indexOf('{'));
				// A malformed line or a missing "type" key throws JSONException, which ends the
				// loop before the delete, so the file stays and a later run reads it from the
				// start.
				JSONObject obj = new JSONObject(line);
				Log.i("DataMigration", "type string is " + obj.getString("type"));
				if (obj.getString("type").compareTo("Business") == 0) {
					//Add a ypobjectType param, and pass it as a JSONObject
					RecordKeeper.getInstance().storeFavorites(obj.put("ypobjectType", "business"), 0);
				}
				if (obj.getString("type").compareTo("Event") == 0) {
					RecordKeeper.getInstance().storeFavorites(obj.put("ypobjectType", "event"), 1);
				}
			}
			// Deletion is reached only after every line parsed without error.
			boolean success = (new File(favoritesFullPath)).delete();
			if (!success)
				Log.e("DataMigration", "File not deleted");
		} catch (JSONException e) {
			Log.e("DataMigration", "JSON error" + e.toString());
		} catch (FileNotFoundException e) {
			// no old favorites file, nothing to migrate
		} catch (IOException e) {

			Log.e("DataMigration", "IOEXception");
		} finally {
			closeQuietly(dis);
		}
	}

	/**
	 * Close failures are logged rather than thrown, so an exception from finally cannot replace
	 * the migration's own outcome.
	 */
	private static void closeQuietly(DataInputStream dis) {
		if (dis == null)
			return;
		try {
			dis.close();
		} catch (IOException e) {
			Log.e("DataMigration", "IOEXception");
		}
	}

	public void migrateHistory() {
		String historyFullPath = m_filePath + "/" + S_HISTORY_PATH;
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new FileInputStream(historyFullPath));
			String line;
			while ((line = dis.readLine()) != null) {
				if (line.indexOf('{') < 0)
					continue;
				line = line.substring(line.indexOf('{'));
				JSONObject obj = new JSONObject(line);
				Log.i("DataMigration", "type string is " + obj.getString("type"));
				if (obj.getString("type").compareTo("Business") == 0) {
					// History entries are stored with no extra argument, unlike favorites.
					RecordKeeper.getInstance().storeHistory(obj.put("ypobjectType", "business"));
				}
				if (obj.getString("type").compareTo("Event") == 0) {
					RecordKeeper.getInstance().storeHistory(obj.put("ypobjectType", "event"));
				}
			}
			boolean success = (new File(historyFullPath)).delete();
			if (!success)
				Log.e("DataMigration", "File not deleted");
		} catch (JSONException e) {
			Log.e("DataMigration", "JSON error" + e.toString());
		} catch (FileNotFoundException e) {
			// no old history file, nothing to migrate
		} catch (IOException e) {

			Log.e("DataMigration", "IOEXception");
		} finally {
			closeQuietly(dis);
		}
	}
}
