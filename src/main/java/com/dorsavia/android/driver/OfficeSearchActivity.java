/*
 * Office search screen: a name field with an OfficeSearchEditorActionListener attached, a voice
 * button shown only when a speech recognizer is installed, and a list fed by the results field
 * through OfficeListAdapter. startSearch runs an OfficeSearchTask in the background with the typed
 * name. Voice input only adds text to the field and does not start a search. updateListVisibility
 * shows either the list or an empty-state container, depending on how many items the adapter
 * holds.
 */
package com.dorsavia.android.driver;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ListView;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.core.BaseActivity;
import com.dorsavia.android.driver.model.OfficeData;
import com.cylavik.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public final class OfficeSearchActivity extends BaseActivity implements OnClickListener {

	// ========== DECLARATIONS ========== //

	protected ArrayList<OfficeData> results = new ArrayList<OfficeData>();
	/**
	 * Set in onCreate from whether any activity answers the speech recognition intent; it decides
	 * whether the voice button is visible.
	 */
	protected Boolean voiceSearchAvailable = false;
	protected OfficeListAdapter adapter;

	// ========== LIFECYCLE ========== //

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.office_search_activity);

		// check if voice button is available
		final PackageManager pm = getPackageManager();
		final List<ResolveInfo> ri = pm.queryIntentActivities(new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		// An empty query result means no recognizer is installed, so the voice button is removed
		// from the layout with GONE.
		voiceSearchAvailable = ri.size() != 0;
		AppUtils.setViewVisibility(this, R.id.button_voice_search, voiceSearchAvailable ? View.VISIBLE
				: View.GONE);

		final ListView lv = (ListView) findViewById(R.id.list);
		// The adapter must exist before updateListVisibility runs, because that method reads the
		// adapter's count.
		adapter = new OfficeListAdapter(this, this, 0, results);
		lv.setAdapter(adapter);
		updateListVisibility();

		// bind listeners
		final int[] clickListeners = { R.id.button_voice_search };
		for (final int i : clickListeners)
			findViewById(i).setOnClickListener(this);
		final EditText et = (EditText) findViewById(R.id.fleet_name);
		et.setOnEditorActionListener(new OfficeSearchEditorActionListener(this));

	}

	// ========== SEARCH ========== //

	protected boolean startSearch() {
		boolean acted = false;
		final EditText inputBox = (EditText) findViewById(R.id.fleet_name);
		final String name = inputBox.getText().toString();
		// An empty field starts nothing and returns false. Any non-empty text, even only spaces
		// such as "   ", clears focus and is passed untrimmed to OfficeSearchTask, and the method
		// returns true.
		if (name.length() > 0) {
			inputBox.clearFocus();
			AppUtils.execute(new OfficeSearchTask(this, name));
			acted = true;
		}
		return acted;
	}

	// ========== VOICE COMMAND ========== //

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// 10000 is the request code that onClick passes to startActivityForResult; other codes and
		// cancelled recognitions are ignored.
		if (requestCode == 10000 && resultCode == Activity.RESULT_OK) {
			final ArrayList<String> speechList = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (speechList.size() > 0) {
				final EditText et = (EditText) findViewById(R.id.fleet_name);
				final String current = et.getText().toString();
				// Only the best match is used, with a space added on each side: field "abc" plus
				// spoken "north" gives "abc north ", and an empty field gives " north ". The
				// cursor is then moved to the end of the text.
				final String add = speechList.get(0) + " ";
				final String text = current + " " + add;
				et.setText(text);
				et.setSelection(text.length());
			}
		}
	}

	// ========== ON CLICK LISTENERS ========== //

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.button_voice_search: {
				final Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				// startActivityForResult throws when no activity can handle the intent; the
				// exception is swallowed, so the tap then does nothing.
				try {
					startActivityForResult(i, 10000);
				}
				catch (final Exception e) {
					// no speech recognizer could be started
				}
				break;
			}
		}
	}

	// ========== UTILS ========== //

	protected void updateListVisibility() {
		// A non-empty adapter shows the list and hides the empty container, and zero items does
		// the reverse, so exactly one of the two is visible.
		if (adapter.getCount() > 0) {
			setViewVisibility(R.id.list, View.VISIBLE);
			setViewVisibility(R.id.list_empty_container, View.GONE);
		}
		else {
			setViewVisibility(R.id.list, View.GONE);
			setViewVisibility(R.id.list_empty_container, View.VISIBLE);
		}

	}

}
