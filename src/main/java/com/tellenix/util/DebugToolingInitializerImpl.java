/*
 * Debug-tooling hooks that do nothing, leaving app start-up and the HTTP client builder unchanged.
 */
package com.tellenix.util;

import android.content.Context;

import okhttp3.OkHttpClient;

public class DebugToolingInitializerImpl {

    public void initDebuggingTools(Context context) {
        // no-op
    }

    public void addNetworkInterceptorForInspection(OkHttpClient.Builder builder) {
        // no-op
    }
}
