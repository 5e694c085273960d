/*
 * Gives a single Retrofit instance for the settings content server. Its base URL comes from a
 * system property, and an interceptor edits every outgoing request. Before each call goes out, the
 * interceptor adds country, version, oem, gl_mode, guid and locale query parameters and sets a
 * user-agent header. It reads these values again through the weakly held Context for each request,
 * so property changes take effect without a rebuild. getInstance must store the Context before it
 * builds the instance, because both the BASE_URL initializer and the interceptor read it.
 */
package com.mirino.appguidance.retrofit;

import android.content.Context;

import com.mirino.api.SystemPropertiesProxy;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;

public class AppSettingsServiceGenerator {

    /**
     * Read once per instance; the static sWeakContext must already be set when the constructor
     * runs.
     */
    private final String BASE_URL = SystemPropertiesProxy.get(sWeakContext.get(),
            "bst.config.cdnurl", "https://content.example/");
    private Retrofit.Builder builder;
    private Retrofit retrofit;
    private OkHttpClient.Builder httpClient;
    private String mEmail;
    private static WeakReference<Context> sWeakContext;
    private static AppSettingsServiceGenerator sInstance = null;
    private final static String TAG = "com.mirino.appguidance."
            + AppSettingsServiceGenerator.class.getSimpleName();

    private AppSettingsServiceGenerator() {

        httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                HttpUrl originalHttpUrl = original.url();

                // The country is uppercased, with "US" as its default, and the locale parameter is
                // only the language part of the current configuration locale.
                HttpUrl.Builder urlWithParamsBuilder = originalHttpUrl.newBuilder().addQueryParameter("country",
                        SystemPropertiesProxy.get(sWeakContext.get(), "bst.config.country", "US").toUpperCase())
                        .addQueryParameter("version", SystemPropertiesProxy.get(sWeakContext.get(),
                                "bst.config.version"))
                        .addQueryParameter("oem", SystemPropertiesProxy.get(sWeakContext.get(),
                                "bst.config.oem"))
                        .addQueryParameter("gl_mode", SystemPropertiesProxy.get(sWeakContext.get(),
                                "bst.config.GlMode", "-1"))
                        .addQueryParameter("guid", SystemPropertiesProxy.get(sWeakContext.get(),
                                "bst.config.guid", "gamepop0-0000-0000-0000-gamepop00000"))
                        .addQueryParameter("locale", sWeakContext.get().getResources().
                                getConfiguration().locale.getLanguage());
                // The feature flags property is parsed as a decimal integer with "0" as its
                // default; a value that is not a number makes parseInt throw.
                int appfeatures = Integer.parseInt(SystemPropertiesProxy.get(sWeakContext.get(),
                        "bst.config.appsfeatures", "0"));
                // Tests bit 14, whose value is 16384: "16384" or "16385" adds the parameter, while
                // "8192" does not.
                if ((appfeatures & (1 << 14)) != 0)
                {
                    urlWithParamsBuilder.addQueryParameter("use_chinese_cdn", "true");
                }

                HttpUrl urlWithParams = urlWithParamsBuilder.build();

                // Request customization: add request headers
                Request.Builder requestBuilder = original.newBuilder()
                        .header("USER-AGENT", String.format("%s/%s/%s gzip", "ExampleClient",
                                SystemPropertiesProxy.get(sWeakContext.get(), "bst.config.version")
                        , SystemPropertiesProxy.get(sWeakContext.get(), "bst.config.guid",
                                        "gamepop0-0000-0000-0000-gamepop00000")))
                                .method(original.method(), original.body()).url(urlWithParams);

                Request request = requestBuilder.build();
                // Only the rewritten request goes on down the chain; the original is dropped.
                return chain.proceed(request);
            }
        });

        // Like the reporting generator, this adds no converter, so calls return raw ResponseBody.
        builder = new Retrofit.Builder()
                .baseUrl(BASE_URL);
        retrofit = builder.client(httpClient.build()).build();
    }

    /**
     * Rebuilds when the held context is gone, which also re-reads the content server address.
     */
    public static AppSettingsServiceGenerator getInstance(Context context) {
        if (sInstance == null || sWeakContext == null || sWeakContext.get() == null) {
            sWeakContext = new WeakReference<>(context);
            sInstance = new AppSettingsServiceGenerator();

        }
        return sInstance;
    }

    /**
     * Each call creates a new proxy, but every proxy shares the one Retrofit client and its
     * interceptor.
     */
    public <S> S createService(Class<S> serviceClass) {
        return retrofit.create(serviceClass);
    }
}
