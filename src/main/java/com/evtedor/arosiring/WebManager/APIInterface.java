/*
 * Declares the Retrofit endpoints the app calls; each returns a Call that yields categories, songs
 * or a server response parsed from the reply, with relative paths resolved against the Retrofit
 * base URL.
 */
package com.evtedor.arosiring.WebManager;

import com.evtedor.arosiring.Entities.Category;
import com.evtedor.arosiring.Entities.ServerResponse;
import com.evtedor.arosiring.Entities.Song;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface APIInterface {

    @GET("api/playListCategories")
    Call<ArrayList<Category>> getCategories();

    /**
     * The page size is fixed at 15 in the path, so page_index selects which block of 15 songs
     * comes back.
     */
    @GET("api/playListByCategory/{category_id}/{page_index}/15")
    Call<ArrayList<Song>> getSongs(@Path(value = "category_id", encoded = true) int category_id, @Path(value = "page_index", encoded = true) int page_index);

    @GET("api/playListShuffle/{page_index}/15")
    Call<ArrayList<Song>> getBestSongs(@Path(value = "page_index", encoded = true) int page_index);

    @GET("api/sounds")
    Call<ArrayList<Song>> getSongsDomestic();

    @GET("api/soundscats")
    Call<ArrayList<Category>> getCategoriesDomestic();

    @GET
    Call<ServerResponse> getAdInfo(@Url String url);
}
