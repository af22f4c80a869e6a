package com.rallerex.android.panoramaui;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rallerex.android.base.ESConstants;
import com.rallerex.android.base.ESGeometry;
import com.rallerex.android.base.ESLinearAlgebra;
import com.rallerex.android.base.ESPoseCalculation;
import com.rallerex.android.base.ESUtilities;
import com.rallerex.android.base.datatype.ESVector3f;
import com.rallerex.android.entity.ESCoordinateSystem;
import com.rallerex.android.entity.ESPanorama;
import com.rallerex.android.entity.ESTransition;
import com.rallerex.android.entity.ESWorldTag;
import com.rallerex.android.graphics.ESCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Model class for an interactive panorama view in the RalleRex SDK.
 * <p/>
 * This is the base class for storing geometric characteristics of a panorama view, such as the panorama connections, hotspots, world
 * tags, and the current view orientation and FOV.
 */
public class ESPanoramaViewModel extends ESCamera
{
    /**
     * this is the message which tells observer the camera has changed
     */
    public static final String ACTION_DID_CHANGE_CAMERA = "com.rallerex.android.panoramaui.ESPanoramaViewModel.ACTION_DID_CHANGE_CAMERA";
    /**
     * this is the message which tells observer the panorama has changed
     */
    public static final String ACTION_DID_CHANGE_PANORAMA = "com.rallerex.android.panoramaui.ESPanoramaViewModel.ACTION_DID_CHANGE_PANORAMA";
    /**
     * this is the message which tells observer the camera has moved from one panorama to another
     */
    public static final String ACTION_DID_MORPH = "com.rallerex.android.panoramaui.ESPanoramaViewModel.ACTION_DID_MORPH";
    /**
     * this is the message which tells observer the camera is waiting for morph to occur
     */
    public static final String ACTION_WILL_MORPH = "com.rallerex.android.panoramaui.ESPanoramaViewModel.ACTION_WILL_MORPH";
    //-----------------------------------------------------------------------------------------------------------------------------
    //
    // Global Data
    //
    //-----------------------------------------------------------------------------------------------------------------------------

    /**
     * this describes the three states of the panorama view: <ul> <li>PANNING: interacting with an interactive panorama
     * view</li> <li>WAITING_TO_MORPH:camera is in the process of moving between two panoramas</li> <li>MORPHING:
     * initiated transition from one panorama to the new one</li> </ul>
     */
    public enum ViewState
    {
        /**
         * interacting with an interactive panorama view
         */
        PANNING,
        /**
         * camera is in the process of moving between two panoramas
         */
        WAITING_TO_MORPH,
        /**
         * initiated transition from one panorama to the new one
         */
        MORPHING
    }

    /**
     * this describes the quality levels of the panorama view
     */
    enum ViewQuality
    {
        /**
         * normal level
         */
        STANDARD,
        /**
         * medium-low quality for preview during the morphing process
         */
        MEDIUM_LOW_PREVIEW,
        /**
         * uses fewer tiles
         */
        FEWER_TILES,
        /**
         * medium-high quality tiles
         */
        MEDIUM_HIGH_TILES,
        /**
         * medium quality
         */
        MEDIUM_QUALITY,
        /**
         * same as MEDIUM_QUALITY but with fewer tiles
         */
        MEDIUM_QUALITY_FEWER_TILES,
        /**
         * low quality
         */
        LOW_QUALITY,
        /**
         * same as LOW_QUALITY but uses fewer tiles
         */
        LOW_QUALITY_FEWER_TILES,
        /**
         * lowest quality
         */
        LOWEST_QUALITY,
        /**
         * same as LOWEST_QUALITY but uses fewer tiles
         */
        LOWEST_QUALITY_FEWER_TILES
    }

    /**
     * slink data of the connections, six values per connection, computed in <code>setSlinksForPanorama</code>.
     */
    private float[] _slinkData;
    /**
     * list of the connecting panorama IDs (0 if no panorama)
     */
    private long[] _dstPanoramaIds;
    //-----------------------------------------------------------------------------------------------------------------------------
    //
    // Camera Info
    //
    //-----------------------------------------------------------------------------------------------------------------------------

    /**
     * mirrors for "getters", primarily for "observability"
     */
    private float _cameraPitch;
    /**
     * mirrors for "getters", primarily for "observability"
     */
    private float _cameraYaw;
    /**
     * upper limit of the vertical field of view
     */
    private float _vFovLimit;
    /**
     * current field of view
     */
    private float _cameraFov;
    /**
     * index of the selected connection, -1 if none
     */
    private int _selectedSlinkIndex;
    /**
     * transition finite state machine
     */
    private ViewState _state;
    /**
     * Holds the view quality mode desired
     */
    private ViewQuality _viewQuality;
    /**
     * step of blending toward a low-quality mode for previewing during morphing process
     */
    private float _morphStageStep;
    /**
     * tracks the stage of blending toward low quality
     */
    private float _morphStage;
    /**
     * destination location during morphing
     */
    private ESVector3f _morphDstLocation;
    /**
     * relative heading of destination panorama from the source panorama
     */
    private float _morphDstRelativeHeading;
    /**
     * destination ID during morphing
     */
    private long _morphDstId;
    /**
     * lowest allowed pitch of the view
     */
    private float _minPitch;
    /**
     * highest allowed pitch of the view
     */
    private float _maxPitch;

    private boolean _isMorphing;
    /* selected connection data */
    private long _selectedDstId;
    private LocalBroadcastManager _localBroadcastManager;
    private double _destinationPanoramaId;
    private float[] _selectedSlinkData;
    private List<ESWorldTag> _worldTags;
    /**
     * source panorama ID
     */
    private long _srcPanoramaId;
    /**
     * total slinks
     */
    private int _totalConnections;
    /**
     * whether the connections of the current panorama have been loaded
     */
    private boolean _connectionsLoaded;

    /**
     * Only ESCamera setters are used here, so no broadcast is sent; this constructor leaves the
     * broadcast manager unset.
     */
    protected ESPanoramaViewModel()
    {
        super();
        _srcPanoramaId = 0;
        setCountSlinks(0);
        //
        _slinkData = new float[16 * 6];
        _dstPanoramaIds = new long[16];
        //
        _selectedSlinkData = new float[6];
        _worldTags = new ArrayList<>();
        //
        _cameraPitch = 0.0f;
        _cameraYaw = 0.0f;
        _vFovLimit = 90.0f;
        _cameraFov = 70.0f;
        _selectedSlinkIndex = -1; // default setting for no selection
        _state = ViewState.PANNING; // default setting for the normal panning state
        //
        _viewQuality = ViewQuality.MEDIUM_QUALITY;
        setMorphStageStep(0.04f);
        //
        _minPitch = -90.0f;
        _maxPitch = 90.0f;
        //
        setPitch(_cameraPitch);
        setYaw(_cameraYaw);
        setFieldOfView(_cameraFov);
        setNearPlaneDistance(0.5f);
    }

    /**
     * The broadcast manager is set only after the no-arg constructor has run, which is safe
     * because that constructor posts nothing.
     */
    public ESPanoramaViewModel(Context context)
    {
        this();
        setLocalBroadcastManager(LocalBroadcastManager.getInstance(context));
    }

    /**
     * Canonicalization of whatever the FOV property, ultimately setFov
     *
     * @param fov FOV which is checked against limits
     * @return resulting FOV
     */
    private float esCanonicalFov(float fov)
    {
        // Clamps to the range from 30 up to _vFovLimit, e.g. 100 with a limit of 90 gives 90, and
        // 20 gives 30. The 30 floor is applied last, so it wins if the limit is ever lower.
        return Math.max(Math.min(fov, _vFovLimit), 30.0f);
    }

    /**
     * Reads the stored _cameraFov, so callers must store the new FOV before calling this. Example:
     * max pitch 90, FOV 70, pitch 70 puts the top edge at 105, so the pitch drops to 55. Only one
     * edge is corrected; if the view is taller than the pitch range, the top edge wins.
     */
    private float esCanonicalPitch(float pitch)
    {
        float vFov = esCanonicalFov(_cameraFov);
        // top and bottom edges of the view, kept within the pitch limits
        float limitTop = pitch + (vFov / 2);
        float limitBot = pitch - (vFov / 2);
        if (limitTop > _maxPitch)
        {
            pitch -= limitTop - _maxPitch;
        }
        else
        {
            if (limitBot < _minPitch)
            {
                pitch += _minPitch - limitBot;
            }
        }
        return pitch;
    }

    public boolean areConnectionsLoaded()
    {
        return _connectionsLoaded;
    }

    public float getCameraFov()
    {
        return _cameraFov;
    }

    public float getCameraPitch()
    {
        return _cameraPitch;
    }

    public float getCameraYaw()
    {
        return _cameraYaw;
    }

    public int getCountSlinks()
    {
        return _totalConnections;
    }

    public long getCurrentPanoramaId()
    {
        return _srcPanoramaId;
    }

    public double getDestinationPanoramaId()
    {
        return _destinationPanoramaId;
    }

    public LocalBroadcastManager getLocalBroadcastManager()
    {
        return _localBroadcastManager;
    }

    public long getMorphDstId()
    {
        return _morphDstId;
    }

    public ESVector3f getMorphDstLocation()
    {
        return _morphDstLocation;
    }

    public float getMorphDstRelativeHeading()
    {
        return _morphDstRelativeHeading;
    }

    public float getMorphStage()
    {
        return _morphStage;
    }

    public float getMorphStageStep()
    {
        return _morphStageStep;
    }

    public long getSelectedDstId()
    {
        return _selectedDstId;
    }

    public int getSelectedSlinkIndex()
    {
        return _selectedSlinkIndex;
    }

    public ViewQuality getViewQuality()
    {
        return _viewQuality;
    }

    public ViewState getViewState()
    {
        return _state;
    }

    public List<ESWorldTag> getWorldTags()
    {
        return _worldTags;
    }

    public boolean isMorphing()
    {
        return _isMorphing;
    }

    /**
     * sendBroadcastSync runs receivers on the calling thread before returning. Requires a
     * broadcast manager to have been set.
     */
    public void postNotificationName(String name)
    {
        Intent intent = new Intent(name);
        _localBroadcastManager.sendBroadcastSync(intent);
    }

    /**
     * Get the currently selected slink data.
     *
     * @return the six values of the selected slink
     */
    public final float[] selectedSlinkData()
    {
        // Returns the internal array, not a copy, so writes by the caller change the model.
        return _selectedSlinkData;
    }

    public void setAreConnectionsLoaded(boolean conn)
    {
        _connectionsLoaded = conn;
    }

    /**
     * The FOV is stored before the pitch is recomputed because the pitch limits depend on it; a
     * wider view can push the pitch back from the limits. Always posts, even if nothing changed.
     */
    public void setCameraFov(float fovDegrees)
    {
        // first get the current calculation of pitch
        float pitch = _cameraPitch;
        _cameraFov = esCanonicalFov(fovDegrees);
        _cameraPitch = esCanonicalPitch(pitch);
        setFieldOfView(_cameraFov);
        setPitch(_cameraPitch);
        postNotificationName(ACTION_DID_CHANGE_CAMERA);
    }

    /**
     * Clamped against the current FOV. Always posts, even if the value is unchanged.
     */
    public void setCameraPitch(float newPitch)
    {
        newPitch = esCanonicalPitch(newPitch);
        _cameraPitch = newPitch;
        setPitch(_cameraPitch);
        postNotificationName(ACTION_DID_CHANGE_CAMERA);
    }

    /**
     * The comparison is made after normalization, so a yaw that normalizes to the current value
     * posts nothing.
     */
    public void setCameraYaw(float newYaw)
    {
        newYaw = ESGeometry.esNormalizedYaw(newYaw, ESCoordinateSystem.ES_CS_Client_Mobile);
        if (newYaw != _cameraYaw)
        {
            _cameraYaw = newYaw;
            setYaw(_cameraYaw);
            postNotificationName(ACTION_DID_CHANGE_CAMERA);
        }
    }

    /**
     * Sets all three values and then posts once. The FOV is stored before the pitch for the same
     * reason as in setCameraFov.
     */
    public void setCameraYaw(float yawDegrees, float pitchDegrees, float fov)
    {
        _cameraYaw = ESGeometry.esNormalizedYaw(yawDegrees, ESCoordinateSystem.ES_CS_Client_Mobile);
        _cameraFov = esCanonicalFov(fov);
        _cameraPitch = esCanonicalPitch(pitchDegrees);
        setYaw(_cameraYaw);
        setFieldOfView(_cameraFov);
        setPitch(_cameraPitch);
        postNotificationName(ACTION_DID_CHANGE_CAMERA);
    }

    /**
     * Set the number of slinks.
     *
     * @param count number of slinks
     */
    public void setCountSlinks(int count)
    {
        _totalConnections = count;
    }

    public void setCurrentPanoramaId(long srcPanId)
    {
        _srcPanoramaId = srcPanId;
        postNotificationName(ACTION_DID_CHANGE_PANORAMA);
    }

    public void setLocalBroadcastManager(LocalBroadcastManager lm)
    {
        _localBroadcastManager = lm;
    }

    public void setMorphDstId(long morphDstId)
    {
        _morphDstId = morphDstId;
    }

    /**
     * The vector is allocated on first use and reused on later calls.
     */
    public void setMorphDstLocation(ESVector3f morphDstLocation)
    {
        if (_morphDstLocation == null)
        {
            _morphDstLocation = new ESVector3f();
        }
        ESLinearAlgebra.esInitialize3fv(_morphDstLocation, morphDstLocation);
    }

    public void setMorphDstRelativeHeading(float morphDstRelativeHeading)
    {
        _morphDstRelativeHeading = morphDstRelativeHeading;
    }

    public void setMorphStage(float stage)
    {
        _morphStage = stage;
    }

    public void setMorphStageStep(float step)
    {
        _morphStageStep = step;
    }

    /**
     * Passing -1 clears only the index; _selectedSlinkData and _selectedDstId keep their last
     * values. Any other index must be below 16. The data is a snapshot taken now and is not
     * refreshed when the connections change.
     */
    public void setSelectedSlinkIndex(int index)
    {
        _selectedSlinkIndex = index;
        if (index == -1)
        {
            return;
        }
        // not -1, so go ahead and capture the data
        ESUtilities.memcpy(_selectedSlinkData, slinkDataAtIndex(_selectedSlinkIndex), 6);
        _selectedDstId = _dstPanoramaIds[_selectedSlinkIndex];
    }

    /**
     * Compute the slink data for the connections of a panorama and update the pitch and FOV limits
     *
     * @param panorama the panorama whose connections are stored, or null for none
     */
    public void setSlinksForPanorama(ESPanorama panorama)
    {
        // Read before any update, so the change of ID below posts ACTION_DID_CHANGE_PANORAMA only
        // when the panorama really differs.
        long srcPanoramaId = getCurrentPanoramaId();
        // With no panorama the connections count as loaded with zero entries. The pitch and FOV
        // limits and the stored arrays stay as they were.
        if (panorama == null)
        {
            setCountSlinks(0);
            setAreConnectionsLoaded(true);
            return;
        }
        if (panorama.getPanoramaId() != srcPanoramaId)
        {
            setCurrentPanoramaId(panorama.getPanoramaId());
        }
        // effectively clear this, as well (the setSelectedSlinkIndex will trigger look up if not -1)
        setSelectedSlinkIndex(-1);
        Map<Long, ESTransition> transitionMap = panorama.getTransitions();
        int idx = 0;
        for (ESPanorama dstPan : panorama.getConnections())
        {
            if (idx >= 16)
            {
                // we'll still count the others, but we can only store up to 16
                break;
            }
            long dstPanoramaId = dstPan.getPanoramaId();
            // store this, as this is the list of destination panorama IDs from this location
            _dstPanoramaIds[idx] = dstPan.getPanoramaId();
            float[] slinkResult = new float[6];
            float df = 0.0f; // phi (vertical swing up - down)
            float dt = 0.0f; // theta (horizontal swing around user)
            ESTransition transition = null;
            // Without a transition the hotspot direction stays 0,0 and the plain transition
            // calculation is used.
            if (transitionMap != null)
            {
                transition = panorama.getTransitionToPanorama(dstPanoramaId);
                if (transition != null)
                {
                    df = transition.getHotspotDirPhi();
                    dt = transition.getHotspotDirTheta();
                }
            }
            ESVector3f slinkPositionV = new ESVector3f(slinkResult);
            ESPoseCalculation poseCalculations;
            if (transition != null)
            {
                poseCalculations = ESGeometry.esCalculateTransitionWithHotspotDir(
                        (float) panorama.getLatitude(), (float) panorama.getLongtitude(), panorama.getHeading(),
                        panorama.getAltitudeFeet(), panorama.getRigHeightFeet(), (float) dstPan.getLatitude(),
                        (float) dstPan.getLongtitude(), dstPan.getHeading(), dstPan.getAltitudeFeet(), dstPan.getRigHeightFeet(), df, dt);
                // The end look yaw replaces the panorama rotation only when both look directions
                // are present.
                if (transition.getStartLookDirection() != null && transition.getEndLookDirection() != null)
                {
                    poseCalculations.setPanoramaRotation(transition.getEndLookDirection().getYaw());
                }
            }
            else
            {
                poseCalculations = ESGeometry.esCalculateTransition((float) panorama.getLatitude(), (float) panorama.getLongtitude(),
                        panorama.getHeading(), panorama.getAltitudeFeet(), panorama.getRigHeightFeet(), (float) dstPan.getLatitude(),
                        (float) dstPan.getLongtitude(), dstPan.getHeading(), dstPan.getAltitudeFeet(), dstPan.getRigHeightFeet());
            }
            ESLinearAlgebra.esInitialize3fv(slinkPositionV, poseCalculations.getTranslation());
            // next, we need to subtract the viewer offset to obtain the world direction to the region of the hotspot
            ESLinearAlgebra.esSubtract3f(slinkPositionV, slinkPositionV, new ESVector3f(ESConstants.DEFAULT_PANORAMA_LOCATION));
            // slinkResult[3] is the fourth root of the distance, at least 1
            slinkResult[0] = slinkPositionV.x;
            slinkResult[1] = slinkPositionV.y;
            slinkResult[2] = slinkPositionV.z;
            float distanceSquared = slinkPositionV.x * slinkPositionV.x + slinkPositionV.y * slinkPositionV.y + slinkPositionV.z * slinkPositionV.z;
            double distance = Math.sqrt(distanceSquared);
            // Square root of the Euclidean distance, floored at 1. For an offset of (3,4,0) the
            // squared length is 25 and the distance 5, so this stores about 2.236; any distance
            // below 1 stores 1.
            slinkResult[3] = (float) Math.max(1.0, Math.sqrt(distance));
            // for regular look directions ("straight" bearing)
            slinkResult[4] = poseCalculations.getPanoramaRotation();
            slinkResult[5] = -1.0f * poseCalculations.getClickRotation();
            // this is the index or "offset" into the list of slinks
            int slinkIdx = idx * 6;
            for (int ci = 0; ci < 6; ci++)
            {
                _slinkData[slinkIdx + ci] = slinkResult[ci];
            }
            ++idx;
        }
        // try to return the number of slinks, even if the wrapper can only handle up to 16
        setCountSlinks(panorama.getConnections().size());
        setAreConnectionsLoaded(true);
        // Taking the max and min of the two values keeps the limits ordered even if the panorama
        // gives them swapped; both are then clamped to the range -90 to 90. Example: look up 60
        // and look down -30 give a range of 90, so the FOV limit is 90. Look up 20 and look down
        // -5 give 25, which is raised to the floor of 30.
        _maxPitch = Math.min(Math.max(panorama.getLookUpMaxPitch(), panorama.getLookDownMinPitch()), 90.0f);
        _minPitch = Math.max(Math.min(panorama.getLookDownMinPitch(), panorama.getLookUpMaxPitch()), -90.0f);
        // limit the vertical FOV to the pitch range, forced to be within the 30 min and 90 max
        _vFovLimit = Math.max(30.0f, Math.min(90.0f, (_maxPitch - _minPitch)));
        // re-apply the FOV and pitch limits to the camera
        setCameraFov(getCameraFov());
    }

    /**
     * Setting the current state again does nothing. Only PANNING to WAITING_TO_MORPH and MORPHING
     * to PANNING post anything, and all other transitions are silent. ACTION_WILL_MORPH is sent
     * before the state changes, so observers still see PANNING; ACTION_DID_MORPH is sent after, so
     * observers already see PANNING.
     */
    public void setState(ViewState viewState)
    {
        ViewState previousState = _state;
        if (previousState == viewState)
        {
            return;
        }
        if (previousState == ViewState.PANNING && viewState == ViewState.WAITING_TO_MORPH)
        {
            postNotificationName(ACTION_WILL_MORPH);
        }
        _state = viewState;
        if (previousState == ViewState.MORPHING && viewState == ViewState.PANNING)
        {
            postNotificationName(ACTION_DID_MORPH);
        }
    }

    public void setViewQuality(ViewQuality viewQuality)
    {
        _viewQuality = viewQuality;
    }

    /**
     * The list returned by getWorldTags is the same instance and is changed in place here.
     */
    public void setWorldTagsForPanorama(ESPanorama panorama)
    {
        _worldTags.clear();
        _worldTags.addAll(panorama.getWorldTags().values());
    }

    /**
     * Return a copy of the slink data at the given index.
     * <p/>
     * Note the fourth element is the distance to the 1/4 power
     *
     * @param index slink index
     * @return the six values of the slink, or null if the index is 16 or more
     */
    public final float[] slinkDataAtIndex(int index)
    {
        float[] targ = null;
        // still, we should check and only supply good data
        if (index < 16)
        {
            targ = new float[6];
            // For example, index 3 reads entries 18 to 23. Only the upper bound is checked.
            int boffs = index * 6;
            targ[0] = _slinkData[boffs];
            targ[1] = _slinkData[boffs + 1];
            targ[2] = _slinkData[boffs + 2];
            targ[3] = _slinkData[boffs + 3];
            targ[4] = _slinkData[boffs + 4];
            targ[5] = _slinkData[boffs + 5];
        }
        return targ;
    }

    /**
     * Supply the panorama ID for a given slinkIndex
     *
     * @param slinkIndex slink index
     * @return the destination panorama ID
     */
    public long slinkPanoramaIdAtIndex(int slinkIndex)
    {
        // Values are meaningful only for indices below both 16 and the stored count.
        return _dstPanoramaIds[slinkIndex];
    }
}
