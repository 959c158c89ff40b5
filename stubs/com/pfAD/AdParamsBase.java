// Stand-in for the ad SDK's base of the app's ad parameters (ads are not rebuilt here): empty.
package com.pfAD;

public class AdParamsBase {
}
