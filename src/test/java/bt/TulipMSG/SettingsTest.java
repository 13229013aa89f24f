/*
 * Settings screen tests, opened from the menu on a registered device. They check what the screen
 * shows and what Salva stores. They also check which server parameters override the user's
 * choices, and how Ricarica tabelle fills the local tables from the server's data files, with and
 * without a network.
 */
package bt.TulipMSG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class SettingsTest extends TulipTestBase {

    @Test
    public void editSettingsShowsTheCurrentValuesAndStoresTheChoices() {
        TulipMSG activity = registered();
        shadowOf(activity).clickMenuItem(R.id.menu_impostazioni);

        EditText txtNroCell = activity.findViewById(R.id.txtNroCell);
        assertEquals(NUMBER, txtNroCell.getText().toString());
        // Once registered, the number is shown but can no longer be edited.
        assertFalse(txtNroCell.isEnabled());
        assertTrue(((RadioButton) activity.findViewById(R.id.radioGPSOff)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.radioInvioWEBOn)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.chkSeFoto)).isChecked());

        ((RadioButton) activity.findViewById(R.id.radioGPSOn)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.chkSeFoto)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.chkSceltaDipendente)).setChecked(true);
        // Salva is expected to store each ticked choice as Y.
        click(activity, R.id.cmdSaveSettings);

        assertEquals("Y", activity.AppDB.readSetting("LOCALIZZAZIONE"));
        assertEquals("Y", activity.AppDB.readSetting("INVIOFOTO"));
        assertEquals("Y", activity.AppDB.readSetting("SCEGLIDIPENDENTE"));
    }

    @Test
    public void settingsFollowTheServerWhereItImposesThem() throws Exception {
        // Both are set before launch so they arrive with the registration. The employee box is
        // ticked before registering, yet GPS must end up Y and both employee settings N, so these
        // parameters win over the screen.
        setParameter("se_obbligo_gps", "Y");
        setParameter("se_multi_dipendente", "Y");
        TulipMSG activity = launch();
        ((CheckBox) activity.findViewById(R.id.chkSceltaDipendente)).setChecked(true);
        register(activity, NUMBER);

        assertEquals("Y", activity.AppDB.readSetting("LOCALIZZAZIONE"));
        assertEquals("N", activity.AppDB.readSetting("SCEGLIDIPENDENTE"));
        assertEquals("N", activity.AppDB.readSetting("ABILITADIPENDENTI"));
    }

    @Test
    public void reloadTablesFillsTheTablesAndTheSpinners() throws Exception {
        // For a missing file the server's rows() answers ERRNO DATA. The CANTIERE count of 0 then
        // checks that this is taken as an empty table and not as a failed reload.
        new File(data, NUMBER + "/cantieri.txt").delete();
        setParameter("se_obbligo_causale", "Y");
        TulipMSG activity = registered();
        shadowOf(activity).clickMenuItem(R.id.menu_impostazioni);
        click(activity, R.id.cmdRicaricaTabelle);

        assertEquals("Caricamento tabelle completato.", lastMessage());
        assertEquals(3, count(activity, "causale"));
        assertEquals(2, count(activity, "dipendente"));
        assertEquals(2, count(activity, "NOTA_FISSA"));
        assertEquals(2, count(activity, "COMMESSA"));
        assertEquals(0, count(activity, "CANTIERE"));

        // Salva returns to the punch screen, whose spinner is visible because se_obbligo_causale
        // is Y.
        click(activity, R.id.cmdSaveSettings);
        // 4 entries for the 3 causali loaded above: the spinner holds one entry more than the
        // table.
        assertEquals(4, ((Spinner) activity.findViewById(R.id.spinner1)).getAdapter().getCount());
    }

    @Test
    public void reloadTablesWithoutNetworkFails() {
        TulipMSG activity = registered();
        shadowOf(activity).clickMenuItem(R.id.menu_impostazioni);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing Robolectric's active network makes the app see no connection while the server
        // keeps running. The reload must fail before the causale table gets a single row.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(activity, R.id.cmdRicaricaTabelle);

        assertEquals("Caricamento tabelle fallito. Verifica la connessione internet.", lastMessage());
        assertEquals(0, count(activity, "causale"));
    }
}
