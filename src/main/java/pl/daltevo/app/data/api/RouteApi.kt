/*
 * Declares the Retrofit suspend endpoints for routing: building a route or round trip, fetching a
 * route by id, downloading its GPX, and sending reports, including multipart problem reports.
 */
package pl.daltevo.app.data.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Streaming

interface RouteApi {

    @POST("route")
    suspend fun route(@Body req: RouteRequest): RouteResponse

    @POST("roundtrip")
    suspend fun roundtrip(@Body req: RoundTripRequest): RouteResponse

    @GET("route/{id}")
    suspend fun getRoute(@Path("id") id: String): RouteResponse

    /**
     * Streaming leaves the GPX body unbuffered, so the caller must read and close the
     * ResponseBody.
     */
    @Streaming
    @GET("route/{id}/gpx")
    suspend fun gpx(@Path("id") id: String): ResponseBody

    @POST("report")
    suspend fun report(@Body req: ReportRequest): ReportResponse

    /**
     * Retrofit omits the routeId and screenshot parts from the request when they are null.
     */
    @Multipart
    @POST("report/problem")
    suspend fun reportProblem(
        @Part("comment") comment: RequestBody,
        @Part("route_id") routeId: RequestBody?,
        @Part("device_hash") deviceHash: RequestBody,
        @Part("app_version") appVersion: RequestBody,
        @Part screenshot: MultipartBody.Part?,
    ): ProblemReportResponse
}
