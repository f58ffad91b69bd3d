/*
 * Sends an unload request through the inherited Retrofit API service. The request combines text
 * fields with the unloading and signature image parts, and the asynchronous result goes to the
 * given callbacks.
 */
package com.lanlebex.vanr.dataprovider;

import com.lanlebex.vanr.model.ServiceResponse;

import okhttp3.MultipartBody;
import retrofit2.Call;

public class DPVanr extends DataProvider {

    public void UnLoad(Integer id, Integer vanId, String notes, String paymentStatus, Integer points, Integer rating,
                       MultipartBody.Part unloadingImage, MultipartBody.Part signatureImage, RetrofitCallbacks<ServiceResponse> retrofitCallbacks) {
        Call<ServiceResponse> call = apiService.UnLoad(id,vanId,notes,paymentStatus,
                points,rating,unloadingImage,signatureImage);
        call.enqueue(retrofitCallbacks);
    }
}
