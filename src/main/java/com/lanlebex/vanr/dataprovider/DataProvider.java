/*
 * Builds a Retrofit ApiInterface from ApiClient for every instance; getInstance returns one
 * eagerly created shared instance.
 */
package com.lanlebex.vanr.dataprovider;

import com.lanlebex.vanr.interfaces.ApiInterface;
import com.lanlebex.vanr.serviceclient.ApiClient;

public class DataProvider {

    public static DataProvider instance = new DataProvider();

    public ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

    public static DataProvider getInstance() {
        return instance;
    }
}
