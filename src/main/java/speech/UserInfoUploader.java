/*
 * Uploads the contact and app lists to a user-info endpoint only when they change, tagged with a
 * random user id kept in shared preferences. setContacts and setApps hash each list as a set and
 * compare it with the hash of the last successful upload. A changed list arms three attempts and
 * schedules an upload ten seconds later on the main looper, and a connectivity broadcast
 * reschedules it as well. The runnable posts the pending lists through an UploadTask and records
 * which hashes it sent; on success those become the stored hashes and are saved, and on error
 * another attempt is scheduled while any remain. One lock guards the lists and hashes across
 * setters, runnable and listener.
 */
package speech;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torsazo.speech.SearchListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoUploader {
    private final Object lock = new Object();

    /**
     * Static and shared by every instance; getUserId returns the empty string until a constructor
     * has loaded or created the id.
     */
    private static String userId = "";
    /**
     * Attempts left for the current change: each changed list resets it to 3, each failed upload
     * takes one off, and the runnable sends only while it is above zero.
     */
    private final AtomicInteger retryCount = new AtomicInteger(0);
    /**
     * Hashes of the lists last uploaded successfully, loaded from and saved to preferences.
     */
    private String contactsHash;
    private String appsHash;
    /**
     * Hashes of lists that are set but not yet confirmed uploaded; null when the matching list
     * needs no upload.
     */
    private String pendingContactsHash;
    private String pendingAppsHash;
    // The pending hashes of the lists that the last upload sent.
    private String sentContactsHash;
    private String sentAppsHash;
    /**
     * Lists waiting to be uploaded; null when unchanged or already confirmed.
     */
    private Set<String> contacts = null;
    private Set<String> apps = null;
    private Context context = null;
    private UploadListener listener = new UploadListener();
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable uploadRunnable = new Runnable() {

        @Override
        public void run() {
            synchronized (lock) {
                if (apps != null || contacts != null) {
                    // Nothing is sent without remaining attempts or a connection; a later
                    // connectivity broadcast or list change runs this again.
                    if (retryCount.get() > 0 && ServerConfig.isNetworkConnected(context)) {
                        // The sets are copied to arrays under the lock, so setter calls made
                        // afterwards do not change what this upload sends.
                        final String[] contactArray = contacts != null ?
                                contacts.toArray(new String[contacts.size()]) : null;
                        final String[] appArray = apps != null ?
                                apps.toArray(new String[apps.size()]) : null;
                        // An upload needs at least one non-empty list; null or empty lists alone
                        // send nothing.
                        if ((appArray != null && appArray.length > 0) || (contactArray != null && contactArray.length > 0)) {
                            // The hashes are recorded at send time so that onResult can tell
                            // whether a list changed while the request was in flight.
                            sentContactsHash = pendingContactsHash;
                            sentAppsHash = pendingAppsHash;
                            uploadAsync(contactArray, appArray, listener);
                        }
                    }
                }
            }
        }
    };

    public UserInfoUploader(Context context) {
        this.context = context.getApplicationContext();
        loadSavedState();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.context.registerReceiver(connectivityReceiver, filter);
        userId = getOrCreateUserId();
    }

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any connectivity change, whether connecting or disconnecting, restarts the
            // ten-second wait; the runnable checks the connection itself.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                scheduleUpload();
            }
        }
    };

    public static String getUserId() {
        return userId;
    }

    public void unregisterReceiver() {
        context.unregisterReceiver(connectivityReceiver);
    }

    private String getOrCreateUserId() {
        SharedPreferences prefs = context.getSharedPreferences("[SpeechSDK]UserInfoUploader", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        String id = prefs.getString("ID", null);
        // The first run stores a new random id, and later runs and instances read the same one
        // back.
        if (id == null) {
            id = StringUtils.randomUuid();
            edit.putString("ID", id);
            edit.apply();

        }
        return id;
    }

    private void saveHashes() {
        synchronized (lock) {
            SharedPreferences prefs = context
                    .getSharedPreferences("[SpeechSDK]UserInfoUploader", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("CONTACTS", contactsHash);
            edit.putString("APPS", appsHash);
            edit.apply();
        }
    }

    private void loadSavedState() {
        synchronized (lock) {
            SharedPreferences prefs = context.getSharedPreferences("[SpeechSDK]UserInfoUploader", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            contactsHash = prefs.getString("CONTACTS", null);
            appsHash = prefs.getString("APPS", null);
            edit.apply();
        }
    }

    public void setContacts(String[] newContacts) {
        synchronized (lock) {
            // Duplicates collapse in the set, and the digest is taken over the sorted set, so
            // order and repeats in the array do not change the hash.
            contacts = new HashSet<String>(Arrays.asList(newContacts));
            // The userId is appended to the digest, so a stored hash matches only for the same
            // user id.
            pendingContactsHash = SetHashUtils.md5OfSortedSet(contacts) + userId;
            // An unchanged list is dropped at once and leaves the retries alone; a changed one
            // replaces any list still pending.
            if (pendingContactsHash.equals(contactsHash)) {
                contacts = null;
                pendingContactsHash = null;
            } else {
                retryCount.set(3);
                scheduleUpload();
            }
        }
    }

    public void setApps(String[] newApps) {
        synchronized (lock) {
            apps = new HashSet<String>(Arrays.asList(newApps));
            pendingAppsHash = SetHashUtils.md5OfSortedSet(apps) + userId;
            // Same rule as for contacts: a hash equal to the last uploaded one means nothing to
            // send.
            if (pendingAppsHash.equals(appsHash)) {
                apps = null;
                pendingAppsHash = null;
            } else {
                retryCount.set(3);
                scheduleUpload();
            }
        }
    }

    private void scheduleUpload() {
        int delay = 10 * 1000;
        // Removing the pending run first means repeated calls restart the wait; for example,
        // setContacts followed three seconds later by setApps gives one upload ten seconds after
        // setApps.
        handler.removeCallbacks(uploadRunnable);
        handler.postDelayed(uploadRunnable, delay);
    }

    private void uploadAsync(String[] contacts, String[] watchApps, SearchListener listener) {
        UploadTask task = new UploadTask(ServerConfig.getUserInfoUploadUrl(), contacts, watchApps, listener);
        // The task's arguments are not used, because the lists were given to its constructor.
        task.execute(new String[0]);
    }

    class UploadListener implements SearchListener {
        private UploadListener() {
        }

        @Override
        public void onError(int error) {
            // Starting from 3, the first two failures leave 2 and 1 and reschedule, while the
            // third reaches 0 and stops, so a change gets at most three failed uploads.
            if (retryCount.decrementAndGet() > 0) {
                scheduleUpload();
            }
        }

        @Override
        public void onBeginSearch() {
        }

        @Override
        public void onResult(String message) {
            synchronized (lock) {
                // A list changed again since the upload was sent stays pending for the next one.
                if (TextUtils.equals(pendingContactsHash, sentContactsHash)) {
                    contacts = null;
                    pendingContactsHash = null;
                }
                if (TextUtils.equals(pendingAppsHash, sentAppsHash)) {
                    apps = null;
                    pendingAppsHash = null;
                }
                // The hashes of the sent lists are promoted only on success. A null sent hash,
                // meaning nothing changed, clears the stored hash for that list.
                appsHash = sentAppsHash;
                contactsHash = sentContactsHash;
                saveHashes();
            }
        }
    }

    class UploadTask extends SearchTask {
        String serverUrl = null;
        String contacts[] = null;
        String watchApps[] = null;

        @Override
        protected byte[] doInBackground(String... objects) {
            return postUserInfo(objects);
        }

        public UploadTask(String serverUrl, String[] contacts,
                          String[] watchApps, SearchListener listener) {
            super(listener);
            this.serverUrl = serverUrl;
            this.contacts = contacts;
            this.watchApps = watchApps;
        }

        /**
         * The body always carries user_id; a null list leaves its key out, so the server receives
         * only the lists that were pending.
         */
        protected byte[] postUserInfo(String... strings) {
            try {
                JSONObject json = new JSONObject();
                json.put("user_id", UserInfoUploader.userId);
                if (watchApps != null) {
                    JSONArray watchAppJsonArray = new JSONArray();
                    for (String app : watchApps) {
                        watchAppJsonArray.put(app);
                    }
                    json.put("watch_apps", watchAppJsonArray);
                }
                if (contacts != null) {
                    JSONArray contactJsonArray = new JSONArray();
                    for (String contact : contacts) {
                        contactJsonArray.put(contact);
                    }
                    json.put("contacts", contactJsonArray);
                }
                return doHttpRequest(serverUrl, json.toString(), 0);
            } catch (JSONException e) {
                // On a JSON failure the task returns null after logging instead of the HTTP
                // result.
                Logger.error("[SpeechSDK]UserInfoUploader", "JSON Exception ", e);
            }
            return null;
        }
    }
}
