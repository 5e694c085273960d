/*
 * Holds a single Retrofit instance for the stats-reporting endpoint, whose host and port come from
 * a system property read through a weakly held Context. getInstance must store the Context before
 * it constructs the instance, because the BASE_URL field initializer reads it. No converter is
 * added, so services can use only Retrofit's built-in body types such as ResponseBody.
 */
package com.mirino.appguidance.retrofit;

import android.content.Context;

import com.mirino.api.SystemPropertiesProxy;

import java.lang.ref.WeakReference;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public class AdStatsReporterServiceGenerator {

    /**
     * Evaluated when each instance is created, which is why getInstance stores sWeakContext before
     * calling the constructor.
     */
    private final String BASE_URL = "http://" + SystemPropertiesProxy.get(sWeakContext.get(),
            "bst.windowsAgent.addr", "10.0.2.2:2861") + "/";
    private Retrofit.Builder builder;
    private Retrofit retrofit;
    private OkHttpClient.Builder httpClient;
    private static WeakReference<Context> sWeakContext;
    private static AdStatsReporterServiceGenerator sInstance = null;
    private final static String TAG = "com.mirino.appguidance."
            + AdStatsReporterServiceGenerator.class.getSimpleName();

    private AdStatsReporterServiceGenerator(){
        httpClient = new OkHttpClient.Builder();
        builder = new Retrofit.Builder()
                .baseUrl(BASE_URL);
        retrofit = builder.client(httpClient.build()).build();
    }

    /**
     * Builds a new instance when there is none or the previous Context has been collected, and so
     * picks up a changed address at that point.
     */
    public static AdStatsReporterServiceGenerator getInstance(Context context){
        if (sInstance == null || sWeakContext == null || sWeakContext.get() == null) {
            sWeakContext = new WeakReference<>(context);
            sInstance = new AdStatsReporterServiceGenerator();
        }
        return sInstance;
    }

    public <S> S createService(Class<S> serviceClass) {
        return retrofit.create(serviceClass);
    }
}
