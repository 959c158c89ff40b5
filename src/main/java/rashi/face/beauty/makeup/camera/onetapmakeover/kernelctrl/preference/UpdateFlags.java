/*
 * Static helpers over QuickLaunchPreferenceHelper that record, with one boolean key per update,
 * whether each one-time update step has run. Each hasRun method reads its key with false as the
 * default, so a key that was never written reports the step as not run. Each markRun method sets
 * its key to true. No method here clears a flag, so once a step is marked it stays marked.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference;

public final class UpdateFlags {
	/**
	 * @see #markRun4_6Update()
	 */
	public static boolean hasRun4_6Update() {
		return QuickLaunchPreferenceHelper.getBoolean("HAS_RUN_4_6_UPDATE", false);
	}

	/**
	 * @see #markRun4_8Update()
	 */
	public static boolean hasRun4_8Update() {
		return QuickLaunchPreferenceHelper.getBoolean("HAS_RUN_4_8_UPDATE", false);
	}

	/**
	 * @see #markRun4_11Update()
	 */
	public static boolean hasRun4_11Update() {
		return QuickLaunchPreferenceHelper.getBoolean("HAS_RUN_4_11_UPDATE", false);
	}

	/**
	 * @see #markRun4_14Update()
	 */
	public static boolean hasRun4_14Update() {
		return QuickLaunchPreferenceHelper.getBoolean("HAS_RUN_4_14_UPDATE", false);
	}

	/**
	 * @see #markRun5_1Update()
	 */
	public static boolean hasRun5_1Update() {
		return QuickLaunchPreferenceHelper.getBoolean("HAS_RUN_5_1_UPDATE", false);
	}

	public static void markRun4_6Update() {
		QuickLaunchPreferenceHelper.setBoolean("HAS_RUN_4_6_UPDATE", true);
	}

	public static void markRun4_8Update() {
		QuickLaunchPreferenceHelper.setBoolean("HAS_RUN_4_8_UPDATE", true);
	}

	public static void markRun4_11Update() {
		QuickLaunchPreferenceHelper.setBoolean("HAS_RUN_4_11_UPDATE", true);
	}

	public static void markRun4_14Update() {
		QuickLaunchPreferenceHelper.setBoolean("HAS_RUN_4_14_UPDATE", true);
	}

	public static void markRun5_1Update() {
		QuickLaunchPreferenceHelper.setBoolean("HAS_RUN_5_1_UPDATE", true);
	}
}
