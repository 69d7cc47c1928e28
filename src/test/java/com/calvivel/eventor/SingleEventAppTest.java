package com.calvivel.eventor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.calvivel.eventor.activities.SchedulerActivity;
import com.couchbase.lite.Manager;
import com.couchbase.lite.replicator.Replication;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@Config(application = SingleEventAppTest.App.class)
public class SingleEventAppTest extends DeviceTestBase {
    private static final String SERVER = "http://127.0.0.1:4984/production/";

    /** A build whose singleEventId names an event of its own. */
    public static class App extends EventorApplication {
        @Override
        public void onCreate() {
            try {
                setStatic(ApplicationHelper.class, "singleEventId", "dev-sea-" + UUID.randomUUID());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    private final String id = ApplicationHelper.getSingleEventId();
    private final List<Map<String, Object>> onServer = new ArrayList<>();

    @After
    public void deleteFromServer() throws Exception {
        for (Map<String, Object> doc : onServer) {
            doc.put("_deleted", true);
        }
        if (!onServer.isEmpty()) {
            bulk(onServer);
        }
    }

    @Test
    public void launcherOpensTheScheduleBehindTheFirstSyncDialog() throws Exception {
        SchedulerActivity schedule = follow(launch(), SchedulerActivity.class);

        String today = utcDay(new Date());
        toServer(doc(id + "-stage", "type", "Stage", "title", "Main hall", "orderPlace", 1));
        waitFor(() -> "Synchronising…".equals(dialogText(R.id.alertTitle)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).isCancelable());

        toServer(doc(id, "type", "Event", "title", "Single conf", "published", true, "startDay", today,
                        "endDay", today, "relatedObjects", flags("Talk", true)),
                doc(id + "-day", "type", "Day", "date", today, "stageIds", Collections.singletonList(id + "-stage")),
                doc(id + "-talk", "type", "Talk", "title", "Opening", "start", today + "T09:00:00.000+0000",
                        "duration", 30, "stageId", id + "-stage", "talkTypeId", id + "-type"));
        TabLayout tabs = schedule.findViewById(R.id.schedulerTabLayout);
        waitFor(() -> !dialog.isShowing() && tabs.getTabCount() == 1);
    }

    @Test
    public void firstStartWarnsWithoutConnectionAndWithoutServer() throws Exception {
        settleSync();
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Intent intent = shadowOf(launch()).getNextStartedActivity();
        ActivityController<SchedulerActivity> schedule = Robolectric.buildActivity(SchedulerActivity.class, intent).setup();
        assertEquals(app().getString(R.string.dialog_message_internet_unavailable), dialogText(android.R.id.message));
        ShadowDialog.getLatestDialog().dismiss();

        // Connected again, but nothing answers through the network: the server cannot be reached.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        ProxySelector direct = ProxySelector.getDefault();
        try (ServerSocket dropsEverything = new ServerSocket(0)) {
            new Thread(() -> {
                while (true) {
                    try (Socket socket = dropsEverything.accept()) {
                        socket.close();
                    } catch (IOException e) {
                        return;
                    }
                }
            }).start();
            ProxySelector.setDefault(proxy(dropsEverything.getLocalPort()));
            schedule.stop().start();
            waitFor(() -> app().getString(R.string.dialog_message_server_unreachable).equals(dialogText(android.R.id.message)));
        } finally {
            ProxySelector.setDefault(direct);
        }
    }

    private static ProxySelector proxy(int port) {
        return new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        };
    }

    private static Activity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the sync of the app's start end, so a screen starts with no sync running. */
    private static void settleSync() throws Exception {
        waitFor(() -> {
            for (Replication replication : db().getAllReplications()) {
                if (replication.isPull() && replication.getStatus() != Replication.ReplicationStatus.REPLICATION_IDLE) {
                    return false;
                }
            }
            return !ApplicationHelper.getDatabaseHelper().isSyncInProgress();
        });
    }

    private static String dialogText(int viewId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(viewId)).getText().toString() : null;
    }

    private static String utcDay(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private Map<String, Object> doc(String docId, Object... keyValues) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("_id", docId);
        doc.put("eventId", id);
        doc.put("channels", Collections.singletonList(id));
        doc.put("createdDate", "2017-01-01T10:00:00.000+0000");
        for (int i = 0; i < keyValues.length; i += 2) {
            doc.put((String) keyValues[i], keyValues[i + 1]);
        }
        return doc;
    }

    @SafeVarargs
    private final void toServer(Map<String, Object>... docs) throws Exception {
        List<Map<String, Object>> saved = bulk(Arrays.asList(docs));
        for (int i = 0; i < docs.length; i++) {
            Map<String, Object> tombstone = new HashMap<>();
            tombstone.put("_id", docs[i].get("_id"));
            tombstone.put("_rev", saved.get(i).get("rev"));
            onServer.add(tombstone);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> bulk(List<Map<String, Object>> docs) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + "_bulk_docs").openConnection(Proxy.NO_PROXY);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            Manager.getObjectMapper().writeValue(out, Collections.singletonMap("docs", docs));
        }
        try (InputStream in = connection.getInputStream()) {
            return Manager.getObjectMapper().readValue(in, List.class);
        }
    }
}
