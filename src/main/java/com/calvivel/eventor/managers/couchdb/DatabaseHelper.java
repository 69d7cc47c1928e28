/*
 * Runs one Couchbase Lite database for the app and keeps it in sync. After init stores the
 * database and has the Worker build its views, runSyncReplications starts a continuous pull
 * replication on channels taken from the profile, and a continuous push replication on the current
 * profile's channel. The helper listens to the pull replication itself: it sets syncInProgress and
 * tells the single DatabaseSyncListener when changes start to arrive and when the pull is no
 * longer active. While the profile has subscribed events, a database change listener also starts
 * background image loads for some document types. init must run before any replication method,
 * because those methods use the stored database.
 */
package com.calvivel.eventor.managers.couchdb;

import android.content.Context;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.DocumentChange;
import com.couchbase.lite.ReplicationFilter;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.auth.Authenticator;
import com.couchbase.lite.auth.AuthenticatorFactory;
import com.couchbase.lite.replicator.Replication;
import com.couchbase.lite.util.Log;
import com.calvivel.eventor.managers.couchdb.document.Worker;
import com.calvivel.eventor.managers.data.ProfileManager;
import com.calvivel.eventor.model.Profile;
import com.calvivel.eventor.utils.ImageUtil;
import com.calvivel.eventor.utils.LogUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DatabaseHelper implements Replication.ChangeListener {
	/**
	 * Process-wide instance, created on the first getInstance call; later calls ignore their
	 * context argument.
	 */
	private static DatabaseHelper instance;

	public static final int DATABASE_UPDATE_VERSION = 1;

	public static final String DEFAULT_USER_LOGIN = "mobileUser";
	public static final String DEFAULT_USER_PASSWORD = "YOUR_SYNC_PASSWORD";
	public static final String DATABASE_NAME = "eventor_cb";
	public static final String SYNC_URL = "http://sync-server.example:4984/production";
	public static String TAG = DatabaseHelper.class.getSimpleName();
	/**
	 * Milliseconds per wait step in stopPullReplication. The loop runs while waited <=
	 * WAIT_TIME_STOP_MAX, so waited goes 0, 2000, …, 10000 and each value still passes the check:
	 * at most six waits, about 12 s.
	 */
	public static int WAIT_TIME_STOP = 2000;
	public static int WAIT_TIME_STOP_MAX = 10000;

	private Replication pullReplication;
	private Replication pushReplication;
	private Database database;
	private Database.ChangeListener databaseChangeListener;

	private boolean isDatabaseActive = false;
	/**
	 * Set by init and cleared once the views are built, so initViews does work only once per init
	 * call, even though changed() calls it on every stop.
	 */
	private boolean initViews = false;
	/**
	 * True from the first pull change event with a non-zero change count until the pull is no
	 * longer REPLICATION_ACTIVE.
	 */
	private boolean syncInProgress = false;

	private Context context;
	private DatabaseSyncListener databaseSyncListener;

	/******
	 * PUBLIC METHODS
	 ******/

	public static DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context);
		}

		return instance;
	}

	private DatabaseHelper(Context context) {
		this.context = context;
	}

	public Database getDatabase() {
		return database;
	}

	public DatabaseSyncListener getDatabaseSyncListener() {
		return databaseSyncListener;
	}

	public void setDatabaseSyncListener(DatabaseSyncListener databaseSyncListener) {
		this.databaseSyncListener = databaseSyncListener;
		// A listener registered while a sync is already running is told at once, because it would
		// otherwise miss the start notification.
		if (syncInProgress) {
			databaseSyncListener.onSyncInProgress();
		}
	}

	public void removeDatabaseSyncListener() {
		this.databaseSyncListener = null;
	}

	/**
	 * Must run before any replication method; it also builds the views right away.
	 */
	public void init(Database database) {
		this.database = database;
		isDatabaseActive = true;
		initViews = true;
		initViews();
	}


	private void initViews() {
		if (initViews) {
			Worker.getInstance(context).initViews();

			initViews = false;
		}
	}

	public void restartSyncReplications(Profile profile){
		// Only the pull is stopped here, and this blocks until it stops or the wait limit runs
		// out; the push is replaced inside pushReplication.
		stopPullReplication();
		runSyncReplications(profile);

		LogUtil.logDebug(TAG, "Replications are restarted. Channels: " + profile.getSubscribedEvents().toString());
	}

	public void runSyncReplications(Profile profile) {
		runSyncReplications(profile, false);
	}

	public void runSyncReplications(Profile profile, boolean isSingleApp) {
		URL syncUrl;
		try {
			syncUrl = new URL(SYNC_URL);
		} catch (MalformedURLException e) {
			// SYNC_URL is a constant, so the checked exception is rethrown unchecked instead of
			// being declared.
			throw new RuntimeException(e);
		}

		// The pull runs first, and its channel setup also turns database change listening on or
		// off.
		pullReplication(syncUrl, profile, isSingleApp);
		pushReplication(syncUrl);
	}

	/**
	 * Builds the subscribed event ids plus one extra channel. For example, subscribed ["e1","e2"]
	 * without isSingleEvent gives ["e1","e2","public"]. As a side effect, image-loading change
	 * listening runs only while at least one event is subscribed.
	 */
	private List<String> initChannels(Profile profile, boolean isSingleEvent) {
		List<String> channels = new ArrayList<>();
		ArrayList<String> subscribedEvents = profile.getSubscribedEvents();
		channels.addAll(subscribedEvents);

		if (isSingleEvent) {
			channels.add("TalkTypeChannel");
		} else {
			channels.add("public");
		}

		if (subscribedEvents.size() > 0) {
			startDatabaseChangeListening();
		} else {
			stopDatabaseChangeListening();
		}

		LogUtil.logDebug(TAG, "CHANNELS: " + channels.toString());

		return channels;
	}

	private void pullReplication(URL syncUrl, Profile profile, boolean isSingleEventApp) {
		if (pullReplication != null) {
			// Stops the previous pull without waiting for it, unlike stopPullReplication.
			pullReplication.stop();
			pullReplication = null;
		}

		List<String> channels = initChannels(profile, isSingleEventApp);
		createPullReplication(syncUrl, channels);
	}

	private void pushReplication(URL syncUrl) {
		if (pushReplication != null){
			pushReplication.stop();
		}

		pushReplication = database.createPushReplication(syncUrl);
		pushReplication.setContinuous(true);
		// Pushes only on the channel named by the current profile id.
		pushReplication.setChannels(Collections.singletonList(ProfileManager.getInstance(context).getProfileId()));

		Authenticator auth = AuthenticatorFactory.createBasicAuthenticator(DEFAULT_USER_LOGIN, DEFAULT_USER_PASSWORD);
		pushReplication.setAuthenticator(auth);

		// Only revisions whose type is AppFeedback, FeedBack or Profile are pushed; a revision
		// with no type is never pushed.
		ReplicationFilter pushReplicationFilter = new ReplicationFilter() {

			@Override
			public boolean filter(SavedRevision revision,
								  Map<String, Object> params) {

				Object type = revision.getProperty("type");

				return type != null && (type.equals("AppFeedback") || type.equals("FeedBack")
						|| type.equals("Profile"));
			}
		};

		// The filter is registered on the database by name before the replication refers to it by
		// that name.
		database.setFilter("pushReplicationFilter",
				pushReplicationFilter);

		pushReplication.setFilter("pushReplicationFilter");

		pushReplication.start();
		LogUtil.logDebug(TAG, "runPushReplications ");
	}

	private void createPullReplication(URL syncUrl, List<String> channels) {
		pullReplication = database.createPullReplication(syncUrl);
		Authenticator auth = AuthenticatorFactory.createBasicAuthenticator(DEFAULT_USER_LOGIN, DEFAULT_USER_PASSWORD);
		pullReplication.setAuthenticator(auth);
		pullReplication.setContinuous(true);
		pullReplication.setChannels(channels);
		pullReplication.start();

		// The helper receives every status change of this pull through changed().
		pullReplication.addChangeListener(this);
		LogUtil.logDebug(TAG, "runPullReplications ");

	}

	private void stopPullReplication() {
		if (pullReplication != null) {
			// Detached first so that changed(), which reads the pullReplication field, is not
			// called during shutdown or after the field is cleared.
			pullReplication.removeChangeListener(this);
			pullReplication.setContinuous(false);
			pullReplication.stop();

			LogUtil.logDebug(TAG, "Wait for replication stop state. IsRunning: " + pullReplication.isRunning());

			int waited = 0;
			Thread thread = Thread.currentThread();
			// Polls isRunning after each timed wait. After the limit it gives up and clears the
			// field even if the replication is still running.
			while (pullReplication != null && pullReplication.isRunning() && waited <= WAIT_TIME_STOP_MAX) {
				synchronized (thread) {
					try {
						waited += WAIT_TIME_STOP;
						thread.wait(WAIT_TIME_STOP);
					} catch (InterruptedException e) {
						Log.e(TAG, "Interrupted stop Pull Replication", e);
					}
				}
			}

			LogUtil.logDebug(TAG, "Pull replication stopped. Status: " + pullReplication.getStatus().toString());

			pullReplication = null;
		}
	}

	@Override
	public void changed(Replication.ChangeEvent event) {
		final Replication replication = event.getSource();
		final int completedCount = replication.getCompletedChangesCount();
		final int totalCount = replication.getChangesCount();

		// The listener hears onSyncInProgress only on the change from idle to syncing, not on
		// every event.
		if (totalCount > 0) {
			if (!syncInProgress && databaseSyncListener != null) {
				databaseSyncListener.onSyncInProgress();
			}
			syncInProgress = true;
		}

		// Activity is read from the current pullReplication field, not from the event source.
		boolean active = pullReplication.getStatus() == Replication.ReplicationStatus.REPLICATION_ACTIVE;


		// Any status other than active ends the sync and builds any views still pending.
		// onSyncStopped is sent on every such event, so it can repeat.
		if (!active) {
			syncInProgress = false;
			initViews();

			if (databaseSyncListener != null) {
				databaseSyncListener.onSyncStopped();
			}
		}
	}

	public boolean isSyncInProgress() {
		return syncInProgress;
	}

	private void startDatabaseChangeListening() {
		// The null check stops a second listener from being added when the channels are set up
		// again.
		if (database != null && databaseChangeListener == null) {
			databaseChangeListener = new Database.ChangeListener() {
				@Override
				public void changed(Database.ChangeEvent event) {
					LogUtil.logTimeStart(TAG, "databaseChangeListener");
					ImageUtil imageUtil = ImageUtil.getInstance(context.getApplicationContext());
					List<DocumentChange> changes = event.getChanges();
					for (DocumentChange change : changes) {

						// Get Object for change
						Document document = database.getExistingDocument(change.getDocumentId());
						// Deleted or purged documents are skipped, since they have no image to
						// fetch.
						if (document != null && !document.isDeleted()) {
							if (document.getProperties() != null) {
								Map<String, Object> properties = document.getProperties();
								String type = (String) properties.get("type");
								loadImage(imageUtil, type, properties);
							}
						}
					}
					LogUtil.logTimeStop(TAG, "databaseChangeListener");
				}
			};
			database.addChangeListener(databaseChangeListener);
		}
	}

	private void stopDatabaseChangeListening() {
		database.removeChangeListener(databaseChangeListener);
		databaseChangeListener = null;
	}

	private void loadImage(ImageUtil imageUtil, String type, Map<String, Object> properties) {
		// Only these four types have images. Their imageId is passed as stored, even when absent.
		if (type.equals("Speaker") || type.equals("Sponsor")
				|| type.equals("Exhibitor") || type.equals("NewsFeed")) {
			String imageId = (String) properties.get("imageId");
			imageUtil.loadImageInBackground(imageId, type);
		}
	}

	public interface DatabaseSyncListener {
		void onSyncInProgress();

		void onSyncStopped();
	}


}
