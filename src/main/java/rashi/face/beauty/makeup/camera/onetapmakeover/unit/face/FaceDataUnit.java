/*
 * Reads the face lists of the current image from KernelAccess.statusManager, picking the global or
 * fine-tune edit session for the current image id. When state is missing or the selected index is
 * out of range, it returns an empty list or the NO_FACE sentinel instead of throwing. It also
 * keeps static caches that callers fill through the cache and refresh methods and later copy onto
 * a MakeupFaceData through the update and apply methods: engine and UI feature points, a facial
 * shape pair, and FeaturePointsCache's active and default points. clear() drops the first three
 * caches but leaves FeaturePointsCache untouched.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit.face;

import com.torletro.youcammakeup.jniproxy.FaceRect;
import com.torletro.youcammakeup.jniproxy.NativeFaceRect;
import com.torletro.youcammakeup.jniproxy.FaceShape;
import com.torletro.youcammakeup.jniproxy.FeaturePoints;
import com.torletro.youcammakeup.jniproxy.NativeFaceResult;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.MakeupFaceData;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelaccess.KernelAccess;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.VenusHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.EditSession;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateInfo;

public final class FaceDataUnit {
	/**
	 * Sentinel returned by the current-face lookups when no face can be read; isNullFace compares
	 * by identity, so another MakeupFaceData built with 0 does not count as null.
	 */
	public static final MakeupFaceData NO_FACE = new MakeupFaceData(0);

	private static final List<MakeupFaceData> EMPTY_FACES = Collections.emptyList();

	public enum SessionType {
		GLOBAL,

		FINE_TUNE,
	}

	public static List<MakeupFaceData> getUiFaces() {
		return getUiFaces(SessionType.GLOBAL);
	}

	public static List<MakeupFaceData> getUiFaces(SessionType sessionType) {
		// The guard checks the current image state whatever sessionType is passed, so a fine-tune
		// request can still reach getImageState and get null there, which is caught just below.
		if (!KernelAccess.statusManager.getCurrentImageState().isInitialized()) {
			Log.e("FaceDataUnit", "#sessionUiFaceList, face info is not initialized");
			return EMPTY_FACES;
		}
		final ImageStateInfo imageState = getImageState(sessionType);
		if (imageState == null) {
			Log.e("FaceDataUnit", "#sessionUiFaceList, face info is not initialized");
			return EMPTY_FACES;
		}
		// UI faces come from getImages(), while the engine lookups read getSecondaryImages() from
		// the same state.
		return imageState.getImages();
	}

	// Note: returns the engine face list of the global session.
	public static List<MakeupFaceData> getEngineFaces() {
		return getEngineFaces(SessionType.GLOBAL);
	}

	public static List<MakeupFaceData> getEngineFaces(SessionType sessionType) {
		if (!KernelAccess.statusManager.getCurrentImageState().isInitialized()) {
			Log.e("FaceDataUnit", "#sessionEngineFaceList, face info is not initialized");
			return EMPTY_FACES;
		} else if (!getStatusHolder(sessionType).isInitialized()) {
			Log.e("FaceDataUnit", "sessionType " + sessionType + " face info is not initialized");
		}

		final ImageStateInfo imageState = getImageState(sessionType);
		if (imageState == null) {
			Log.e("FaceDataUnit", "#sessionEngineFaceList, face info is not initialized");
			return EMPTY_FACES;
		}
		return imageState.getSecondaryImages();
	}

	public static ImageStateInfo getImageState(SessionType sessionType) {
		return getStatusHolder(sessionType).getCurrentInfo();
	}

	private static EditSession getStatusHolder(SessionType sessionType) {
		switch (sessionType) {
		case FINE_TUNE:
			return KernelAccess.statusManager.getFineTuneState(KernelAccess.statusManager.getImageId());

		// default sits before GLOBAL so that any enum value without its own case falls through to
		// the global session.
		default:
		case GLOBAL:
			return KernelAccess.statusManager.getImageState(KernelAccess.statusManager.getImageId());
		}
	}

	public static int getCurrentIndex() {
		// The index is read from the current image state, not from the session passed to the face
		// lookups; -2 marks "not initialized" and makes List.get throw, which the callers turn
		// into NO_FACE.
		return KernelAccess.statusManager.getCurrentImageState().isInitialized() ? KernelAccess.statusManager.getCurrentImageState().getCurrentInfo().selectedIndex : -2;
	}

	public static MakeupFaceData getCurrentUiFace() {
		return findCurrentUiFace(SessionType.GLOBAL);
	}

	private static MakeupFaceData findCurrentUiFace(SessionType sessionType) {
		try {
			// Catches Throwable, so both the -2 index and a stale index past the list end end in
			// the NO_FACE return below.
			return getUiFaces(sessionType).get(getCurrentIndex());
		} catch (Throwable e) {
			// Fall back to NO_FACE when the index is out of range.
			Log.e("FaceDataUnit", "#currentUiFace, index: " + getCurrentIndex() + ", face list size: " + getUiFaces().size());
		}
		return NO_FACE;
	}

	public static MakeupFaceData getCurrentEngineFace() {
		return getCurrentEngineFace(SessionType.GLOBAL);
	}

	public static MakeupFaceData getCurrentEngineFace(SessionType sessionType) {
		try {
			return getEngineFaces(sessionType).get(getCurrentIndex());
		} catch (Throwable e) {
			// Fall back to NO_FACE when the index is out of range.
			Log.e("FaceDataUnit", "#currentEngineFace, index: " + getCurrentIndex() + ", face list size: " + getEngineFaces().size());
		}
		return NO_FACE;
	}

	// Engine feature points cached by cacheEngineFeaturePoints()
	private static NativeFaceResult engineFeaturePoints = null;

	public static void cacheEngineFeaturePoints(NativeFaceResult data) {
		Log.d("FaceDataUnit", "cache EngineFeaturePoints");
		// Stored through MakeupFaceData.copyMakeupData rather than as the caller's reference;
		// clear() resets it to null.
		engineFeaturePoints = MakeupFaceData.copyMakeupData(data);
	}

	/**
	 * Does nothing until cacheEngineFeaturePoints has run; otherwise it passes the cached object
	 * itself to each face given.
	 */
	public static void updateEngineFeaturePoints(MakeupFaceData currentFace) {
		if (engineFeaturePoints != null) {
			Log.d("FaceDataUnit", "updateEngineFeaturePoints");
			currentFace.setMakeupData(engineFeaturePoints);
		}
	}

	private static NativeFaceResult uiFeaturePoints = null;

	public static void cacheUiFeaturePoints(NativeFaceResult data) {
		Log.d("FaceDataUnit", "cache UiFeaturePoints");
		uiFeaturePoints = MakeupFaceData.copyMakeupData(data);
	}

	public static void updateUiFeaturePoints(MakeupFaceData currentFace) {
		if (uiFeaturePoints != null) {
			Log.d("FaceDataUnit", "updateUiFeaturePoints");
			currentFace.setMakeupData(uiFeaturePoints);
		}
	}

	public static void clear() {
		uiFeaturePoints = null;
		engineFeaturePoints = null;
		facePairCache = null;
	}

	/**
	 * Unlike updateUiFeaturePoints, this keeps the face's other makeup data: it copies the face's
	 * own result and replaces only its primary and secondary points. Nothing happens when either
	 * toUpdate or the cache is null.
	 */
	public static void applyUiFeaturePoints(MakeupFaceData toUpdate) {
		if (toUpdate != null && uiFeaturePoints != null) {
			NativeFaceResult newData = MakeupFaceData.copyMakeupData(toUpdate.getMakeupData());
			newData.setPrimaryPoints(uiFeaturePoints.getPrimaryPoints());
			newData.setSecondaryPoints(uiFeaturePoints.getSecondaryPoints());
			toUpdate.setMakeupData(newData);
		}
	}

	/**
	 * Shapes pass through VenusHelper.copyShape on construction and on every getter. equals treats
	 * two null shapes as equal, so a pair with null primaries on both sides and equal secondaries
	 * is equal, while null against non-null is not.
	 */
	public static final class FacialFeaturePair {
		private FaceShape primaryFeatures;
		private FaceShape secondaryFeatures;

		public FacialFeaturePair(
				FaceShape primary,
				FaceShape secondary) {
			primaryFeatures = VenusHelper.copyShape(primary);
			secondaryFeatures = VenusHelper.copyShape(secondary);
		}

		public FaceShape getPrimaryFeatures() {
			return VenusHelper.copyShape(primaryFeatures);
		}

		public FaceShape getSecondaryFeatures() {
			return VenusHelper.copyShape(secondaryFeatures);
		}

		@Override
		public boolean equals(Object rhs) {
			if (this == rhs) {
				return true;
			}
			if (rhs == null || getClass() != rhs.getClass()) {
				return false;
			}

			FacialFeaturePair that = (FacialFeaturePair) rhs;
			boolean equalsPrimary = primaryFeatures == null && that.primaryFeatures == null;
			boolean equalsSecond = secondaryFeatures == null && that.secondaryFeatures == null;

			if (primaryFeatures != null && that.primaryFeatures != null) {
				equalsPrimary = primaryFeatures.isEqualTo(that.primaryFeatures);
			}

			if (secondaryFeatures != null && that.secondaryFeatures != null) {
				equalsSecond = secondaryFeatures.isEqualTo(that.secondaryFeatures);
			}

			return equalsPrimary && equalsSecond;
		}

		/**
		 * Requires both shapes to be non-null, since it reads all six points of each.
		 */
		@Override
		public int hashCode() {
			return Objects.hash(primaryFeatures.getFirstPoint().getX(), primaryFeatures.getFirstPoint().getY(),
					primaryFeatures.getSecondPoint().getX(), primaryFeatures.getSecondPoint().getY(),
					primaryFeatures.getThirdPoint().getX(), primaryFeatures.getThirdPoint().getY(),
					primaryFeatures.getFourthPoint().getX(), primaryFeatures.getFourthPoint().getY(),
					primaryFeatures.getFifthPoint().getX(), primaryFeatures.getFifthPoint().getY(),
					primaryFeatures.getSixthPoint().getX(), primaryFeatures.getSixthPoint().getY(),
					secondaryFeatures.getFirstPoint().getX(), secondaryFeatures.getFirstPoint().getY(),
					secondaryFeatures.getSecondPoint().getX(), secondaryFeatures.getSecondPoint().getY(),
					secondaryFeatures.getThirdPoint().getX(), secondaryFeatures.getThirdPoint().getY(),
					secondaryFeatures.getFourthPoint().getX(), secondaryFeatures.getFourthPoint().getY(),
					secondaryFeatures.getFifthPoint().getX(), secondaryFeatures.getFifthPoint().getY(),
					secondaryFeatures.getSixthPoint().getX(), secondaryFeatures.getSixthPoint().getY()
			);
		}
	}

	public static class FeaturePointsPair {
		private final FeaturePoints primaryPoints;
		private final FeaturePoints secondaryPoints;

		/**
		 * Shared starting value for both FeaturePointsCache fields; it is not final, so
		 * reassigning it changes what later references see.
		 */
		public static FaceDataUnit.FeaturePointsPair EMPTY = new FaceDataUnit.FeaturePointsPair(new FeaturePoints(), new FeaturePoints());

		public FeaturePointsPair(
				FeaturePoints primary,
				FeaturePoints secondary) {
			primaryPoints = VenusHelper.copyPoints(primary);
			secondaryPoints = VenusHelper.copyPoints(secondary);
		}

		public FeaturePoints getPrimaryPoints() {
			return VenusHelper.copyPoints(primaryPoints);
		}

		public FeaturePoints getSecondaryPoints() {
			return VenusHelper.copyPoints(secondaryPoints);
		}
	}

	/**
	 * Active points can be replaced at any time through setActivePoints, for example by the face
	 * stores; default points change only on refreshFromImageState. createPoints builds a new pair
	 * from the defaults.
	 */
	public static class FeaturePointsCache {

		private static FeaturePointsPair activePoints = FaceDataUnit.FeaturePointsPair.EMPTY;
		private static FeaturePointsPair defaultPoints = FaceDataUnit.FeaturePointsPair.EMPTY;

		public static void refreshFromImageState() {
			// A null global state leaves both fields at their previous values.
			ImageStateInfo state = getImageState(SessionType.GLOBAL);
			if (state != null) {
				// Two separate pairs are built, so a later setActivePoints call does not affect
				// the defaults that createPoints reads.
				activePoints = new FeaturePointsPair(state.getVenusImage(), state.getVenusSecondary());
				defaultPoints = new FeaturePointsPair(state.getVenusImage(), state.getVenusSecondary());
			}
		}

		public static FeaturePointsPair getActivePoints() {
			return activePoints;
		}

		public static void setActivePoints(FeaturePointsPair points) {
			activePoints = points;
		}

		public static FeaturePointsPair createPoints() {
			return new FeaturePointsPair(defaultPoints.getPrimaryPoints(), defaultPoints.getSecondaryPoints());
		}
	}

	private static FacialFeaturePair facePairCache = null;

	public static void cacheFacePair(FaceDataUnit.FacialFeaturePair pair) {
		// pair must be non-null; its shapes are re-wrapped through a new FacialFeaturePair.
		facePairCache = new FaceDataUnit.FacialFeaturePair(pair.getPrimaryFeatures(), pair.getSecondaryFeatures());
	}

	public static void applyFacePair(MakeupFaceData forModify) {
		// Nothing is applied before the first cacheFacePair call or after clear().
		if (facePairCache == null) {
			return;
		}

		forModify.setShapes(facePairCache.getPrimaryFeatures(), facePairCache.getSecondaryFeatures());
	}

	public static boolean isNullFace(/* Nullable */ MakeupFaceData face) {
		return face == null || face == NO_FACE;
	}

	public static boolean isValidFaceData(NativeFaceRect faceRect) {
		// A rectangle with zero height or zero width is invalid; for example top = bottom = 10
		// gives false whatever left and right are.
		return faceRect != null && faceRect.getTop() != faceRect.getBottom() && faceRect.getLeft() != faceRect.getRight();
	}
}
