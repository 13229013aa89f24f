/*
 * Tests the main punch flow on a registered device. Entry and exit punches are posted with the
 * phone number, device id and app version, and note text is escaped. A punch the server refuses is
 * kept as pending. Server parameters set required cause or job, the blacklist, allowed hours and
 * closing after the punch. Each rule test sets its parameter before registering, then checks the
 * message shown and whether a punch row was stored.
 */
package bt.TulipMSG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PunchTest extends TulipTestBase {

    @Test
    public void punchesInAndOutArePostedAndMarkedSent() throws Exception {
        TulipMSG activity = registered();
        punch(activity, R.id.imgIngresso);
        assertEquals("Timbratura OK", lastMessage());
        punch(activity, R.id.imgUscita);

        List<String> punches = punches();
        assertEquals(2, punches.size());
        assertTrue(punches.get(0), punches.get(0).contains("<tipo>I</tipo>"));
        assertTrue(punches.get(0).contains("<nro_cell>" + NUMBER + "</nro_cell>"));
        assertTrue(punches.get(0).contains("<imei>a1b2c3d4e5f607</imei>"));
        assertTrue(punches.get(0).contains("<app_version>1.0</app_version>"));
        assertTrue(punches.get(1).contains("<tipo>O</tipo>"));
        assertEquals(0, activity.AppDB.getSospese());
    }

    @Test
    public void noteWithMarkupCharactersIsPostedAsTyped() throws Exception {
        TulipMSG activity = registered();
        ((EditText) activity.findViewById(R.id.txtNota)).setText("<b> & c");
        // The note is XML-escaped and each space is sent as a section sign: "<b> & c" becomes
        // "&lt;b&gt;§&amp;§c".
        punch(activity, R.id.imgIngresso);

        assertEquals(0, activity.AppDB.getSospese());
        assertTrue(punches().get(0), punches().get(0).contains("<nota>&lt;b&gt;\u00a7&amp;\u00a7c</nota>"));
    }

    @Test
    public void punchTheServerRefusesStaysPending() {
        TulipMSG activity = launch();
        // The server refuses this number, so the punch is stored as pending instead of being
        // posted.
        register(activity, "3330000000");
        punch(activity, R.id.imgIngresso);

        assertEquals("Impossibile inviare adesso. La timbratura è stata memorizzata come sospesa", lastMessage());
        assertEquals(1, activity.AppDB.getSospese());
        assertEquals(0, punches().size());
    }

    @Test
    public void requiredCauseMustBeChosen() throws Exception {
        setParameter("se_obbligo_causale", "Y");
        TulipMSG activity = registered();
        punch(activity, R.id.imgIngresso);
        assertEquals("E' necessario indicare una causale.", lastMessage());
        // When validation fails, no row is written to timbratura.
        assertEquals(0, count(activity, "timbratura"));

        reloadTables(activity);
        ((Spinner) activity.findViewById(R.id.spinner1)).setSelection(2);
        // Spinner position 2 holds cause 02 after the tables are reloaded.
        punch(activity, R.id.imgIngresso);
        assertTrue(punches().get(0).contains("<cod_causale>02</cod_causale>"));
    }

    @Test
    public void requiredJobMustBeChosen() throws Exception {
        setParameter("se_obbligo_commessa", "Y");
        TulipMSG activity = registered();
        punch(activity, R.id.imgIngresso);

        assertEquals("E' necessario indicare una commessa.", lastMessage());
        assertEquals(0, count(activity, "timbratura"));
    }

    @Test
    public void blacklistedDeviceOnlyShowsTheDemoMessage() throws Exception {
        setParameter("se_blacklist", "Y");
        TulipMSG activity = registered();
        punch(activity, R.id.imgIngresso);

        assertEquals("Applicazione in modalità DEMO", lastMessage());
        assertEquals(0, count(activity, "timbratura"));
    }

    @Test
    public void punchOutsideTheAllowedHoursIsRefused() throws Exception {
        // Picks a window that excludes the current time: 13:00-14:00 before noon, 01:00-02:00 from
        // noon on.
        boolean morning = Integer.parseInt(new SimpleDateFormat("HHmm").format(new Date())) < 1200;
        setParameter("attivo_dalle_ore", morning ? "1300" : "0100");
        setParameter("attivo_alle_ore", morning ? "1400" : "0200");
        TulipMSG activity = registered();
        punch(activity, R.id.imgIngresso);

        assertEquals("TIMBRATURA NON INVIATA.\nTimbrature consentite solo nell'intervallo "
                + (morning ? "13:00-14:00" : "01:00-02:00"), lastMessage());
        assertEquals(0, count(activity, "timbratura"));
    }

    @Test
    public void punchInsideHoursThatCrossMidnightIsSent() throws Exception {
        // At hour 10 the window is 0900 to 0800; it crosses midnight, so every time except
        // 08:00-09:00 is allowed, 10 included. At hour 0 the window is 2300 to 2200.
        int hour = Integer.parseInt(new SimpleDateFormat("HH").format(new Date()));
        // from an hour before now to two hours before now, over midnight
        setParameter("attivo_dalle_ore", String.format("%02d00", (hour + 23) % 24));
        setParameter("attivo_alle_ore", String.format("%02d00", (hour + 22) % 24));
        TulipMSG activity = registered();
        punch(activity, R.id.imgIngresso);

        assertEquals(1, punches().size());
    }

    @Test
    public void appClosesAfterThePunchWhenSetTo() throws Exception {
        setParameter("se_chiudi_app_auto", "Y");
        TulipMSG activity = registered();
        punch(activity, R.id.imgIngresso);

        assertEquals(1, punches().size());
        // After a successful punch the activity finishes itself.
        assertTrue(activity.isFinishing());
    }
}
