// Stand-in for the ad SDK's base of ad parameter providers (ads are not rebuilt here): empty.
package com.pfAD;

public class BaseAdInitParamProvider {
}
