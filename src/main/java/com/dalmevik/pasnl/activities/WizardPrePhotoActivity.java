/*
 * Lets the user supply a photo of a card, taken with a camera or picked from the gallery, then
 * crops and shrinks it and passes its path to the scan page. The button asks for any missing
 * permissions, creates an empty image file and opens a chooser. onActivityResult copies a picked
 * image into that file and starts the cropper; after a successful crop it downsamples the result
 * and starts WizardPreScanActivity_. mPath carries the file path across these round trips and is
 * kept in the saved state so it survives the activity being recreated.
 */
package com.dalmevik.pasnl.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.canhub.cropper.CropImage;
import com.dalmevik.pasnl.Config;
import com.dalmevik.pasnl.PasNL;
import com.dalmevik.pasnl.PathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

@SuppressLint("Registered")
public class WizardPrePhotoActivity extends AbstractWizardActivity {

	private static final int REQUEST_SELECT_PICTURE = 0x01;

	private static final int RC_CROP_IMAGE = 101;

	private String mPath;

	@Override
	protected int getMaxStep() {
		return 4;
	}

	@Override
	protected int getStep() {
		return 2;
	}

	/**
	 * Left empty because this page moves on through startNextActivity in onActivityResult.
	 */
	@Override
	protected void next() {

	}

	protected void bt_next() {
		checkPermissions();
	}

	private void checkPermissions() {
		boolean writePermission = true;
		List<String> permissions = new ArrayList<>();
		// Storage write permission is only checked below API 33; from that level on it is neither
		// checked nor requested, while camera permission is checked on every version.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			writePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
			if (!writePermission) {
				permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
		}

		boolean capturePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

		if (!capturePermission) {
			permissions.add(android.Manifest.permission.CAMERA);
		}

		// Only permissions still missing are requested; if one is refused, the callback does
		// nothing and the user stays on this page.
		if (permissions.size() > 0) {
			Nammu.askForPermission(this, permissions.toArray(new String[permissions.size()]), new PermissionCallback() {
				@Override
				public void permissionGranted() {
					selectImageSource();
				}

				@Override
				public void permissionRefused() {

				}
			});
		} else {
			selectImageSource();
		}
	}

	private void selectImageSource() {
		Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		try {
			// The file is created before the chooser opens, so mPath already names the
			// destination, both for a camera writing through EXTRA_OUTPUT and for the copy of a
			// picked image.
			File image = PasNL.createImageFile(this, false);
			mPath = image.getAbsolutePath();
			// The authority is the package name plus ".fileprovider" and has to match the app's
			// declared FileProvider for the URI to be built.
			takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", image));
		}
		catch (IOException ex) {
			// When the file cannot be created, the chooser is not opened.
			Log.e("pasnl", Log.getStackTraceString(ex));
			Toast.makeText(this, "Unable to store image files. Please make sure your SD card is present.", Toast.LENGTH_LONG).show();
			return;
		}

		Intent selectImageIntent = new Intent();
		selectImageIntent.setType("image/*");
		selectImageIntent.setAction(Intent.ACTION_PICK);

		Intent chooserIntent = Intent.createChooser(selectImageIntent, "Selecteer een bron");

		// The picker is the main chooser target, and the cameras (the device's and the app's own) are offered as
		// extra options.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePhotoIntent, new Intent(this, CameraActivity_.class) });

		startActivityForResult(chooserIntent, REQUEST_SELECT_PICTURE);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey("image_path")) {
			mPath = savedInstanceState.getString("image_path");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mPath != null)
			outState.putString("image_path", mPath);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarding to Nammu is what fires the callback registered in checkPermissions.
		Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
			CropImage.ActivityResult result = CropImage.getActivityResult(data);
			if (resultCode == RESULT_OK) {
				// The cropped file's path replaces mPath and is downsampled in place before the
				// intent starts, so the scan page reads the smaller file.
				mPath = result.getUriFilePath(this, true);
				Intent scanIntent = new Intent(this, WizardPreScanActivity_.class);
				downSamplePhoto();
				scanIntent.putExtra("image_path", mPath);
				startNextActivity(scanIntent);
			}
			else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
				Config.reportCrash(result.getError());
			}
		}

		// Any result other than a cancel is accepted here, including one with no data.
		if (requestCode == REQUEST_SELECT_PICTURE && resultCode != RESULT_CANCELED) {
			boolean selectCamera = false;
			// The app's own camera returns the file it wrote.
			if (data != null && data.hasExtra(CameraActivity.EXTRA_FILENAME)) {
				mPath = data.getStringExtra(CameraActivity.EXTRA_FILENAME);
			}
			// No data, no data URI, or a capture action means a camera wrote the photo, which is
			// already at mPath, so the copy is skipped.
			if (data == null || data.getData() == null || (data.getAction() != null && data.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE))) {
				selectCamera = true;
			}
			if (!selectCamera) {
				// Copy image
				try {
					// A path that cannot be resolved is thrown as a RuntimeException, so the catch
					// below shows the same message and stops before cropping.
					String imagePath = PathUtil.getPath(this, data.getData());
					if (imagePath == null)
						throw new RuntimeException("Can't get path for " + data.getData());

					try (InputStream in = new FileInputStream(new File(imagePath));
						 OutputStream out = new FileOutputStream(new File(mPath))) {
						byte[] buf = new byte[1024];
						int len;
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
					}
				}
				catch (IOException | RuntimeException e) {
					e.printStackTrace();
					Toast.makeText(this, "Unable to copy the selected image.", Toast.LENGTH_LONG).show();
					return;
				}
			}
			// Start crop activity
			CropImage.activity(Uri.fromFile(new File(mPath))).setAspectRatio(1051, 660).start(this);
		}
	}

	private void downSamplePhoto() {
		// Halve the resolution until the larger side is at most 800 pixels, then re-save as JPEG at 90%
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			// Reads only the dimensions; an unreadable file leaves them at -1, so factor stays 1
			// and nothing is rewritten.
			BitmapFactory.decodeFile(mPath, bounds);

			int size = Math.max(bounds.outWidth, bounds.outHeight);

			int factor = 1;
			// factor stays a power of two. Example with a limit of 800: a 4000-pixel side gives
			// 2000 > 800, then 1000 > 800, then 500 ends the loop, leaving factor 4.
			while ((size / (factor * 2)) > Config.MAX_PHOTO_SIZE) {
				factor *= 2;
			}
			if (factor > 1) {
				Log.i("pasnl", "Resizing image (size " + bounds.outWidth + "x" + bounds.outHeight + ") with sample size " + factor);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = factor;
				// The whole bitmap is decoded before the output stream truncates that same file,
				// so these two steps must stay in this order; a null bitmap fails in compress and
				// lands in the catch, which reports it.
				Bitmap resized = BitmapFactory.decodeFile(mPath, opts);
				try (FileOutputStream fos = new FileOutputStream(mPath)) {
					resized.compress(Bitmap.CompressFormat.JPEG, Config.COMPRESSED_PHOTO_QUALITY, fos);
				}
			}
			else {
				Log.d("pasnl", "Not resizing image (size " + bounds.outWidth + "x" + bounds.outHeight + ")");
			}
		}
		catch (Exception e) {
			Config.reportCrash(e);
		}

	}
}
