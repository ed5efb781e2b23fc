package com.tellenix.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mychime.waveremit.app.R;

/**
 * Takes a photo of an ID with the camera app and shows it. The "titleText" extra says what to
 * photograph; subclasses decide what Submit does with getBitmap().
 */
public abstract class LicensePhotoActivity extends WaveActivity {
	private static final int REQUEST_TAKE_PHOTO = 1;

	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_license_photo);
		((TextView) findViewById(R.id.license_photo_title)).setText(getIntent().getStringExtra("titleText"));
	}

	public void onTakePhoto(View v) {
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_TAKE_PHOTO);
	}

	/**
	 * The camera app returns a thumbnail as the "data" extra. Submit is enabled once there is one.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
			bitmap = (Bitmap) data.getExtras().get("data");
			((ImageView) findViewById(R.id.license_photo_image)).setImageBitmap(bitmap);
			findViewById(R.id.license_photo_submit).setEnabled(true);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public abstract void onSubmit(View v);
}
