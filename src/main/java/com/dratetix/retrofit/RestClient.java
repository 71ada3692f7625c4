package com.dratetix.retrofit;

import com.dratetix.common.Const;

import retrofit.RestAdapter;

/**
 * Gives the one WebServicesInterface that every server call goes through. The endpoint is
 * Const.BASE_URL unless the system property "sos.server.url" points it elsewhere.
 */
public class RestClient {

    public static final String SERVER_URL_PROPERTY = "sos.server.url";

    private static RestClient instance;
    private String endpoint;
    private WebServicesInterface apiService;

    private RestClient() {
    }

    public static synchronized RestClient getInstance() {
        if (instance == null)
            instance = new RestClient();
        return instance;
    }

    public synchronized WebServicesInterface getApiService() {
        String url = System.getProperty(SERVER_URL_PROPERTY, Const.BASE_URL);
        // The adapter is built again only when the endpoint setting has changed.
        if (apiService == null || !url.equals(endpoint)) {
            endpoint = url;
            apiService = new RestAdapter.Builder().setEndpoint(url).build().create(WebServicesInterface.class);
        }
        return apiService;
    }
}
