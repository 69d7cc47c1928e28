/*
 * Shows an about screen inside the navigation drawer layout, with a share-app button and an event
 * details pane. On first creation and on every new intent it looks up the event for getEventId and
 * puts it in an EventDetailsFragment in the detail container; when the lookup returns null it
 * calls showEventDeletedDialog instead. The toolbar share action is made visible and starts a
 * chooser with the intent from getShareIntent.
 */
package com.calvivel.eventor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.calvivel.eventor.R;
import com.calvivel.eventor.enums.NavigationDrawerMenu;
import com.calvivel.eventor.fragments.EventDetailsFragment;
import com.calvivel.eventor.managers.data.EventManager;
import com.calvivel.eventor.model.Event;

public class AboutActivity extends NavigationActivity {
	public static final String TAG = AboutActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// The enum ordinal is the drawer position, so reordering NavigationDrawerMenu changes it.
		int leftMenuPosition = NavigationDrawerMenu.ABOUT.ordinal();
		super.setupNavigationView(leftMenuPosition);

		Button buttonShareApp = (Button) findViewById(R.id.buttonShareApp);
		if (buttonShareApp != null) {
			buttonShareApp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendShareAppIntent();
				}
			});
		}

		// Skipped on recreation because the fragment manager restores the fragment that was
		// already added.
		if (savedInstanceState == null) {
            initEventDetailsFragment();
        }
	}

	public void sendShareAppIntent() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		// NEW_TASK lets the chooser start even when the intent leaves this task.
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.text_message_share));
		startActivity(Intent.createChooser(shareIntent, getString(R.string.text_share_with)));
	}

	private void initEventDetailsFragment() {
		Bundle bundle = new Bundle();
		String eventId = getEventId();
		Event event = EventManager.getInstance(this).getEventById(eventId);
		if(event != null) {
			bundle.putSerializable(EventDetailsFragment.EVENT_PARAM, event);
			EventDetailsFragment eventDetailsFragment = new EventDetailsFragment();
			eventDetailsFragment.setArguments(bundle);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			// The tag lets other code find the fragment with EventDetailsFragment.TAG.
			fragmentTransaction.replace(R.id.detail_container, eventDetailsFragment, EventDetailsFragment.TAG);
			fragmentTransaction.commit();
		} else {
			showEventDeletedDialog(eventId);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The event is looked up again, so a new intent replaces the shown details.
		initEventDetailsFragment();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.action_share:
				// Falls through to the default handling when getShareIntent returns null or
				// another item was chosen.
				if ((intent = getShareIntent()) != null) {
					startActivity(Intent.createChooser(intent, getResources().getString(R.string.text_share_with)));
					return true;
				}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.action_share);
		// Forced visible here after the base menu is built; returning true makes the menu display.
		item.setVisible(true);
		return true;
	}
}
