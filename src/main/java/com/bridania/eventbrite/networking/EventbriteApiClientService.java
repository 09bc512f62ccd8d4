/*
 * Two Retrofit GET calls, each giving the raw response text in an Rx Single: the user's orders
 * with attendees and event expanded, and one event's ticket classes.
 */
package com.bridania.eventbrite.networking;

import io.reactivex.Single;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface EventbriteApiClientService {
    @GET("users/me/orders?expand=attendees,event")
    Single<Response<String>> getOrders(@Query("token")String bearerToken);

    @GET("events/{eventId}/ticket_classes")
    Single<Response<String>> getTicketClasses(@Path("eventId")String eventId,
                                              @Query("token")String token);
}
