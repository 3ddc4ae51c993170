/*
 * Retrofit request interface: each method posts the map's entries as form fields to its path under
 * UtilRetrofit's base URL, and the Gson converter turns the JSON reply into a BaseResult.
 */
package com.taltedex.babala.common.http;

import com.taltedex.babala.bean.BaseResult;
import com.taltedex.babala.bean.vo.CardVO;
import com.taltedex.babala.db.DBChapter;

import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface HttpService {

    @FormUrlEncoded
    @POST("buyChapter")
    Observable<BaseResult<DBChapter>> buyChapter(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("buyBook")
    Observable<BaseResult<DBChapter>> buyBook(@FieldMap Map<String, String> params);

    /**
     * With the raw BaseResult, Gson leaves any data in the reply untyped.
     */
    @FormUrlEncoded
    @POST("batchBuyChapter")
    Observable<BaseResult> batchBuyChapter(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("buyCard")
    Observable<BaseResult> buyCard(@FieldMap Map<String, String> params);

    /** The listening cards of params' bookId, each with its anchor's nickname. */
    @FormUrlEncoded
    @POST("bookCard")
    Observable<BaseResult<List<CardVO>>> bookCard(@FieldMap Map<String, String> params);
}
