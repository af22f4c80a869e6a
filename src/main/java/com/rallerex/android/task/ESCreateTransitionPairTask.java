package com.rallerex.android.task;

import android.os.AsyncTask;

import com.rallerex.android.base.ESGeometry;
import com.rallerex.android.entity.ESCoordinateSystem;
import com.rallerex.android.entity.ESLookDirection;
import com.rallerex.android.entity.ESPanorama;
import com.rallerex.android.entity.ESTransition;
import com.rallerex.android.panoramaui.ESPanoramaViewModel;
import com.rallerex.android.xmlapi.ESDataManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Asynchronous task for creating a pair of transitions between two panoramas off the UI thread
 */
public class ESCreateTransitionPairTask extends
		AsyncTask<ESPanoramaViewModel, Void, List<ESTransition>> {

	/**
	 * Sets the hotspot and start directions from the source camera and the end direction from the
	 * destination camera. The same code serves both new and reused transitions, so both always end
	 * up with the same three look directions. Example: a destination yaw of 30 gives an end yaw of
	 * 210, and 270 gives 450 before normalization.
	 */
	private void modifyTransition(ESTransition aTransition,
			float aSrcYaw, float aSrcPitch, float aDestYaw, float aDestPitch) {

		aTransition
				.setHotspotLookDirection(new ESLookDirection(aSrcYaw,
						aSrcPitch, ESCoordinateSystem.ES_CS_Client_Mobile));
		aTransition.setStartLookDirection(new ESLookDirection(aSrcYaw,
				aSrcPitch, ESCoordinateSystem.ES_CS_Client_Mobile));
		// the end direction looks back the opposite way of the destination camera
		float newYaw = ESGeometry.esNormalizedYaw(aDestYaw + 180,
				ESCoordinateSystem.ES_CS_Client_Mobile);
		aTransition.setEndLookDirection(new ESLookDirection(newYaw, aDestPitch,
				ESCoordinateSystem.ES_CS_Client_Mobile));
	}

	/**
	 * Creates a transition between two panoramas using the provided source and
	 * destination panoramas and source and destination yaw and pitch values
	 * 
	 * @param aSrcPanoId
	 *            Id number of the source panorama
	 * @param aDestPanoId
	 *            Id number of the destination panorama
	 * @param aSrcYaw
	 *            Yaw value of the source panorama
	 * @param aSrcPitch
	 *            Pitch value of the source panorama
	 * @param aDestYaw
	 *            Yaw value of the destination panorama
	 * @param aDestPitch
	 *            Pitch value of the destination panorama
	 * @return A Transition between the given panoramas
	 */
	private ESTransition createTransition(long aSrcPanoId, long aDestPanoId,
			float aSrcYaw, float aSrcPitch, float aDestYaw, float aDestPitch) {
		// Only the ids and look directions are filled in here; the caller attaches the result to
		// the source panorama.
		ESTransition transition = new ESTransition(0);

		transition.setSrcPanoramaId(aSrcPanoId);
		transition.setDestPanoramaId(aDestPanoId);
		modifyTransition(transition, aSrcYaw, aSrcPitch, aDestYaw, aDestPitch);
		return transition;
	}

	/**
	 * Creates a single transition in a pair of transitions between two panoramas.
	 * 
	 * @param modelOne The source panorama
	 * @param modelTwo The destination panorama
	 * @return A Transition between the source and destination panorama models.
	 */
	private ESTransition createTransitionPairBetweenPanoramaModels(
			ESPanoramaViewModel modelOne, ESPanoramaViewModel modelTwo) {
		// A null model yields null, which createTransitionPairLocally drops, so the returned list
		// can hold zero, one or two transitions.
		if (modelOne == null || modelTwo == null) {
			return null;
		}
		long srcPanoId = modelOne.getCurrentPanoramaId();
		long destPanoId = modelTwo.getCurrentPanoramaId();
		float srcYaw = modelOne.getCameraYaw();
		float srcPitch = modelOne.getCameraPitch();
		float destYaw = modelTwo.getCameraYaw();
		float destPitch = modelTwo.getCameraPitch();
		ESDataManager dm = ESDataManager.sharedDataManager();
		ESPanorama sourcePano = dm.networkForPanorama(srcPanoId);
		ESPanorama destinationPano = dm.networkForPanorama(destPanoId);
		if (sourcePano != null && destinationPano != null) {
			// The connection is added only when absent, so running the task again for the same
			// pair adds no duplicate.
			if (!sourcePano.getConnections().contains(destinationPano)) {
				sourcePano.addConnectionsObject(destinationPano);
			}
			ESTransition transition = sourcePano
					.getTransitionToPanorama(destPanoId);
			// An existing transition to the destination is updated in place rather than a second
			// one added, keeping one transition per direction.
			if (transition == null) {
				transition = createTransition(srcPanoId, destPanoId, srcYaw,
						srcPitch, destYaw, destPitch);
				sourcePano.addTransition(transition);
			} else {
				modifyTransition(transition, srcYaw, srcPitch, destYaw, destPitch);
			}
			return transition;
		}
		return null;
	}

	/**
	 * Creates a pair of Transitions between source and destination panoramas
	 * 
	 * @param modelOne
	 *            Source panorama view model
	 * @param modelTwo
	 *            Destination panorama view model
	 * @return A List of Transitions between the given panoramas
	 * @see #createTransitionPairBetweenPanoramaModels
	 */
	private List<ESTransition> createTransitionPairLocally(
			ESPanoramaViewModel modelOne, ESPanoramaViewModel modelTwo) {
		List<ESTransition> transitions = new ArrayList<ESTransition>();
		ESTransition trans = createTransitionPairBetweenPanoramaModels(modelOne, modelTwo);
		if (trans != null) {
			transitions.add(trans);
		}
		// The same call with the models swapped builds the return transition: it starts from
		// modelTwo's camera and ends facing away from modelOne's.
		trans = createTransitionPairBetweenPanoramaModels(modelTwo, modelOne);
		if (trans != null) {
			transitions.add(trans);
		}
		return transitions;
	}

	@Override
	protected List<ESTransition> doInBackground(
			ESPanoramaViewModel... aPanoModels) {		
		// Needs at least two view models; with fewer, the array access throws, and any extra
		// models are ignored. This runs off the UI thread and changes panoramas held by the shared
		// data manager.
		return createTransitionPairLocally(aPanoModels[0], aPanoModels[1]);
	}
}
