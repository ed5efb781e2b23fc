/*
 * Runs two named script functions through JSCodeRunner instances attached to a WebView, one for
 * competitor rates and one for a fee explanation, and relays each result to a single
 * RatesInterfaceCallback. register hooks both runners into the same WebView, and
 * fetchCompetitorRates and fetchExplanation then pass the same three arguments to their function.
 * Each result arrives in an inner Callback, which re-posts it to the main thread before calling
 * the outer callback.
 */
package com.tellenix.util;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.math.BigDecimal;

/**
 * Fetches the competitor rates using JS
 */
public class JSCompetitorRatesInterface {
    /**
     * Shared by every instance and bound to the main Looper, so posted Runnables run on the UI
     * thread whatever thread onResult was called on.
     */
    private static final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());

    public static class CompetitorRate {
        public String name; // eg "Bank of America"
        public BigDecimal targetAmount; // eg 115.00
    }

    /**
     * The success flag is not consulted, and the array, possibly null, is passed on as received.
     * This is declared above the loaders because field initializers run in textual order, and a
     * loader built earlier would receive a null callback.
     */
    private final JSCodeRunner.Callback<CompetitorRate[]> ratePairCallback = new JSCodeRunner.Callback<CompetitorRate[]>() {
        @Override
        public void onResult(boolean success, final CompetitorRate[] rates) {
            MAIN_THREAD.post(new Runnable() {
                public void run() {
                    callback.onRateFetchResult(rates);
                }
            });
        }
    };

    private static class ExplanationResults {
        public String popupMessage;
    }

    private final JSCodeRunner.Callback<ExplanationResults> descriptionResultsCallback = new JSCodeRunner.Callback<ExplanationResults>() {
        @Override
        public void onResult(boolean success, final ExplanationResults result) {
            MAIN_THREAD.post(new Runnable() {
                public void run() {
                    // A null result becomes a null explanation instead of being dereferenced.
                    if (result == null) {
                        callback.onExplanationResult(null);
                    } else {
                        callback.onExplanationResult(result.popupMessage);
                    }
                }
            });
        }
    };

    private final JSCodeRunner<CompetitorRate[]> ratePairLoader = new JSCodeRunner<CompetitorRate[]>("rateloader", CompetitorRate[].class, ratePairCallback);
    private final JSCodeRunner<ExplanationResults> descriptionLoader = new JSCodeRunner<ExplanationResults>("descriptionloader", ExplanationResults.class, descriptionResultsCallback);

    public interface RatesInterfaceCallback {
        void onRateFetchResult(CompetitorRate[] rates);
        void onExplanationResult(String explanation);
    }

    public void register(WebView webView) {
        ratePairLoader.register(webView);
        descriptionLoader.register(webView);
    }

    private final RatesInterfaceCallback callback;

    public JSCompetitorRatesInterface(RatesInterfaceCallback callback) {
        this.callback = callback;
    }

    /**
     * For example, ("USD", 100.00, "MXN") calls getCompetitorsAndFees with those three values, and
     * the rates arrive later through onRateFetchResult rather than as a return value.
     */
    public void fetchCompetitorRates(String sourceCurrency, BigDecimal sourceAmount, String targetCurrency) {
        ratePairLoader.call("getCompetitorsAndFees", sourceCurrency, sourceAmount, targetCurrency);
    }

    public void fetchExplanation(String sourceCurrency, BigDecimal sourceAmount, String targetCurrency) {
        descriptionLoader.call("getFeesExplanation", sourceCurrency, sourceAmount, targetCurrency);
    }

}
