/*
 * Starts the main screen and checks its first state: the action bar title, and one laid-out row
 * per entry of the bundled title array, in the same order. It also checks that the playlist was
 * saved, both through the stored status and through the JSON file in the app's files folder.
 */
package net.talnevik.soundtrackofpes2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    @Test
    public void startShowsTheBundledTracksAndSavesTheExpandedList() {
        AppHost host = new AppHost();
        Audio227079 screen = host.startScreen().get();

        assertEquals("Soundtrack", screen.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        String[] titles = screen.getResources().getStringArray(R.array.Audio227079_track_titles);
        // Equal counts also mean every row was laid out, so the loop can read each child by its
        // index.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            TextView row = (TextView) list.getChildAt(i).findViewById(R.id.row_title);
            assertEquals(titles[i], row.getText().toString());
        }
        assertEquals(PlaylistStatus.SAVED, Audio227079_PlaylistManager.readStatus(screen));
        assertTrue(new File(screen.getFilesDir(), "Audio227079_playlist.json").exists());
    }
}
