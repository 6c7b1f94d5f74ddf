/*
 * Declares the server's HTTP endpoints as a Retrofit interface, along with one shared OkHttp
 * client and one Retrofit instance held as interface constants. Each method returns an unexecuted
 * Call that the caller must execute or enqueue. Authenticated methods take the full Authorization
 * header value, which Utils builds as "Bearer " plus the saved token. Request and response bodies
 * are converted to and from JSON with Gson.
 */
package pt.telnotec.accesscontrolapp.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import pt.telnotec.accesscontrolapp.BuildConfig;

import pt.telnotec.accesscontrolapp.Models.AccessValidationInfo;
import pt.telnotec.accesscontrolapp.Models.AccessValidationResult;
import pt.telnotec.accesscontrolapp.Models.LoginInfo;
import pt.telnotec.accesscontrolapp.Models.LoginResult;
import pt.telnotec.accesscontrolapp.Models.Session;
import pt.telnotec.accesscontrolapp.Models.SessionsDoorsResponse;
import pt.telnotec.accesscontrolapp.Models.TagDataAndHistory;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface TelnotecACApi {

    /**
     * Connecting fails after 5 seconds, while reads and writes may each wait up to 30 seconds for
     * a slow server.
     */
    OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(30 , TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * The base URL comes from the build config, so each build variant can target its own server.
     */
    Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(BuildConfig.ENDPOINT)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build();

    /**
     * Login and testConnectivity are the only calls without an Authorization header.
     */
    @POST("/api/login/loginAppAccessValidation")
    Call<LoginResult> login(@Body LoginInfo loginInfo);

    @GET("/api/accesses/getSessionsAndDoors")
    Call<SessionsDoorsResponse> getSessionsAndDoors(@Header("Authorization") String AuthToken, @Query("eventId") Integer eventId);

        @GET("/api/test/testConnectivity ")
        Call<String> testConnectivity();

        @POST("/api/configsessions/addSession")
        Call<Session> addSession(@Header("Authorization") String AuthToken, @Body Session session);

    /**
     * The paths here and in the next two methods have no leading slash, so Retrofit resolves them
     * relative to the base URL path, while paths starting with "/" resolve from the host root. The
     * two forms differ only if ENDPOINT has a path.
     */
    @POST("api/accesses/validateIntegratedAccess")
    Call<AccessValidationResult> validateIntegratedAccess(@Header("Authorization") String AuthToken, @Body AccessValidationInfo validationInfo);

    /**
     * The three validation methods share request and response types; Utils.validateAccess picks
     * one by the build's app type.
     */
    @POST("api/accesses/validateExpressAccess")
    Call<AccessValidationResult> validateExpressAccess(@Header("Authorization") String AuthToken, @Body AccessValidationInfo validationInfo);

    @POST("api/tagsApp/activateTagSlot")
    Call<AccessValidationResult> activateTagSlot(@Header("Authorization") String AuthToken, @Body AccessValidationInfo validationInfo);

    /**
     * Retrofit leaves out query parameters whose value is null.
     */
    @GET("/api/tags/getTagDataAndHistory")
    Call<TagDataAndHistory> getTagDataAndHistory(@Header("Authorization") String AuthToken, @Query("eventId") Integer eventId, @Query("tagCode") String tagCode);

    @GET("/api/tags/clearTagDataAccessesAndLogs")
    Call<String> clearTagDataAndLogs(@Header("Authorization") String AuthToken, @Query("eventId") Integer eventId, @Query("tagCode") String tagCode);

    @POST("/api/configsessions/endSession")
    Call<Session> endSession(@Header("Authorization") String AuthToken, @Body Session session);
}
