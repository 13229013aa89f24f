package bt.TulipMSG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

public class RegistrationTest extends TulipTestBase {

    @Test
    public void firstStartRegistersTheNumberAndAppliesItsParameters() {
        TulipMSG activity = launch();
        assertNotNull(activity.findViewById(R.id.txtNroCell));

        activity = registered();

        assertEquals(NUMBER, activity.AppDB.readSetting("NROCELLULARE"));
        assertEquals("Y", activity.AppDB.readSetting("SE_OBBLIGO_CAUSALE"));
        assertEquals("Entrata", ((TextView) activity.findViewById(R.id.label_in)).getText().toString());
        assertEquals(View.VISIBLE, ((Spinner) activity.findViewById(R.id.spinner1)).getVisibility());
    }
}
