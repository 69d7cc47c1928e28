/*
 * Creates and loads the device's profile document in Couchbase Lite and relays profile updates to
 * registered listeners. The profile's document id comes from the device id in preferences, and
 * getProfile creates the document on first use. When the stored database version is older than
 * DatabaseHelper.DATABASE_UPDATE_VERSION, a new profile takes the subscribed value from the
 * profile stored under the older id form.
 */
package com.calvivel.eventor.managers.data;

import android.content.Context;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.managers.couchdb.DatabaseHelper;
import com.calvivel.eventor.model.Profile;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.LogUtil;
import com.calvivel.eventor.utils.PreferencesUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ProfileManager {

    private static ProfileManager instance;

    private static final String TAG = ProfileManager.class.getSimpleName();

    private Context context;
    private Set<ProfileChangesListener> profileChangesListeners = new HashSet<>();

    private ProfileManager(Context context) {
        this.context = context;
    }

    public static ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager(context);
        }
        return instance;
    }

    /**
     * getDocument returns a new document when none exists under the profile id. The method writes
     * default fields to it and returns the wrapped Profile, or null if the save fails.
     */
    public Profile createProfile() {
        LogUtil.logTimeStart(TAG, "createProfile");
        Profile profile = null;
        try {
            Database database = ApplicationHelper.getDatabaseHelper().getDatabase();
            final Document document = database.getDocument(getProfileId());

            Map<String, Object> documentProperties = new HashMap<>();
            String createdDate = FormatterUtil.getCouchBaseDateFormat().format(new Date());

            documentProperties.put("createdDate", createdDate);
            documentProperties.put("type", "Profile");
            documentProperties.put("name", "Anonymous");
            documentProperties.put("platform", "android");
            documentProperties.put("author", getProfileId());

            // transfer properties to new profile
            if (PreferencesUtil.getDatabaseVersion(context) < DatabaseHelper.DATABASE_UPDATE_VERSION) {
                // The older id joins the same device id with a colon instead of an underscore;
                // only its subscribed value is carried over, and only when present.
                Document oldDocument = database.getExistingDocument("p:" + PreferencesUtil.getDeviceId(context));

                if (oldDocument != null) {
                    Map<String, Object> oldDocumentProperties = oldDocument.getProperties();
                    if (oldDocumentProperties.get("subscribed") != null) {
                        documentProperties.put("subscribed", oldDocumentProperties.get("subscribed"));
                    }
                }
            }

            document.putProperties(documentProperties);
            profile = new Profile(document);
        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "Failed to create profile", e);
        }

        LogUtil.logTimeStop(TAG, "createProfile");
        return profile;
    }

    /**
     * Only the anonymous case is handled, so null is returned when isAnonymous is false; otherwise
     * the stored profile is loaded, or created when missing.
     */
    public Profile getProfile(boolean isAnonymous) {
        Profile profile = null;

        Database database = ApplicationHelper.getDatabaseHelper().getDatabase();
        if (isAnonymous) {
            Document document = database.getExistingDocument(getProfileId());

            if (document == null) {
                profile = createProfile();
            } else {
                profile = new Profile(document);
            }
        }

        return profile;
    }

    public void registerProfileListener(ProfileChangesListener profileChangesListener) {
        profileChangesListeners.add(profileChangesListener);
    }

    public void removeProfileListener(ProfileChangesListener profileChangesListener) {
        profileChangesListeners.remove(profileChangesListener);
    }

    public void notifyProfileChangesListeners(Profile updatedProfile) {
        // Iterating over a copy lets a listener add or remove listeners during its callback
        // without a ConcurrentModificationException from the HashSet.
        Set<ProfileChangesListener> existProfileChangesListeners = new HashSet<>(profileChangesListeners);

        for (ProfileChangesListener profileChangesListener : existProfileChangesListeners) {
            profileChangesListener.onProfileUpdated(updatedProfile);
        }
    }

    /**
     * For a device id of abc, the profile id is p_abc.
     */
    public String getProfileId() {
        return "p_" + PreferencesUtil.getDeviceId(context);
    }
}
