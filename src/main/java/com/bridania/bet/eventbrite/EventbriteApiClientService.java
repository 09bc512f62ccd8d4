/*
 * Retrofit interface for the wristband registration: a POST whose relative path is given at call
 * time and whose body is sent as a raw string.
 */
package com.bridania.bet.eventbrite;

import io.reactivex.Single;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface EventbriteApiClientService {

    @POST("{wristbandRegister}")
    Single<Response<String>> postVendiniId(@Path("wristbandRegister") String wristbandRegister, @Body String dbHashBody);
}
