/*
 * Retrofit declaration of the log upload: POSTs the Reports buffer, serialized by the client's
 * converter, to "reportlog" with Authorization and Accept-Language headers.
 */
package com.norterix.tracmo.cloud;

import com.norterix.tracmo.Object.Reports;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface ReportingApi {
    @POST("reportlog")
    Call<ResponseBody> report(
            @Body Reports logs,
            @Header("Authorization") String authToken,
            @Header("Accept-Language") String lang
    );
}
