/*
 * Tests punching by NFC tag. On a device that reports NFC hardware, registering with the NFC
 * terminal option shows the tag image. Each NDEF text record delivered through onNewIntent then
 * posts a punch. An "uscita@" prefix makes it an exit punch and sends the rest as the tag content;
 * plain text gives an entry punch.
 */
package bt.TulipMSG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;

public class NfcTest extends TulipTestBase {

    /**
     * Builds the intent Android delivers for a discovered NDEF tag, holding one text record in
     * Italian.
     */
    private static Intent tag(String text) {
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[] {new NdefMessage(NdefRecord.createTextRecord("it", text))});
    }

    @Test
    public void tagReadOnThePunchScreenPunchesWithItsText() {
        // a device with NFC
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // Both the adapter and the package manager feature are set to report NFC.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        TulipMSG activity = launch();
        ((RadioButton) activity.findViewById(R.id.radioTimbraNFCTer)).setChecked(true);
        register(activity, NUMBER);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView1).getVisibility());

        activity.onNewIntent(tag("uscita@BADGE42"));
        ShadowLooper.idleMainLooper();
        activity.onNewIntent(tag("BADGE43"));
        ShadowLooper.idleMainLooper();

        assertEquals(2, punches().size());
        assertTrue(punches().get(0), punches().get(0).contains("<tipo>O</tipo>"));
        // The "uscita@" prefix is stripped from the content, and the punch is sent with
        // modalita_invio T.
        assertTrue(punches().get(0).contains("<nfc_content>BADGE42</nfc_content><modalita_invio>T</modalita_invio>"));
        assertTrue(punches().get(1).contains("<tipo>I</tipo>"));
        assertTrue(punches().get(1).contains("<nfc_content>BADGE43</nfc_content>"));
    }
}
