/*
 * Looks up a country code for the first six characters of a card number through the client, with
 * at most one request in flight. Callers feed each input change to updateCCInput and later read
 * getCountryIso2, both on the main thread. Network callbacks post back to the main looper, where a
 * result applies only if its call is still the current one, so answers for a replaced prefix are
 * dropped.
 */
package com.tellenix.remit.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tellenix.db.DBClient;
import com.tellenix.purejava.JsonUtil;
import com.tellenix.util.Assertions;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Fetches BIN-to-country info.
 */
public class BinFetcher {
    private static final String TAG = "BinFetcher";
    private final DBClient client;

    private String suppliedBin;
    private String detectedCountry;
    private Call currentRequest;

    public BinFetcher(DBClient client) {
        this.client = client;
    }

    /**
     * Input under six characters clears the result. The same prefix while a request is pending or
     * after a result arrived does nothing. A prefix whose lookup failed or found no country is
     * fetched again on the next update.
     */
    public void updateCCInput(String ccInput) {
        Assertions.assertMainThread();
        if (ccInput.length() < 6) {
            detectedCountry = null;
            suppliedBin = null;
            return;
        }

        // For example, the input 12345678 gives the prefix 123456.
        String bin = ccInput.substring(0, 6);
        if (!bin.equals(suppliedBin) || (detectedCountry == null && currentRequest == null)) {
            // New BIN or no result yet, fetch
            detectedCountry = null;
            if (currentRequest != null) {
                currentRequest.cancel();
                currentRequest = null;
            }
            startFetch(bin);

        }
        suppliedBin = bin;
    }

    public String getCountryIso2() {
        Assertions.assertMainThread();
        return detectedCountry;
    }

    private void startFetch(String bin) {
        Assertions.assertMainThread();
        Log.d(TAG, "Fetching info for BIN " + bin);

        // The call is recorded before it is enqueued, so its callback can compare itself against
        // the current request.
        currentRequest = client.newCall("GET", "/t/bins/" + bin, null);
        currentRequest.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                updateBinFromResponse(call, null);
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                String iso2 = null;
                if (response.isSuccessful()) {
                    JSONObject json = (JSONObject) JSONValue.parse(response.body().string());

                    iso2 = JsonUtil.getString(json, "country", null);
                }
                // The body is closed after every response, whether it succeeded or not.
                response.body().close();

                updateBinFromResponse(call, iso2);
            }
        });
    }

    /**
     * A failure and a response without a country both store null, which lets the next update fetch
     * again.
     */
    private void updateBinFromResponse(final Call call, final String iso2) {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override public void run() {
                // An answer to a lookup that a newer BIN has replaced is dropped.
                if (call != currentRequest) {
                    return;
                }
                Log.d(TAG, "Done fetching BIN, country = " + iso2);
                currentRequest = null;
                detectedCountry = iso2;
            }
        });
    }
}
