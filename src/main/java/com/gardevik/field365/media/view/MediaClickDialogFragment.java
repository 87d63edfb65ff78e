package com.gardevik.field365.media.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class MediaClickDialogFragment extends DialogFragment {

	private String title;

	/**
	 * Keys "delete", "view" and "edit" become the negative, neutral and positive buttons; any
	 * other key is ignored.
	 */
	private Map<String, DialogInterface.OnClickListener> map = new HashMap<String, DialogInterface.OnClickListener>();

	public MediaClickDialogFragment() {
		this("");
	}

	public MediaClickDialogFragment(String title) {
		this.title = title;
	}

	public Map<String, DialogInterface.OnClickListener> getListeners() {
		return map;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Rebuilt by the system (rotation, process death): the title and listeners are gone, so
		// the fragment goes away instead of showing a dialog without buttons.
		if (savedInstanceState != null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// An empty title, which the no-argument constructor sets, leaves the dialog without a
		// title.
		if (!"".equals(title))
			builder.setTitle(title);

		if (map.containsKey("delete"))
			builder.setNegativeButton("delete", map.get("delete"));

		if (map.containsKey("view"))
			builder.setNeutralButton("view", map.get("view"));

		if (map.containsKey("edit"))
			builder.setPositiveButton("edit", map.get("edit"));

		// Create the AlertDialog object and return it
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

}
