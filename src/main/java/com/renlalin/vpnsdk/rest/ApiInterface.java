/*
 * Declares the Retrofit endpoints. Each path resolves against the "{cdomain}" base URL that
 * ApiClient and FallbackManager rewrite per request. Authenticated calls take the Authorization
 * header value as a ready-made string from the caller. Form-encoded calls send either named fields
 * or a whole map of fields.
 */
package com.renlalin.vpnsdk.rest;

import com.renlalin.vpnsdk.rest.model.AccountDeleteResponse;
import com.renlalin.vpnsdk.rest.model.AccountDetailsResponse;
import com.renlalin.vpnsdk.rest.model.AdblockResponse;
import com.renlalin.vpnsdk.rest.model.AddClientResponse;
import com.renlalin.vpnsdk.rest.model.AuthResponse;
import com.renlalin.vpnsdk.rest.model.CommonResponse;
import com.renlalin.vpnsdk.rest.model.GetProductsResponse;
import com.renlalin.vpnsdk.rest.model.RefreshTokenResponse;
import com.renlalin.vpnsdk.rest.model.SecuredResponse;
import com.renlalin.vpnsdk.rest.model.ServerInfo;
import com.renlalin.vpnsdk.rest.model.ServerListStatus;

import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface ApiInterface {

    /**
     * Posts a single csid form field.
     */
    @FormUrlEncoded
    @POST("api/public/install")
    Call<AuthResponse> authSDK(@Field("csid") String csid);

    @FormUrlEncoded
    @POST("api/public/packages")
    Call<AccountDetailsResponse> getAccountDetails(
            @Field("email") String email,
            @Field("password") String password,
            @Field("device_id") String deviceId
    );

    /**
     * Same path as the three-field overload, with one extra captcha form field; Retrofit picks the
     * overload by the Java arguments.
     */
    @FormUrlEncoded
    @POST("api/public/packages")
    Call<AccountDetailsResponse> getAccountDetails(
            @Field("email") String email,
            @Field("password") String password,
            @Field("device_id") String deviceId,
            @Field("hcaptcha_response") String captcha_response
    );

    @FormUrlEncoded
    @POST("api/public/mobilelogin")
    Call<AccountDetailsResponse> getMobileAccountDetails(
            @Field("email") String email,
            @Field("country") String country,
            @Field("device_id") String deviceId
    );

    /**
     * Same packages path again, identified by the Authorization header in place of credentials.
     */
    @FormUrlEncoded
    @POST("api/public/packages")
    Call<AccountDetailsResponse> getAccountDetails(@Header("Authorization") String auth,
                                                   @Field("device_id") String deviceID
    );

    @POST("api/public/GetAdBlock")
    Call<AdblockResponse> getAdblock(@Header("Authorization") String auth);

    @POST("api/public/logout")
    Call<CommonResponse> logout(@Header("Authorization") String auth);

    /**
     * The protocol value replaces the {proto} segment, URL-encoded, so one method serves several
     * key types.
     */
    @FormUrlEncoded
    @POST("api/public/addkey/{proto}")
    Call<CommonResponse> getKey(@Path("proto") String protocol,
                          @Field("deviceid") String deviceID,
                          @Header("Authorization") String auth);

    @POST("api/serverlist/zt")
    Call<List<ServerInfo>> getZTServerList(@Header("Authorization") String auth);

    @POST("api/serverlist/")
    Call<List<ServerInfo>> getServerList();

    @POST("api/non-premium-serverlist/")
    Call<List<ServerInfo>> getNPServerList();

    /**
     * Each map entry becomes a form field, and Retrofit rejects a map that holds a null value.
     */
    @FormUrlEncoded
    @POST("api/public/SetAdBlock")
    Call<AdblockResponse> setAdblock(@Header("Authorization") String auth, @FieldMap HashMap<String, Object> options);

    @GET("api/public/timestamp-ip")
    Call<ServerListStatus> getServerListStatus();

    @GET("api/public/timestamp-ip/non-premium")
    Call<ServerListStatus> getServerListNPStatus();

    /**
     * A leading slash resolves the path from the host root; the base path is "/", so the resulting
     * URL is the same.
     */
    @GET("/api/public/serverhost")
    Call<SecuredResponse> checkSecured();

    @Streaming
    @GET("/api/public/cconf?os=android")
    public Call<ResponseBody> getConfig(@Header("Authorization") String auth,
                                        @Query("server_ip") String ip,
                                        @Query("vpn_proto") String proto,
                                        @Query("deviceid") String deviceId,
                                        @Query("port") String port,
                                        @Query("proto") String fproto
    );

    /**
     * Sends no Authorization header.
     */
    @FormUrlEncoded
    @POST("api/public/save_log")
    Call<ResponseBody> postLog(@FieldMap HashMap<String, Object> options);

    /**
     * The only map-based call typed with String values.
     */
    @FormUrlEncoded
    @POST("api/public/token_refresh")
    Call<RefreshTokenResponse> refreshToken(@FieldMap HashMap<String, String> options, @Header("Authorization") String auth);

    @POST("api/public/acc_del")
    Call<AccountDeleteResponse> requestAccountDelete(@Header("Authorization") String auth);

    /**
     * The amapi calls all post form maps, and only some of them also carry an Authorization
     * header.
     */
    @FormUrlEncoded
    @POST("api/amapi/UpgradeProduct")
    Call<CommonResponse> upgradeProduct(@Header("Authorization") String auth, @FieldMap HashMap<String, Object> options);

    @FormUrlEncoded
    @POST("api/amapi/GetProducts")
    Call<GetProductsResponse> getProducts(@Header("Authorization") String auth, @FieldMap HashMap<String, Object> options);

    @FormUrlEncoded
    @POST("api/amapi/NewProduct")
    Call<CommonResponse> newProduct(@Header("Authorization") String auth, @FieldMap HashMap<String, Object> options);

    @FormUrlEncoded
    @POST("api/amapi/CancelRequest")
    Call<CommonResponse> cancelRequest(@Header("Authorization") String auth, @FieldMap HashMap<String, Object> options);

    @FormUrlEncoded
    @POST("api/amapi/ResetPassword")
    Call<CommonResponse> resetPassword(@FieldMap HashMap<String, Object> options);

    @FormUrlEncoded
    @POST("api/amapi/AddClient")
    Call<AddClientResponse> addClient(@FieldMap HashMap<String, Object> options);

    @FormUrlEncoded
    @POST("api/amapi/CloseClient")
    Call<CommonResponse> closeClient(@Header("Authorization") String auth, @FieldMap HashMap<String, Object> options);

}
