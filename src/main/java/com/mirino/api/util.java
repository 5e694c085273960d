package com.mirino.api;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Plain HTTP helpers.
 */
public class util {

    /**
     * GETs the URL and returns the body as text. A failed request or a non-success status throws.
     */
    public static String getResponse(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected response " + response);
            }
            return response.body().string();
        }
    }
}
