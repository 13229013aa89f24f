/*
 * Starts TulipMSG the way a device does, with Robolectric as the host: the server stand-in (stubs/data,
 * punches recorded in target/stub-server), what a device has (ANDROID_ID, the permissions a user allows),
 * then the launcher activity. Prints the screen TulipMSG shows: its views and their texts.
 *   mvn -B test -Dlaunch=launch -Dtest=TulipLauncher
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bt.TulipMSG.TulipMSG;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.TulipServer;

@RunWith(RobolectricTestRunner.class)
public class TulipLauncher {

    @Test
    public void launch() throws Exception {
        HttpServer server = TulipServer.start(new File("stubs/data"), new File("target/stub-server"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
            TulipMSG activity = Robolectric.buildActivity(TulipMSG.class).setup().get();
            ShadowLooper.idleMainLooper();
            System.out.println("==== TulipMSG screen ====");
            print(activity.getWindow().getDecorView(), "");
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        } finally {
            server.stop(0);
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            try {
                line += " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                // a framework view without a name
            }
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            line += " \"" + text.getText() + "\"" + (text.getHint() != null ? " (" + text.getHint() + ")" : "");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
