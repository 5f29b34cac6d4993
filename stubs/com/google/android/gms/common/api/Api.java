// Stand-in for com.google.android.gms.common.api.Api (Google Play services, not served): the type of an API
// that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
}
