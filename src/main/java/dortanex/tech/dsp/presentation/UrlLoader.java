/*
 * Builds a GET for each URL and sends it asynchronously on the set OkHttp client, logging failures
 * and status codes.
 */
package dortanex.tech.dsp.presentation;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Hits tracking URLs (impressions, clicks) with a GET; the answer is only logged.
 */
public final class UrlLoader {
    /**
     * This must be set before loadUrl is called, because loadUrl uses it without a check.
     */
    private OkHttpClient httpClient;

    public void setHttpClient(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public void loadUrl(String url) {
        Request request;
        try {
            request = new Request.Builder().url(url).get().build();
        } catch (IllegalArgumentException e) {
            Log.e("dortanex-dsp", "Tracking URL is not valid: " + url);
            return;
        }
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("dortanex-dsp", "Tracking failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.i("dortanex-dsp", "Tracked " + response.code());
                // The body is never read, and closing the response releases its connection.
                response.close();
            }
        });
    }
}
