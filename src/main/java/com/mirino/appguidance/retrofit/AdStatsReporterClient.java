/*
 * Retrofit interface that posts one form-encoded report, with dataset id, table id, body text and
 * url as fields, to a path at the root of the base host.
 */
package com.mirino.appguidance.retrofit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface AdStatsReporterClient {
    @FormUrlEncoded
    @POST("/PostHttpUrl")
    Call<ResponseBody> reportEvent(@Field("dataset_id") String datasetId,
                                   @Field("table_id") String tableId,
                                   @Field("body") String body,
                                   @Field("url") String url
    );

}
