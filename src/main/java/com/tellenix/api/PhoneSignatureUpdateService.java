/*
 * Retrofit interface that POSTs a PhoneSignature body to /t/sig and expects no response body.
 * Jackson writes each field under the snake_case name in its annotation. The boxed Long and
 * Integer fields can be null on the Java side, unlike allowedAccess, which always holds a value.
 */
package com.tellenix.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface PhoneSignatureUpdateService {
  @POST("/t/sig")
  Call<Void> sendSignature(@Body PhoneSignature signature);

  class PhoneSignature {
    @JsonProperty("hashes")
    public Map<String, String> hashes;

    @JsonProperty("youngest_contact_date")
    public Long youngestContactDate;

    @JsonProperty("oldest_contact_date")
    public Long oldestContactDate;

    @JsonProperty("contact_count")
    public Integer contactCount;

    @JsonProperty("contact_source_count")
    public Integer contactSourceCount;

    @JsonProperty("allowed_access")
    public boolean allowedAccess;
  }
}
