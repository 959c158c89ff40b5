// Stand-in for the ad SDK's base of string resolvers (ads are not rebuilt here): empty.
package com.pfAD;

public class StringResolverBase {
}
