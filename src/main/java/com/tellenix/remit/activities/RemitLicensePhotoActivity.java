/*
 * Uploads the photo held by the parent license-photo screen and closes the screen once the server
 * answers. onSubmit compresses the bitmap to JPEG in memory and posts it as a multipart form to
 * the t/id_photos path of the client's base request. On a response it returns RESULT_OK with the
 * launching intent. The upload is queued asynchronously, so the tracking event is logged straight
 * after queuing, before any answer arrives.
 */
package com.tellenix.remit.activities;

import android.graphics.Bitmap;
import android.view.View;

import com.tellenix.activities.LicensePhotoActivity;
import com.tellenix.db.DB;
import com.tellenix.db.UICallback;
import com.tellenix.util.WaveApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RemitLicensePhotoActivity extends LicensePhotoActivity {
  @Override
  public void onSubmit(View v) {
    final DB db = WaveApp.get(this).getDB();

    // compress image for upload
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // Quality 90 of 100; the whole compressed image stays in memory, since the request body is
    // built from baos.toByteArray().
    getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, baos);

    MultipartBody body = new MultipartBody.Builder().setType(MediaType.parse("multipart/form-data"))
            .addFormDataPart("file", "img.jpeg", RequestBody.create(MediaType.parse("image/jpeg"), baos.toByteArray())).build();
    // Copying the base request keeps its headers, and the URL is the base URL with "t/id_photos"
    // resolved against it.
    Request req        = db.getDBClient().getBasicRequest().newBuilder()
                           .url(db.getDBClient().getBasicRequest().url().newBuilder("t/id_photos").build())
                           .post(body)
                           .build();
    db.getDBClient()
      .getOkHttpClient()
      .newCall(req)
      .enqueue(
          new UICallback.Builder().activity(this).callback(
              new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                  // UICallback hands on only a 2xx answer and shows its own alert for an error or a
                  // failed connection. The launching intent is returned as the result data.
                  setResult(RESULT_OK, getIntent());
                  finish();
                }
              }).build());

    // The extra only picks which event name is logged; the upload is the same either way.
    if (getIntent().hasExtra("transactionCID"))
      getTracker().track("submitted signup photo");
    else {
      getTracker().track("submitted limit raise photo");
    }
  }
}
