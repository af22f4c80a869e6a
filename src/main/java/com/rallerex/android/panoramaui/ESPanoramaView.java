/*
 * Shows panoramas in a GLSurfaceView driven by an OpenGL ES 1 renderer and a shared view model,
 * turning touches into camera yaw, pitch and field-of-view changes and into taps on slinks. A tap
 * on a slink calls transitionToPanorama, which asks for the destination preview and its connection
 * data; finishedLoadingTexture then hands the preview to the renderer and switches the model to
 * MORPHING. When the morph-finished broadcast arrives, _viewStoppedMorphing makes the destination
 * current and requests its full-resolution tiles. jumpToPanorama changes panorama at once, with no
 * morph. The context string in each download's user dictionary picks the callback branch, and GL
 * work is queued onto the render thread with queueEvent.
 */
package com.rallerex.android.panoramaui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.ETC1Util;
import android.opengl.GLES11;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rallerex.android.base.ESConstants;
import com.rallerex.android.base.ESError;
import com.rallerex.android.base.ESGeometry;
import com.rallerex.android.base.ESLinearAlgebra;
import com.rallerex.android.base.ESUtilities;
import com.rallerex.android.base.datatype.ESPoint3f;
import com.rallerex.android.base.datatype.ESRay;
import com.rallerex.android.base.datatype.ESVector3f;
import com.rallerex.android.download.ESDownloadManager;
import com.rallerex.android.download.ESDownloadManagerTextureListener;
import com.rallerex.android.entity.ESPanorama;
import com.rallerex.android.entity.ESPanoramaInternal;
import com.rallerex.android.xmlapi.ESAPIRequestDataListener;
import com.rallerex.android.xmlapi.ESDataManager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * ESPanoramaView is the GLSurfaceView container used to properly handle the GLSurface Events.
 * There are multiple modes for a touch event: press, move, pinch, etc.
 * 
 * ESPanoramaView handles all touch related logic.
 * 
 * Example: XML Definition
<com.rallerex.android.panoramaui.ESPanoramaView
	android:id="@+id/scene_view"
	android:layout_width="0dp"
	android:layout_height="0dp" />
*/
@Deprecated
public class ESPanoramaView extends GLSurfaceView implements ESAPIRequestDataListener, ESDownloadManagerTextureListener {

    /** Receives the notification that a morph has finished. */
    protected BroadcastReceiver _viewDidMorphReceiver;

    /**
     * Builds the receiver only once, so the same instance is registered again on each attach. It
     * must be the same object that unregisterReceivers later removes.
     */
    protected void registerReceivers(LocalBroadcastManager broadcastManager)
    {
    	if (_viewDidMorphReceiver == null) {
    		// Let subclasses override
	    	_viewDidMorphReceiver = new BroadcastReceiver() {
	    		@Override
	    		public void onReceive(Context context, Intent intent) {
	    			// Applies the morph destination to the model and starts loading its full
	    			// tiles.
	    			_viewStoppedMorphing();
	    		}
	    	};
    	}
    	
    	// Called from onAttachedToWindow and balanced by unregisterReceivers in
    	// onDetachedFromWindow.
    	broadcastManager.registerReceiver(_viewDidMorphReceiver,
    			new IntentFilter("com.rallerex.android.panoramaui.ESPanoramaViewModel.ACTION_DID_MORPH"));
    }

    protected void unregisterReceivers(LocalBroadcastManager broadcastManager)
    {
    	// Depends on registerReceivers having created _viewDidMorphReceiver during an earlier
    	// attach.
    	broadcastManager.unregisterReceiver(_viewDidMorphReceiver);
    }

	/** Standard Context. **/
	private Context _context;
	
	/**
	 * The field of view is divided by this to get the pan amount per pixel. For example, a field
	 * of view of 70 gives 0.25 per pixel.
	 */
	public static final int GESTURE_PAN_THROTTLE = 280;
	/**
	 * Divides the pinch-distance change before it is added to the field of view. It is also the
	 * finger spacing, in pixels, that must be exceeded to enter ZOOM.
	 */
	public static final int GESTURE_ZOOM_THROTTLE = 10;
    /**
     * Key in the download user dictionary. Its value, "jump" or "morph", steers
     * finishedLoadingTexture.
     */
    public static final String kContext = "context";
    
    /** Panorama Renderer */
    private ESPanoramaOpenGL1Renderer _renderer;

    /** Panorama View Model. */
    private ESPanoramaViewModel _model;

    /** Whether the download failure message has been shown. */
    private boolean _showedFailure;

    /**
     * -1 means no pinch baseline is recorded.
     */
    private float _lastPinchDistance;
    /**
     * Latest finger spacing seen during a ZOOM move. It is applied to the field of view at
     * pointer-up.
     */
    private float _currentPinchDistance;
	/**
	 * These fields are static, so every instance of the view shares them.
	 */
	private static int _panningThrottle;
	private static PointF _panningThrottlePoint;
	/**
	 * Set while an ACTION_UP handler is queued and cleared by that handler on the GL thread. A
	 * second lift before it runs queues nothing.
	 */
	private static boolean eventHandled;
    // The ‘active pointer’ is the one currently moving our object.
    private static final int INVALID_POINTER_ID = -1;
    /**
     * Pointer whose coordinates drive panning. It is set on ACTION_DOWN and reset on cancel or
     * after a tap is handled.
     */
    private int _mActivePointerId = INVALID_POINTER_ID;
    // The Touch Points
    private float _mLastTouchX;
    private float _mLastTouchY;
    
    
	/**
	 * DRAG pans the camera, ZOOM only records finger spacing, and NONE ignores moves.
	 */
	enum TouchState {
		NONE,
		DRAG,
		ZOOM
	}
	
	private TouchState _mode = TouchState.NONE;
    
    /**
     * Uploads into whatever GL_TEXTURE_2D is bound, so it must run on the GL thread with the
     * context current. The "slink" names load a bundled PNG. Any other path is read from
     * DEFAULT_TEXTURE_PATH as PVR or ETC1, depending on ESConstants.defaultType.
     */
    private class CompressedTextureLoader implements ESPanoramaOpenGL1Renderer.TextureLoader {
    	public void load(GL10 gl, String path, IntBuffer texture) {
			if (path.equalsIgnoreCase("slink") || path.equalsIgnoreCase("slink.pvr")) {
		       	InputStream res = null;
		       	try {
		       	  // Read through the class loader as a resource inside the package, not from the
		       	  // file system.
		       	  res = ESPanoramaActivity.class.getClassLoader().getResourceAsStream("res/drawable/slink.png");
		       	  Bitmap bmp = BitmapFactory.decodeStream(res);
                  // Uploads level 0 of the decoded bitmap as RGBA.
                  GLUtils.texImage2D(gl.GL_TEXTURE_2D, 0, gl.GL_RGBA, bmp, GLES11.GL_UNSIGNED_BYTE, 0);
                  if (gl.glGetError() != gl.GL_NO_ERROR) {
                      bmp.recycle();
                  }
		       	} catch (Exception e) {
		       	} finally {
		       	  if(res != null) {         		
		       	  	try {res.close();}
		       		catch(IOException error) {error.printStackTrace();}
		       	  }		       		
		       	} // end try/catch
			} else if (ESConstants.defaultType == ESConstants.TextureCompressedType.PVR) {
	       	  // The path is relative to DEFAULT_TEXTURE_PATH.
	       	  String assetName = ESConstants.DEFAULT_TEXTURE_PATH + "/" + path;
		      FileInputStream stream = null;
	    	  try {
		    	stream = new FileInputStream(assetName);
                // The whole file is read into a buffer, which ESUtilities uploads together with
                // the texture name buffer.
                ESUtilities.esglLoadCompressedToTextureName(gl,
                        ESUtilities.newByteBuffer(new BufferedInputStream(stream)), texture);
	    	  } catch (IOException e) {
	    		e.printStackTrace();
	      	  } finally {
	      		if (stream != null) {
	      			try {stream.close();}
	      			catch(IOException error) {error.printStackTrace();}
	      		}
	      	  }
			} else if (ESConstants.defaultType == ESConstants.TextureCompressedType.ETC) {
			    	if (path.equalsIgnoreCase("fws1")) {
			    		InputStream stream = null;
				    	try {
				            ETC1Util.loadTexture(gl.GL_TEXTURE_2D, 0, 0, gl.GL_RGB, gl.GL_UNSIGNED_SHORT_5_6_5, stream);
				    	} catch (IOException e) {
				    	}
			    	} else if (path.equalsIgnoreCase("fws2")) {
			    		InputStream stream = null;
				    	try {
				            ETC1Util.loadTexture(gl.GL_TEXTURE_2D, 0, 0, gl.GL_RGB, gl.GL_UNSIGNED_SHORT_5_6_5, stream);
				    	} catch (IOException e) {
				    	}
				    } else {
					      FileInputStream stream = null;
				    	  try {
					    	String assetName = ESConstants.DEFAULT_TEXTURE_PATH + "/" + path;
					    	stream = new FileInputStream(assetName);
					    	BufferedInputStream in = new BufferedInputStream(stream);
				            // ETC1Util.loadTexture decodes to RGB 565 with the given fallback
				            // format and type when the device lacks ETC1 support.
				            ETC1Util.loadTexture(gl.GL_TEXTURE_2D, 0, 0, gl.GL_RGB, gl.GL_UNSIGNED_SHORT_5_6_5, in);
			    	  } catch (Exception e) {
			    		e.printStackTrace();
			    	  } finally {
			    		if (stream != null) {
			    			try {stream.close();}
			    			catch(IOException error) {error.printStackTrace();}
			    		}
			    	  }
				    }
			}
    	}
    }

    /**
     * Constructor. Initializes the View and the Model.
     * @param context - Calling Activity/Application and used for creation of the GLSurfaceView.
     */
    public ESPanoramaView(Context context, AttributeSet attribs) {
        // The XML-inflated path builds its own renderer with the file-based texture loader.
        super(context, attribs);
        ESPanoramaOpenGL1Renderer.TextureLoader texLoader = new CompressedTextureLoader();
        ESPanoramaOpenGL1Renderer myRenderer = new ESPanoramaOpenGL1Renderer(texLoader);
        _context = context;
        _renderer = myRenderer;
        // With this flag, GLSurfaceView checks glGetError after each GL call and throws on an
        // error.
        this.setDebugFlags(DEBUG_CHECK_GL_ERROR);
        initializeView();
    }

    /**
     * Uses a caller-supplied renderer, so its texture loader is whatever that renderer was built
     * with.
     */
    public ESPanoramaView(Context context, final ESPanoramaOpenGL1Renderer renderer) {
        super(context);
        _context = context;
        _renderer = renderer;
        this.setDebugFlags(DEBUG_CHECK_GL_ERROR);
        initializeView();
    }

    /**
     * Method to initialize the View after initial construction or re-construction.
     */
    private void initializeView() {
        // Tell GLSurfaceView what renderer.
        // GLSurfaceView has its own render thread.
        this.setRenderer(_renderer);

        _lastPinchDistance = -1;
        
        // Init the Default Panorama and the initial location.
        _model = new ESPanoramaViewModel(getContext());
        // The renderer and the view share this one model instance, so camera changes made here
        // reach the renderer.
        this._renderer.setModel(_model);
        
        _renderer.setTileQuality(32);
    }
    
    /** Determine the spacing between fingers for pinch-zoom. */
    private float spacing(MotionEvent event) {
       // Reads pointer indices 0 and 1, so the event must carry at least two pointers. For
       // example, points (0,0) and (30,40) give 50.
       float x = event.getX(0) - event.getX(1);
       float y = event.getY(0) - event.getY(1);
       return (float)Math.sqrt(x * x + y * y);
    }

    /**
     * Determine the distance between two sets of touch events.
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @return float - the distance between two points.
     */
    public float _findDistanceBetweenTouches(float x1, float y1, float x2, float y2) {
        // Plain Euclidean distance. For example, (3,4) and (0,0) give 5.
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float)Math.sqrt(dx * dx + dy * dy);
    }

 /** Selects the slink under the touch point and starts the morph towards it. */
 private void handleActionUp(float x, float y) {
		// Runs on the GL thread because picking reads the current GL matrices. The index is stored
		// even when it is -1, which clears any earlier selection.
		int newSlnk = _findSelectedSlink(x, y);
		_model.setSelectedSlinkIndex(newSlnk);
	    if (newSlnk != -1) {
	        // From its use here, indices 0 to 2 hold the slink position and index 4 holds its
	        // relative heading.
	        float[] pdata = _model.selectedSlinkData();
	        // getSelectedDstId depends on the selected index set just above, so this order
	        // matters.
	        _model.setMorphDstId(_model.getSelectedDstId());
	        _model.setMorphDstRelativeHeading(pdata[4]);
	        _model.setMorphDstLocation(new ESVector3f(pdata));
	        // The view waits at a small stage until the destination preview arrives.
	        // finishedLoadingTexture then sets MORPHING with stage 0.
	        _model.setState(ESPanoramaViewModel.ViewState.WAITING_TO_MORPH);
	        _model.setMorphStage(0.04f);
	        transitionToPanorama(_model.getMorphDstId());
	        _model.setAreConnectionsLoaded(false);
	    }
 }
  
 /**
  * Returns the index of the first slink, in list order, whose sphere the picking ray passes
  * through, or -1 if none. This is not necessarily the nearest slink.
  */
 int _findSelectedSlink(float x, float y) {
    float modelMatrix[] = new float[16];
	float projectionMatrix[] = new float[16];
  
	GLES11.glGetFloatv(GLES11.GL_MODELVIEW_MATRIX, modelMatrix, 0);
	GLES11.glGetFloatv(GLES11.GL_PROJECTION_MATRIX, projectionMatrix, 0);
  
    int[] viewport = _renderer.getViewport();
    float world_mouse_pos[] = new float[3];
  	// Android y runs top-down and GL window y runs bottom-up, hence the flip. For example, with a
  	// viewport height of 800, y = 100 becomes 700.
  	ESGLUtilities.gluUnProject(x, viewport[3] - y, 0.1f, modelMatrix, projectionMatrix, viewport, world_mouse_pos);
    // The unprojected point becomes the ray direction from the origin, where the camera sits.
    float dx = world_mouse_pos[0];
    float dy = world_mouse_pos[1];
    float dz = world_mouse_pos[2];
    
	// Test the picking ray against the bounding sphere of each slink
	int nrSLinks = _model.getCountSlinks();
	for (int i = 0; i < nrSLinks; i++) {
		float[] pdata = _model.slinkDataAtIndex(i);
		ESVector3f center = new ESVector3f();
		ESVector3f translation = new ESVector3f(pdata);
		ESLinearAlgebra.esInitialize3fv(center, translation);
	    // The hit radius is a quarter of pdata[3]. For example, a size of 2 gives a radius of 0.5.
	    float radius = pdata[3] * 0.5f / 2.0f;
	    // Raising the center by the radius makes the sphere's lowest point sit at the slink
	    // position.
	    center.y += radius;
		 
	    ESPoint3f result = new ESPoint3f();
		ESRay line = new ESRay();
		ESLinearAlgebra.esInitialize3f(new ESVector3f(line.origin), 0.0f, 0.0f, 0.0f);
		ESLinearAlgebra.esInitialize3f(line.direction, dx, dy, dz);
		
		if (ESGeometry.esClosestPointOnRay(result, new ESPoint3f(center), line) < 0.0f) {
			continue; //can't see the Slink at all
		}
		
        ESLinearAlgebra.esSubtract3f(result, result, center); // result is now a vector from the center to the closest point on the ray
        // Compares squared lengths, so no square root is needed. The first slink that passes
        // returns at once.
        if (ESLinearAlgebra.esDotProduct(result, result) < radius * radius) {
        	return i;
        }  
	}
	// No slink was hit.
	return -1;
 }
        
    /** Handles panning, pinch zoom and slink selection. */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
       // getAction packs the pointer index into the high bits, so masking leaves only the action
       // type.
       final int action = e.getAction();
       switch (action & MotionEvent.ACTION_MASK) {
       	case MotionEvent.ACTION_DOWN: {
           final float x = e.getX();
           final float y = e.getY();
         
           _mLastTouchX = x;
           _mLastTouchY = y;
           
           // Baseline for the first pan step. It moves only when a pan is actually applied.
           _panningThrottlePoint = new PointF(_mLastTouchX, _mLastTouchY);
           
           // Save the ID of this pointer
           _mActivePointerId = e.getPointerId(0);
           // Starting at 0 means the first move sets the counter to 1 and returns without panning,
           // and the second move pans.
           _panningThrottle = 0;
           _mode = TouchState.DRAG;
           break;
       	}
         
       	case MotionEvent.ACTION_MOVE: {
           // Find the index of the active pointer and fetch its position
           final int pointerIndex = e.findPointerIndex(_mActivePointerId);

           float x;
           float y;
           try {
               // findPointerIndex gives -1 when the active pointer is absent, and getX then
               // throws.
               x = e.getX(pointerIndex);
               y = e.getY(pointerIndex);
           } catch (ArrayIndexOutOfBoundsException e2) {
        	   // The active pointer may no longer be part of this event
        	   break;
           }
         
           if (_mode == TouchState.DRAG) {
               // The last position is tracked on every move, even skipped ones, so a later tap
               // uses the true lift point.
               _mLastTouchX = x;
               _mLastTouchY = y;

               // Only every second move event pans the camera
               _panningThrottle = (_panningThrottle + 1) % 2;
               if (_panningThrottle != 0) {
                   return true;
               }

               // Save current points
               final PointF prevThrottlePoint = _panningThrottlePoint;
               // The delta spans every move since the last pan, so a skipped event's motion is not
               // lost.
               final PointF currThrottlePoint = new PointF(_mLastTouchX, _mLastTouchY);

               // Scale the movement by the field of view
               float deltaND = _model.getCameraFov() / ESPanoramaView.GESTURE_PAN_THROTTLE;

               // Rotate the camera
               _model.setCameraYaw(_model.getCameraYaw() - (currThrottlePoint.x - prevThrottlePoint.x) * deltaND);
               // Yaw subtracts the x delta and pitch adds the y delta. For example, with a field
               // of view of 70, a 40-pixel move right lowers yaw by 10.
               _model.setCameraPitch(_model.getCameraPitch() + (currThrottlePoint.y - prevThrottlePoint.y) * deltaND);

               // Reset the pinch distance
               _lastPinchDistance = -1;

               // Becomes the baseline for the next pan.
               _panningThrottlePoint = currThrottlePoint;
           } else if (_mode == TouchState.ZOOM && e.getPointerCount() > 1) {
               // ZOOM only records the spacing. The field of view changes when a finger lifts.
               float newDist = spacing(e);
               _currentPinchDistance = newDist;
           }
           
           break;
       	}
       	case MotionEvent.ACTION_POINTER_UP: {
               if (_mode == TouchState.ZOOM && _lastPinchDistance != -1) {
               // Spreading the fingers gives a negative delta and narrows the field of view. For
               // example, going from 200 to 300 gives -100, which becomes -10 after dividing by
               // 10.
               float delta = -1 * (_currentPinchDistance - _lastPinchDistance);
               float converted_delta = delta / GESTURE_ZOOM_THROTTLE;
               float newND = _model.getCameraFov() + converted_delta;
               _model.setCameraFov(newND);
               }

           break;
       	}
       	case MotionEvent.ACTION_UP: {
       		_mode = TouchState.NONE;
       		// Every lift, including the end of a drag, tries a slink pick at the last tracked
       		// position. The pick is queued because it needs the GL matrices.
       		if (!eventHandled) {
       			eventHandled = true;
		        ESPanoramaView.this.queueEvent(new Runnable() {
		            public void run() {
				        //reset active pointer id variable
				        _mActivePointerId = INVALID_POINTER_ID;
				
				        handleActionUp(_mLastTouchX, _mLastTouchY);
				        
				        eventHandled = false;
		            }
		        });
	    	}
      		break;
       	}
       	case MotionEvent.ACTION_CANCEL: {
       		// Cancel resets the gesture without any pick.
       		_mActivePointerId = INVALID_POINTER_ID;
           	_mode = TouchState.NONE;
       	break;
       	}
       case MotionEvent.ACTION_POINTER_DOWN: {
    	   // The pinch baseline is taken when the second finger lands. Both distances start equal,
    	   // so an immediate lift changes nothing.
    	   _lastPinchDistance = spacing(e);
    	   _currentPinchDistance = _lastPinchDistance;
           // Fingers 10 pixels apart or less keep the previous mode.
           if (_lastPinchDistance > GESTURE_ZOOM_THROTTLE) {
               _mode = TouchState.ZOOM;
           }
           break;
       }
       }
        
       return true;
    }

    /**************************************************************************
    * ESPanoramaView - Public Methods                                         *
    **************************************************************************/
    
    /** Provides Clients with a reference to the ESPanoramaView Model. */
    public ESPanoramaViewModel getModel() {
        return _model;
    }
    
    /** Provides Clients with a reference to the ESPanoramaOpenGL1Renderer. */
    public ESPanoramaOpenGL1Renderer getRenderer() {
        return _renderer;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Uses the broadcast manager owned by the model, which must exist by attach time; the
        // constructor creates it.
        registerReceivers(getModel().getLocalBroadcastManager());
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterReceivers(getModel().getLocalBroadcastManager());
    }

    public void _viewStoppedMorphing()
    {
        // Subtracting the destination's relative heading rotates the camera into the new
        // panorama's frame.
        _model.setCameraYaw(_model.getCameraYaw() - _model.getMorphDstRelativeHeading());
        _model.setCurrentPanoramaId(_model.getMorphDstId());
        // Clears the tapped slink so no stale selection carries into the new panorama.
        _model.setSelectedSlinkIndex(-1);

        long id = _model.getCurrentPanoramaId();
        // Uses the "jump" context, so tiles arriving after a morph go through the full-tile
        // branch.
        _requestFullPanoramaTextures(id);

		ESPanorama p = ESDataManager.sharedDataManager().networkForPanorama(id);
		// Reads the destination's connections from the data manager's cache.
		_model.setSlinksForPanorama(p);
    }
    
    /**
     * Request that the Panorama is Cleared from OpenGL Rendering.
     */
    public void clearPanorama() {
    	// Renderer cleanup touches GL state, so it runs on the render thread.
    	queueEvent(new Runnable() {
    	    public void run() {
    	    	_renderer.clearPanoramas();
    	    }
    	});
    }

    /**
     * Unload all the loaded Textures and Image Regions.
     * Use this method if the OPENGLContext has been invalidated.
     */
    public void unloadTextures() {
    	queueEvent(new Runnable() {
    	    public void run() {
    	    	// Queued like clearPanorama, so it runs after any GL work already queued.
    	    	_renderer.cleanup();
    	    }
    	});    
    }
    
    public void _requestFullPanoramaTextures(final long panoramaId) {
        Dictionary<String, Object> usrDictCustom = new Hashtable<String, Object>();
        // "jump" routes the resulting "full" callbacks to updateFullTileTexture.
        usrDictCustom.put(kContext, "jump");

    	ESDownloadManager.sharedManager().downloadFullResolutionPanorama(panoramaId, this, usrDictCustom);
    }
    
    /**
     * Switches straight to a panorama at the given yaw and pitch, without morphing. The preview is
     * requested first, and the full tiles follow from its callback.
     */
    public void jumpToPanorama(final long panoramaId, float yaw, float pitch) {
		ESDownloadManager downloadManager = ESDownloadManager.sharedManager();
         
    	// Clearing Previous Loaded Panos
    	_renderer.clearLoadedSrcPanorama();
    	
		// Set before the download, so requestCompleted can match the returned panorama against
		// this id.
		_model.setCurrentPanoramaId(panoramaId);
    	_model.setCameraYaw(yaw, pitch, 70.0f);
    	
        // Setup listener context
        Dictionary<String, Object> usrDict = new Hashtable<String, Object>();
        usrDict.put(kContext, "jump");
    	
    	// The "jump" context makes the preview callback request full tiles.
    	downloadManager.downloadPreviewForPanorama(panoramaId, this, usrDict);
    	
		ESDataManager dm = ESDataManager.sharedDataManager();
		ESPanorama p = dm.networkForPanorama(panoramaId);
		// Cached data counts only if it is an ESPanoramaInternal that reports itself fully
		// defined.
		boolean hasSlnks = (p instanceof ESPanoramaInternal) ? ((ESPanoramaInternal)p).isFullyDefined() : false;
		if (p != null && hasSlnks) {
			_model.setSlinksForPanorama(p);
		}
		else {
			// Request the panorama data with this view as listener
			dm.startGetPanoramaById(panoramaId, null, this);
		}
    }
    
    /**************************************************************************
    * ESPanoramaView - ESAPIRequestDataListener                               *
    **************************************************************************/

    /**
     * Handles the ESPanorama Connection Data Request finish response.
     */
	@Override
	public void requestCompleted(Map<String, Object> dictionary) {
    	// Expects a "response" dictionary holding a "panoramas" dictionary keyed by Long id. Any
    	// other shape is ignored without error.
    	if (dictionary != null) {
    		Object value = dictionary.get("response");
    		if (value instanceof Dictionary<?,?>) {
    			@SuppressWarnings("unchecked")
    			Dictionary<String,Object> result = (Dictionary<String,Object>) value;
    			
    			value = result.get("panoramas");
            	if (value instanceof Dictionary<?,?>) { 
	            	Dictionary<Long,ESPanorama> panos = (Dictionary<Long,ESPanorama>)value;
	            	Enumeration<Long> pps = panos.keys();
	            	while(pps.hasMoreElements()) {
	            		long ky = pps.nextElement();
	            		// Only the entry for the current panorama updates the slinks.
	            		if (ky == _model.getCurrentPanoramaId()) {
		            		value = panos.get(ky);
		            		if (value instanceof ESPanorama) {
		            			ESPanorama p = (ESPanorama) value;
		            	    	ESPanoramaViewModel view = getModel();
		            	        view.setSlinksForPanorama(p);
		            		}
	            		}
	            	}
    			}
    		}
    	}
	}

	@Override
	public void requestFailed(Map<String, Object> dictionary) {
	}

	/**************************************************************************
	* ESPanoramaView - ESDownloadManagerTextureListener                       *
	**************************************************************************/

	@Override
	public void finishedLoadingTexture(ESDownloadManager manager, String path,
			Dictionary<String, Object> info) {
    	// The info must carry "request", with its type, and "userData", with the context key.
    	// Their values are cast directly.
    	Dictionary<String, Object> request = (Dictionary<String, Object>) info.get("request");
  	    String requestType = (String) request.get("type");
        Dictionary<String, Object> usrDict = (Dictionary<String, Object>) info.get("userData");
    	String context = (String) usrDict.get(kContext);
		
        // A "jump" preview loads the texture and then requests full tiles, and a "jump" full tile
        // updates one tile. A preview under any other context becomes the morph destination.
        if (context.equalsIgnoreCase("jump")) {
        	if (requestType.equalsIgnoreCase("preview")) {
        		//Update renderer with Preview then Load full panoramas
				_renderer.loadPreviewTexture(path);
				
		        // Processing is queued to the render thread after the texture is handed over here.
		        queueEvent(new Runnable() {
		            public void run() {
		            	_renderer.processPreviewTeture();
		            }
		        });
		        
		        // Full tiles are requested only after the preview has been handed to the renderer.
		        _requestFullPanoramaTextures((Long)request.get("panoramaId"));
        	} else if (requestType.equalsIgnoreCase("full")){
        		// Tile grid coordinates of this piece of the full panorama.
        		int xid = (Integer)request.get("x");
        		int yid = (Integer)request.get("y");
		        
		        _renderer.updateFullTileTexture(path, xid,yid);
		        queueEvent(new Runnable() {
		            public void run() {
		            	_renderer.processFullTileTexture();
		            }
		        });
    		}
        } else if (requestType.equalsIgnoreCase("preview")) {
        	// Update renderer with the destination preview and start morphing
			_renderer.loadPreviewTexture(path);
			
	        queueEvent(new Runnable() {
	            public void run() {
	            	_renderer.processDstPreviewTexture();
	            }
	        });
	        // Starts the morph at stage 0. The model reports its end through the receiver
	        // registered on attach.
	        _model.setState(ESPanoramaViewModel.ViewState.MORPHING);
	        _model.setMorphStage(0.0f);
        }
	}

	@Override
	public void downloadManagerCancelled(ESDownloadManager manager,
			Dictionary<String, Object> info) {
	}

	@Override
	public void downloadManagerFailed(ESDownloadManager manager,
			Dictionary<String, Object> info, ESError error) {
		// The toast appears once per view. Later failures stay silent because the flag is never
		// reset.
		if (!_showedFailure) {
			Toast.makeText(_context, "Picture download Failed", Toast.LENGTH_SHORT).show();
			_showedFailure = true;
		}
	}

	/**
	 * Starts a morph to the given panorama. It drops stale downloads, requests the destination
	 * preview under "morph", and loads or fetches its connections.
	 */
	public void transitionToPanorama(final long panoramaId) {
		ESDownloadManager downloadManager = ESDownloadManager.sharedManager();
         
		// Clear pending request for any old morph dst
		downloadManager.cancelAllPendingDownloads();

    	// Clearing Previous Loaded Panos
    	_renderer.clearLoadedDstPanorama();
    	
        // Setup listener context
        Dictionary<String, Object> usrDict = new Hashtable<String, Object>();
        // "morph" sends the preview callback to the destination-preview branch, which starts
        // MORPHING.
        usrDict.put(kContext, "morph");
    	
    	downloadManager.downloadPreviewForPanorama(panoramaId, this, usrDict);		

		ESDataManager dm = ESDataManager.sharedDataManager();
		ESPanorama p = dm.networkForPanorama(panoramaId);
		boolean hasSlnks = (p instanceof ESPanoramaInternal) ? ((ESPanoramaInternal)p).isFullyDefined() : false;
		// Same cache test as jumpToPanorama. A partial or missing entry triggers a fetch.
		if (p != null && hasSlnks) {
			_model.setSlinksForPanorama(p);
		}
		else {
			dm.startGetPanoramaById(panoramaId, null, this);
		}
	}

}
