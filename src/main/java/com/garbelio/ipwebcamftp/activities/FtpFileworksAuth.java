/*
 * Shows the FTP settings fragment inside the fileworks layout and returns the chosen settings to
 * the calling activity. On OK the fragment is serialized into a token. The token is returned with
 * this package name, the FtpService class name and a display blurb; Cancel returns
 * RESULT_CANCELED. Listeners are attached only after super.onCreate has set the content view that
 * holds the buttons.
 */
package com.garbelio.ipwebcamftp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.garbelio.ipwebcamftp.R;
import com.garbelio.ipwebcamftp.fragments.FtpFragment;
import com.garbelio.ipwebcamftp.services.FtpService;

public class FtpFileworksAuth extends FileworksWrapper
{
	FtpFragment frag = new FtpFragment();

	@Override
	protected Fragment getMyFragment()
	{
		return frag;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final Activity auth = this;

		findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				Intent i = new Intent();
				String token = frag.serialize();


				i
					.putExtra("com.garbelio.fileworks.SERVICE_PACKAGE",auth.getPackageName())
					.putExtra("com.garbelio.fileworks.SERVICE_CLASS", FtpService.class.getName())
					.putExtra("com.garbelio.fileworks.BLURB",auth.getString(R.string.ftp_uploader))
					.putExtra("com.garbelio.fileworks.TOKEN",token)
					;

				setResult(Activity.RESULT_OK,i);
				finish();
			}
		});

		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
	}
}
