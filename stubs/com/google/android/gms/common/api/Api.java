/*
 * Stand-in for Google Play services' Api (com.google.android.gms.common.api): names an API that a
 * GoogleApiClient is built with. This stand-in's client serves every API it has, so it is a token.
 */
package com.google.android.gms.common.api;

public final class Api {
}
