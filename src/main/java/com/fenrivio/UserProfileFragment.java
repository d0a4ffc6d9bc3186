/*
 * Shows the signed-in user's profile in one of two modes, chosen by the "user_profile_edit"
 * argument: a read-only card with an edit icon, logout button and picture, or an edit form whose
 * contents are posted to the server. onCreate reads the application object, the app JSON and the
 * mode. onCreateView inflates the matching layout, applies loading and header colours, and calls
 * showView, which fills the edit form; the read-only card is filled later by onResume through
 * update. update parses the stored profile into userProfile, which updateProfile later reads for
 * the fields the form does not edit. A picture picked through the file chooser comes back in
 * onActivityResult, which records its Uri so updateProfile can upload it as a multipart stream.
 */
package com.fenrivio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.fenrivio.Other.CircularImageView;
import com.fenrivio.Other.MessageBar;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class UserProfileFragment extends Fragment {
	/**
	 * Set once in onCreate from the fragment arguments; it selects the layout, the action bar
	 * title and which branch of update runs.
	 */
	private boolean viewEditProfile = false;
	/**
	 * Set together with uri_picture in onActivityResult and read only by updateProfile, so a
	 * picture is uploaded only after the user has picked one.
	 */
	private boolean bool_picture_changed = false;
	private Uri uri_picture = null;
	/**
	 * Filled by update; updateProfile copies user_id, picture_url and editable from it, so update
	 * must have run before a save.
	 */
	private JSONObject userProfile = null;
	AppsBuilderApplication app;
	private JSONObject json;
	/**
	 * Request code whose results onActivityResult skips; every other successful result carrying
	 * data is treated as a picked picture.
	 */
	final private int intentEdit = 0x13;
	
	
	
	/**
	 * Reveals the content by hiding the loading view. Only edit mode is filled here, because the
	 * read-only card is filled in onResume; nothing happens once the fragment is detached.
	 */
	private void showView(View v)
	{
		if (getActivity() != null)
		{
			//layout
			Utilities.showContentAnimation(getActivity(), null, getActivity().findViewById(R.id.app_loading_content));
			
			if (viewEditProfile)
			{
				update(v);					
			}
		}
		
	}
	
	
	
	private void update(View v)
	{
		// The profile string is re-read from the application on each call, so a profile saved from
		// an updateProfile response shows up on the next onResume.
		String userProfileStr = app.getUserProfile(getActivity());

		int headerTitleColor = Utilities.getGenericColor(getActivity(), null, "header2_title");
		int headerColor = Utilities.getGenericColor(getActivity(), null, "header2");
		String picture_url = null;
		String username = null;
		String firstname = null;
		String lastname = null;
		String email = null;
		String location = null;
		try
		{
			userProfile = new JSONObject(userProfileStr);
			picture_url = userProfile.optString("picture_url");
			username = userProfile.optString("username");
			firstname = userProfile.optString("first_name");
			lastname = userProfile.optString("last_name");
			email = userProfile.optString("email");
			location = userProfile.optString("location");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		if (viewEditProfile)
		{
			Button changePictureButton = (Button) v.findViewById(R.id.edit_profile_change_picture);
			changePictureButton.setBackgroundColor(headerColor);
			changePictureButton.setTextColor(headerTitleColor);
			changePictureButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					// The current time in the file name gives each pick a distinct name; the
					// chosen file comes back through this fragment's onActivityResult.
					Utilities.showFileChooser(getActivity(), UserProfileFragment.this, "profile_" + System.currentTimeMillis() + ".jpg");
				}
		    });
			
			
			EditText firstNameEditText = (EditText) v.findViewById(R.id.edit_profile_first_name);
			firstNameEditText.setText(firstname);
			EditText lastNameEditText = (EditText) v.findViewById(R.id.edit_profile_last_name);
			lastNameEditText.setText(lastname);
			EditText emailEditText = (EditText) v.findViewById(R.id.edit_profile_email);
			emailEditText.setText(email);
			EditText locationEditText = (EditText) v.findViewById(R.id.edit_profile_location);
			locationEditText.setText(location);
			
			Button saveButton = (Button) v.findViewById(R.id.edit_profile_save);
			saveButton.setBackgroundColor(headerColor);
			saveButton.setTextColor(headerTitleColor);
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					updateProfile();
				}
		    });
		}
		else
		{
			// The edit icon appears only when the profile is marked editable and the app config
			// has pageoption.auth.updateprofileurl; for example, editable true with no auth block
			// hides the icon.
			boolean enableEdit = userProfile.optBoolean("editable", false);
			JSONObject pageOption = json.optJSONObject("pageoption");
			boolean hasUpdateProfileUrl = false;
			if (pageOption != null)
			{
				JSONObject authOption = pageOption.optJSONObject("auth");
				if (authOption != null && authOption.has("updateprofileurl"))
				{
					hasUpdateProfileUrl = true;	
				}
			}
			
			
			final ImageView editImage = (ImageView) v.findViewById(R.id.user_profile_edit_imageview);
			if (enableEdit && hasUpdateProfileUrl)
			{
				Drawable image = getActivity().getResources().getDrawable(R.drawable.edit);
				image.setColorFilter(headerTitleColor, PorterDuff.Mode.MULTIPLY);
				editImage.setImageDrawable(image);
		        editImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view)
					{
						if (view.getId() == editImage.getId())
						{
							// Opens a secondary activity that hosts this same fragment with
							// user_profile_edit set, so its onCreate selects edit mode.
							Intent intent = new Intent(getActivity(), AppsBuilderFragmentActivity.class);
							intent.putExtra("isSecondaryActivity", true);
							intent.putExtra("fragmentClass", UserProfileFragment.class.getCanonicalName());
							intent.putExtra("user_profile_edit", true);
							intent.putExtra("treeCategory", "");
							Utilities.startActivity(getActivity(), intent, true, true, R.anim.slide_left_in, R.anim.slide_left_out, 0);
						}
					}
			    });
			}
			else
			{
				editImage.setVisibility(View.GONE);
			}		
			
			
			
			TextView usernameTextView = (TextView) v.findViewById(R.id.user_profile_username_textview);
			usernameTextView.setText(username);
			usernameTextView.setTextColor(headerTitleColor);
			TextView nameTextView = (TextView) v.findViewById(R.id.user_profile_name_textview);
			// optString yields an empty string for a missing key, so a profile with first name
			// "Ann" and no last name shows "Ann ".
			nameTextView.setText(firstname + " " + lastname);
			nameTextView.setTextColor(headerTitleColor);
			
			// An empty email or location hides its whole row instead of showing a blank label.
			if (TextUtils.isEmpty(email))
			{
				LinearLayout emailLayout = (LinearLayout) v.findViewById(R.id.user_profile_email_layout);
				emailLayout.setVisibility(View.GONE);
			}
			else
			{
				TextView emailTextView = (TextView) v.findViewById(R.id.user_profile_email_textview);
				emailTextView.setText(email);	
			}
			
			if (TextUtils.isEmpty(location))
			{
				LinearLayout locationLayout = (LinearLayout) v.findViewById(R.id.user_profile_location_layout);
				locationLayout.setVisibility(View.GONE);
			}
			else
			{
				TextView locationTextView = (TextView) v.findViewById(R.id.user_profile_location_textview);
				locationTextView.setText(location);	
			}
			
			Button logoutButton = (Button) v.findViewById(R.id.user_profile_logout_button);
			logoutButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					Utilities.confirmLogout(getActivity());
				}
		    });
		}
		
		
		// The same view id is a plain ImageView in the edit layout and a CircularImageView in the
		// profile layout, so the circular cast and border are applied only in read-only mode.
		final ImageView pictureImageView;
		if (viewEditProfile)
		{
			pictureImageView = (ImageView) v.findViewById(R.id.user_profile_picture_imageview);	
		}
		else
		{
			CircularImageView circularImageView = (CircularImageView) v.findViewById(R.id.user_profile_picture_imageview);
			circularImageView.setBorderColor(headerTitleColor);
			pictureImageView = circularImageView;
		}	
		if(TextUtils.isEmpty(picture_url))
		{
			// Posting defers setting the image to the view's message queue.
			pictureImageView.post(new Runnable() {
				@Override
				public void run() {
					pictureImageView.setImageDrawable(getResources().getDrawable(R.drawable.utilisa));
				}
			});				
		}
		else
		{
			// Max width and height of 0 make Volley decode the image without scaling; the bitmap
			// is then resized to 112 dp. With no error listener, a failed download leaves the
			// image view unchanged.
			ImageRequest imageRequest = new ImageRequest(picture_url, new Response.Listener<Bitmap>() {
				@Override
				public void onResponse(final Bitmap bitmap) {
					final Bitmap resized = Utilities.resizeBitmap(bitmap, Utilities.getPixelsFromDips(getActivity(), 112f));
					pictureImageView.post(new Runnable() {
						@Override
						public void run() {
							pictureImageView.setImageBitmap(resized);
						}
					});
				}
			}, 0, 0, null, null);
			// The request is queued through the application object.
			app.addImageRequest(getActivity(), imageRequest);
		}
	}
	
	
	
	/*
	 * Posts a Json with the user update profile on the server
	 * json.user_profile is the user profile containing a user picture url and user profile parameters
	 * json.result contains the update result operation on server (true or false)
	 */
	final void updateProfile()
	{
		// Read at click time; the save button that calls this belongs to this view, so the view
		// exists.
		final View v = getView();
		// The loading overlay is shown on the main thread while the upload runs.
		AppsBuilderApplication.prepareRunnableMainThread(getActivity(), new Runnable() {
			public void run() {
				Utilities.showFragmentLoadingAnimation(getActivity().findViewById(android.R.id.content));
			}
		});
			
			
		// The form's current text is read here; these values replace the stored email, names and
		// location on the server.
		Editable email = ((EditText) v.findViewById(R.id.edit_profile_email)).getText();
		Editable firstname = ((EditText) v.findViewById(R.id.edit_profile_first_name)).getText();
		Editable lastname = ((EditText) v.findViewById(R.id.edit_profile_last_name)).getText();
		Editable location = ((EditText) v.findViewById(R.id.edit_profile_location)).getText();
		
		RequestParams params = new RequestParams();

		//Add user profile request parameter to update user profile on server
		try
		{
			JSONObject user_profile = new JSONObject();
			user_profile.put("email", email);
			user_profile.put("first_name", firstname);
			user_profile.put("last_name", lastname);
			user_profile.put("location", location);
			// These fields are not on the form, so they are copied from the profile parsed in
			// update; editable is sent as a string through optString.
			user_profile.put("user_id", userProfile.optString("user_id"));
			user_profile.put("picture_url", userProfile.optString("picture_url"));
			user_profile.put("editable", userProfile.optString("editable"));				
			
			// The whole profile goes as one form field holding the JSON text; if building it
			// throws, the request is sent without that field.
			params.put("user_profile", user_profile.toString());
		}
		catch(Exception e)
		{
			
		}
		
		//Add user picture if user has updated it
		if (bool_picture_changed)
		{
			// The final true tells the loopj RequestParams to close the stream once it has been
			// sent.
			try
			{
				InputStream inputStream = getActivity().getContentResolver().openInputStream(uri_picture);
				params.put("picture", inputStream, "picture", "image/*", true);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		
		
		String server = app.getServer();
		String urli = getActivity().getString(R.string.appsbuilder_url_user_update_profile);
		// Server base plus a URL template from string resources, formatted with the app id.
		String url = server + String.format(urli, AppsBuilderApplication.getAppId(getActivity()));
		
		final HttpMultipartRequest request = new HttpMultipartRequest(getActivity(), params, url);		
		// The request runs on a new thread, and its listener handles the server's JSON reply.
		Thread getDataThread = new Thread(new Runnable() {
			@Override
			public void run() {
				request.executeSend(new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
					@Override
					public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData downloadData)
					{
						String result = downloadData._result;
						
						try
						{
							JSONObject json = new JSONObject(result);
							
							if (json.has("result"))
							{
								// Whenever the reply has a result key, a message bar shows success
								// or failure.
								boolean is_updated = json.optBoolean("result", true);
								
								app.getAbMessageBar(getActivity(), true).show(is_updated?"Update successfully":"Update unsuccessfully", "OK", -1, new MessageBar.OnMessageClickListener() {
									@Override
									public void onMessageClick() {
										
									}
								});
							}
							// A returned user_profile replaces the stored one, so the read-only
							// card shows it on its next update.
							if (json.has("user_profile"))
							{
								app.setUserProfile(getActivity(), json.opt("user_profile").toString());
							}
							
							Utilities.showContentAnimation(getActivity(), null, getActivity().findViewById(R.id.app_loading_content));					
						}
						catch(Exception e)
						{
							// Parse failures are reported only while the fragment is still
							// attached, since the message bar and loading view need the activity.
							if (getActivity() != null)
							{
								app.getAbMessageBar(getActivity(), true).show("Update unsuccessfully", "OK", -1, null);
								Utilities.showContentAnimation(getActivity(), null, getActivity().findViewById(R.id.app_loading_content));
							}
						}
						
					}
				});
			}});
		
		getDataThread.start();
		
	}
	
	
	

	/*
	 * Manage user picture for user profile. It will be download from Uri and resized then displayed
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled pick or one with no data leaves the picture state unchanged.
		if (resultCode == Activity.RESULT_OK && data != null && requestCode != intentEdit)
		{
			bool_picture_changed = true;
			uri_picture = data.getData();
			Bitmap bitmap = null;
			try
			{
				InputStream inputStream = getActivity().getContentResolver().openInputStream(uri_picture);
				// The picked image is decoded at full size, then scaled to 112 dp for the preview.
				bitmap = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			final Bitmap resized_bitmap = Utilities.resizeBitmap(bitmap, Utilities.getPixelsFromDips(getActivity(), 112f));
			
			
			// The preview uses the same image view that update fills, so the picked picture
			// replaces the shown one before it is saved.
			final ImageView pictureView = (ImageView) getView().findViewById(R.id.user_profile_picture_imageview);
			pictureView.post(new Runnable() {
				@Override
				public void run() {					
					pictureView.setImageBitmap(resized_bitmap);
				}
			});				
			
			// Only the full-size decode is recycled here, after the preview has been made from it.
			if (bitmap != null)
			{
				bitmap.recycle();
			}
		}
	}
		

	
	/*
	 * OnCreate method. Enables the options menu and sets up the action bar
	 */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The application object and app JSON are kept in fields for use by the other callbacks.
        app = ((AppsBuilderApplication) getActivity().getApplication());
		json = AppsBuilderApplication.getJsonApp(getActivity());
		
		// getArguments must not be null here; a missing flag selects the read-only profile.
		viewEditProfile = getArguments().getBoolean("user_profile_edit", false);
        
        setHasOptionsMenu(true);
        // Options menu is enabled so that onCreateOptionsMenu runs and sets the title for the
        // mode.
        Utilities.setLayoutActionBar(((ActionBarActivity) getActivity()), true, json);
    }
    

	
	/*
	 * Set title for action bar
	 * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// The menu is cleared so that no items from other fragments remain; only the title and
		// icon are set.
		menu.clear();
			
		if (viewEditProfile)
		{
			Utilities.setTitleActionBar(getActivity(), null, "Edit User", false);
		}
		else
		{
			Utilities.setTitleActionBar(getActivity(), null, "Profile", false);
		}
		Utilities.setIconTitleActionBar(getActivity(), false, json);
	}
	
	

	/*
	 * Set appropriate layout for fragment; it depends of edit_profile variable
	 * Set loading layout and header color
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v;
		if (viewEditProfile)
		{
			v =  inflater.inflate(R.layout.edit_profile, container, false);
		}
		else
		{
			v =  inflater.inflate(R.layout.user_profile, container, false);
		}
		
		
		// Loading and header styling apply only when app JSON is available; without it the bare
		// layout is shown.
		if (json != null)
		{
			// inflate view loading stub
			try
			{
				ViewStub loading_stub = (ViewStub) getActivity().findViewById(R.id.app_loading_stub);
		        if (loading_stub != null)
		        {
		        	// Inflating replaces the stub in the hierarchy, so later lookups return null
		        	// and the loading layout is not inflated a second time.
		        	loading_stub.inflate();
		        }
			}
	        catch(Exception e)
	        {
	        	e.printStackTrace();
	        }
	        //set layout color and background from json for loading and content layouts
			try
			{
				Utilities.setLayoutLoading(getActivity(), getActivity().findViewById(android.R.id.content), R.id.app_loading_content, R.id.app_loading_progress_bar_layout, json);
				Utilities.showFragmentContentAnimation(v);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			//header
			int headerColor = Utilities.setOrGetLayoutHeaderColor(getActivity(), null, false, json);
			// Header colour comes from the app JSON, the same source as the colours update uses
			// for buttons and text.
			v.findViewById(R.id.app_header).setBackgroundColor(headerColor);					
		
		}
		
		//display user profile layout
		showView(v);
		
		return v;
	}
	
	
	
	
	/*
	 * OnResume method. If no edit profile layout is set then update user profile values and picture
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		// Only the read-only card is refreshed on resume, so text typed into the edit form is not
		// overwritten.
		if (viewEditProfile == false)
			this.update(getView());
	}
		

	
	
	/*
	 * OnStop method
	 */
	@Override
    public void onStop()
    {
        super.onStop();
    }
	
	    
}
