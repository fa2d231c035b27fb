/*
 * Base activity that builds a content view and places the subclass's fragment in it. onCreate
 * first calls createLayout, which subclasses may override. It then adds getMyFragment() into the
 * returned container by that container's id.
 */
package com.garbelio.ipwebcamftp.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class FragmentWrapper extends ActionBarActivity
{
	/**
	 * Gives the default LinearLayout an id, because the fragment transaction targets its container
	 * by id; overriding layouts return a container carrying its own id.
	 */
	final int LL_ID = 1116;
	ViewGroup createLayout(Context ctx)
	{
		LinearLayout ll = new LinearLayout(FragmentWrapper.this);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setId(LL_ID);

		setContentView(ll);

		return ll;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		FragmentManager fm = getSupportFragmentManager();

		ViewGroup root = createLayout(this);

		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(root.getId(),getMyFragment());
			ft.commit();
		}

	}

	protected abstract Fragment getMyFragment();
}
