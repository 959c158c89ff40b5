/*
 * Copies face feature points, shape pairs and enabled flags into two per-session stores reached
 * through Stylist.getInstance(): a look store keyed by a style or task name, and an eyebrow store
 * keyed by an eyebrow pattern id. The data comes either from an image state or from a beautifier
 * task. The current beauty mode decides the target: outside eyebrow mode only the look store is
 * written, while in eyebrow mode the eyebrow store is written and the look store is mirrored when
 * a name is available. Each store keeps visited ids, points, shape pairs and enabled ids in its
 * own sets and maps, but some ids are redirected to FaceDataUnit.FeaturePointsCache's active
 * points instead of the map.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit.face;

import android.text.TextUtils;

import com.torletro.youcammakeup.jniproxy.FaceShape;
import com.torletro.youcammakeup.jniproxy.FeaturePoints;
import com.torletro.youcammakeup.jniproxy.NativeFaceResult;
import com.torletro.youcammakeup.jniproxy.NativeShape;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.MakeupFaceData;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelaccess.KernelAccess;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;

/**
 * Keeps the per-session feature points, face shapes and enabled states of the
 * Stylist's look and eyebrow stores in sync with the current image state.
 */
public class StylistFaceSync {

	/**
	 * Synchronizes the provided image state data to the appropriate stylist store.
	 * <p>
	 * If the active beauty mode is not eyebrow, it updates the look data of the style;
	 * otherwise, it updates the eyebrow data and, when a style is set, the look data too.
	 *
	 * @param imageInfo The current image state information.
	 */
	public static void syncImageState(ImageStateInfo imageInfo) {
		// Nothing is written unless the image info, its edit data, its makeup state and its
		// eyebrow item all exist, even in non-eyebrow mode, where the eyebrow item is otherwise
		// unused.
		if (!hasFaceData(imageInfo)) {
			return;
		}

		if (isNonEyebrowMode()) {
			new SingleStylistUpdater(imageInfo).run();
		} else {
			new DualStylistUpdater(imageInfo).run();
		}
	}

	/**
	 * Stores the given feature points, face shapes and enabled state for the
	 * session of the given task.
	 */
	public static void syncTaskFaces(BeautifierTaskInfo task,
			FeaturePoints livePoints,
			FeaturePoints toonPoints,
			FaceShape liveShape,
			FaceShape toonShape) {
		// Only the task and the two point sets are checked; the shapes go straight into
		// FacialFeaturePair.
		if (task == null || livePoints == null || toonPoints == null) {
			return;
		}

		boolean nonEyebrow = isNonEyebrowMode();

		String sessionId;
		if (isNonEyebrowMode()) {
			sessionId = task.getName();
		} else {
			// In eyebrow mode the id is the status manager path, or the current pattern id when
			// the path is empty.
			sessionId = resolveSessionId();
		}

		if (TextUtils.isEmpty(sessionId)) {
			return;
		}

		if (nonEyebrow) {
			Stylist.getInstance().getLookFaceStore().storePoints(
					sessionId, new FaceDataUnit.FeaturePointsPair(livePoints, toonPoints));
			Stylist.getInstance().getLookFaceStore().storeFacePair(
					sessionId, new FaceDataUnit.FacialFeaturePair(liveShape, toonShape));

			// This path only ever sets the flag to true; it never clears an enabled session.
			if (task.shouldOverrideSession()) {
				Stylist.getInstance().getLookFaceStore().setEnabled(sessionId, true);
			}
		} else {
			Stylist.getInstance().getEyebrowFaceStore().storePoints(
					sessionId, new FaceDataUnit.FeaturePointsPair(livePoints, toonPoints));
			Stylist.getInstance().getEyebrowFaceStore().storeFacePair(
					sessionId, new FaceDataUnit.FacialFeaturePair(liveShape, toonShape));

			if (task.shouldOverrideSession()) {
				Stylist.getInstance().getEyebrowFaceStore().setEnabled(sessionId, true);

				// The look store gets an entry under the task's name only when the task overrides
				// the session, whereas DualStylistUpdater mirrors to the look store whether or not
				// the override flag is set.
				if (!TextUtils.isEmpty(task.getName())) {
					sessionId = task.getName();
					Stylist.getInstance().getLookFaceStore().storePoints(
							sessionId, new FaceDataUnit.FeaturePointsPair(livePoints, toonPoints));
					Stylist.getInstance().getLookFaceStore().storeFacePair(
							sessionId, new FaceDataUnit.FacialFeaturePair(liveShape, toonShape));
					Stylist.getInstance().getLookFaceStore().setEnabled(sessionId, true);
				}
			}
		}
	}

	/**
	 * Tries the status manager path first and falls back to the eyebrow pattern id of the global
	 * image state for the current image. The result can still be empty or null, which
	 * syncTaskFaces checks.
	 */
	private static String resolveSessionId() {
		String sessionId = KernelAccess.statusManager.getPath();
		if (TextUtils.isEmpty(sessionId)) {
			ImageStateInfo stateInfo = KernelAccess.statusManager.getImageState(
					StatusManager.getInstance().getImageId()).getCurrentInfo();
			if (hasFaceData(stateInfo)) {
				sessionId = stateInfo.getEditData().getMakeupState().getEyebrow().getPatternId();
			}
		}
		return sessionId;
	}

	private static boolean hasFaceData(/* @Nullable */ ImageStateInfo imageInfo) {
		return imageInfo != null
				&& imageInfo.getEditData() != null
				&& imageInfo.getEditData().getMakeupState() != null
				&& imageInfo.getEditData().getMakeupState().getEyebrow() != null;
	}

	private static boolean isNonEyebrowMode() {
		return StatusManager.getInstance().getBeautyMode() != BeautyMode.EYE_BROW;
	}

	/**
	 * Reads the style name outside eyebrow mode and the eyebrow pattern id inside it, then asks
	 * the matching store. Any exception, such as a null editData or a null eyebrow item, and any
	 * empty id all yield false.
	 */
	public static boolean isPatternEnabled(final MakeupState editData) {
		try {
			boolean nonEyebrow = isNonEyebrowMode();

			String sessionId;
			if (nonEyebrow) {
				sessionId = editData.getStyleName();
			} else {
				sessionId = editData.getEyebrow().getPatternId();
			}

			if (TextUtils.isEmpty(sessionId)) {
				return false;
			}

			boolean enabled;
			if (nonEyebrow) {
				enabled = Stylist.getInstance().getLookFaceStore().isEnabled(sessionId);
			} else {
				enabled = Stylist.getInstance().getEyebrowFaceStore().isEnabled(sessionId);
			}

			return enabled;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Always works on the look store, whatever the beauty mode. A visited source marks the target
	 * visited, but an unvisited source never unmarks it.
	 */
	public static void copyFaceState(final String fromSessionId, final String toSessionId) {
		if (TextUtils.isEmpty(fromSessionId) || TextUtils.isEmpty(toSessionId)) {
			return;
		}

		LookFaceStore store = Stylist.getInstance().getLookFaceStore();

		if (!store.isUnvisited(fromSessionId)) {
			store.markVisited(toSessionId);
		}

		// LookFaceStore.getPoints falls back to the active points for ids it has not stored, so an
		// unknown source gives the target a copy of FeaturePointsCache's active points rather than
		// null.
		FaceDataUnit.FeaturePointsPair fromPoints = store.getPoints(fromSessionId);
		if (fromPoints != null) {
			store.storePoints(toSessionId, new FaceDataUnit.FeaturePointsPair(fromPoints.getPrimaryPoints(), fromPoints.getSecondaryPoints()));
		} else {
			store.storePoints(toSessionId, (FaceDataUnit.FeaturePointsPair) null);
		}

		FaceDataUnit.FacialFeaturePair fromFacePair = store.getFacePair(fromSessionId);
		// A null source pair stores null, which setFacePair turns into removing the target's
		// entry.
		if (fromFacePair != null) {
			store.storeFacePair(toSessionId, new FaceDataUnit.FacialFeaturePair(fromFacePair.getPrimaryFeatures(), fromFacePair.getSecondaryFeatures()));
		} else {
			store.storeFacePair(toSessionId, (FaceDataUnit.FacialFeaturePair) null);
		}

		// The target's flag mirrors the source, so an enabled target is cleared when the source is
		// not enabled.
		store.setEnabled(toSessionId, store.isEnabled(fromSessionId));
	}

	/**
	 * run() reads the session id once, takes the face at selectedIndex from getImages(), then
	 * hands points, shapes and the override flag to the subclass hooks in that order. An
	 * out-of-range selectedIndex makes List.get throw out of run().
	 */
	private abstract static class FaceUpdateTask implements Runnable {
		protected final ImageStateInfo imageState;

		FaceUpdateTask(final ImageStateInfo info) {
			imageState = info;
		}

		@Override
		public void run() {
			String sessionId = getSessionId();
			MakeupFaceData faceData = imageState.getImages().get(imageState.selectedIndex);

			applyFeaturePoints(sessionId,
					faceData.getMakeupData().getPrimaryPoints(),
					faceData.getMakeupData().getSecondaryPoints());

			applyFacePair(sessionId,
					toFaceShape(faceData.getShapeOne()),
					toFaceShape(faceData.getShapeTwo()));

			// Passing false removes the id from the enabled set, whereas syncTaskFaces only ever
			// adds ids.
			applyEnabled(sessionId, imageState.isShouldOverrideSession());
		}

		protected abstract String getSessionId();

		protected abstract void applyFeaturePoints(String sessionId, FeaturePoints points1, FeaturePoints points2);

		protected abstract void applyFacePair(String sessionId, FaceShape shape1, FaceShape shape2);

		protected abstract void applyEnabled(String sessionId, boolean isEnabled);
	}

	/**
	 * Writes only the look store, under the style name; an empty style name lands in the shared
	 * active points through LookFaceStore.storePoints.
	 */
	private final static class SingleStylistUpdater extends FaceUpdateTask {
		SingleStylistUpdater(final ImageStateInfo info) {
			super(info);
		}

		@Override
		protected String getSessionId() {
			return imageState.getEditData().getMakeupState().getStyleName();
		}

		@Override
		protected void applyFeaturePoints(final String sessionId, final FeaturePoints first, final FeaturePoints second) {
			Stylist.getInstance().getLookFaceStore().storePoints(sessionId,
					new FaceDataUnit.FeaturePointsPair(first, second));
		}

		@Override
		protected void applyFacePair(final String sessionId, final FaceShape first, final FaceShape second) {
			Stylist.getInstance().getLookFaceStore().storeFacePair(sessionId,
					new FaceDataUnit.FacialFeaturePair(first, second));
		}

		@Override
		protected void applyEnabled(final String sessionId, final boolean value) {
			Stylist.getInstance().getLookFaceStore().setEnabled(sessionId, value);
		}
	}

	/**
	 * Writes the eyebrow store under the pattern id, then repeats each write in the look store
	 * under the style name, but only when that name is non-empty.
	 */
	private final static class DualStylistUpdater extends FaceUpdateTask {
		DualStylistUpdater(final ImageStateInfo info) {
			super(info);
		}

		@Override
		protected String getSessionId() {
			return imageState.getEditData().getMakeupState().getEyebrow().getPatternId();
		}

		private String getEngineSessionId() {
			return imageState.getEditData().getMakeupState().getStyleName();
		}

		@Override
		protected void applyFeaturePoints(final String sessionId, final FeaturePoints first, final FeaturePoints second) {
			Stylist.getInstance().getEyebrowFaceStore().storePoints(sessionId,
					new FaceDataUnit.FeaturePointsPair(first, second));

			String engineSessionId = getEngineSessionId();

			if (!TextUtils.isEmpty(engineSessionId)) {
				Stylist.getInstance().getLookFaceStore().storePoints(engineSessionId,
						new FaceDataUnit.FeaturePointsPair(first, second));
			}
		}

		@Override
		protected void applyFacePair(final String sessionId, final FaceShape first, final FaceShape second) {
			Stylist.getInstance().getEyebrowFaceStore().storeFacePair(sessionId,
					new FaceDataUnit.FacialFeaturePair(first, second));

			String engineSessionId = getEngineSessionId();

			if (!TextUtils.isEmpty(engineSessionId)) {
				Stylist.getInstance().getLookFaceStore().storeFacePair(engineSessionId,
						new FaceDataUnit.FacialFeaturePair(first, second));
			}
		}

		@Override
		protected void applyEnabled(final String sessionId, final boolean value) {
			Stylist.getInstance().getEyebrowFaceStore().setEnabled(sessionId, value);

			String engineSessionId = getEngineSessionId();

			if (!TextUtils.isEmpty(engineSessionId)) {
				Stylist.getInstance().getLookFaceStore().setEnabled(engineSessionId, value);
			}
		}
	}

	/**
	 * INSTANCE is built during class initialization, so this constructor reads the edit data
	 * available at that moment. When a pattern id is set, it marks that id visited and seeds its
	 * points, shape pair and enabled flag from the current UI face, which may be NO_FACE.
	 */
	public static class EyebrowFaceStore extends FaceStateStore {
		public static final StylistFaceSync.EyebrowFaceStore INSTANCE = new StylistFaceSync.EyebrowFaceStore();

		public EyebrowFaceStore() {
			super();

			MakeupState editData = KernelAccess.getEditData();
			MakeupState.EyebrowItem eyebrowItem = editData.getEyebrow();
			if (eyebrowItem != null && !TextUtils.isEmpty(eyebrowItem.getPatternId())) {
				markVisited(eyebrowItem.getPatternId());

				MakeupFaceData face = FaceDataUnit.getCurrentUiFace();
				NativeFaceResult result = face.getMakeupData();
				storePoints(eyebrowItem.getPatternId(),
						new FaceDataUnit.FeaturePointsPair(result.getPrimaryPoints(), result.getSecondaryPoints()));
				storeFacePair(eyebrowItem.getPatternId(),
						new FaceDataUnit.FacialFeaturePair(toFaceShape(face.getShapeOne()), toFaceShape(face.getShapeTwo())));

				ImageStateInfo config = KernelAccess.getCurrentImageState();
				// Enabled only when a current image state exists and it asks to override the
				// session.
				storeEnabled(eyebrowItem.getPatternId(), config != null && config.isShouldOverrideSession());
			}
		}

		@Override
		protected final void storePoints(String sessionId, FaceDataUnit.FeaturePointsPair pair) {
			// An id that PanelDataCenter does not know is reported through Log.wtf and nothing is
			// stored.
			YMKPrimitiveData.PatternData patternData = PanelDataCenter.getPattern(sessionId);
			if (patternData == null) {
				String message = "updatePair, pattern is null, "
						+ "id: " + sessionId + ", "
						+ "makeupMode: " + KernelAccess.statusManager.getMakeupMode() + ", "
						+ "beautyMode: " + KernelAccess.statusManager.getBeautyMode();

				Log.wtf("EyebrowMap",
						message,
						new Throwable("Eyebrow updatePair, pattern is null! pattern id: " + sessionId));
				return;
			}

			// ORIGINAL patterns write the shared active points instead of the per-id map. Since
			// their id stays out of the map, getPoints for that id falls back to those same active
			// points.
			switch (patternData.getType()) {
				case ORIGINAL:
					FaceDataUnit.FeaturePointsCache.setActivePoints(pair);
					break;
				default:
					putPoints(sessionId, pair);
					break;
			}
		}

		@Override
		protected final void storeFacePair(String sessionId, FaceDataUnit.FacialFeaturePair pair) {
			setFacePair(sessionId, pair);
		}

		@Override
		protected final void storeEnabled(String sessionId, boolean isEnabled) {
			setEnabled(sessionId, isEnabled);
		}
	}

	public static class LookFaceStore extends FaceStateStore {
		public static final StylistFaceSync.LookFaceStore INSTANCE = new StylistFaceSync.LookFaceStore();

		@Override
		public final FaceDataUnit.FeaturePointsPair getPoints(final String sessionId) {
			// "default_original_looks" always reads the active points. storePoints routes it, and
			// any empty id, to the same place, so the map never holds those keys.
			if ("default_original_looks".equals(sessionId)) {
				return FaceDataUnit.FeaturePointsCache.getActivePoints();
			}
			return super.getPoints(sessionId);
		}

		@Override
		protected final void storePoints(final String sessionId, final FaceDataUnit.FeaturePointsPair pair) {
			if (TextUtils.isEmpty(sessionId) || "default_original_looks".equals(sessionId)) {
				FaceDataUnit.FeaturePointsCache.setActivePoints(pair);
			} else {
				putPoints(sessionId, pair);
			}
		}

		@Override
		protected final void storeFacePair(final String sessionId, final FaceDataUnit.FacialFeaturePair pair) {
			setFacePair(sessionId, pair);
		}

		@Override
		protected final void storeEnabled(final String sessionId, final boolean isEnabled) {
			setEnabled(sessionId, isEnabled);
		}
	}

	/**
	 * Keeps all per-session state in four collections keyed by session id. The store* hooks let
	 * subclasses reroute writes, while putPoints, setFacePair and setEnabled are the plain writes
	 * into the collections.
	 */
	private abstract static class FaceStateStore {
		private final Set<String> visitedIds = new HashSet<>();
		private final Map<String, FaceDataUnit.FeaturePointsPair> pointsById = new HashMap<>();
		private final Map<String, FaceDataUnit.FacialFeaturePair> pairsById = new HashMap<>();
		private final Set<String> enabledIds = new HashSet<>();

		public final boolean isUnvisited(final String sessionId) {
			return !visitedIds.contains(sessionId);
		}

		public final void markVisited(final String sessionId) {
			visitedIds.add(sessionId);
		}

		void putPoints(final String sessionId, final FaceDataUnit.FeaturePointsPair pair) {
			pointsById.put(sessionId, pair);
		}

		public FaceDataUnit.FeaturePointsPair getPoints(final String sessionId) {
			// containsKey rather than a null check, so an id stored with null points returns null
			// instead of the fallback.
			if (pointsById.containsKey(sessionId)) {
				return pointsById.get(sessionId);
			} else {
				// Unknown sessions fall back to the active points.
				return FaceDataUnit.FeaturePointsCache.getActivePoints();
			}
		}

		void setFacePair(final String sessionId, final FaceDataUnit.FacialFeaturePair pair) {
			// A pair with either shape null counts as removal, after which getFacePair returns
			// null for that id.
			if (pair == null || pair.getPrimaryFeatures() == null || pair.getSecondaryFeatures() == null) {
				pairsById.remove(sessionId);
			} else {
				pairsById.put(sessionId, pair);
			}
		}

		public final FaceDataUnit.FacialFeaturePair getFacePair(final String sessionId) {
			if (pairsById.containsKey(sessionId)) {
				return pairsById.get(sessionId);
			}

			return null;
		}

		/**
		 * Public and called directly by the sync code, bypassing storeEnabled; both subclasses'
		 * storeEnabled simply delegate here.
		 */
		public void setEnabled(final String sessionId, final boolean isEnabled) {
			if (isEnabled) {
				enabledIds.add(sessionId);
			} else {
				enabledIds.remove(sessionId);
			}
		}

		public boolean isEnabled(final String sessionId) {
			return enabledIds.contains(sessionId);
		}

		protected abstract void storeFacePair(final String sessionId, final FaceDataUnit.FacialFeaturePair pair);

		protected abstract void storePoints(final String sessionId, final FaceDataUnit.FeaturePointsPair pair);

		protected abstract void storeEnabled(final String sessionId, final boolean isEnabled);
	}

	/** The face data's shape as the stores keep it (six points); null stays null. */
	private static FaceShape toFaceShape(NativeShape shape) {
		// An existing FaceShape is returned unchanged rather than wrapped; any other NativeShape
		// is wrapped in a new FaceShape.
		return shape == null || shape instanceof FaceShape ? (FaceShape) shape : new FaceShape(shape);
	}
}
