/*
 * Lets the user pick an account avatar, either one of 29 built-in images or a picture chosen from
 * the device, and sends that choice to the server. The icons array and currentIcon are shared by
 * the click handlers, the gallery result and submit. Slots 1..29 are built-ins, and slot 0 is the
 * custom image, with currentIcon 0 or -1 meaning custom. A border background marks the selected
 * slot. Submit either uploads the custom bitmap or sends the built-in id under "change_face", and
 * on success returns RESULT_OK with a refresh flag to the caller. Picking a picture is offered
 * only when the account's email is confirmed.
 */
package com.syvavex.base.manageaccount;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.authorization.ConfirmSignupActivity;
import com.syvavex.base.httpserver.ApiWrapper;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.model.Avatar;
import com.syvavex.base.model.Player;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.MessageBox;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class ChangeIconActivity extends BaseActivity {
	/**
	 * Total slot count, the custom slot 0 included; every loop over icons uses it as its bound.
	 */
	private static final int avatarCount = 30;
	/**
	 * Side length in pixels of the square a picked picture is scaled to.
	 */
	private static final int iconWidth = 31;
	/**
	 * Indexed like currentIcon: slot 0 holds the custom view, and slots 1..29 hold the built-in
	 * views.
	 */
	private ImageView icons[] = new ImageView[avatarCount];
	ImageView customIcon; 
	/**
	 * Custom image shown in slot 0 and sent on upload; null until it is downloaded or picked, and
	 * set back to null after a successful upload.
	 */
	private Bitmap customIconBitmap = null;
	/**
	 * Request code passed to the gallery pick and matched again in onActivityResult.
	 */
	private final int IMAGE_UPLOAD = 1;
	/**
	 * Selected slot: 1..29 for a built-in, 0 or -1 for the custom image.
	 */
	private int currentIcon = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_icon_layout);
		// The caller must pass an "avatar_id" extra; it is read before initControls because that
		// method places the border from it.
		currentIcon = getIntent().getExtras().getInt("avatar_id");
		// Runs before initControls, which loads every built-in image through Avatar.setAvatar.
		Avatar.initAvatars(this);
		initControls();

	}


	private void initControls() {
		customIcon = (ImageView) findViewById(R.id.customIcon);
		// The custom view sits in the same array so that the loop below gives it the same click
		// handler and border handling.
		icons[0] = customIcon;

		icons[1] = (ImageView) findViewById(R.id.imageView1);
		icons[2] = (ImageView) findViewById(R.id.imageView2);
		icons[3] = (ImageView) findViewById(R.id.imageView3);
		icons[4] = (ImageView) findViewById(R.id.imageView4);
		icons[5] = (ImageView) findViewById(R.id.imageView5);
		icons[6] = (ImageView) findViewById(R.id.imageView6);
		icons[7] = (ImageView) findViewById(R.id.imageView7);
		icons[8] = (ImageView) findViewById(R.id.imageView8);
		icons[9] = (ImageView) findViewById(R.id.imageView9);
		icons[10] = (ImageView) findViewById(R.id.imageView10);
		icons[11] = (ImageView) findViewById(R.id.imageView11);
		icons[12] = (ImageView) findViewById(R.id.imageView12);
		icons[13] = (ImageView) findViewById(R.id.imageView13);
		icons[14] = (ImageView) findViewById(R.id.imageView14);
		icons[15] = (ImageView) findViewById(R.id.imageView15);
		icons[16] = (ImageView) findViewById(R.id.imageView16);
		icons[17] = (ImageView) findViewById(R.id.imageView17);
		icons[18] = (ImageView) findViewById(R.id.imageView18);
		icons[19] = (ImageView) findViewById(R.id.imageView19);
		icons[20] = (ImageView) findViewById(R.id.imageView20);
		icons[21] = (ImageView) findViewById(R.id.imageView21);
		icons[22] = (ImageView) findViewById(R.id.imageView22);
		icons[23] = (ImageView) findViewById(R.id.imageView23);
		icons[24] = (ImageView) findViewById(R.id.imageView24);
		icons[25] = (ImageView) findViewById(R.id.imageView25);
		icons[26] = (ImageView) findViewById(R.id.imageView26);
		icons[27] = (ImageView) findViewById(R.id.imageView27);
		icons[28] = (ImageView) findViewById(R.id.imageView28);
		icons[29] = (ImageView) findViewById(R.id.imageView29);


		// When the custom image is the starting selection, it is shown with a border, and it is
		// downloaded only if no bitmap is cached yet.
		if (currentIcon == -1 || currentIcon == 0) { 
			if (customIconBitmap == null) customIconBitmap = Avatar.downloadImage();
			customIcon.setImageBitmap(customIconBitmap);
			customIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.border));
		}

		for (int i = 0; i < avatarCount; i++) {
			// Slot 0 is skipped because its image comes from customIconBitmap, not from the
			// built-in set.
			if (i > 0) Avatar.setAvatar(Player.AvatarSize.MEDIUM, icons[i], i);
			// For -1 no index matches, so the border set above on the custom view is the only one.
			if (i == currentIcon) icons[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.border));
			icons[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clears the borders of slots 1..29 and records which view was tapped: tapping
					// icons[7] sets currentIcon to 7, and tapping the custom view sets -1.
					for (int i = 1; i < avatarCount; i++) {
						icons[i].setBackgroundDrawable(null);
						if (v == icons[i]) currentIcon = i;
						if (v == customIcon) currentIcon = -1;
					}
					customIcon.setBackgroundDrawable(null);

					// Set last, after every border is cleared, so exactly one view stays
					// highlighted.
					v.setBackgroundDrawable(getResources().getDrawable(R.drawable.border));
				}

			});
		}



	}

	/**
	 * Only accounts with a confirmed email may pick a picture; otherwise a dialog offers to open
	 * the confirm-signup screen.
	 */
	public void choosePictureClick(View v) {

		final HTTPClient client = HTTPClient.getInstance();

		if (!client.isEmailConfirmed()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.change_icon_needs_reg_title);
			builder.setMessage(R.string.change_icon_needs_reg_message);
			// Kept in a final local so the anonymous listener can start the activity from it.
			final Context activity = this;
			builder.setPositiveButton(R.string.change_icon_needs_reg_positive, 
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {			
					Intent intent = new Intent(activity, ConfirmSignupActivity.class); 
					activity.startActivity(intent);
				}

			});
			// A null listener means the negative button only dismisses the dialog.
			builder.setNegativeButton(R.string.change_icon_needs_reg_negative, null);
			AlertDialog dialog = builder.create();
			dialog.show();

		}
		else {
			Intent pickImage = new Intent(Intent.ACTION_PICK, 
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// The picked image comes back in onActivityResult under IMAGE_UPLOAD.
			startActivityForResult(pickImage, IMAGE_UPLOAD);
		}

	}

	public void sumbitButtonClick( View v ) {


		AsyncTask<Void, Void, Map<String, String>> async = new AsyncTask<Void, Void, Map<String, String>>() {
			ProgressDialog pd;

			@Override
			protected void onPostExecute(Map<String, String> result) {
				super.onPostExecute(result);
				pd.dismiss();

				// A null result means the request threw. Code "0" is success, and any other code
				// shows the server's "descr" text.
				if (result != null) {
					if (result.get("code").equals("0")) {

						Intent intent = new Intent(ChangeIconActivity.this, ManageAccountActivity.class);
						intent.putExtra("EXTRA_ACTIVITY_REFRESH", true);
						setResult(RESULT_OK, intent);
						finish();
					} 
					else {
						MessageBox.show(ChangeIconActivity.this, R.string.error, 
								result.get("descr"));
					}
				}

				else {
					MessageBox.show(ChangeIconActivity.this, R.string.error, 
							R.string.try_again);
				}
			}

			@Override
			protected void onPreExecute() {
				pd = ProgressDialog.show(ChangeIconActivity.this,      			
						ChangeIconActivity.this.getResources().getString(R.string.loading),
						ChangeIconActivity.this.getResources().getString(R.string.wait));
				super.onPreExecute();
			}

			@Override
			protected Map<String, String> doInBackground(Void... params) {
				Map <String, String> postParams = new HashMap<String, String>();
				// Sends the slot index plus one, so slot 5 sends "6".
				postParams.put("id", Integer.toString(currentIcon+1));
				Map <String, String> res = null;

				// Exceptions are swallowed, so res stays null and onPostExecute shows the
				// try-again message.
				try {
					res = ApiWrapper.requestAction("change_face", postParams);
				}
				catch (Exception e) {              
				}
				return res;
			}
		};

		AsyncTask<Void, Void, HttpResponse> uploadTask = new AsyncTask<Void, Void, HttpResponse>() {
			ProgressDialog pd;

			@Override
			protected HttpResponse doInBackground(Void... params) {
				HttpResponse res = null;
				try {
					// Sends the custom bitmap as form field "avafile" under the same "change_face"
					// action.
					res = ApiWrapper.uploadImage("change_face", "avafile", customIconBitmap);

				} catch (Exception e) {

				}
				return res;
			}

			@Override
			protected void onPreExecute() {

				pd = ProgressDialog.show(ChangeIconActivity.this, 
						ChangeIconActivity.this.getResources().getString(R.string.loading),
						ChangeIconActivity.this.getResources().getString(R.string.wait));
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(HttpResponse result) {
				super.onPostExecute(result);
				pd.dismiss();
				// Only a null response, meaning the upload threw, is shown as a failure; any
				// returned response finishes the screen.
				if (result == null) {
					MessageBox.show(ChangeIconActivity.this, R.string.error, 
							R.string.try_again);
					return;
				}
				customIconBitmap = null;
				Intent intent = new Intent(ChangeIconActivity.this, ManageAccountActivity.class);
				intent.putExtra("EXTRA_ACTIVITY_REFRESH", true);
				setResult(RESULT_OK, intent);
				finish();
			}

		};

		// Slot 0 or -1 takes the upload path; slots 1..29 send only the built-in id.
		if (currentIcon == -1 || currentIcon == 0) uploadTask.execute();
		else
			async.execute();
	}




	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		// Only IMAGE_UPLOAD is handled. A null intent leaves the bitmap and the selection as they
		// were.
		switch (requestCode) {


		case IMAGE_UPLOAD:
			if (imageReturnedIntent != null){
				Uri attachmentUri = Uri.parse(imageReturnedIntent.getDataString());
				ContentResolver cr = this.getContentResolver();
				InputStream in = null;
				try {
					in = cr.openInputStream(attachmentUri);					
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Decodes at one eighth of the width and height, so a 2400x1600 picture
					// arrives as 300x200 before the final scaling.
					options.inSampleSize = 8;
					customIconBitmap = BitmapFactory.decodeStream(in, null, options);
	
					// decodeStream returns null for data it cannot decode; throwing here routes
					// that case to the same catch, which shows the message.
					if (customIconBitmap == null) throw new FileNotFoundException("File not found or has wrong extension!");
					// Stretched to a 31x31 square without filtering, so the aspect ratio is not
					// kept.
					customIconBitmap = Bitmap.createScaledBitmap(customIconBitmap, iconWidth, iconWidth, false);
					customIcon.setImageBitmap(customIconBitmap);
					customIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.border));
					for (int i = 1; i < avatarCount; i++) {
						icons[i].setBackgroundDrawable(null);

					}
					// Marks the custom slot so that submit takes the upload path.
					currentIcon = -1;

				} catch (FileNotFoundException e) {
					MessageBox.show(ChangeIconActivity.this, R.string.error, 
							e.getMessage());
				} finally {
					// Runs on both success and failure, so the content stream is always closed.
					InputStreamUtils.closeQuietly(in);
				}
			}
			break;



		}
	}
}
