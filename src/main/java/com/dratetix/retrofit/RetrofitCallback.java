package com.dratetix.retrofit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The retrofit.Callback that the app hands in; its callers override success(T, RestError) and
 * failure(RestError).
 */
public abstract class RetrofitCallback<T> implements Callback<T> {

    public abstract void success(T t, RestError restError);

    public abstract void failure(RestError restError);

    @Override
    public void success(T t, Response response) {
        success(t, (RestError) null);
    }

    @Override
    public void failure(RetrofitError error) {
        Response response = error.getResponse();
        failure(new RestError(error.getMessage(), response == null ? 0 : response.getStatus()));
    }
}
