/*
 * Timer tests on Robolectric's paused main looper. idleFor advances its clock and runs the tasks
 * that fall due, so minute-long timers fire at once. They cover the table-reload and resend timers
 * set by server parameters, their stopping when the user opens settings or passes through info,
 * and the ten-second refresh of the GPS label.
 */
package bt.TulipMSG;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

public class TimersTest extends TulipTestBase {

    @Test
    public void timersReloadTablesAndResendPendingPunchesUntilTheyStop() throws Exception {
        // One-minute timers, so 61 seconds of looper time is just past the first run of each.
        setParameter("minuti_timer_tabelle", "1");
        setParameter("minuti_timer_timbrature", "1");
        TulipMSG activity = registered();
        // Made with the server down, so the punch stays pending: one suspended, none recorded.
        pendingPunch(activity, R.id.imgIngresso);
        assertEquals(0, count(activity, "causale"));
        assertEquals(1, activity.AppDB.getSospese());

        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(3, count(activity, "causale"));
        assertEquals(0, activity.AppDB.getSospese());
        // After the resend, the server has recorded exactly one punch.
        assertEquals(1, punches().size());

        shadowOf(activity).clickMenuItem(R.id.menu_impostazioni);
        // A fourth causale is appended while settings are open. The count staying at 3 after three
        // more minutes shows that the table timer no longer runs.
        Files.write(new File(data, NUMBER + "/causali.txt").toPath(), "04;Ferie\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals(3, count(activity, "causale"));
    }

    @Test
    public void timersStopWhenLeavingThroughInfo() throws Exception {
        setParameter("minuti_timer_tabelle", "1");
        TulipMSG activity = registered();
        shadowOf(activity).clickMenuItem(R.id.menu_info);
        // Going into Info and back, then into settings, must leave the timer stopped: three
        // minutes later the tables were never loaded at all.
        click(activity, R.id.cmdInfoOK);
        shadowOf(activity).clickMenuItem(R.id.menu_impostazioni);

        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals(0, count(activity, "causale"));
    }

    @Test
    public void gpsLabelFollowsTheGpsEveryTenSeconds() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TulipMSG activity = launch();
        ((RadioButton) activity.findViewById(R.id.radioGPSOn)).setChecked(true);
        register(activity, NUMBER);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.label_localizzazione).getVisibility());

        // GPS goes off after registration. 11 seconds covers one ten-second check, after which the
        // label must be hidden.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.label_localizzazione).getVisibility());
    }
}
