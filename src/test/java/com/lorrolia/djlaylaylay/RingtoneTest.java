/*
 * Drives the screen's set-as-sound flow under Robolectric. open sets the write-settings mode and
 * granted permissions, launches the screen and waits for its three tracks, and pick selects a
 * long-press entry directly. The tests then read the default sound URI and its MediaStore row.
 * openSettingsScreen and answerStorage answer the system settings screen and the storage
 * permission request in the order the screen starts them. The last test sends SetRingtoneService
 * items served by a local HTTP server and records its local broadcasts.
 */
package com.lorrolia.djlaylaylay;

import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private Audioplayer_1610860105_5698e5514f screen;

    private void open(boolean settings, String... granted) {
        // Storage is mounted up front so that only the test that unmounts it sees the storage
        // refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowSettings(settings);
        shadowOf(app).grantPermissions(granted);
        screen = host.launch().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
    }

    // Long-press entry: group 1 ringtone, 2 notification, 3 alarm; item id: the position
    private void pick(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        // Calls the selection handler without showing the context menu; pump lets the work it
        // starts run before the test reads results.
        screen.onContextItemSelected(item);
        host.pump();
    }

    // The system's write-settings switch (Settings.System.canWrite)
    private void allowSettings(boolean allowed) {
        // MODE_ERRORED makes the write-settings check fail and MODE_ALLOWED makes it pass.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Uri defaultUri(int type) {
        // Null until a sound of that type has been set.
        return getActualDefaultRingtoneUri(app, type);
    }

    @Test
    public void eachTypeBecomesTheDefaultSoundWithItsFile() throws Exception {
        open(true, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        byte[] asset = screen.getAssets().open("sample.wav").readAllBytes();
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        for (int i = 0; i < 3; i++) {
            // Index i pairs group i + 1 with its type, its folder in dirs and its flag column in
            // flags, so entry 0 is group 1, TYPE_RINGTONE, DIRECTORY_RINGTONES and IS_RINGTONE.
            int type = new int[]{TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM}[i];
            pick(i + 1, 0);
            host.until(() -> defaultUri(type) != null);

            // A MediaStore entry of the type, its file in the type's folder
            try (Cursor entry = app.getContentResolver().query(defaultUri(type),
                    new String[]{MediaStore.MediaColumns.DATA, flags[i], MediaStore.MediaColumns.TITLE}, null, null, null)) {
                // Checks that the row's file sits in the type's folder, holds the asset's bytes,
                // has the type's flag set to 1 and is titled "Sample tone".
                assertTrue(entry.moveToFirst());
                File file = new File(entry.getString(0));
                assertEquals(dirs[i], file.getParentFile().getName());
                assertArrayEquals(asset, Files.readAllBytes(file.toPath()));
                assertEquals(1, entry.getInt(1));
                assertEquals("Sample tone", entry.getString(2));
            }
        }
    }

    // Agrees to the write-settings dialog: the system screen opens
    private Intent openSettingsScreen() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        // The settings screen is started for a result with this app's package as data, so
        // returning from it resumes the flow.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:com.lorrolia.djlaylaylay",
                settings.getAction() + " " + settings.getDataString());
        return settings;
    }

    // Answers the system's storage permission request
    private void answerStorage(boolean granted) {
        // The permission request arrives as a started activity; the reply mimics the system's
        // result with the names and a matching results array.
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        String[] names = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(names, ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        // Granting in the shadow first means later permission checks agree with the reply.
        if (granted)
            shadowOf(app).grantPermissions(names);
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        host.pump();
    }

    @Test
    public void settingsScreenThenStoragePermissionLeadToTheSound() {
        // Starts without the write-settings switch or storage permission, so each pick begins at
        // the settings dialog.
        open(false);
        pick(3, 0);
        // Back without the grant: the request ends
        shadowOf(screen).receiveResult(openSettingsScreen(), Activity.RESULT_CANCELED, null);
        host.pump();
        // Nothing further is started, so the request ended there.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        pick(3, 0);
        Intent settings = openSettingsScreen();
        // The switch is turned on while the settings screen is open, so returning leads on to the
        // storage request even with RESULT_CANCELED.
        allowSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        host.pump();
        answerStorage(false);
        assertNull(defaultUri(TYPE_ALARM));

        // Settings are now allowed, so the third pick goes straight to the storage request.
        pick(3, 0);
        answerStorage(true);
        host.until(() -> defaultUri(TYPE_ALARM) != null);
    }

    @Test
    public void unfitStorageTrackOrDeviceIsRefusedWithAToast() {
        open(true, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Position 2 is the live stream, so the notification request is refused by its type first.
        pick(2, 2);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        // A phone type of none makes the ringtone request fail even though storage and the track
        // fit.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(1, 0);
        assertEquals("A device without a phone can't take a ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(3, 0);
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteFileIsCopiedAndAMissingOneReported() throws Exception {
        // Port 0 picks a free port; only /a.mp3 has a handler, so /b.mp3 is answered with 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] body = {1, 2, 3};
        server.createContext("/a.mp3", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.lorrolia.djlaylaylay.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.lorrolia.djlaylaylay.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A success carries no error message, so it is recorded with "null".
                answers.add(intent.getAction() + " " + intent.getStringExtra("com.lorrolia.djlaylaylay.extra.ERROR_MESSAGE"));
            }
        }, filter);
        for (String name : new String[]{"/a.mp3", "/b.mp3"}) {
            AudioItem.Builder track = new AudioItem.Builder();
            track.uri = base + name;
            track.type = AudioItem.Type.FILE;
            app.startService(new Intent(app, SetRingtoneService.class)
                    .putExtra("com.lorrolia.djlaylaylay.SetRingtoneService.AUDIO_ITEM", track.build())
                    .putExtra("com.lorrolia.djlaylaylay.SetRingtoneService.RINGTONE_TYPE", TYPE_NOTIFICATION));
            // Waits for one more answer per request, so the two runs never overlap and answers
            // keep request order.
            int count = answers.size() + 1;
            host.until(() -> answers.size() == count);
        }
        server.stop(0);

        assertEquals(List.of("com.lorrolia.djlaylaylay.SetRingtoneService.RINGTONE_SET null",
                "com.lorrolia.djlaylaylay.SetRingtoneService.ERROR HTTP 404 for " + base + "/b.mp3"), answers);
        // The notification default points at a file holding the three served bytes.
        try (Cursor entry = app.getContentResolver().query(defaultUri(TYPE_NOTIFICATION), new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertArrayEquals(body, Files.readAllBytes(new File(entry.getString(0)).toPath()));
        }
    }
}
