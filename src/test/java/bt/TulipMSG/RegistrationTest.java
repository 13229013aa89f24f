/*
 * Registration tests: each launches the app, types a number on the first screen and presses Salva,
 * then checks the stored settings and the punch screen against what the local server answers for
 * that number.
 */
package bt.TulipMSG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class RegistrationTest extends TulipTestBase {

    @Test
    public void firstStartRegistersTheNumberAndAppliesItsParametersAndLabels() throws Exception {
        // Written into NUMBER's parameters.properties before launch, so the get_parameters reply
        // for this registration carries it; the app is expected to store it as SE_OBBLIGO_CAUSALE.
        setParameter("se_obbligo_causale", "Y");
        TulipMSG activity = launch();
        register(activity, NUMBER);

        assertEquals(NUMBER, activity.AppDB.readSetting("NROCELLULARE"));
        assertEquals("Y", activity.AppDB.readSetting("SE_OBBLIGO_CAUSALE"));
        assertEquals("8888", activity.mPwdUnLock);
        assertEquals("Entrata", ((TextView) activity.findViewById(R.id.label_in)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spinner1).getVisibility());
    }

    @Test
    public void emptyNumberIsRefused() {
        TulipMSG activity = launch();
        // A single blank space must be refused like an empty number, leaving NROCELLULARE unset.
        register(activity, " ");

        assertEquals("Impostare un numero di registrazione", lastMessage());
        assertNull(activity.AppDB.readSetting("NROCELLULARE"));
    }

    @Test
    public void unknownDeviceKeepsTheBundledSettings() {
        TulipMSG activity = launch();
        // This number is expected to get no parameters from the server. Registration must still
        // succeed, keeping the app's own defaults: N and the label Ingresso.
        register(activity, "3330000000");

        assertEquals("N", activity.AppDB.readSetting("SE_OBBLIGO_CAUSALE"));
        assertEquals("Ingresso", ((TextView) activity.findViewById(R.id.label_in)).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.spinner1).getVisibility());
    }
}
