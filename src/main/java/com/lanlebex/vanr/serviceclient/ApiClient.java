/*
 * Builds a fresh Retrofit instance on every call, using Const.BASE_URL and a Gson converter, with
 * no caching between calls.
 */
package com.lanlebex.vanr.serviceclient;

import com.lanlebex.vanr.utils.Const;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit for the app server at Const.BASE_URL.
 */
public class ApiClient {

    public static Retrofit getClient() {
        // Retrofit requires the base URL to end in "/", and relative paths such as
        // api/bookings/unload.json resolve against it.
        return new Retrofit.Builder()
                .baseUrl(Const.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
