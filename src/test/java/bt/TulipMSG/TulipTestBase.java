/*
 * Shared fixture for the app's Robolectric tests. Before each test it copies stubs/data into a
 * temporary folder, starts TulipServer on that copy with a second folder for received punches, and
 * gives the device an Android ID and the runtime permissions the app uses. Helpers drive the UI by
 * clicking views and idling the main looper, and edit the per-number parameters the server reads
 * on each request. They read back the latest dialog message, table row counts and the punches the
 * server recorded. The server is stopped after each test.
 */
package bt.TulipMSG;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.database.Cursor;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import stubserver.TulipServer;

/** Starts the server stand-in on a copy of stubs/data and gives the device what a real one has. */
@RunWith(RobolectricTestRunner.class)
public abstract class TulipTestBase {

    /**
     * The registered device number; setParameter edits parameters.properties in its folder of the
     * data.
     */
    static final String NUMBER = "3471234567";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Per-test copy the server answers from; tests change files in it before or during a run.
     */
    File data;
    /**
     * Where the server appends punches.txt and writes received photos.
     */
    File record;
    /**
     * Replaced by pendingPunch, so stopServer always stops the instance currently running.
     */
    HttpServer server;

    @Before
    public void startServerAndDevice() throws IOException {
        data = folder.newFolder("data");
        record = folder.newFolder("record");
        // Files.walk lists each directory before its contents, so the target directory exists
        // before any file is copied into it. Try-with-resources closes the stream.
        try (Stream<Path> files = Files.walk(new File("stubs/data").toPath())) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = data.toPath().resolve(new File("stubs/data").toPath().relativize(p));
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to);
            }
        }
        server = TulipServer.start(data, record);
        Application app = RuntimeEnvironment.getApplication();
        // Every run sees the same device ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Granted up front, so the app's permission checks report them granted without any dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    TulipMSG launch() {
        // setup() takes the activity through create, start and resume; idling then runs the tasks
        // those steps posted before the test looks at the screen.
        TulipMSG activity = Robolectric.buildActivity(TulipMSG.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** On the registration screen: number typed, Salva. */
    static void register(TulipMSG activity, String number) {
        ((EditText) activity.findViewById(R.id.txtNroCell)).setText(number);
        click(activity, R.id.cmdSaveSettings);
    }

    TulipMSG registered() {
        TulipMSG activity = launch();
        register(activity, NUMBER);
        return activity;
    }

    /** Settings, Ricarica tabelle, Salva: back on the punch screen with the tables loaded. */
    static void reloadTables(TulipMSG activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_impostazioni);
        click(activity, R.id.cmdRicaricaTabelle);
        click(activity, R.id.cmdSaveSettings);
    }

    /**
     * direction is the view id of the in or out image; imgInvia then sends the punch.
     */
    static void punch(TulipMSG activity, int direction) {
        click(activity, direction);
        click(activity, R.id.imgInvia);
    }

    /** A punch made while the server can't be reached. */
    void pendingPunch(TulipMSG activity, int direction) throws IOException {
        // With the server stopped the send cannot connect, so the punch should stay pending. A new
        // server on the same folders can then take it when a timer resends it.
        server.stop(0);
        punch(activity, direction);
        server = TulipServer.start(data, record);
    }

    void setParameter(String name, String value) throws IOException {
        // Drops any earlier line starting with name= and appends the new one, keeping the other
        // lines in order. So se_obbligo_causale=N earlier in the file gives way to
        // se_obbligo_causale=Y at the end. The server reloads the file on each get_parameters.
        Path file = data.toPath().resolve(NUMBER + "/parameters.properties");
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.startsWith(name + "=")) lines.add(line);
        }
        lines.add(name + "=" + value);
        Files.write(file, lines, StandardCharsets.UTF_8);
    }

    static void click(TulipMSG activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        // Runs what the click posted, so its results are on screen when click returns.
        ShadowLooper.idleMainLooper();
    }

    static String lastMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // null when no dialog has been shown yet.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    static int count(TulipMSG activity, String table) {
        Cursor c = activity.AppDB.getQueryResult("SELECT COUNT(*) FROM " + table);
        // COUNT(*) always yields exactly one row, so moveToFirst needs no check.
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    List<String> punches() {
        File file = new File(record, "punches.txt");
        try {
            // No punches.txt means no punch was recorded, giving an empty list. A read error fails
            // the test.
            return file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
