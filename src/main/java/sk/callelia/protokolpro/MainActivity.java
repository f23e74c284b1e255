/*
 * The start screen, built in code: the job list with PDF export, delete and conflict choices, the
 * online account (project URL, publishable key, login, logout) and sync. Network calls run on a
 * background thread; every change to the list is saved through Store.
 */
package sk.callelia.protokolpro;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one in-memory job list that every action edits; each action that changes it then writes
 * the whole list through saveJobs and rebuilds the rows with showJobs. The jobs field is read and
 * assigned only on the main thread: background work gets a copy and hands its result back through
 * runOnUiThread.
 */
public class MainActivity extends Activity {
    Store store;
    OnlineStore onlineStore;
    List<ProtokolLogic.Job> jobs = new ArrayList<>();
    TextView status;
    EditText urlField, keyField, emailField, passwordField;
    LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new Store(this);
        onlineStore = new OnlineStore(this);
        // The list is loaded before any view exists; showJobs at the end of onCreate needs both
        // this list and the list container, so it has to stay the last step.
        jobs = store.load();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);
        status = new TextView(this);
        root.addView(status);
        urlField = field(root, "Supabase Project URL", InputType.TYPE_TEXT_VARIATION_URI);
        urlField.setText(onlineStore.projectUrl());
        keyField = field(root, "Publishable key", InputType.TYPE_CLASS_TEXT);
        keyField.setText(onlineStore.publishableKey());
        // Settings reach OnlineStore only through this button, after validation; typing in the two
        // fields alone changes nothing that is stored.
        button(root, "Uložiť nastavenia", v -> saveSettings());
        emailField = field(root, "E-mail", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        passwordField = field(root, "Heslo", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button(root, "Prihlásiť", v -> login());
        button(root, "Odhlásiť", v -> logout());
        button(root, "Synchronizovať", v -> sync());
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        showJobs();
    }

    /**
     * Adds the edit box to the parent at once, so fields appear on screen in the order of the
     * calls.
     */
    private EditText field(LinearLayout parent, String hint, int type) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setInputType(type);
        parent.addView(edit);
        return edit;
    }

    private Button button(LinearLayout parent, String text, View.OnClickListener action) {
        Button b = new Button(this);
        b.setText(text);
        b.setOnClickListener(action);
        parent.addView(b);
        return b;
    }

    /**
     * Rebuilds every row from scratch on each call. Each button's lambda keeps the Job object it
     * was built for, so a row is tied to that instance rather than to its position in the list.
     */
    void showJobs() {
        list.removeAllViews();
        if (jobs.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("Žiadne zákazky.");
            list.addView(empty);
        }
        for (ProtokolLogic.Job job : jobs) {
            TextView row = new TextView(this);
            row.setText(job.number + " · " + job.title + "\n" + job.customer + "\n"
                    + ProtokolLogic.statusLabel(job) + " · " + syncLabel(job.syncState));
            list.addView(row);
            LinearLayout actions = new LinearLayout(this);
            button(actions, "PDF", v -> exportPdf(job));
            button(actions, "Vymazať", v -> delete(job));
            // The two resolve buttons appear only while syncState is exactly "conflict".
            if ("conflict".equals(job.syncState)) {
                button(actions, "Ponechať server", v -> resolve(job, true));
                button(actions, "Ponechať moje", v -> resolve(job, false));
            }
            list.addView(actions);
        }
    }

    /**
     * Any other value, including the default "dirty", null or an unknown state, shows as waiting
     * to be sent.
     */
    private static String syncLabel(String syncState) {
        if ("synced".equals(syncState)) return "synchronizovaná";
        if ("conflict".equals(syncState)) return "konflikt";
        return "čaká na odoslanie";
    }

    /**
     * Writes the whole list at once. On IOException the error stays in the status line and false
     * is returned, so callers skip their own success message that would otherwise overwrite it.
     */
    private boolean saveJobs() {
        try {
            store.save(jobs);
            return true;
        } catch (IOException e) {
            status.setText("Uloženie zlyhalo: " + e.getMessage());
            return false;
        }
    }

    /** Checks URL and key the way SupabaseClient does; bad values are shown and not saved. */
    void saveSettings() {
        String url = urlField.getText().toString(), key = keyField.getText().toString();
        try {
            // The normalized URL returned here is not used; both checks serve only to throw
            // IllegalArgumentException, and the text is stored as typed, trimmed by OnlineStore.
            SupabaseSyncLogic.normalizeProjectUrl(url);
            SupabaseSyncLogic.validatePublishableKey(key);
        } catch (IllegalArgumentException e) {
            status.setText(e.getMessage());
            return;
        }
        onlineStore.setProjectUrl(url);
        onlineStore.setPublishableKey(key);
        status.setText("Nastavenia uložené.");
    }

    /**
     * Shows the message and returns null when the stored settings are rejected; every caller
     * returns at once on null.
     */
    private SupabaseClient client() {
        try {
            return new SupabaseClient(onlineStore);
        } catch (IllegalArgumentException e) {
            status.setText(e.getMessage());
            return null;
        }
    }

    void login() {
        SupabaseClient client = client();
        if (client == null) return;
        String email = emailField.getText().toString(), password = passwordField.getText().toString();
        status.setText("Prihlasujem…");
        // A failed login is reported by background; the password field is cleared only on success,
        // inside the part that runs on the UI thread.
        background(() -> {
            SupabaseSyncLogic.Session session = client.login(email, password);
            runOnUiThread(() -> {
                passwordField.setText("");
                status.setText("Prihlásený: " + session.email);
            });
        });
    }

    void logout() {
        SupabaseClient client = client();
        if (client == null) return;
        background(() -> {
            client.logout();
            runOnUiThread(() -> status.setText("Odhlásený."));
        });
    }

    /** Runs only within the password-login window; the result replaces and saves the list. */
    void sync() {
        // passwordLoginAt is 0 before the first login and after clearSession, so this check runs
        // before any client is built or thread started.
        if (!SupabaseSyncLogic.isPasswordLoginValid(
                SupabaseSyncLogic.passwordLoginValidUntil(onlineStore.passwordLoginAt()), System.currentTimeMillis())) {
            status.setText("Prihlásenie heslom vypršalo. Prihlás sa znova.");
            return;
        }
        SupabaseClient client = client();
        if (client == null) return;
        // Copies the list, not the jobs in it, so the background thread iterates a list that UI
        // actions such as delete cannot change under it; the Job objects themselves are still
        // shared.
        List<ProtokolLogic.Job> snapshot = new ArrayList<>(jobs);
        status.setText("Synchronizujem…");
        background(() -> {
            SupabaseClient.SyncResult result = client.sync(snapshot, store);
            runOnUiThread(() -> {
                // The list is swapped for the result before saving. If saving fails, the save
                // error stays shown and the rows are not rebuilt until the next showJobs.
                jobs = result.jobs;
                if (!saveJobs()) return;
                StringBuilder text = new StringBuilder(result.summary());
                for (String warning : result.warnings) text.append('\n').append(warning);
                status.setText(text.toString());
                showJobs();
            });
        });
    }

    void resolve(ProtokolLogic.Job job, boolean keepRemote) {
        // Job does not override equals, so indexOf looks for this exact object; a job from a row
        // drawn before a sync replaced the list gives -1 and nothing changes.
        int idx = jobs.indexOf(job);
        if (idx < 0) return;
        jobs.set(idx, SupabaseSyncLogic.resolveConflict(job, keepRemote, System.currentTimeMillis()));
        if (saveJobs()) status.setText(keepRemote ? "Ponechaná verzia zo servera." : "Ponechaná verzia z telefónu.");
        // Rows are rebuilt even when saving failed, so the screen matches the list in memory.
        showJobs();
    }

    void exportPdf(ProtokolLogic.Job job) {
        try {
            File pdf = PdfExporter.export(store, job);
            // The list is saved after the export and the path is shown only when that save
            // succeeds; a failed export shows its own message instead.
            if (saveJobs()) status.setText("PDF uložené: " + pdf.getAbsolutePath());
        } catch (IOException e) {
            status.setText(e.getMessage());
        }
    }

    void delete(ProtokolLogic.Job job) {
        // Files are removed before the list is saved and stay removed even when the save fails.
        store.deleteJobFiles(job);
        jobs.remove(job);
        // Only jobs with a non-blank remote id are added to OnlineStore's deleted set.
        if (!ProtokolLogic.safe(job.remoteId).isEmpty()) onlineStore.addDeletedRemoteId(job.remoteId);
        if (saveJobs()) status.setText("Zákazka " + job.number + " vymazaná.");
        showJobs();
    }

    /**
     * Unlike Runnable, lets the lambdas throw checked exceptions, which background catches.
     */
    private interface Work { void run() throws Exception; }

    /** Runs network work off the main thread; a 401 asks for a new login, other errors show their text. */
    private void background(Work work) {
        // Starts a new thread for each call with no queue, so repeated taps run their work in
        // parallel. Every status update goes back through runOnUiThread because views may be
        // changed only on the main thread.
        new Thread(() -> {
            try {
                work.run();
            } catch (SupabaseClient.SyncException e) {
                // A SyncException with status 401 is shown as an expired session; any other status
                // or exception shows its own message text.
                runOnUiThread(() -> status.setText(e.status == 401 ? "Relácia vypršala. Prihlás sa znova." : e.getMessage()));
            } catch (Exception e) {
                runOnUiThread(() -> status.setText(e.getMessage()));
            }
        }).start();
    }
}
