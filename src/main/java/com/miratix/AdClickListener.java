/*
 * Hides whichever view it is attached to as soon as that view is clicked.
 */
package com.miratix;

import android.view.View;

public class AdClickListener implements android.view.View.OnClickListener {

	@Override
	public void onClick(View v) {
		v.setVisibility(View.GONE);
	}

}
