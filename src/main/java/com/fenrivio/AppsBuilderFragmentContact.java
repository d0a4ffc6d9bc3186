package com.fenrivio;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

public class AppsBuilderFragmentContact extends AppsBuilderFragment {
	{ isForm = true; }

	// the chooser, camera or recorder a media field started (request code: the field's row) hands it its file
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		FormItem formItem = (FormItem) ((ViewGroup) ((ViewGroup) getView()).getChildAt(0)).getChildAt(requestCode);
		if (resultCode == Activity.RESULT_OK) {
			if (data != null && data.getData() != null) formItem.setPath(data.getData(), false);
			else formItem.setPath(formItem.getFormItemMediaUri(), true);
		}
	}
}
