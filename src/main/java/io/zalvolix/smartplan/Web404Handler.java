package io.zalvolix.smartplan;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import io.zalvolix.smartplan.Model.State;

import java.io.File;

/**
 * Chrome client that logs the user out when a page title starts with "404" and answers the page's
 * file-chooser requests with either a camera photo or a library pick.
 */
public class Web404Handler extends WebChromeClient {
	// State vars
	Activity activity;
	Uri photoURI;
	private static String[] PERMISSIONS = {
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
	};
	
	// Constructors
	Web404Handler(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceivedTitle(WebView view, String title) {
		super.onReceivedTitle(view, title);
		
		// Only the title prefix is checked, so any page whose title begins with "404" triggers the
		// logout.
		if(title.startsWith("404")) {
			this.deleteLoginInfo();
		}
	}
	
	// Helper methods
	private void deleteLoginInfo() {
		SharedPreferences settings = this.getActivity().getSharedPreferences("Prefs", 0);
		SharedPreferences.Editor editor = settings.edit();
	
		// Putting null for a key in SharedPreferences removes that key.
		editor.putString("url", null);
	
		// Commit the new vals
		editor.commit();
	
		// Start the login page again
		Intent intent = new Intent(this.getActivity(), LoginActivity.class);
		this.getActivity().startActivity(intent);
		this.getActivity().finish();
	}

	private Activity getActivity() {
		return this.activity;
	}
	
	// File upload methods
	@Override
	public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback, final FileChooserParams fileChooserParams) {
		super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
		// A one-element array lets the anonymous listeners share a mutable flag, since captured
		// locals must be effectively final.
		final boolean[] selected = new boolean[]{false};
		
		// Stored globally so the activity's result handling can deliver the pick. A pending camera
		// photo replaces whatever value arrives and is then cleared, so the next chooser starts
		// without it.
		State.filePathCallback = new ValueCallback<Uri[]>() {
			@Override
			public void onReceiveValue(Uri[] value) {
				if (photoURI != null) {
					value = new Uri[]{photoURI};
					photoURI = null;
				}
				filePathCallback.onReceiveValue(value);
			}
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setTitle(R.string.choose);
		
		// Add list
		CharSequence[] list = new CharSequence[] {
			activity.getResources().getString(R.string.camera),
			activity.getResources().getString(R.string.library)
		};
		
		builder.setItems(list, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Must be set before dismissing, or the dismiss listener would answer the page
				// with null.
				selected[0] = true;
				
				if(item == 0) {
					dialog.dismiss();
					allowCamera();
				} else {
					dialog.dismiss();
					useLibrary(fileChooserParams);
				}
			}
		});
		
		AlertDialog dialog = builder.create();
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(final DialogInterface dialog) {
				// Dialog closed without a choice: null tells WebView the request was cancelled.
				if (selected[0] == false) {
					filePathCallback.onReceiveValue(null);
				}
			}
		});
		
		dialog.show();
		
		// True means this client has taken the request and will invoke filePathCallback itself.
		return true;
	}

	void allowCamera() {
		// Only the write permission is checked, but both storage permissions are requested. The
		// result for request code 222 is expected to reach State.cameraPermissionCallback.
		if (ActivityCompat.checkSelfPermission(this.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Handle reaction to permissions dialog
			State.cameraPermissionCallback = new ValueCallback<Boolean>() {
				@Override
				public void onReceiveValue(Boolean granted) {
					if (granted == false) {
						// The page's file input is answered with nothing, so it can be used again
						deliverResult(333, Activity.RESULT_CANCELED, null);
						return;
					}

					// Granted
					useCamera();
				}
			};

			// Show permission request for storage:
			ActivityCompat.requestPermissions(this.activity, PERMISSIONS, 222);
		} else {
			useCamera();
		}
	}

	void useCamera() {
		// Setup the camera intent
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Make sure that there is a Camera activity to handle the intent; without one the page's
		// file input is answered with nothing
		if (takePictureIntent.resolveActivity(activity.getPackageManager()) == null) {
			deliverResult(333, Activity.RESULT_CANCELED, null);
			return;
		}

		// Create a file to store the image we will take
		File photoFile = null;
		// Create JPEG to hold img data
		File imgStorageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

		try {
			// createTempFile inserts generated characters between prefix and suffix, for example
			// "picture123456.jpg", in the app's external pictures directory.
			photoFile = File.createTempFile("picture", ".jpg", imgStorageDir);
		} catch (Exception e) {
			Log.d("USECAMERA", "picture file error" + e);
		}

		// Continue only if the file was successfully created; else the page's file input is
		// answered with nothing
		if (photoFile == null) {
			deliverResult(333, Activity.RESULT_CANCELED, null);
			return;
		}
		// The authority must match the FileProvider declared for the app. photoURI is kept so the
		// wrapped callback can answer with it.
		photoURI = FileProvider.getUriForFile(activity, "io.zalvolix.smartplan", photoFile);

		// Lets the camera app write the full-size image into the provider URI.
		takePictureIntent.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, photoURI);
		activity.startActivityForResult(takePictureIntent, 333);
	}
	
	/** Hands the hosting activity's result of the library (444) or camera (333) request to the page. */
	static void deliverResult(int requestCode, int resultCode, Intent data) {
		ValueCallback<Uri[]> callback = State.filePathCallback;
		if (callback == null || (requestCode != 333 && requestCode != 444)) return;
		State.filePathCallback = null;
		callback.onReceiveValue(requestCode == 444 ? FileChooserParams.parseResult(resultCode, data) : null);
	}

	/** Hands the storage permission's answer (request 222) to the pending camera request. */
	static boolean deliverPermission(int requestCode, int[] grantResults) {
		if (requestCode != 222) return false;
		ValueCallback<Boolean> callback = State.cameraPermissionCallback;
		State.cameraPermissionCallback = null;
		if (callback != null) callback.onReceiveValue(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
		return true;
	}

	void useLibrary(FileChooserParams fileChooserParams) {
		Intent intent = fileChooserParams.createIntent();
		try {
			this.activity.startActivityForResult(intent, 444);
		} catch (Exception e) {
			Log.d("f", "error file chooser");
		}
	}
}
