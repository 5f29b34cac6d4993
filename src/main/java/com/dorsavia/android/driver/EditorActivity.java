/*
 * Edits a text body and returns it to the caller. An incoming "body" extra seeds the editor. OK
 * returns the trimmed, non-empty text under "body" with RESULT_OK, and returns RESULT_CANCELED
 * otherwise. The voice button appears only when some activity handles speech recognition, and
 * recognized text is appended to the editor. Cancel and back share one rule: close at once when
 * nothing has changed, otherwise show a confirmation dialog wired to ConfirmExitListener and
 * CancelExitListener.
 */
package com.dorsavia.android.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.core.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic message editor
 */
public final class EditorActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Set once in onCreate from the package manager query.
	 */
	protected Boolean voiceSearchAvailable = false;
	/**
	 * The text the editor was opened with; hasUnsavedChanges compares against it.
	 */
	protected String originalBody = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor_activity);

        EditText editor = (EditText) findViewById(R.id.editor);

		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			originalBody = extras.getString("body");
			if (originalBody != null) {
				editor.setText(originalBody);
				// Places the cursor at the end of the seeded text.
				editor.setSelection(originalBody.length());
			}
		}

		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		// Any activity able to handle ACTION_RECOGNIZE_SPEECH counts; none hides the voice button.
		voiceSearchAvailable = (activities.size() != 0);

		setViewVisible(R.id.button_voice_search, voiceSearchAvailable);

		int[] onClickViews = {
			R.id.button_ok,
			R.id.button_cancel,
			R.id.button_voice_search
		};

		for (int viewId : onClickViews) {
			findViewById(viewId).setOnClickListener(this);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 10000 matches the request code used when the recognizer is started in onClick.
		if ((requestCode == 10000) && (resultCode == Activity.RESULT_OK)) {
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (matches.size() > 0) {
				EditText editor = (EditText) findViewById(R.id.editor);
				// Appends the first match with a space on each side. For example, "hello" plus the
				// match "world" gives "hello world " with the cursor at the end.
				String text = editor.getText().toString() + " " + matches.get(0) + " ";

				editor.setText(text);
				editor.setSelection(text.length());
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_ok:
				// Trimmed, so text made only of whitespace is returned as a cancel.
				String body = ((TextView) findViewById(R.id.editor)).getText().toString().trim();
				if (body.length() > 0) {
					Bundle data = new Bundle();
					data.putString("body", body);

					// we have a message, relay it as the result
					setResult(RESULT_OK, new Intent().putExtras(data));
				} else {
					// we don't have a message, let's clear the result
					setResult(RESULT_CANCELED);
				}

				finish();
				break;
			case R.id.button_cancel:
				if (!hasUnsavedChanges()) {
					// we don't have unsaved changes, clear the result 
					setResult(RESULT_CANCELED);

					finish();
				} else {
					// we have unsaved changes, lets ask for confirmation
					showExitConfirmation();
				}
				break;
			case R.id.button_voice_search:
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				try {
					// A failure to start the recognizer is swallowed and the editor stays as it
					// is.
					startActivityForResult(intent, 10000);
				} catch (Exception e) {
					// no speech recognizer could be started, ignore
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		if (!hasUnsavedChanges()) {
			// we don't have unsaved changes, clear the result 
			setResult(RESULT_CANCELED);

			finish();
		} else {
			// we have unsaved changes, lets ask for confirmation
			showExitConfirmation();
		}
	}

	/**
	 * Check if the editor has unsaved changes
	 * @return true if the editor has unsaved changes
	 */
	protected Boolean hasUnsavedChanges() {
		String body = ((TextView) findViewById(R.id.editor)).getText().toString();
		// Empty text never counts as unsaved. For example, if the original was "hi" and the driver
		// deletes it all, this returns false and the editor closes without asking. Non-empty text
		// counts as unsaved when there was no original or it differs from it.
		return body.length() != 0 && (originalBody == null || !body.equals(originalBody)) ? true : false;
	}

	/**
	 * Shows the confirmation popup
	 */
	private void showExitConfirmation() {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		// The dialog cannot be dismissed without choosing one of its two buttons.
		dialog.setCancelable(false);

		dialog.setTitle(R.string.editor_exit_confirm_dialog_title);
		dialog.setMessage(R.string.editor_exit_confirm_dialog_message);

		dialog.setPositiveButton(R.string.editor_exit_confirm_dialog_button_ok,
				new ConfirmExitListener(this));
		dialog.setNegativeButton(R.string.editor_exit_confirm_dialog_button_cancel,
				new CancelExitListener(this));

		dialog.create().show();
	}


}
