/*
 * Retrofit interface for a two-step address lookup. getSuggestions sends the typed text and
 * returns suggestions, each with a place_id and display lines. detailsForSuggestion takes the
 * chosen place_id and returns the postcode, address line, city and a raw JSON blob.
 */
package com.tellenix.api;

import com.fasterxml.jackson.databind.JsonNode;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AddressCompletionService {

  @GET("/address/gb/suggest")
  Call<AddressSuggestion[]> getSuggestions(@Query("input") String input);

  @GET("/address/gb/fill")
  Call<AddressCompletionResult> detailsForSuggestion(@Query("place_id") String placeId);

  class AddressSuggestion {
    public String place_id;
    public Line[] lines;
  }


  class AddressCompletionResult {
    public String postal_code;
    public String address_line;
    public String city;
    public JsonNode data_blob;
  }


  class Line {
    public String text;
    public String highlight;
  }

}
