/*
 * Declares the Retrofit 1 REST endpoints the app calls for cancel, check-in, help, timer,
 * verification and the app version check. Each {name} path segment is filled from the @Path
 * argument of the same name. Methods that end in a RetrofitCallback run asynchronously and report
 * to that callback, while the help overload that returns Response blocks its caller until the
 * server answers.
 */
package com.dratetix.retrofit;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

public interface WebServicesInterface {

    /**
     * Most endpoints start with the same four path segments, in this order: account id, gsm-token,
     * device id and number.
     */
    @POST("/cancel/{account_id}/{gsm-token}/{deviceid}/{number}")
    void cancel(@Path("account_id") String account_id, @Path("gsm-token") String gsm_token, @Path("deviceid") String deviceid,
                @Path("number") String number,
                RetrofitCallback<Response>
                        responseCallback);

    @GET("/checkin/{account_id}/{gsm-token}/{deviceid}/{number}/{location}/{message}")
    void checkIn(@Path("account_id") String account_id, @Path("gsm-token") String gsm_token, @Path("deviceid") String deviceid,
                 @Path("number") String number, @Path("location") String location,
                 @Path("message") String message, RetrofitCallback<Response>
                         responseCallback);

    /**
     * Two help methods share one path: this POST form returns the Response directly to its caller,
     * while the GET form below delivers the result to its callback.
     */
    @POST("/help/{account_id}/{gsm-token}/{deviceid}/{number}/{status}/{location}")
    Response help(@Path("account_id") String account_id, @Path("gsm-token") String gsm_token, @Path("deviceid") String deviceid,
                  @Path("number") String number, @Path("status") String status, @Path("location") String location);

    @GET("/help/{account_id}/{gsm-token}/{deviceid}/{number}/{status}/{location}")
    void help(@Path("account_id") String account_id, @Path("gsm-token") String gsm_token, @Path("deviceid") String deviceid,
              @Path("number") String number, @Path("status") String status,
              @Path("location") String location,
              RetrofitCallback<Response>
                      responseCallback);

    @GET("/timer/{account_id}/{gsm-token}/{deviceid}/{number}/{hour}/{minute}/{active}/{location}")
    void Timer(@Path("account_id") String account_id, @Path("gsm-token") String gsm_token, @Path("deviceid") String deviceid,
               @Path("number") String number, @Path("hour") String hour,
               @Path("minute") String minute,
               @Path("active") String active,
               @Path("location") String location,
               RetrofitCallback<Response>
                       responseCallback);

    /**
     * Unlike the others, verify carries no account id and adds a source segment before number.
     */
    @GET("/verify/{gsm-token}/{deviceid}/{source}/{number}")
    void verify(@Path("gsm-token") String gsm_token, @Path("deviceid") String deviceid,
                @Path("source") String source,
                @Path("number") String number,
                RetrofitCallback<Response>
                        responseCallback);


    @GET("/utility/version")
    void getAppVersion(RetrofitCallback<Response> responseCallback);



}
