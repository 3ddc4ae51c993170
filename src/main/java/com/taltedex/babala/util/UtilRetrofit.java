/*
 * Builds one Retrofit on first use and returns that same one afterwards; synchronized so
 * concurrent first calls share it.
 */
package com.taltedex.babala.util;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The app's Retrofit. The server's address is the setting babala.server (a system property).
 */
public class UtilRetrofit {

    private static Retrofit instance;

    public static synchronized Retrofit getInstance() {
        if (instance == null) {
            // babala.server is read only here, so setting it after the first call has no effect.
            instance = new Retrofit.Builder()
                    .baseUrl(System.getProperty("babala.server", "http://127.0.0.1:8080/"))
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        }
        return instance;
    }
}
