package com.rallerex.android.panoramaui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.rallerex.android.base.ESConstants;
import com.rallerex.android.base.textdata.S_32_1;
import com.rallerex.android.base.textdata.S_32_2;
import com.rallerex.android.base.textdata.S_32_3;
import com.rallerex.android.download.ESDownloadManager;
import com.rallerex.android.entity.ESPOI;
import com.rallerex.android.entity.ESPanoramaVista;
import com.rallerex.android.entity.ESTour;
import com.rallerex.android.graphics.ESPanoramaOpenGL2Renderer;
import com.rallerex.android.xmlapi.ESAPIRequestDataListener;
import com.rallerex.android.xmlapi.ESDataManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shows one panorama full screen, picked by intent extras; POI, tour and VideoScape ids may
 * resolve asynchronously through the ESAPIRequestDataListener callbacks below.
 */
public class ESPanoramaActivity extends Activity implements ESAPIRequestDataListener {

	// MARK: - Member Variables
	private static final String Tag = "ESSDK";
	static FloatBuffer s_32fullTexturePoints;

	// MARK: - Constants
	/** If provided, the environment to load content from. */
	public static final String EXTRA_ENVIRONMENT = "com.rallerex.android.panoramaui.extra.ENVIRONMENT";
	/**
	 * If provided, opens the given Panorama for viewing when the activity is
	 * started. This extra is exclusive with the EXTRA_POI_ID, EXTRA_TOUR_ID,
	 * and EXTRA_VIDEOSCAPE_ID extras.
	 */
	public static final String EXTRA_PANORAMA_ID = "com.rallerex.android.panoramaui.extra.PANORAMA_ID";
	public static final String EXTRA_YAW = "com.rallerex.android.panoramaui.extra.YAW";
	public static final String EXTRA_PITCH = "com.rallerex.android.panoramaui.extra.PITCH";
	/**
	 * If provided, opens the first Panorama in the given POI for viewing when
	 * the activity is started. This extra is exclusive with the
	 * EXTRA_PANORAMA_ID, EXTRA_TOUR_ID, and EXTRA_VIDEOSCAPE_ID extras.
	 */
	public static final String EXTRA_POI_ID = "com.rallerex.android.panoramaui.extra.POI_ID";
	/**
	 * If provided, opens the first Panorama in the given Tour for viewing when
	 * the activity is started. This extra is exclusive with the
	 * EXTRA_PANORAMA_ID, EXTRA_POI_ID, and EXTRA_VIDEOSCAPE_ID extras.
	 */
	public static final String EXTRA_TOUR_ID = "com.rallerex.android.panoramaui.extra.TOUR_ID";
	/**
	 * If provided, opens the first Panorama in the given VideoScape for viewing
	 * when the activity is started. This extra is exclusive with the
	 * EXTRA_PANORAMA_ID, EXTRA_POI_ID, and EXTRA_TOUR_ID extras.
	 */
	public static final String EXTRA_VIDEOSCAPE_ID = "com.rallerex.android.panoramaui.extra.VIDEOSCAPE_ID";

	/** If provided, the id of the panorama to open the activity with. */
	@Deprecated
	public static final String PANORAMA_ID = "panoramaid";

	/** If provided, the id of the poi to open the activity with. */
	@Deprecated
	public static final String POI_ID = "poiid";

	/** If provided, the id of the tour to open the activity with. */
	@Deprecated
	public static final String TOUR_ID = "tourid";

	/** If provided, the id of the videoscape to open the activity with. */
	@Deprecated
	public static final String VIDEOSCAPE_ID = "videoscapeid";

	/** If provided, the environment to use. */
	@Deprecated
	public static final String ENVIRONMENT = "environment";

	protected static final String ERROR_INTENT_NULL = "Intent was null!";
	protected static final String ERROR_CONTENT_ID_MISSING = "No content identifier was specified";

	protected long _currentPanoId;
	protected float _yaw;
	protected float _pitch;

	// MARK: - Instance Variables
	private ESPanoramaView2 esview ;

	/**
	 * Runs on every onCreate, so cached textures never outlive the activity; subdirectories are
	 * left, and then the directory delete fails.
	 */
	private void clearCache() {
		File dir = new File(ESConstants.DEFAULT_TEXTURE_PATH);
		if (dir.exists()) {
			File[] files = dir.listFiles();
			for (File file : files) {
				if (!file.isDirectory()) {
					file.delete();
				}
			}
			dir.delete();
		}

	}

	/**
	 * Result must have room for all three arrays; the position is rewound so readers start at the
	 * first float.
	 */
	private void concat(float[] f1, float[] f2, float[] f3, FloatBuffer result) {
		result.put(f1);
		result.put(f2);
		result.put(f3);
		result.position(0);
	}

	/**
	 * Only 32 fills the buffer; any other value leaves it as allocated, all zeros.
	 */
	private void readDataFromArray(int latitudeTiles, FloatBuffer targetBuffer) {
		if (latitudeTiles == 32) {
			concat(S_32_1.s_32_1, S_32_2.s_32_2, S_32_3.s_32_3, targetBuffer);
		}
	}

	private FloatBuffer readTexturePoint(int stepMode, int capacity) {
		// Capacity is in floats, four bytes each, so 23040 floats take 92160 bytes; native byte
		// order is what OpenGL expects.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(capacity * 4);// You
																		// must
																		// do
		// this to allocate
		// the correct
		// memory
		// space.
		byteBuffer.order(ByteOrder.nativeOrder());
		FloatBuffer buffer = byteBuffer.asFloatBuffer();

		// Mode 3 loads the 32-tile table; mode 1 asks for 2 tiles, which has no data, so it
		// returns zeros like the default.
		switch (stepMode) {
		case 1:
			readDataFromArray(2, buffer);
			break;
		case 3:
			readDataFromArray(32, buffer);
			break;

		default:
			break;
		}
		return buffer;
	}

	protected float getPitch() {
		return this._pitch;
	}

	protected float getYaw() {
		return this._yaw;
	}

	/**
	 * Jumps to the given Panorama using the current yaw and pitch values.
	 * 
	 * @param panoramaId
	 *            Unique identifier of the Panorama
	 */
	protected void jumpToPanorama(long panoramaId) {
		this.jumpToPanorama(panoramaId, this.getYaw(), this.getPitch());
	}

	/**
	 * Jumps to the given Panorama using the specified yaw and pitch values.
	 * 
	 * @param panoramaId
	 *            Unique identifier of the Panorama.
	 * @param newYaw
	 *            Specifies the horizontal viewing angle for the Panorama.
	 * @param newPitch
	 *            Specifies the vertical viewing angle for the Panorama.
	 */
	protected void jumpToPanorama(long panoramaId, float newYaw, float newPitch) {
		// A repeat of the current id is ignored, yaw and pitch included; the id starts at 0, so a
		// jump to 0 does nothing.
		if (panoramaId != this._currentPanoId) {
			esview.jumpToPanorama(panoramaId, newYaw, newPitch);
			this._currentPanoId = panoramaId;
			this._yaw = newYaw;
			this._pitch = newPitch;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (ESConstants.s_32fullTexturePoints == null) {
			// Built once per process and kept on ESConstants; 23040 floats must hold all three
			// S_32 arrays together, or concat overflows the buffer.
			ESConstants.s_32fullTexturePoints = readTexturePoint(3, 23040 );
		}
		
		clearCache();

		// Must come before setContentView, which Android enforces by throwing.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		esview=new ESPanoramaView2(this);

		setContentView(esview);
		ESPanoramaOpenGL2Renderer.mResources = getResources();

		Intent intent = getIntent();
		// handleError finishes the activity, so return before reading anything else.
		if (intent == null) {
			this.handleError(ERROR_INTENT_NULL);
			return;
		}
		Bundle extras = intent.getExtras();
		if (extras == null) {
			this.handleError(ERROR_CONTENT_ID_MISSING);
			return;
		}

		// Get the yaw and pitch values if the were specified.
		if (extras.containsKey(EXTRA_YAW)) {
			this.setYaw(extras.getFloat(EXTRA_YAW));
		}
		if (extras.containsKey(EXTRA_PITCH)) {
			this.setPitch(extras.getFloat(EXTRA_PITCH));
		}

		// Load the environment if it was specified.
		if (extras.containsKey(ENVIRONMENT) || extras.containsKey(EXTRA_ENVIRONMENT)) {
			String env = extras.containsKey(ENVIRONMENT) ? extras.getString(ENVIRONMENT)
					: extras.getString(EXTRA_ENVIRONMENT);
			this.handleEnvironment(env);
		}

		// Open content with the specified identifier.
		if (extras.containsKey(POI_ID)) {
			// getLong returns 0 when the value was stored as an int, so retry as int.
			long val = extras.getLong(POI_ID);
			if (val == 0) {
				val = extras.getInt(POI_ID);
			}
			this.handlePoiId(val);
		} else if (extras.containsKey(EXTRA_POI_ID)) {
			long val = extras.getLong(EXTRA_POI_ID);
			if (val == 0) {
				val = extras.getInt(EXTRA_POI_ID);
			}
			this.handlePoiId(val);
		} else if (extras.containsKey(PANORAMA_ID)) {
			long val = extras.getLong(PANORAMA_ID);
			if (val == 0) {
				val = extras.getInt(PANORAMA_ID);
			}
			this.jumpToPanorama(val);
		} else if (extras.containsKey(EXTRA_PANORAMA_ID)) {
			long val = extras.getLong(EXTRA_PANORAMA_ID);
			if (val == 0) {
				val = extras.getInt(EXTRA_PANORAMA_ID);
			}
			this.jumpToPanorama(val);
		} else if (extras.containsKey(VIDEOSCAPE_ID)) {
			long val = extras.getLong(VIDEOSCAPE_ID);
			if (val == 0) {
				val = extras.getInt(VIDEOSCAPE_ID);
			}
			this.handleVideoScapeId(val);
		} else if (extras.containsKey(EXTRA_VIDEOSCAPE_ID)) {
			long val = extras.getLong(EXTRA_VIDEOSCAPE_ID);
			if (val == 0) {
				val = extras.getInt(EXTRA_VIDEOSCAPE_ID);
			}
			this.handleVideoScapeId(val);
		} else if (extras.containsKey(TOUR_ID)) {
			long val = extras.getLong(TOUR_ID);
			if (val == 0) {
				val = extras.getInt(TOUR_ID);
			}
			this.handleTourId(val);
		} else if (extras.containsKey(EXTRA_TOUR_ID)) {
			long val = extras.getLong(EXTRA_TOUR_ID);
			if (val == 0) {
				val = extras.getInt(EXTRA_TOUR_ID);
			}
			this.handleTourId(val);
		} else {
			this.handleError(ERROR_CONTENT_ID_MISSING);
			return;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		esview.onPause();
		// Cancelled downloads are not restarted on resume.
		ESDownloadManager.sharedManager().cancelAllPendingDownloads();
	}

	@Override
	protected void onResume() {
		super.onResume();
		esview.onResume();
	}

	/**
	 * Saves nothing, not even view state; a recreated activity starts again from the intent
	 * extras.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void handleEnvironment(String environment) {
		// An unknown name makes valueOf throw; the setting is global, not per activity.
		ESConstants.environment = ESConstants.ESEnvironment.valueOf(environment);
		Log.i(Tag, "environment=" + ESConstants.environment.name());
	}

	private void handleError(String message) {
		// A null or empty message is not logged or shown, but the activity still cancels and
		// finishes.
		if (message != null && !message.isEmpty()) {
			Log.e(Tag, message);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
		this.setResult(RESULT_CANCELED);
		this.finish();
	}

	private void handlePOI(ESPOI poi) {
		ESPanoramaVista vista = poi.getPrimaryDropoff();
		// With no primary drop-off nothing opens and the activity stays up.
		if (vista != null) {
			this.jumpToPanorama(vista.getPanoramaID(), vista.getYaw(), vista.getPitch());
		}
	}

	private void handlePoiId(long poiId) {
		if (poiId <= 0) {
			this.handleError(String.format(Locale.ENGLISH, "Invalid POI id: %d", poiId));
		} else {
			ESDataManager manager = ESDataManager.sharedDataManager();
			// A cached POI opens at once; otherwise the result arrives in requestCompleted.
			ESPOI poi = manager.retrievePOI(poiId);
			if (poi == null) {
				manager.startPOIByID(poiId, null, this);
			} else {
				this.handlePOI(poi);
			}
		}
	}

	private void handleTour(ESTour tour) {
		if (tour != null) {
			List<Long> panoramaIds = tour.getPanoramaIds();
			if (panoramaIds != null && panoramaIds.size() > 0) {
				// Opens the tour's first panorama at the current yaw and pitch; an empty tour
				// opens nothing.
				this.jumpToPanorama(panoramaIds.get(0));
			}
		}
	}

	private void handleTourId(long tourId) {
		if (tourId <= 0) {
			this.handleError(String.format(Locale.ENGLISH, "Invalid tour id: %d", tourId));
		} else {
			ESDataManager manager = ESDataManager.sharedDataManager();
			// Tours are always fetched, never taken from the cache.
			manager.startGetTourById(tourId, null, this);
		}
	}

	private void handleVideoScapeId(long videoscapeId) {
		if (videoscapeId <= 0) {
			this.handleError(String.format(Locale.ENGLISH, "Invalid videoscape id: %d", videoscapeId));
		} else {
			ESDataManager manager = ESDataManager.sharedDataManager();
			manager.startTourByVideoScapeID(videoscapeId, null, this);
		}
	}

	protected void setPitch(float newPitch) {
		this._pitch = newPitch;
	}

	protected void setYaw(float newYaw) {
		this._yaw = newYaw;
	}

	@Override
	public void requestCompleted(Map<String, Object> data) {
		Object response = data.get("response");
		if (response instanceof Map<?, ?>) {
			Map<?, ?> responseMap = (Map<?, ?>) response;

			Object poiObj = responseMap.get("pois");
			Object tourObj = responseMap.get("tours");

			// POIs take precedence; tours are looked at only when "pois" is not a list, and an
			// empty POI list opens nothing.
			if (poiObj instanceof List<?>) {
				List<?> pois = (List<?>) poiObj;
				if (pois.size() > 0) {
					this.handlePOI((ESPOI) pois.get(0));
				}
			} else if (tourObj instanceof Map<?, ?>) {

				Map<?, ?> tours = (Map<?, ?>) tourObj;
				// Only the first value is used, in whatever order the map gives.
				Iterator iterator = tours.values().iterator();
				while (iterator.hasNext()) {
					ESTour next = (ESTour) iterator.next();
					this.handleTour(next);
					break;
				}
			}
		}
	}

	@Override
	public void requestFailed(Map<String, Object> data) {
		// Only the first error is shown, and it must be an Exception; with no errors the activity
		// stays open with no content.
		Dictionary status = (Dictionary) data.get("status");
		if (status != null) {
			Object errors = status.get("errors");
			if (errors instanceof List<?>) {
				List<?> errs = (List<?>) errors;
				if (errs.size() > 0) {
					String message = ((Exception) errs.get(0)).getLocalizedMessage();
					this.handleError(message);
				}
			}
		}
	}

}
