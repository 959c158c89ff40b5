// Stand-in for the ad SDK's init parameters (ads are not rebuilt here): carries nothing.
package com.pfAD;

public class PFADInitParam {
    public static PFADInitParam create() {
        return new PFADInitParam();
    }
}
