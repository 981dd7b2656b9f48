/*
 * Base fragment whose getActionBar assumes the host activity is a CommonActivity and returns its
 * support action bar.
 */
package com.elnodex.dvbtoip;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;

public class CommonFragment extends SherlockFragment {

	public ActionBar getActionBar() {
	    return ((CommonActivity) getActivity()).getSupportActionBar();
	}
}
