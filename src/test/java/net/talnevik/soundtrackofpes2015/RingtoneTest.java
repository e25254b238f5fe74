/*
 * Checks how the Audio227079 screen copies a track into the public ringtone or alarm folder, adds
 * it to the media store and makes it the default sound for that type. Each test calls a private
 * request method of the screen by reflection, passing a type code and a playlist index, and then
 * lets the host deliver the work. It then reads back the last SetRingtoneService broadcast, the
 * default sound URI, the media row that URI points at and the copied bytes. The setup mounts
 * external storage and grants storage writes, so only the permission test has to take that grant
 * away again.
 */
package net.talnevik.soundtrackofpes2015;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static android.os.Environment.DIRECTORY_ALARMS;
import static android.os.Environment.DIRECTORY_RINGTONES;
import static android.provider.MediaStore.Audio.Media.IS_ALARM;
import static android.provider.MediaStore.Audio.Media.IS_RINGTONE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private AppHost host;
    private Audio227079 screen;
    private HttpServer server;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        screen = host.startScreen().get();
        // Granted after the screen starts, so each test begins with storage writes allowed;
        // permissionFlowSetsThePendingTrackOrDropsIt revokes it to reach the runtime permission
        // path.
        host.shadowApp.grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stop() {
        // Only trackThatCannotBeCopiedChangesNothing starts a server, and a stop delay of 0 frees
        // its port at once.
        if (server != null) server.stop(0);
    }

    /** As the context menu does when its sound type is allowed. */
    private void call(String method, int code, int index) throws Exception {
        // getDeclaredMethod also finds private methods, and setAccessible lets the test skip the
        // context menu and pass the code and playlist index straight in.
        java.lang.reflect.Method m = Audio227079.class.getDeclaredMethod(method, int.class, int.class);
        m.setAccessible(true);
        // Cleared before the call so that lastAction sees only the broadcasts this request caused,
        // not those left over from an earlier one.
        host.shadowApp.clearBroadcastIntents();
        m.invoke(screen, code, index);
        host.deliver();
    }

    /** What Settings.System.canWrite reads. */
    private void canWrite(boolean allowed) {
        // Sets the WRITE_SETTINGS app-op for this app's uid and package; MODE_ERRORED makes the
        // check report no permission, and MODE_ALLOWED lets it pass.
        shadowOf((AppOpsManager) screen.getSystemService("appops")).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), screen.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The system answers a permission request. */
    private void answer(int code, int result) {
        // The extras carry the permission name array and the result array that the platform
        // returns after a runtime request, one entry per requested permission.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        // Activity routes a result whose who string starts with this prefix to
        // onRequestPermissionsResult, using code as the request code; -1 is RESULT_OK.
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", code, -1, data);
        host.deliver();
    }

    private String lastAction() {
        List<Intent> sent = host.shadowApp.getBroadcastIntents();
        // An empty list gives an empty action, which fails the check below, so null means the last
        // broadcast was not from SetRingtoneService or none was sent at all.
        String action = sent.isEmpty() ? "" : sent.get(sent.size() - 1).getAction();
        return action.contains("SetRingtoneService") ? action : null;
    }

    private int rows() {
        // Counts every row in the external audio table; the tests use it to show that failed or
        // refused requests add no media entry.
        try (Cursor all = screen.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return all.getCount();
        }
    }

    private void assertSet(int type, String dir, String name, String flag) throws Exception {
        // Checked first, so an ERROR broadcast or no broadcast fails here, before the media store
        // is read.
        assertEquals(SetRingtoneService.RINGTONE_SET, lastAction());
        // The default URI for the type points at a media row; DATA gives its file path, and the
        // flag column, IS_RINGTONE or IS_ALARM, must be 1.
        try (Cursor row = screen.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(screen, type),
                new String[] {MediaStore.MediaColumns.DATA, flag}, null, null, null);
             InputStream in = screen.getAssets().open("Audio227079/" + name)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(1));
            File file = new File(row.getString(0));
            // Only the parent folder name is compared, for example the DIRECTORY_RINGTONES name
            // for a ringtone, and the file must then equal the bundled asset byte for byte.
            assertEquals(dir, file.getParentFile().getName());
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void bundledTracksBecomeRingtoneAndAlarm() throws Exception {
        // The tests use code 1 for a ringtone and 3 for an alarm: index 0 sets track01.wav as the
        // ringtone, then index 1 sets track02.wav as the alarm.
        call("requestWritePermission", 1, 0);
        assertSet(TYPE_RINGTONE, DIRECTORY_RINGTONES, "track01.wav", IS_RINGTONE);
        call("requestWritePermission", 3, 1);
        assertSet(TYPE_ALARM, DIRECTORY_ALARMS, "track02.wav", IS_ALARM);
    }

    @Test
    public void trackThatCannotBeCopiedChangesNothing() throws Exception {
        call("requestWritePermission", 1, 0);
        // Read after one successful set, so the failures below must leave this URI and its single
        // media row unchanged.
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(screen, TYPE_RINGTONE);
        // Port 0 picks a free port, and every path answers 404 with no body, so the remote track
        // can be reached but not downloaded.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> { ex.sendResponseHeaders(404, -1); ex.close(); });
        server.start();
        List<AudioItem> items = host.player.getPlaylist().items;
        // Three ways a copy cannot happen: an asset name with no bundled file, a remote URL that
        // answers 404, and a live stream; the loop expects them at indexes 3 to 5.
        items.add(new AudioItem("x.wav", "", "", AudioItem.TrackType.ASSET));
        items.add(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/x.wav", "", "",
                AudioItem.TrackType.REMOTE));
        items.add(new AudioItem("http://x/live", "", "", AudioItem.TrackType.STREAM));
        for (int index = 3; index < 6; index++) {
            call("requestWritePermission", 1, index);
            // Indexes 3 and 4 end in an ERROR broadcast, while the stream at 5 sends no service
            // broadcast at all and only shows the toast checked below.
            assertEquals(index < 5 ? SetRingtoneService.ERROR : null, lastAction());
        }
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(screen, TYPE_RINGTONE));
        // Still the one row from index 0, so no failed attempt left a partial media entry.
        assertEquals(1, rows());
    }

    @Test
    public void permissionFlowSetsThePendingTrackOrDropsIt() throws Exception {
        // With WRITE_SETTINGS refused, each request shows a dialog whose positive button starts an
        // activity, and the loop then returns that activity's result.
        canWrite(false);
        for (int index = 0; index < 2; index++) {
            call("requestWriteSettingsPermission", 1, index);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.idle();
            // The permission is still off when the first round trip returns and on after the
            // second, so index 0 must be dropped and index 1 set.
            canWrite(index == 1);
            // Both round trips return RESULT_OK, so it is the permission check, not the result
            // code, that decides whether the pending track is set.
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), -1, null);
            host.deliver();
        }
        // Only track02.wav, the second pending track, became the ringtone.
        assertSet(TYPE_RINGTONE, DIRECTORY_RINGTONES, "track02.wav", IS_RINGTONE);
        // With storage access revoked, each request goes through the runtime permission answer,
        // which answer delivers with the matching request code.
        host.shadowApp.denyPermissions(WRITE_EXTERNAL_STORAGE);
        call("requestWritePermission", 1, 0);
        answer(1, PERMISSION_DENIED);
        call("requestWritePermission", 3, 2);
        answer(3, PERMISSION_GRANTED);
        // The denied ringtone request left nothing, and the granted one set track03.wav (index 2)
        // as the alarm, giving two rows in all: the ringtone and this alarm.
        assertSet(TYPE_ALARM, DIRECTORY_ALARMS, "track03.wav", IS_ALARM);
        assertEquals(2, rows());
    }
}
