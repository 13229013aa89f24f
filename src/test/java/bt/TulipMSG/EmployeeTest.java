/*
 * Tests choosing the employee a punch is for: from a spinner, by a PIN typed into a text field, or
 * several at once from a multi-choice dialog. Each test registers with the matching option,
 * reloads the tables so the lists are filled, and first checks the refusal message when no valid
 * employee is given. It then checks the employee code carried in the posted punch.
 */
package bt.TulipMSG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

public class EmployeeTest extends TulipTestBase {

    private TulipMSG registeredChoosingEmployees() {
        TulipMSG activity = launch();
        ((CheckBox) activity.findViewById(R.id.chkSceltaDipendente)).setChecked(true);
        register(activity, NUMBER);
        reloadTables(activity);
        return activity;
    }

    @Test
    public void employeeChosenFromTheListGoesWithThePunch() {
        TulipMSG activity = registeredChoosingEmployees();
        punch(activity, R.id.imgIngresso);
        // No employee is chosen yet, so the punch is refused with this message and nothing is
        // posted.
        assertEquals("Indicare un dipendente valido", lastMessage());

        ((Spinner) activity.findViewById(R.id.spinner2)).setSelection(2);
        // Spinner position 2 holds the employee with code D002, as the assertion below shows.
        punch(activity, R.id.imgIngresso);
        assertEquals(1, punches().size());
        assertTrue(punches().get(0).contains("<cod_dipendente>D002</cod_dipendente>"));
    }

    @Test
    public void employeeByPin() throws Exception {
        setParameter("se_dipendente_pin", "Y");
        TulipMSG activity = registeredChoosingEmployees();
        EditText txtDipendente = activity.findViewById(R.id.txtDipendente);
        // 0000 matches no employee; 1234 is the PIN that resolves to D001.
        txtDipendente.setText("0000");
        punch(activity, R.id.imgIngresso);
        assertEquals("Indicare un dipendente valido", lastMessage());

        txtDipendente.setText("1234");
        punch(activity, R.id.imgIngresso);
        assertTrue(punches().get(0).contains("<cod_dipendente>D001</cod_dipendente>"));
    }

    @Test
    public void lockAndUnlockPasswordsHideAndShowTheSystemBar() throws Exception {
        setParameter("se_dipendente_pin", "Y");
        TulipMSG activity = registeredChoosingEmployees();
        EditText txtDipendente = activity.findViewById(R.id.txtDipendente);
        // 7777 and 8888 act as lock and unlock passwords: each sets HIDE_SYSTEMBAR, clears the
        // field and stores no punch.
        txtDipendente.setText("7777");
        punch(activity, R.id.imgIngresso);
        assertEquals("Y", activity.AppDB.readSetting("HIDE_SYSTEMBAR"));
        assertEquals("", txtDipendente.getText().toString());

        txtDipendente.setText("8888");
        punch(activity, R.id.imgIngresso);
        assertEquals("N", activity.AppDB.readSetting("HIDE_SYSTEMBAR"));
        assertEquals(0, count(activity, "timbratura"));
    }

    @Test
    public void teamPunchPostsOnePunchPerTickedEmployee() throws Exception {
        setParameter("se_multi_dipendente", "Y");
        TulipMSG activity = registered();
        reloadTables(activity);
        punch(activity, R.id.imgIngresso);
        assertEquals("Indicare almeno un addetto", lastMessage());

        click(activity, R.id.cmdMultiDipendenti);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Tick the first two employees, then confirm with the positive button.
        shadowOf(dialog).clickOnItem(0);
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        punch(activity, R.id.imgUscita);

        assertEquals("Invio timbrature squadra OK", lastMessage());
        List<String> punches = punches();
        // One punch is posted for each ticked employee, in list order.
        assertEquals(2, punches.size());
        assertTrue(punches.get(0).contains("<cod_dipendente>D001</cod_dipendente>"));
        assertTrue(punches.get(1).contains("<cod_dipendente>D002</cod_dipendente>"));
    }
}
