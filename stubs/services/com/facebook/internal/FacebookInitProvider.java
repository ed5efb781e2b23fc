// Stand-in for the Facebook SDK's start-up initialiser: the app only names the type, so an empty class.
package com.facebook.internal;

public final class FacebookInitProvider {
}
