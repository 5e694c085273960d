/*
 * Retrofit interface that fetches one named file under the "/content/" path.
 */
package com.mirino.appguidance.retrofit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface AppSettingsApiClient {
    @GET("/content/{file}")
    Call<ResponseBody> responseForCall(@Path("file") String file);
}
