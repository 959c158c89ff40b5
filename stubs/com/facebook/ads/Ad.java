// Stand-in for the Audience Network ad SDK (ads are not rebuilt here): an ad, as listeners get it.
package com.facebook.ads;

public interface Ad {
}
