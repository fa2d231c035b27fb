/*
 * Lets the user pick a document tree through the system picker and returns an encrypted token
 * naming SdCardService and that tree. MyFragment opens the picker as soon as its view is created,
 * on Lollipop or later. onActivityResult takes persistable read/write permission, shows the tree's
 * document id, stores the tree URI in tokenStorage and enables OK. OK converts tokenStorage to
 * JSON, encrypts it and returns it with the package, service class and blurb. The views live in
 * static fields, so the static fragment class and the activity both reach them.
 */
package com.garbelio.ipwebcamftp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garbelio.commontools.JsonStaticStorage;
import com.garbelio.commontools.StaticStorage;
import com.garbelio.commontools.StorageKey;
import com.garbelio.commontools.StorageKeys;
import com.garbelio.ipwebcamftp.PrefFragment;
import com.garbelio.ipwebcamftp.R;
import com.garbelio.ipwebcamftp.TokenEncryption;
import com.garbelio.ipwebcamftp.services.SdCardService;
import com.garbelio.ipwebcamftp.wrappers.DocumentContractWrapper;

import org.json.JSONException;

public class SdCardFileworksAuth extends FileworksWrapper
{
	private static final String TAG = "SdCardFileworksAuth";
	private static Button btn;
	public static final String type = "doc";
	static String action_open_tree = "android.intent.action.OPEN_DOCUMENT_TREE";

	private static int CODE_TREE = 42;
	private static TextView tv;
	static Button btn_ok;

	public static final StorageKey<String> UriKey = StorageKeys.String();
	public static final StorageKey<String> TokenType = StorageKeys.String();
	/**
	 * Maps the JSON names "uri" and "tt" to UriKey and TokenType, each followed by a value, "" and
	 * "doc" respectively.
	 */
	public static StaticStorage JsonDataDescriptor = StaticStorage.createFromArray(
			null,
			new Object[]{
				"uri", UriKey, "",
				"tt", TokenType,
				"doc"},
			JsonStaticStorage.JsonKeys);


	/**
	 * Holds this instance's token values under keys equivalent to JsonDataDescriptor, so they
	 * serialize against that descriptor on OK.
	 */
	StaticStorage tokenStorage = StaticStorage.createFromArray(null, null,
		JsonStaticStorage.equivalentKeys(JsonDataDescriptor));


	DocumentContractWrapper wrapper;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
	{
		super.onActivityResult(requestCode, resultCode, resultData);
		// Reacts only to the picker request; a non-OK result shows the cancel message and brings
		// back the button that doTry hid.
		if (requestCode==CODE_TREE)
			if (resultCode==RESULT_OK)
			{
				Uri treeUri = resultData == null ? null : resultData.getData();

				// the selection is only accepted once persistable read/write access was granted
				if (SdCardService.takePersistableUriPermission(getContentResolver(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION) &&
					treeUri != null)
				{
					if (wrapper == null)
						wrapper = new DocumentContractWrapper();

					String id = wrapper.getTreeDocumentId(treeUri);

					tv.setText(id);
					btn_ok.setEnabled(true);

					// The tree URI string is the value the OK handler later serializes into the
					// token.
					tokenStorage.set(0, UriKey, treeUri.toString());
				}
			}
			else
			{
				tv.setText(R.string.cancelled_by_user);
				btn.setVisibility(View.VISIBLE);
			}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// When the storage holds no values yet, PrefFragment fills it from the descriptor.
		if (tokenStorage.count()==0)
			PrefFragment.initializeFromToken(this, tokenStorage, JsonDataDescriptor);


		final Activity auth = this;
		btn_ok = (Button) findViewById(R.id.button_ok);
		btn_ok.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				Intent i = new Intent();
				String token = null;

				// If JSON conversion throws, token stays null and RESULT_OK is still returned with
				// a null TOKEN extra; encrypt likewise yields null on its own failure.
				try { token = TokenEncryption.encrypt(JsonStaticStorage.toJsonString(tokenStorage,JsonDataDescriptor)); }
				catch (JSONException e) { e.printStackTrace(); }


				i
					.putExtra("com.garbelio.fileworks.SERVICE_PACKAGE",auth.getPackageName())
					.putExtra("com.garbelio.fileworks.SERVICE_CLASS", SdCardService.class.getName())
					.putExtra("com.garbelio.fileworks.BLURB",auth.getString(R.string.sdcard_uploader))
					.putExtra("com.garbelio.fileworks.TOKEN",token)
					;

				setResult(Activity.RESULT_OK,i);
				finish();
			}
		});
		// OK remains disabled until onActivityResult accepts a picked tree.
		btn_ok.setEnabled(false);


		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
	}

	final int FLAG_GRANT_PERSISTABLE_URI_PERMISSION = 0x00000040;

	@Override
	protected Fragment getMyFragment()
	{
		// Returns a new fragment each call; it shares state with the activity only through the
		// static views and CODE_TREE.
		return new MyFragment();
	}

	public static class MyFragment extends Fragment
	{
		/**
		 * Launches the tree picker through a chooser from the activity, so the result arrives in
		 * the activity's onActivityResult under CODE_TREE; the button is hidden meanwhile.
		 */
		void doTry()
		{
			Intent info = new Intent(action_open_tree).addFlags(
							Intent.FLAG_GRANT_READ_URI_PERMISSION |
							Intent.FLAG_GRANT_WRITE_URI_PERMISSION
			);

			getActivity().startActivityForResult(
					Intent.createChooser(info, null),
					CODE_TREE);

			btn.setVisibility(View.GONE);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			Context ctx = inflater.getContext();
			View v = inflater.inflate(R.layout.info_fragment,null);
			// Each view creation replaces the static views that onActivityResult and doTry use.
			tv = (TextView) v.findViewById(R.id.textView);
			btn = (Button) v.findViewById(R.id.button);

			btn.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					doTry();
				}
			});

			// Below Lollipop only a notice is shown and the button stays visible; otherwise the
			// picker opens immediately.
			if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)
				tv.setText(R.string.android_lollipop_required);
			else
				doTry();

			return v;
		}
	}
}
