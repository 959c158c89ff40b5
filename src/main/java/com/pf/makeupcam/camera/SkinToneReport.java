/*
 * Carries a skin-tone analysis result as public fields, with a package-private no-argument
 * constructor, a copy constructor and a toString that prints the colour ints in hex. It also
 * defines the callback type that delivers such a report together with a SkinCare check result and
 * a LiveMakeupCtrl skin-care state. An EMPTY instance of that callback does nothing.
 */
package com.pf.makeupcam.camera;

import com.google.common.base.MoreObjects;

@jni.annotation.KeepForNative
public final class SkinToneReport
{
	public String pantone_color_name;
	public int report_id;
	public String perfect_shade_name_1st;
	public String perfect_shade_name_2nd;
	public String perfect_shade_name_3rd;
	public String imatch_color_name_1st;
	public String imatch_color_name_2nd;
	public String imatch_color_name_3rd;

	public double report_time;
	/**
	 * Colour ints below are printed by toString in hex without prefix or leading zeros, e.g.
	 * 0x00ABCDEF prints as abcdef.
	 */
	public int skin_color;
	public int pantone_color;
	public int perfect_shade_1st;
	public int perfect_shade_2nd;
	public int perfect_shade_3rd;

    /*package*/ SkinToneReport() {
    }

	/**
	 * Copies all fourteen fields one by one; the Strings are immutable, so sharing their
	 * references is enough, and a null argument throws NullPointerException.
	 */
	public SkinToneReport(SkinToneReport obj) {
		report_id = obj.report_id;
		report_time = obj.report_time;
		skin_color = obj.skin_color;
		pantone_color = obj.pantone_color;
		perfect_shade_1st = obj.perfect_shade_1st;
		perfect_shade_2nd = obj.perfect_shade_2nd;
		perfect_shade_3rd = obj.perfect_shade_3rd;
		pantone_color_name = obj.pantone_color_name;
		perfect_shade_name_1st = obj.perfect_shade_name_1st;
		perfect_shade_name_2nd = obj.perfect_shade_name_2nd;
		perfect_shade_name_3rd = obj.perfect_shade_name_3rd;
		imatch_color_name_1st = obj.imatch_color_name_1st;
		imatch_color_name_2nd = obj.imatch_color_name_2nd;
		imatch_color_name_3rd = obj.imatch_color_name_3rd;
	}

	@Override
	public String toString() {
		// A null name prints as null, since toStringHelper accepts null values.
		return MoreObjects.toStringHelper(SkinToneReport.class)
				.add("report_id", report_id)
				.add("report_time", report_time)
				.add("skin_color", Integer.toHexString(skin_color))
				.add("pantone_color", Integer.toHexString(pantone_color))
				.add("perfect_shade_1st", Integer.toHexString(perfect_shade_1st))
				.add("perfect_shade_2nd", Integer.toHexString(perfect_shade_2nd))
				.add("perfect_shade_3rd", Integer.toHexString(perfect_shade_3rd))
				.add("pantone_color_name", pantone_color_name)
				.add("perfect_shade_name_1st", perfect_shade_name_1st)
				.add("perfect_shade_name_2nd", perfect_shade_name_2nd)
				.add("perfect_shade_name_3rd", perfect_shade_name_3rd)
				.add("imatch_color_name_1st", imatch_color_name_1st)
				.add("imatch_color_name_2nd", imatch_color_name_2nd)
				.add("imatch_color_name_3rd", imatch_color_name_3rd)
				.toString();
	}

	/*
	 * skin care related
	 */
	@FunctionalInterface
	public interface SkinCareCheckListener {
		/**
		 * Listener that ignores every result, for callers that need a non-null listener.
		 */
		SkinCareCheckListener EMPTY = new SkinCareCheckListener() {
			@Override
			public void onCheckResult(SkinToneReport report, SkinCare.SkinCareCheckResult result, LiveMakeupCtrl.SkinCareState state) {
			}
		};

		/**
		 * Receives the report with the check result and the skin-care state in a single call.
		 */
		void onCheckResult(SkinToneReport report, SkinCare.SkinCareCheckResult result, LiveMakeupCtrl.SkinCareState state);
	}
}
