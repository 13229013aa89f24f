/*
 * Tests punches kept as pending when they cannot be sent. A pending punch makes the next launch
 * offer to show them, and the menu can resend or delete them. The BTTimbrature list shows sent and
 * pending rows; its send button returns RESULT_OK so TulipMSG sends the pending ones, while
 * backing out sends nothing.
 */
package bt.TulipMSG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class PendingTest extends TulipTestBase {

    @Test
    public void openingWithPendingPunchesOffersToShowThem() throws Exception {
        // The first launch stores a pending punch; the second launch below finds it in the same
        // database.
        pendingPunch(registered(), R.id.imgIngresso);
        assertEquals("Impossibile inviare adesso. La timbratura è stata memorizzata come sospesa", lastMessage());
        TulipMSG activity = launch();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ci sono delle timbrature sospese", shadowOf(dialog).getMessage().toString());
        // The negative button opens the punch list as an activity started for a result.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(BTTimbrature.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void menuResendsThePendingPunches() throws Exception {
        TulipMSG activity = registered();
        pendingPunch(activity, R.id.imgIngresso);
        shadowOf(activity).clickMenuItem(R.id.menu_invio_sospese);

        assertEquals(1, punches().size());
        // Resent punches carry origine_timbratura S.
        assertTrue(punches().get(0).contains("<origine_timbratura>S</origine_timbratura>"));
        // After a successful resend no pending punches are left.
        assertEquals(0, activity.AppDB.getSospese());
    }

    @Test
    public void menuDeletesThePendingPunches() throws Exception {
        TulipMSG activity = registered();
        punch(activity, R.id.imgIngresso);
        // One punch is sent and one is pending; delete removes only the pending one, so one row
        // stays.
        pendingPunch(activity, R.id.imgUscita);
        shadowOf(activity).clickMenuItem(R.id.menu_del_sospese);

        assertEquals("Eliminate 1 timbrature sospese", lastMessage());
        assertEquals(1, count(activity, "timbratura"));
    }

    private static BTTimbrature punchList(TulipMSG activity, Intent[] started) {
        shadowOf(activity).clickMenuItem(R.id.menu_timbrature);
        started[0] = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The list activity is built from the started intent so that its result can be passed
        // back.
        return Robolectric.buildActivity(BTTimbrature.class, started[0]).setup().get();
    }

    @Test
    public void punchListShowsSentAndPendingAndSendsThePending() throws Exception {
        TulipMSG activity = registered();
        punch(activity, R.id.imgIngresso);
        pendingPunch(activity, R.id.imgUscita);
        Intent[] started = new Intent[1];
        BTTimbrature list = punchList(activity, started);

        ListAdapter rows = ((ListView) list.findViewById(R.id.lstTimbrature)).getAdapter();
        assertEquals(2, rows.getCount());
        // Newest first: the exit punch, made last and still pending, is row 0, and the earlier
        // entry punch shows as sent.
        assertTrue(rows.getItem(0).toString(), rows.getItem(0).toString().endsWith(" O sospesa"));
        assertTrue(rows.getItem(1).toString().endsWith(" I inviata"));

        list.findViewById(R.id.cmdInviaSospese).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // RESULT_OK with the same intent makes TulipMSG send the pending punch; the total of 2
        // includes the entry punch sent earlier.
        shadowOf(activity).receiveResult(started[0], Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals(2, punches().size());
        assertEquals(0, activity.AppDB.getSospese());
    }

    @Test
    public void backFromThePunchListSendsNothing() throws Exception {
        TulipMSG activity = registered();
        pendingPunch(activity, R.id.imgIngresso);
        Intent[] started = new Intent[1];
        BTTimbrature list = punchList(activity, started);

        list.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
        shadowOf(activity).receiveResult(started[0], Activity.RESULT_CANCELED, null);
        // RESULT_CANCELED leaves the punch pending and posts nothing.
        assertEquals(0, punches().size());
        assertEquals(1, activity.AppDB.getSospese());
    }
}
