/*
 * Tests punching with GPS on. A punch waits for the first fix from BTGeoLocation, and the posted
 * punch carries the fix's coordinates and a flag for whether it came from GPS. When no fix arrives
 * before the timeout, a dialog offers to punch without a position. When GPS is off at
 * registration, a message asks to enable it. The ShadowLocationManager returned by gps() sets
 * which providers are enabled and delivers simulated fixes.
 */
package bt.TulipMSG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

public class GpsTest extends TulipTestBase {

    private ShadowLocationManager gps(boolean enabled) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        return shadowOf(lm);
    }

    private static Location fix(String provider) {
        Location fix = new Location(provider);
        fix.setLatitude(45.46420351);
        fix.setLongitude(9.18998221);
        return fix;
    }

    private TulipMSG registeredWithGps() {
        TulipMSG activity = launch();
        ((RadioButton) activity.findViewById(R.id.radioGPSOn)).setChecked(true);
        register(activity, NUMBER);
        return activity;
    }

    @Test
    public void punchCarriesTheFirstFix() {
        ShadowLocationManager gps = gps(true);
        TulipMSG activity = registeredWithGps();
        punch(activity, R.id.imgIngresso);
        // Nothing is posted until a fix arrives.
        assertEquals(0, punches().size());

        gps.simulateLocation(fix(LocationManager.GPS_PROVIDER));
        // The listener was registered on the main looper, so the looper must run for it to receive
        // the fix.
        ShadowLooper.idleMainLooper();

        assertEquals(1, punches().size());
        // The posted values are shorter than the fix: 45.46420351 appears as 45.464203 and
        // 9.18998221 as 9.1899822.
        assertTrue(punches().get(0), punches().get(0).contains("<latitudine>45.464203</latitudine><longitudine>9.1899822</longitudine>"));
        // nota_gps is 1 for a GPS fix and 0 for a network fix, as the next test shows.
        assertTrue(punches().get(0).contains("<nota_gps>1</nota_gps>"));
    }

    @Test
    public void networkFixIsMarkedAsNotFromGps() {
        ShadowLocationManager gps = gps(true);
        // The network provider must be enabled as well, or BTGeoLocation does not register for it
        // and a network fix would never reach the app.
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        TulipMSG activity = registeredWithGps();
        punch(activity, R.id.imgIngresso);

        gps.simulateLocation(fix(LocationManager.NETWORK_PROVIDER));
        ShadowLooper.idleMainLooper();

        assertEquals(1, punches().size());
        assertTrue(punches().get(0).contains("<nota_gps>0</nota_gps>"));
    }

    @Test
    public void noFixInTimeAsksToContinueWithoutPosition() {
        gps(true);
        TulipMSG activity = registeredWithGps();
        punch(activity, R.id.imgUscita);
        // Advancing the main looper clock by 31 seconds lets the pending timeout run and report no
        // fix.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(31));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Localizzazione GPS fallita.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, punches().size());
        assertTrue(punches().get(0).contains("<tipo>O</tipo>"));
        // Going on without a fix posts a latitude of 0.
        assertTrue(punches().get(0).contains("<latitudine>0</latitudine>"));
    }

    @Test
    public void gpsOffAsksToEnableIt() {
        gps(false);
        registeredWithGps();

        assertEquals("Abilitare la localizzazione GPS prima di utilizzare l'applicazione", lastMessage());
    }
}
