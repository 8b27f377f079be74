/*
 * Declares the Retrofit calls. Each takes an absolute URL through @Url, which overrides any base
 * URL, plus a query map and a header map. Each returns an unexecuted Call over the raw
 * ResponseBody, so parsing is left to the caller. The JsonObject bodies are serialised by whatever
 * converter the Retrofit instance is built with.
 */
package com.calvodex.o365.server.restapi;

import com.google.gson.JsonObject;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.HeaderMap;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * The REST calls, each to a full URL with its query parameters and headers.
 */
public interface RestAPIService {

    @GET
    Call<ResponseBody> getRawjson(@Url String url, @QueryMap Map<String, String> query, @HeaderMap Map<String, String> headers);

    @POST
    Call<ResponseBody> post(@Body JsonObject body, @Url String url, @QueryMap Map<String, String> query, @HeaderMap Map<String, String> headers);

    @PATCH
    Call<ResponseBody> patch(@Body JsonObject body, @Url String url, @QueryMap Map<String, String> query, @HeaderMap Map<String, String> headers);

    @PUT
    Call<ResponseBody> put(@Body JsonObject body, @Url String url, @QueryMap Map<String, String> query, @HeaderMap Map<String, String> headers);

    @HTTP(method = "DELETE", hasBody = false)
    Call<ResponseBody> delete(@Url String url, @QueryMap Map<String, String> query, @HeaderMap Map<String, String> headers);
}
