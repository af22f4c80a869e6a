/*
 * Keeps image bytes by string key within a total byte budget, dropping the least recently used
 * entries when a new one would not fit. m_map holds the data, m_list holds the same keys in use
 * order with the oldest first, and m_currentBytes is the sum of the stored array lengths. get, put
 * and clear keep these three in step under the object lock. marshall writes the counters, the
 * order list, the key set and each entry's bytes into one blob, and unmarshall reads them back.
 */
package com.pelnonix.android.ypmobile.util;

import android.annotation.SuppressLint;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("ParcelCreator")
public class BitmapCache extends DataBlob
{
	/***********************************************************************
		members
	***********************************************************************/
	private int m_currentBytes;
	/**
	 * Upper bound on m_currentBytes; put turns away any single array longer than this.
	 */
	private int m_maxBytes;
	/**
	 * Keys from least recently used (index 0) to most recently used (end); each key in m_map
	 * appears here exactly once.
	 */
	private List<String> m_list;
	private Map<String, byte[]> m_map;
	
	/**
	 * A cache of up to maxBytes of image data by URL. The least recently used entries go first when
	 * a new one does not fit.
	 */
	public BitmapCache(int maxBytes)
	{
		m_maxBytes = maxBytes;
		m_list = new ArrayList<String>();
		m_map = new HashMap<String, byte[]>();
	}

	/**
	 * A hit moves the key to the end of m_list so it is evicted last; removing by value scans the
	 * whole list.
	 */
	public synchronized byte[] get(String key)
	{
		byte[] data = m_map.get(key);
		if (data != null)
		{
			m_list.remove(key);
			m_list.add(key);
		}
		return data;
	}

	public synchronized void put(String key, byte[] data)
	{
		// Because an accepted array is never longer than m_maxBytes, the eviction loop below can
		// always make room, at worst by emptying the cache.
		if (key == null || data == null || data.length > m_maxBytes)
			return;
		// A replaced key gives its old size back first, so it is neither counted twice nor evicted
		// as a stale entry.
		byte[] old = m_map.remove(key);
		if (old != null)
		{
			m_list.remove(key);
			m_currentBytes -= old.length;
		}
		// Evicts oldest first, e.g. max 100 holding 50 then 40 (90 bytes): putting 30 drops the 50
		// (40 left), and 70 fits.
		while (m_currentBytes + data.length > m_maxBytes)
			m_currentBytes -= m_map.remove(m_list.remove(0)).length;
		m_map.put(key, data);
		m_list.add(key);
		m_currentBytes += data.length;
	}

	public synchronized void clear()
	{
		m_list.clear();
		m_map.clear();
		m_currentBytes = 0;
	}

	/***********************************************************************
		marshalling
	***********************************************************************/
	@Override
	public synchronized byte[] marshall()
	{
		DataBlobStream blob = new DataBlobStream();

		blob.write("db_currentBytes", m_currentBytes);
		blob.write("db_maxBytes", m_maxBytes);

		if (m_list != null)
		{
			String[] objs = new String[m_list.size()];
			blob.write("db_list", m_list.toArray(objs));
		}

		if (m_map != null)
		{
			Set<String> keys = m_map.keySet();
			String[] objs = new String[keys.size()];
			keys.toArray(objs);
			blob.write("db_mapKeys", objs);

			// Each entry's bytes go into the blob under the cache key itself, next to the db_
			// fields.
			for (int ii = 0; ii < objs.length; ++ii)
			{
				String key = objs[ii];
				blob.write(key, m_map.get(key));
			}
		}

		return blob.marshall();
	}

	@Override
	public void unmarshall(byte[] bytes)
	{
		DataBlobStream blob = new DataBlobStream(bytes);
		m_currentBytes = blob.readInt("db_currentBytes");
		m_maxBytes = blob.readInt("db_maxBytes");

		// The list and the map are replaced only when their fields are present in the blob;
		// otherwise their current contents stay.
		String[] keys = blob.readStringArray("db_list");
		if (keys != null)
		{
			m_list.clear();
			
			for (int ii = 0; ii < keys.length; ++ii)
				m_list.add(keys[ii]);
		}

		if (blob.has("db_mapKeys"))
		{
			m_map.clear();
			keys = blob.readStringArray("db_mapKeys");
			
			for (String key : keys)
				m_map.put(key, blob.readByteArray(key));
		}
	}
}
