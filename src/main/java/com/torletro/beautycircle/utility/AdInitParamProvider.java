/*
 * Exposes static default and fallback ad initialization parameter lookups on top of the base ad
 * provider.
 */
package com.torletro.beautycircle.utility;

import com.pfAD.BaseAdInitParamProvider;
import com.pfAD.PFADInitParam;

public class AdInitParamProvider extends BaseAdInitParamProvider {

	public static PFADInitParam getDefaultAdInitParam() {
		return null;
	}

	public static PFADInitParam getFallbackAdInitParam(){
		return null;
	}
}
