package com.beldabex.android;

import org.scribe.builder.api.DefaultApi10a;

/**
 * Scribe OAuth 1.0a API type for Cover; it adds nothing to DefaultApi10a.
 */
public class CoverOauthApi extends DefaultApi10a {
}
