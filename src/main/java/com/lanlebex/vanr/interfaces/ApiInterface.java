/*
 * Declares a Retrofit service whose UnLoad call posts a multipart form to
 * api/bookings/unload.json. The form carries the booking and van ids, notes, payment status,
 * points and rating, plus two file parts. The server's envelope comes back as ServiceResponse.
 */
package com.lanlebex.vanr.interfaces;

import com.lanlebex.vanr.model.ServiceResponse;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * The app server's calls made with Retrofit (Gson converter: the plain parts go JSON-encoded).
 */
public interface ApiInterface {

    /**
     * The two MultipartBody.Part arguments carry their own form names and file bodies. Each plain
     * value becomes a separate part.
     */
    @Multipart
    @POST("api/bookings/unload.json")
    Call<ServiceResponse> UnLoad(@Part("id") Integer id, @Part("van_id") Integer vanId, @Part("notes") String notes,
                                 @Part("payment_status") String paymentStatus, @Part("points") Integer points,
                                 @Part("rating") Integer rating, @Part MultipartBody.Part unloadingImage,
                                 @Part MultipartBody.Part signatureImage);
}
