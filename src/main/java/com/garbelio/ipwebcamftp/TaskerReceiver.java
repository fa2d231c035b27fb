/*
 * Receives a broadcast, takes the bundle stored under the Locale plug-in extra key, and passes it
 * with the context to TaskerService to start an upload.
 */
package com.garbelio.ipwebcamftp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garbelio.ipwebcamftp.services.TaskerService;

public class TaskerReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle bnd = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

		TaskerService.startUpload(context,bnd);

	}
}
