/*
 * Sets the fileworks wrapper layout as the content view. It returns that layout's fragment holder,
 * so FragmentWrapper adds the fragment there instead of into a plain LinearLayout.
 */
package com.garbelio.ipwebcamftp.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garbelio.ipwebcamftp.R;

public abstract class FileworksWrapper extends FragmentWrapper
{
	@Override
	ViewGroup createLayout(Context ctx)
	{
		ViewGroup wrapper = (ViewGroup) ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fileworks_fragment_wrapper, null);
		setContentView(wrapper);
		return (ViewGroup) wrapper.findViewById(R.id.fragment_holder);
	}
}
