/*
 * Tests TulipMSG's options-menu actions. They cover the info screen and its OK button back to the
 * punch screen, starting and stopping an audio note through MediaRecorder, and the on-screen menu
 * button opening the options menu. The open menu is detected by searching every window root for
 * its text.
 */
package bt.TulipMSG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class MenuTest extends TulipTestBase {

    @Test
    public void infoShowsVersionAndCopyrightAndOkGoesBack() {
        TulipMSG activity = registered();
        shadowOf(activity).clickMenuItem(R.id.menu_info);

        assertEquals("Versione 1.0", ((TextView) activity.findViewById(R.id.txtVersion)).getText().toString());
        assertEquals("© 2019 Example snc", ((TextView) activity.findViewById(R.id.txtCopyright)).getText().toString());
        click(activity, R.id.cmdInfoOK);
        // Finding imgInvia again shows the punch layout is back after OK.
        assertNotNull(activity.findViewById(R.id.imgInvia));
    }

    @Test
    public void audioNoteRecordsTheMicrophone() throws Exception {
        TulipMSG activity = registered();
        // mRecorder is private, so it is read through reflection.
        Field recorder = TulipMSG.class.getDeclaredField("mRecorder");
        recorder.setAccessible(true);

        shadowOf(activity).clickMenuItem(R.id.menu_audio_start);
        ShadowMediaRecorder shadow = shadowOf((MediaRecorder) recorder.get(activity));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
        assertTrue(shadow.getOutputPath().endsWith("/timbra_audio.3gp"));

        shadowOf(activity).clickMenuItem(R.id.menu_audio_stop);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
        // Stop releases the recorder and nulls the field; the second stop below checks that
        // stopping with no recorder does not throw.
        assertNull(recorder.get(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_audio_stop);
    }

    @Test
    public void menuButtonOpensTheOptionsMenu() {
        TulipMSG activity = registered();
        assertFalse(windowShows("Impostazioni"));
        click(activity, R.id.cmdMenu);
        assertTrue(windowShows("Impostazioni"));
    }

    /** Whether a window on the screen shows the text. */
    private static boolean windowShows(String text) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // Every root view is searched because the options menu opens in its own window, not in the
        // activity's view tree.
        for (String name : windows.getViewRootNames()) {
            ArrayList<View> found = new ArrayList<>();
            windows.getRootView(name).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return true;
        }
        return false;
    }
}
