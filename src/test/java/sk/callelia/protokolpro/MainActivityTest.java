/*
 * Robolectric tests that write jobs.json into the app's files directory, build MainActivity, and
 * then drive it by clicking buttons found by their text. They check the status line and the row
 * texts of the job list. click() clears the status, clicks, and idles the main looper until a
 * final answer appears, so background work is done before any assertion. The sync test starts a
 * stub HTTP server through reflection and also talks to it directly through http() to create, read
 * and change server rows. The PDF test runs the external pdftotext tool, so that tool must be on
 * the PATH.
 */
package sk.callelia.protokolpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drives the start screen as a user does: saved jobs, settings, login, sync, conflicts, PDF and delete. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Used both as the key typed into the settings and as the apikey header of every direct
     * request, and also as the bearer token of the test's own login call.
     */
    private static final String KEY = "sb_publishable_test_key_123456";

    // Android's HttpURLConnection sends PATCH; the JVM's refuses it, so TRACE's slot is given to PATCH.
    static {
        // The PATCH check keeps a second run of this block from overwriting another entry. Any
        // reflective failure stops class loading, so no test runs with PATCH refused.
        try {
            Field methods = HttpURLConnection.class.getDeclaredField("methods");
            methods.setAccessible(true);
            String[] names = (String[]) methods.get(null);
            if (!Arrays.asList(names).contains("PATCH")) names[Arrays.asList(names).indexOf("TRACE")] = "PATCH";
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Package-visible so ProtokolLogicTest reuses it. The title is derived from the number, so row
     * texts read, for example, "Z-1 · Inštalácia Z-1".
     */
    static ProtokolLogic.Job job(String number, String customer) {
        ProtokolLogic.Job job = new ProtokolLogic.Job();
        job.number = number;
        job.title = "Inštalácia " + number;
        job.customer = customer;
        return job;
    }

    /**
     * Overwrites jobs.json before the activity is built, so each test starts from exactly the
     * given jobs. With no arguments, the serialized empty list is stored. setup() runs the
     * activity through creation and resume.
     */
    private static MainActivity start(ProtokolLogic.Job... jobs) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "jobs.json");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(ProtokolLogic.serializeJobs(Arrays.asList(jobs)).getBytes(StandardCharsets.UTF_8));
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Depth-first search by exact button text, returning the first match in child order, or null.
     * A missing button therefore surfaces in click() as a NullPointerException.
     */
    private static Button find(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks a button of the screen, or of the index-th job row, and waits until the status text changes. */
    private static String click(MainActivity activity, String text, int row) throws Exception {
        // Children of the job list alternate: child 2*row holds the row text (see rowText) and
        // child 2*row+1 holds that row's buttons, so row 1's buttons are child 3. A negative row
        // searches the whole content view.
        View scope = row < 0 ? activity.findViewById(android.R.id.content) : activity.list.getChildAt(2 * row + 1);
        String before = activity.status.getText().toString();
        // Clearing first lets the loop notice a new answer even when it equals the previous text,
        // for example two syncs reporting the same message.
        activity.status.setText("");
        find(scope, text).performClick();
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String now = activity.status.getText().toString();
            // A text ending in "…" counts as a progress message, so waiting goes on. At most 400
            // rounds of 50 ms gives about 20 seconds.
            if (!now.isEmpty() && !now.endsWith("…")) return now;
            Thread.sleep(50);
        }
        throw new AssertionError("no answer after " + text + " (before: " + before + ")");
    }

    private static String rowText(MainActivity activity, int row) {
        return ((TextView) activity.list.getChildAt(2 * row)).getText().toString();
    }

    @Test
    public void startShowsSavedJobs() throws Exception {
        MainActivity activity = start(job("Z-1", "Ján Novák"), job("Z-2", "Eva Malá"));
        // A row shows number · title, then the customer, then the status label with the sync
        // state, on three lines.
        assertEquals("Z-1 · Inštalácia Z-1\nJán Novák\nNová · čaká na odoslanie", rowText(activity, 0));
        assertTrue(rowText(activity, 1).startsWith("Z-2 · "));
    }

    @Test
    public void deletedJobStaysDeletedAfterRestartAndIsTombstoned() throws Exception {
        ProtokolLogic.Job online = job("Z-1", "Ján Novák");
        online.remoteId = "remote-1";
        MainActivity activity = start(online, job("Z-2", "Eva Malá"));
        // Z-1 has a remoteId, so deleting it must record that id for removal on the server as
        // well.
        assertEquals("Zákazka Z-1 vymazaná.", click(activity, "Vymazať", 0));
        assertTrue(activity.onlineStore.deletedRemoteIds().contains("remote-1"));
        // A fresh activity reads storage again, which proves the deletion was saved and not only
        // removed from memory.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1, restarted.jobs.size());
        assertTrue(rowText(restarted, 0).startsWith("Z-2 · "));
        click(restarted, "Vymazať", 0);
        // Once the last job is deleted, the first list child is a placeholder text instead of a
        // job row.
        assertEquals("Žiadne zákazky.", rowText(Robolectric.buildActivity(MainActivity.class).setup().get(), 0));
    }

    @Test
    public void wrongInputShowsItsErrorAndChangesNothing() throws Exception {
        MainActivity activity = start(job("Z-1", "Ján Novák"));
        String savedUrl = activity.onlineStore.projectUrl();
        // A non-HTTP scheme must be refused, and the stored project URL must stay as it was.
        activity.urlField.setText("ftp://example.sk");
        activity.keyField.setText(KEY);
        String error = click(activity, "Uložiť nastavenia", -1);
        assertFalse(error.equals("Nastavenia uložené."));
        assertEquals(savedUrl, activity.onlineStore.projectUrl());

        activity.emailField.setText("t@x.sk");
        assertEquals("Zadaj heslo.", click(activity, "Prihlásiť", -1));
        assertEquals(null, activity.onlineStore.loadSession());
        // Without a session, sync reports an expired login and leaves the job unsynced ("dirty").
        assertEquals("Prihlásenie heslom vypršalo. Prihlás sa znova.", click(activity, "Synchronizovať", -1));
        assertEquals("dirty", activity.jobs.get(0).syncState);
    }

    @Test
    public void exportsPdfOfStartedJobOnly() throws Exception {
        ProtokolLogic.Job started = job("Z-7", "Peter Horák");
        // Started an hour ago, so the PDF may be exported; Z-8 is never started.
        started.startedAt = System.currentTimeMillis() - 3_600_000L;
        started.photos.add(new ProtokolLogic.Photo("p.png", "Po práci"));
        started.measurements.put("Útlm trasy\nkoniec 1550 nm", "-18,5 dBm");
        started.measurements.put("Druhé meranie", "OK");
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // The PNG is written under files/photos with the name the Photo refers to, so the PDF
        // embeds it instead of the "Fotografia sa nedá načítať" fallback.
        File photos = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photos");
        photos.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(photos, "p.png"))) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity activity = start(started, job("Z-8", "Eva Malá"));
        String saved = click(activity, "PDF", 0);
        assertTrue(saved, saved.startsWith("PDF uložené: "));
        // The path follows the 13-character prefix "PDF uložené: ". The "-" argument sends the
        // text to stdout.
        Process process = new ProcessBuilder("pdftotext", saved.substring(13), "-").start();
        String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is read before waitFor() so a full pipe cannot stall the process.
        assertEquals(0, process.waitFor());
        assertTrue(text, text.contains("Z-7") && text.contains("Peter Horák") && text.contains("1. Po práci"));
        assertFalse(text, text.contains("Fotografia sa nedá načítať"));
        // A label of two lines keeps its second line above the next row.
        process = new ProcessBuilder("pdftotext", "-bbox", saved.substring(13), "-").start();
        String boxes = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The bottom of the label's second line ("koniec") must not lie below the top of the next
        // row's label ("Druhé").
        assertTrue(boxes, wordY(boxes, "koniec", "yMax") <= wordY(boxes, "Druhé", "yMin"));
        assertTrue(click(activity, "PDF", 1).startsWith("Najprv zahájte aktivitu."));
    }

    /**
     * Matches the first tag whose text is exactly the word and reads its edge attribute. [^>]*
     * keeps the attribute within that same tag. Fails the test if the word is absent.
     */
    private static double wordY(String boxes, String word, String edge) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(edge + "=\"([0-9.]+)\"[^>]*>" + word + "<").matcher(boxes);
        assertTrue(word, m.find());
        return Double.parseDouble(m.group(1));
    }

    /**
     * An empty body skips the output stream, so a GET sends no body. An error status makes
     * getInputStream() throw, which fails the test.
     */
    private static String http(String method, String url, String token, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("apikey", KEY);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Prefer", "return=representation");
        if (!body.isEmpty()) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void logsInSyncsBothWaysResolvesConflictAndLogsOut() throws Exception {
        // Port 0 lets the system pick a free port. The string array lists "email:password"
        // accounts the stub accepts.
        HttpServer server = (HttpServer) Class.forName("SupabaseStubServer").getMethod("start", int.class, String[].class)
                .invoke(null, 0, new String[]{"t@x.sk:tajne"});
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            MainActivity activity = start(job("Z-1", "Ján Novák"));
            activity.urlField.setText(base);
            activity.keyField.setText(KEY);
            assertEquals("Nastavenia uložené.", click(activity, "Uložiť nastavenia", -1));
            activity.emailField.setText("t@x.sk");
            // A wrong password must fail and leave no saved session.
            activity.passwordField.setText("zle");
            assertTrue(click(activity, "Prihlásiť", -1).startsWith("Prihlásenie zlyhalo"));
            assertEquals(null, activity.onlineStore.loadSession());
            activity.passwordField.setText("tajne");
            assertEquals("Prihlásený: t@x.sk", click(activity, "Prihlásiť", -1));

            // The test logs in separately to get its own token, then inserts S-9, which exists
            // only on the server.
            Map<?, ?> auth = (Map<?, ?>) ProtokolLogic.parseJsonValue(http("POST", base + "/auth/v1/token?grant_type=password",
                    KEY, "{\"email\":\"t@x.sk\",\"password\":\"tajne\"}"));
            String token = (String) auth.get("access_token");
            http("POST", base + "/rest/v1/activities", token,
                    "{\"number\":\"S-9\",\"title\":\"Porucha\",\"customer\":\"Server Zákazník\",\"status\":\"new\"}");

            // One sync pushes Z-1 and pulls S-9, giving two local jobs with Z-1 first, and Z-1
            // gets a remoteId.
            assertTrue(click(activity, "Synchronizovať", -1).startsWith("Synchronizácia hotová"));
            assertEquals(2, activity.jobs.size());
            assertEquals("synced", activity.jobs.get(0).syncState);
            assertEquals("Server Zákazník", activity.jobs.get(1).customer);
            String remoteId = activity.jobs.get(0).remoteId;
            assertTrue(http("GET", base + "/rest/v1/activities?id=eq." + remoteId, token, "").contains("Ján Novák"));

            // The server row and the local copy both change after the last sync, which the app
            // must mark as a conflict. The local flags are set directly, as an edit would set
            // them.
            http("PATCH", base + "/rest/v1/activities?id=eq." + remoteId, token, "{\"title\":\"Zmena zo servera\"}");
            activity.jobs.get(0).title = "Zmena v telefóne";
            activity.jobs.get(0).dirty = true;
            activity.jobs.get(0).workflowDirty = true;
            click(activity, "Synchronizovať", -1);
            assertEquals("conflict", activity.jobs.get(0).syncState);
            assertTrue(rowText(activity, 0).endsWith("konflikt"));
            assertEquals("Ponechaná verzia zo servera.", click(activity, "Ponechať server", 0));
            assertEquals("Zmena zo servera", activity.jobs.get(0).title);
            assertEquals("synced", activity.jobs.get(0).syncState);

            // Revoking the app's own token on the server makes the next sync report an expired
            // session. The test then logs in again so that logout has a session to clear.
            http("POST", base + "/auth/v1/logout", activity.onlineStore.loadSession().accessToken, "{}");
            assertEquals("Relácia vypršala. Prihlás sa znova.", click(activity, "Synchronizovať", -1));
            activity.passwordField.setText("tajne");
            click(activity, "Prihlásiť", -1);
            assertEquals("Odhlásený.", click(activity, "Odhlásiť", -1));
            assertEquals(null, activity.onlineStore.loadSession());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }
}
