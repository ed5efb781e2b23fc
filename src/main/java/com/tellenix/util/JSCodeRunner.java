/*
 * Runs a named JavaScript function inside a WebView and delivers its result back to Java as an
 * object of type T. register attaches a bridge object under uniqueName and must be called before
 * call. call serialises each argument to JSON with Jackson, invokes the function through a
 * javascript: URL, and hands the JSON-stringified return value to the bridge's returnResult.
 * returnResult deserialises it into clazz and reports success or failure to the callback.
 */
package com.tellenix.util;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.tellenix.db.DBClient;

import java.io.IOException;

public class JSCodeRunner<T> {

	public interface Callback<T> {
		public void onResult(boolean ok, T result);
	}

	private static final String TAG = "JSCodeRunner";
	private final String uniqueName;
	private final Class<T> clazz;
	private final Callback<T> callback;
	private WebView webView;

	private final Object jsInterface = new Object() {
		@JavascriptInterface
		public void returnResult(String jsonValue) {
			T result = null;
			boolean ok = false;
			try {
				result = DBClient.OBJECT_MAPPER.readValue(jsonValue, clazz);
				ok = true;
			} catch (JsonParseException e) {
				Log.w(TAG, "Couldn't parse JSON: ", e);
			} catch (JsonMappingException e) {
				Log.w(TAG, "Couldn't parse JSON: ", e);
			} catch (IOException e) {
				Log.w(TAG, "Couldn't parse JSON: ", e);
			}
			callback.onResult(ok, result);
		}
	};

	public JSCodeRunner(String uniqueName, Class<T> clazz, Callback<T> callback) {
		this.uniqueName = uniqueName;
		this.clazz = clazz;
		this.callback = callback;
	}

	public void register(WebView webView) {
		this.webView = webView;
		webView.addJavascriptInterface(jsInterface, uniqueName);
	}

	/**
	 * For call("f", 1, "a") the inner expression is f(1,"a"); an argument Jackson cannot serialise
	 * throws IllegalArgumentException before anything runs.
	 */
	public void call(String functionName, Object... args) {
		String[] jsonStrings = new String[args.length];
		for (int i = 0; i < args.length; ++i) {
			try {
				jsonStrings[i] = DBClient.OBJECT_MAPPER.writeValueAsString(args[i]);
			} catch (JsonProcessingException e) {
				throw new IllegalArgumentException("Arguments must be JSON-serializable", e);
			}
		}

		String inner = functionName + "(" + TextUtils.join(",", jsonStrings) + ")";
		// The call runs in a try block inside an immediately invoked function, so a JavaScript
		// exception still produces exactly one returnResult call.
		String wrapped = "javascript:window." + uniqueName + ".returnResult(" +
				"(function(){" +
				"try{" +
				"return JSON.stringify(" + inner + ");" +
				"}catch(js_eval_err){" +
				"return 'RECEIVED_ERROR';" +
				"}})());";
		webView.loadUrl(wrapped);
	}
}
