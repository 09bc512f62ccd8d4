/*
 * Lazily builds one shared Retrofit instance for the Eventbrite v3 REST base URL and hands out a
 * single generated service proxy from it, so callers first call getInstance and then getService.
 */
package com.bridania.eventbrite.networking;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class EventbriteApiClient {
    private static EventbriteApiClient instance = null;
    private static EventbriteApiClientService service;
    private static Retrofit retrofit;

    private EventbriteApiClient() {
        OkHttpClient client = new OkHttpClient.Builder().build();

        // Converters are tried in order, so the scalars converter placed ahead of Gson turns
        // String response bodies into raw text instead of parsing them as JSON.
        retrofit = new Retrofit.Builder()
                .baseUrl("https://www.eventbriteapi.com/v3/")
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public static EventbriteApiClient getInstance() {
        if (instance == null) {
            instance = new EventbriteApiClient();
        }

        return instance;
    }

    /**
     * The proxy is created on first call from the Retrofit built in the constructor and reused
     * afterwards.
     */
    public EventbriteApiClientService getService() {
        if (service == null) {
            service = retrofit.create(EventbriteApiClientService.class);
        }

        return service;
    }
}
