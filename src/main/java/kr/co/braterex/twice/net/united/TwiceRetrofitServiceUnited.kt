/*
 * Declares the server's REST endpoints as Retrofit interfaces grouped by resource, each with
 * companion factories building its own client over TwiceServer.baseUrl. Every call returns an
 * RxJava2 Observable, so no request is sent until it is subscribed, and the caller chooses threads
 * (TwiceStatus composes twiceRxRetrofit). Answers are parsed with Gson, except on the client from
 * OldVod.create, whose scalars converter hands back the raw body as a String.
 */
package kr.co.braterex.twice.net.united

import io.reactivex.Observable
import kr.co.braterex.twice.net.TwiceServer
import kr.co.braterex.twice.net.data.wownet.WownetRetrofitData
import retrofit2.Converter
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.create
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** The Twice API. Access tokens travel in the Authorization header. */
object TwiceRetrofitServiceUnited {

    /**
     * Builds a new Retrofit on every call and reads baseUrl at that moment, so a changed
     * twice.server property affects only services created afterwards. Retrofit rejects a base URL
     * that doesn't end in '/', since the relative paths below are appended to it.
     */
    private fun retrofit(converter: Converter.Factory = GsonConverterFactory.create()): Retrofit =
        Retrofit.Builder()
            .baseUrl(TwiceServer.baseUrl)
            .addConverterFactory(converter)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()

    interface Account {
        // ticket and username travel as url-encoded form fields; the answer carries the full
        // CheckToken set.
        @FormUrlEncoded
        @POST("api/partners/{partnerUniqueId}/schedules/{scheduleId}/check")
        fun check(
            @Path("partnerUniqueId") partnerUniqueId: String, @Path("scheduleId") scheduleId: Long,
            @Field("ticket") ticket: String, @Field("username") username: String
        ): Observable<WownetRetrofitData.Account<WownetRetrofitData.CheckToken>>

        // The answer's token holds only refreshToken2; the access, chatting and WMS tokens come
        // from refresh, whose answer carries them.
        @FormUrlEncoded
        @POST("api/partners/{partnerUniqueId}/login")
        fun login(
            @Path("partnerUniqueId") partnerUniqueId: String, @Field("id") id: String, @Field("pw") pw: String
        ): Observable<WownetRetrofitData.Account<WownetRetrofitData.LoginToken>>

        // Trades the refresh token for new access, chatting and WMS tokens tied to one schedule
        // key.
        @FormUrlEncoded
        @POST("api/partners/{partnerID}/refresh")
        fun refresh(
            @Path("partnerID") partnerID: String, @Field("refreshToken") refreshToken: String,
            @Field("scheduleKey") scheduleKey: Long
        ): Observable<WownetRetrofitData.Refresh>

        companion object {
            fun create(): Account = retrofit().create()
        }
    }

    interface Video {
        /**
         * The access token goes into the Authorization header exactly as passed; no scheme prefix
         * is added here.
         */
        @GET("api/partners/{partnerId}/schedules/{scheduleId}/vods")
        fun vod(
            @Header("Authorization") accessToken: String, @Path("partnerId") partnerId: Long,
            @Path("scheduleId") scheduleId: Long
        ): Observable<WownetRetrofitData.VodList>

        companion object {
            fun create(): Video = retrofit().create()
        }
    }

    /** Replays of the old service: by VOD id as XML (create), by room as JSON (createJson). */
    interface OldVod {
        /**
         * Returns the body as a raw String, so it works only on a client from create(); a Gson
         * client would try to parse the XML as JSON.
         */
        @GET("api/oldvod/vod")
        fun oldWithVodId(@Query("vodId") vodId: String, @Query("companyCode") companyCode: String): Observable<String>

        @GET("api/oldvod/room")
        fun oldWithRoom(
            @Query("bRoom") bRoom: String, @Query("companyCode") companyCode: String
        ): Observable<WownetRetrofitData.OldVodList>

        companion object {
            // The scalars converter handles only String answers, so Retrofit finds no converter
            // for oldWithRoom's OldVodList here; call that one on createJson's client.
            fun create(): OldVod = retrofit(ScalarsConverterFactory.create()).create()
            fun createJson(): OldVod = retrofit().create()
        }
    }

    interface Partner {
        @GET("api/partners/{partnerUniqueId}")
        fun inquiry(@Path("partnerUniqueId") partnerUniqueId: String): Observable<WownetRetrofitData.Partner>

        companion object {
            fun create(): Partner = retrofit().create()
        }
    }

    interface Schedule {
        /**
         * Sent without an Authorization header.
         */
        @GET("api/schedules/{scheduleId}")
        fun schedule(@Path("scheduleId") scheduleId: Long): Observable<WownetRetrofitData.Schedule>

        /** The viewer's role and ban: by access token, or by nickname for a viewer who isn't logged in. */
        @GET("api/partners/{partnerId}/schedules/{scheduleId}/viewer")
        fun viewer(
            @Path("scheduleId") scheduleId: Long, @Path("partnerId") partnerId: Long,
            @Header("Authorization") accessToken: String?, @Query("nickname") nickname: String?
        ): Observable<WownetRetrofitData.Viewer>

        companion object {
            fun create(): Schedule = retrofit().create()
        }
    }

    interface Viewers {
        /**
         * Blocks the user behind userKey for the viewer the access token identifies; the answer
         * carries the block's timestamp.
         */
        @POST("api/viewers/{userKey}/block")
        fun block(
            @Path("userKey") userKey: String, @Header("Authorization") accessToken: String
        ): Observable<WownetRetrofitData.Block>

        /**
         * Returning the Response itself means a non-2xx status arrives as a value, not an error,
         * so the caller must read its code.
         */
        @DELETE("api/viewers/{userKey}/block")
        fun unblock(@Path("userKey") userKey: String, @Header("Authorization") accessToken: String): Observable<Response<Unit>>

        /**
         * chatKey names the reported message and is sent as a form field.
         */
        @FormUrlEncoded
        @POST("api/viewers/{userKey}/report")
        fun report(
            @Path("userKey") userKey: String, @Header("Authorization") accessToken: String,
            @Field("chatKey") chatKey: String
        ): Observable<Unit>

        companion object {
            fun create(): Viewers = retrofit().create()
        }
    }
}
