package com.google.android.ads.gms.signin;

import com.google.android.ads.gms.common.api.Api;

/**
 * The options the sign-in client is made with. No option is read here, so it carries none.
 */
public final class SignInOptions implements Api.ApiOptions {
}
