/*
 * Keeps the online account settings in SharedPreferences: the Supabase project URL and
 * publishable key, the saved session, the time of the last password login, and the remote ids of
 * activities deleted on this phone, which sync must not bring back.
 */
package sk.callelia.protokolpro;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

final class OnlineStore {
    private final SharedPreferences prefs;

    OnlineStore(Context context) {
        this.prefs = context.getSharedPreferences("online", Context.MODE_PRIVATE);
    }

    String projectUrl() {
        return SupabaseSyncLogic.storedOrDefault(prefs.getString("projectUrl", ""), SupabaseSyncLogic.DEFAULT_PROJECT_URL);
    }

    String publishableKey() {
        return SupabaseSyncLogic.storedOrDefault(prefs.getString("publishableKey", ""), SupabaseSyncLogic.DEFAULT_PUBLISHABLE_KEY);
    }

    void setProjectUrl(String url) { prefs.edit().putString("projectUrl", ProtokolLogic.safe(url)).apply(); }

    void setPublishableKey(String key) { prefs.edit().putString("publishableKey", ProtokolLogic.safe(key)).apply(); }

    /** The saved session, or null when neither token is stored. */
    SupabaseSyncLogic.Session loadSession() {
        SupabaseSyncLogic.Session session = new SupabaseSyncLogic.Session();
        session.accessToken = prefs.getString("accessToken", "");
        session.refreshToken = prefs.getString("refreshToken", "");
        if (session.accessToken.isEmpty() && session.refreshToken.isEmpty()) return null;
        session.expiresAtMillis = prefs.getLong("expiresAtMillis", 0L);
        session.userId = prefs.getString("userId", "");
        session.email = prefs.getString("email", "");
        return session;
    }

    void saveSession(SupabaseSyncLogic.Session session) {
        if (session == null) { clearSession(); return; }
        prefs.edit()
                .putString("accessToken", ProtokolLogic.safe(session.accessToken))
                .putString("refreshToken", ProtokolLogic.safe(session.refreshToken))
                .putLong("expiresAtMillis", session.expiresAtMillis)
                .putString("userId", ProtokolLogic.safe(session.userId))
                .putString("email", ProtokolLogic.safe(session.email))
                .apply();
    }

    /** Drops the session and the password-login time; a new login is needed. */
    void clearSession() {
        prefs.edit().remove("accessToken").remove("refreshToken").remove("expiresAtMillis")
                .remove("userId").remove("email").remove("passwordLoginAt").apply();
    }

    void markPasswordLogin(long millis) { prefs.edit().putLong("passwordLoginAt", millis).apply(); }

    long passwordLoginAt() { return prefs.getLong("passwordLoginAt", 0L); }

    Set<String> deletedRemoteIds() { return new HashSet<>(prefs.getStringSet("deletedRemoteIds", new HashSet<>())); }

    void addDeletedRemoteId(String remoteId) {
        if (ProtokolLogic.safe(remoteId).isEmpty()) return;
        Set<String> ids = deletedRemoteIds();
        ids.add(remoteId.trim());
        prefs.edit().putStringSet("deletedRemoteIds", ids).apply();
    }
}
