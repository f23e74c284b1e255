/*
 * Converts activities (ProtokolLogic.Job) and their call, device and photo rows to and from the
 * JSON bodies exchanged with a Supabase backend. It also validates the project URL, the
 * publishable key and the auth responses used to reach that backend. On the way out,
 * uploadBlockReason and shouldUploadActivity decide whether a job may be sent, activityToJson
 * builds either a workflow-only patch or a full row depending on whether the job has been started,
 * and markActivityUploaded resets the sync flags afterwards. On the way in, the parse methods turn
 * response bodies into jobs or side records, and mergeRemote, mergeRemoteCalls and
 * mergeRemoteDevices fold them into the local list, flagging conflicts that resolveConflict
 * settles later. The shared state is the dirty, workflowDirty, contentDirty, signatureDirty and
 * syncState fields on each job, which these steps read and rewrite; the methods themselves are
 * static and keep no state.
 */
package sk.callelia.protokolpro;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class SupabaseSyncLogic {
    static final String DEFAULT_PROJECT_URL = "https://supabase-project.example";
    static final String DEFAULT_PUBLISHABLE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY";
    static final String BUCKET = "protokolpro-private";
    /**
     * Eight hours in milliseconds: 8 × 60 × 60 × 1000 = 28,800,000.
     */
    static final long PASSWORD_LOGIN_VALIDITY_MILLIS = 8L * 60L * 60L * 1000L;

    /**
     * Private constructor, so the class is used only through its static members.
     */
    private SupabaseSyncLogic() {
    }

    /**
     * Expiry for a password login; for example, a login at 1,000 ms stays valid until 28,801,000
     * ms.
     */
    static long passwordLoginValidUntil(long loginAtMillis) {
        return loginAtMillis + PASSWORD_LOGIN_VALIDITY_MILLIS;
    }

    /**
     * The comparison is strict, so at the exact expiry millisecond the login already counts as
     * expired.
     */
    static boolean isPasswordLoginValid(long validUntilMillis, long nowMillis) {
        return validUntilMillis > nowMillis;
    }

    /**
     * Returns the stored value as normalized by ProtokolLogic.safe, or the fallback when that
     * result is empty; the fallback itself is returned without normalization.
     */
    static String storedOrDefault(String stored, String fallback) {
        String value = ProtokolLogic.safe(stored);
        return value.isEmpty() ? fallback : value;
    }

    static String normalizeProjectUrl(String value) {
        String base = ProtokolLogic.safe(value);
        if (base.isEmpty()) throw new IllegalArgumentException("Vyplň Supabase Project URL.");
        final URI uri;
        // A parse failure of any kind becomes the same IllegalArgumentException, so callers handle
        // a single exception type for every bad input.
        try { uri = new URI(base); }
        catch (Exception e) { throw new IllegalArgumentException("Supabase Project URL nie je platná, napríklad https://projekt.supabase.co."); }
        // Scheme and host are lower-cased with Locale.ROOT so the comparisons below do not depend
        // on the device locale; a missing part becomes an empty string rather than null.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        boolean debugLocal = "http".equals(scheme)
                && ("localhost".equals(host) || "127.0.0.1".equals(host) || "10.0.2.2".equals(host));
        if (!"https".equals(scheme) && !debugLocal) {
            throw new IllegalArgumentException("Supabase Project URL musí používať HTTPS.");
        }
        // The host may contain only lower-case ASCII letters, digits, dots and hyphens, with no
        // leading, trailing or doubled dot. An authority that URI cannot read as a host leaves
        // getHost null, and that case also fails here through the empty check.
        if (host.isEmpty() || !host.matches("[a-z0-9.-]+") || host.startsWith(".")
                || host.endsWith(".") || host.contains("..")) {
            throw new IllegalArgumentException("Supabase Project URL nemá platnú doménu.");
        }
        // User info, a query or a fragment is refused instead of being stripped silently, because
        // the returned base URL is rebuilt from scheme, host and port alone.
        if (uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null) {
            throw new IllegalArgumentException("Supabase Project URL nesmie obsahovať prihlasovacie údaje, parametre ani fragment.");
        }
        String path = uri.getPath() == null ? "" : uri.getPath();
        // An empty path or a single slash is allowed; any longer path, such as /auth/v1, means an
        // endpoint was pasted instead of the base URL.
        if (!path.isEmpty() && !"/".equals(path)) {
            throw new IllegalArgumentException("Zadaj len základnú Project URL bez /auth, /rest alebo inej cesty.");
        }
        // getPort returns -1 when no port is given; that value passes this check and the port is
        // then left out of the result.
        int port = uri.getPort();
        if (port < -1 || port == 0 || port > 65535) {
            throw new IllegalArgumentException("Supabase Project URL má neplatný port.");
        }
        return scheme + "://" + host + (port > 0 ? ":" + port : "");
    }

    /**
     * Checks that the value looks like a client-side anon/publishable key and returns it as
     * normalized by ProtokolLogic.safe. Every failure throws IllegalArgumentException with a
     * user-facing message.
     */
    static String validatePublishableKey(String value) {
        String key = ProtokolLogic.safe(value);
        if (key.isEmpty()) throw new IllegalArgumentException("Vyplň Supabase anon/publishable key.");
        // Values shorter than 20 characters, or containing any whitespace, are rejected before the
        // content checks run.
        if (key.length() < 20 || key.matches(".*\\s.*")) throw new IllegalArgumentException("Supabase anon/publishable key vyzerá neplatne.");
        String lower = key.toLowerCase(Locale.ROOT);
        // Keys with the sb_secret_ prefix, or containing service_role anywhere, are refused; both
        // checks ignore case.
        if (lower.startsWith("sb_secret_") || lower.contains("service_role")) {
            throw new IllegalArgumentException("Nikdy nezadávaj service_role/secret key do Android aplikácie. Použi len anon/publishable key.");
        }
        // A split limit of -1 keeps empty segments, so any three-part dotted value is checked as a
        // JWT even when one part is empty. Values of any other shape skip the payload check.
        String[] jwt = key.split("\\.", -1);
        if (jwt.length == 3) {
            try {
                // The middle segment is base64url-decoded. An invalid character makes the decoder
                // throw IllegalArgumentException, and the catch below turns that into the generic
                // invalid-key error.
                byte[] decoded = Base64.getUrlDecoder().decode(jwt[1]);
                // Spaces are removed so that both "role": "service_role" and "role":"service_role"
                // match the literal below.
                String payload = new String(decoded, StandardCharsets.UTF_8).replace(" ", "");
                if (payload.contains("\"role\":\"service_role\"")) {
                    throw new IllegalArgumentException("Toto je service_role key. Do aplikácie patrí len anon/publishable key.");
                }
            } catch (IllegalArgumentException e) {
                // The service_role error thrown inside the try is itself an
                // IllegalArgumentException and lands here. A check on its message rethrows it
                // unchanged, while decoding errors are replaced by the generic message.
                if (e.getMessage() != null && e.getMessage().contains("service_role")) throw e;
                throw new IllegalArgumentException("Supabase anon/publishable key vyzerá neplatne.");
            }
        }
        return key;
    }

    /**
     * A refresh is due when the expiry is unknown (0 or negative) or falls within the next 60
     * seconds. For example, with now = 100,000, an expiry of 160,000 gives true and an expiry of
     * 160,001 gives false.
     */
    static boolean tokenNeedsRefresh(long expiresAtMillis, long nowMillis) {
        return expiresAtMillis <= 0L || expiresAtMillis <= nowMillis + 60_000L;
    }

    /**
     * Builds a Session from an auth JSON response. A body that is not an object, or one without an
     * access_token, throws; a missing refresh token, expiry or user leaves the Session defaults in
     * place.
     */
    static Session parseAuthResponse(String responseBody, long nowMillis) {
        Object parsed = ProtokolLogic.parseJsonValue(responseBody);
        if (!(parsed instanceof Map)) throw new IllegalArgumentException("Supabase Auth vrátil neplatnú odpoveď.");
        Map<?, ?> map = (Map<?, ?>) parsed;
        Session session = new Session();
        session.accessToken = stringValue(map, "access_token", "");
        session.refreshToken = stringValue(map, "refresh_token", "");
        if (session.accessToken.isEmpty()) throw new IllegalArgumentException("Supabase Auth nevrátil access token.");
        long expiresAt = longValue(map, "expires_at", 0L);
        long expiresIn = longValue(map, "expires_in", 0L);
        // expires_at is read as seconds when it is below 10,000,000,000 and as milliseconds
        // otherwise, so 1,700,000,000 becomes 1,700,000,000,000 ms. Without it, expires_in is
        // added to nowMillis, so 3600 gives now + 3,600,000. If neither value is positive,
        // expiresAtMillis stays 0, which tokenNeedsRefresh treats as expired.
        if (expiresAt > 0L) session.expiresAtMillis = expiresAt < 10_000_000_000L ? expiresAt * 1000L : expiresAt;
        else if (expiresIn > 0L) session.expiresAtMillis = nowMillis + expiresIn * 1000L;
        // User id and email come only from a nested user object; a user value of any other shape
        // is ignored.
        Object user = map.get("user");
        if (user instanceof Map) {
            session.userId = stringValue((Map<?, ?>) user, "id", "");
            session.email = stringValue((Map<?, ?>) user, "email", "");
        }
        return session;
    }

    /**
     * Maps the local type label to its remote code. Any other label, including the FTTH label,
     * falls through to ftth.
     */
    static String remoteType(String local) {
        if ("xDSL / meď".equals(local)) return "xdsl";
        if ("BTS / RAN".equals(local)) return "ran";
        if ("Elektro / údržba".equals(local)) return "electro";
        return "ftth";
    }

    /**
     * Inverse of remoteType. It accepts the remote code in any case or the exact local label, and
     * also the extra codes bts and elektro. Anything else, including null, becomes the FTTH label,
     * so a job never ends up with an unknown type.
     */
    static String localType(String remote) {
        String r = ProtokolLogic.safe(remote).toLowerCase(Locale.ROOT);
        if ("xdsl".equals(r) || "xDSL / meď".equals(remote)) return "xDSL / meď";
        if ("ran".equals(r) || "bts".equals(r) || "BTS / RAN".equals(remote)) return "BTS / RAN";
        if ("electro".equals(r) || "elektro".equals(r) || "Elektro / údržba".equals(remote)) return "Elektro / údržba";
        return "FTTH / optika";
    }

    /**
     * Maps a local status label to its remote code; unrecognised labels, including Nová, map to
     * new.
     */
    static String remoteStatus(String local) {
        if ("Rozpracovaná".equals(local)) return "in_progress";
        if ("Odložená".equals(local)) return "postponed";
        if ("Preplánovaná".equals(local)) return "rescheduled";
        if ("Dokončená".equals(local)) return "done";
        if ("Podpísaná".equals(local)) return "signed";
        if ("Odmietnutá".equals(local)) return "rejected";
        if ("Stornovaná".equals(local)) return "cancelled";
        return "new";
    }

    /**
     * Accepts remote codes in any case, a few synonyms (active, deferred, completed, canceled,
     * storno) and the local labels themselves, so passing a status that is already local is
     * harmless. Anything unrecognised becomes Nová.
     */
    static String localStatus(String remote) {
        String r = ProtokolLogic.safe(remote).toLowerCase(Locale.ROOT);
        if ("in_progress".equals(r) || "active".equals(r) || "Rozpracovaná".equals(remote)) return "Rozpracovaná";
        if ("postponed".equals(r) || "deferred".equals(r) || "Odložená".equals(remote)) return "Odložená";
        if ("rescheduled".equals(r) || "Preplánovaná".equals(remote)) return "Preplánovaná";
        if ("done".equals(r) || "completed".equals(r) || "Dokončená".equals(remote)) return "Dokončená";
        if ("signed".equals(r) || "Podpísaná".equals(remote)) return "Podpísaná";
        if ("rejected".equals(r) || "Odmietnutá".equals(remote)) return "Odmietnutá";
        if ("cancelled".equals(r) || "canceled".equals(r) || "storno".equals(r) || "Stornovaná".equals(remote)) return "Stornovaná";
        return "Nová";
    }

    /**
     * The label first goes through ProtokolLogic.validPriority; anything that is not Nízka, Vysoká
     * or Urgentná is then sent as normal.
     */
    static String remotePriority(String local) {
        String p = ProtokolLogic.validPriority(local);
        if ("Nízka".equals(p)) return "low";
        if ("Vysoká".equals(p)) return "high";
        if ("Urgentná".equals(p)) return "urgent";
        return "normal";
    }

    /**
     * Unknown or missing remote priorities become Bežná.
     */
    static String localPriority(String remote) {
        String r = ProtokolLogic.safe(remote).toLowerCase(Locale.ROOT);
        if ("low".equals(r) || "Nízka".equals(remote)) return "Nízka";
        if ("high".equals(r) || "Vysoká".equals(remote)) return "Vysoká";
        if ("urgent".equals(r) || "Urgentná".equals(remote)) return "Urgentná";
        return "Bežná";
    }

    /**
     * Zero or negative millis mean unset and yield null, which appendNullableString writes as JSON
     * null. Any positive value becomes an ISO-8601 instant string ending in Z.
     */
    static String isoOrNull(long millis) {
        return millis > 0L ? Instant.ofEpochMilli(millis).toString() : null;
    }

    /**
     * Reads a timestamp from a parsed JSON value and returns epoch millis. Anything missing,
     * unparseable or not positive gives 0.
     */
    static long parseIsoMillis(Object value) {
        if (value == null) return 0L;
        if (value instanceof Number) {
            long n = ((Number) value).longValue();
            // Numbers use the same seconds-versus-millis cut as parseAuthResponse: 1,700,000,000
            // is multiplied by 1000, 1,700,000,000,000 is kept as it is, and negative values clamp
            // to 0.
            return n > 0L && n < 10_000_000_000L ? n * 1000L : Math.max(0L, n);
        }
        String s = ProtokolLogic.safe(String.valueOf(value));
        // A literal "null" string, in any case, counts as unset.
        if (s.isEmpty() || "null".equalsIgnoreCase(s)) return 0L;
        // Instant.parse is tried first, then OffsetDateTime.parse for strings with an explicit
        // offset. If both fail, the value counts as unset instead of raising an error.
        try { return Instant.parse(s).toEpochMilli(); } catch (Exception ignored) {}
        try { return OffsetDateTime.parse(s).toInstant().toEpochMilli(); } catch (Exception ignored) {}
        return 0L;
    }

    /**
     * True when any photo has a local file but is not yet marked uploaded. Photos without a file
     * are ignored, and a null job has nothing pending.
     */
    static boolean hasPendingPhotoUpload(ProtokolLogic.Job job) {
        if (job == null) return false;
        for (ProtokolLogic.Photo photo : job.photos) {
            if (!photo.uploaded && !ProtokolLogic.safe(photo.file).isEmpty()) return true;
        }
        return false;
    }

    /**
     * True as soon as the job holds any data recorded while doing the work: text fields, positive
     * amounts, photos, a signature, devices, pending deletions, the return form, or reopen or
     * pause data.
     */
    static boolean hasExecutionContent(ProtokolLogic.Job job) {
        if (job == null) return false;
        if (!ProtokolLogic.safe(job.work).isEmpty()
                || !ProtokolLogic.safe(job.result).isEmpty()
                || !ProtokolLogic.safe(job.notes).isEmpty()
                || !ProtokolLogic.safe(job.material).isEmpty()
                || job.laborMinutes > 0
                || job.travelKm > 0
                || job.materialCostEur > 0
                || !job.photos.isEmpty()
                || !ProtokolLogic.safe(job.signatureFile).isEmpty()
                || !ProtokolLogic.safe(job.signaturePath).isEmpty()
                || job.signatureDirty
                || !job.deletedPhotoStoragePaths.isEmpty()
                || !job.devices.isEmpty()
                || !job.deletedDeviceClientIds.isEmpty()
                || !ProtokolLogic.safe(job.returnResult).isEmpty()
                || !ProtokolLogic.safe(job.returnComment).isEmpty()
                || job.returnCompletedAt > 0L
                || job.reopenedAt > 0L
                || !job.pauseHistory.isEmpty()
                || job.pauseTotalMinutes > 0
                || job.pauseStartedAt > 0L) {
            return true;
        }
        // Measurements and checklist items are checked last. They count only when a value survives
        // normalization or is an answered checklist state, so empty template entries are not
        // treated as content.
        for (String v : job.measurements.values()) {
            if (!ProtokolLogic.normalizeMeasurementValue(v).isEmpty()) return true;
        }
        for (String v : job.checklist.values()) {
            if (ProtokolLogic.isChecklistAnswered(v)) return true;
        }
        return false;
    }

    /**
     * Applies only to jobs that are not started (see isWorkflowOnlyUpload), whose uploads leave
     * execution content out. Reports whether such content is waiting locally and is therefore
     * being held back.
     */
    static boolean hasWithheldContentSync(ProtokolLogic.Job job) {
        if (!isWorkflowOnlyUpload(job)) return false;
        // A pending signature, photo upload, photo deletion or device sync always counts.
        if (job.signatureDirty || hasPendingPhotoUpload(job)
                || !job.deletedPhotoStoragePaths.isEmpty()
                || ProtokolLogic.pendingDeviceSyncCount(job) > 0) return true;
        // A set contentDirty flag counts only when the job already has a remote id or actually
        // holds execution content. A job never uploaded, with empty content, has nothing withheld.
        return job.contentDirty && (!ProtokolLogic.safe(job.remoteId).isEmpty() || hasExecutionContent(job));
    }

    /**
     * Returns the first reason why the job must not be uploaded, as a user-facing message, or null
     * when it may be sent. Null and sample jobs are never blocked here. The checks run in a fixed
     * order, so the most basic problem is reported first.
     */
    static String uploadBlockReason(ProtokolLogic.Job job) {
        if (job == null || job.sample) return null;
        if (!ProtokolLogic.isValidStatus(job.status)) {
            return "Aktivita " + job.number + " má neplatný stav a neodosiela sa.";
        }
        // A closed visit on a job that was never started is blocked.
        if (ProtokolLogic.isVisitClosed(job) && !ProtokolLogic.isStarted(job)) {
            return "Aktivita " + job.number + " sa neodoslala: Najprv zahájte aktivitu. Kým aktivita nie je zahájená, detail je len na čítanie – upravovať zákazku, merania, checklist, materiál, fotografie, podpis ani dokončenie sa nedá.";
        }
        // A closed visit is blocked while the job is paused, unless a current return completion
        // exists.
        if (ProtokolLogic.isVisitClosed(job) && ProtokolLogic.isPaused(job) && !ProtokolLogic.hasCurrentReturnCompletion(job)) {
            return "Aktivita " + job.number + " sa neodoslala: Aktivita je na prestávke. Najprv pokračuj v práci – počas prestávky sa nedá dokončiť zákazku, podpísať, odoslať návratový formulár ani aktivovať zariadenia.";
        }
        // A non-empty return result must be one of the valid values.
        if (!ProtokolLogic.safe(job.returnResult).isEmpty() && !ProtokolLogic.isValidReturnResult(job.returnResult)) {
            return "Aktivita " + job.number + " sa neodoslala: návratový formulár má neplatný výsledok výjazdu.";
        }
        // Every valid return result other than Pozitívny needs a return comment.
        if (ProtokolLogic.hasCurrentReturnCompletion(job)
                && ProtokolLogic.isValidReturnResult(job.returnResult)
                && !"Pozitívny".equals(job.returnResult)
                && ProtokolLogic.safe(job.returnComment).isEmpty()) {
            return "Aktivita " + job.number + " sa neodoslala: pri výsledku " + job.returnResult + " chýba povinný komentár návratového formulára.";
        }
        // A positive return result still needs the explanations that
        // ProtokolLogic.criticalExplanationMissing lists; criticalExplanationError turns that list
        // into the message text.
        if (ProtokolLogic.hasCurrentReturnCompletion(job) && "Pozitívny".equals(job.returnResult)) {
            List<String> missing = ProtokolLogic.criticalExplanationMissing(job, job.returnComment);
            if (!missing.isEmpty()) {
                return "Aktivita " + job.number + " sa neodoslala: " + ProtokolLogic.criticalExplanationError(missing);
            }
        }
        // The window is checked only when both ends are set, and an end equal to the start passes.
        if (job.windowStart > 0L && job.windowEnd > 0L && job.windowEnd < job.windowStart) {
            return "Aktivita " + job.number + " sa neodoslala: koniec časového okna je pred jeho začiatkom.";
        }
        // Rescheduling or cancelling first needs a recorded call or call attempt. If the job
        // already has a remote id, that call must also be synced first, so the status change
        // reaches the server after the call evidence.
        if ("Preplánovaná".equals(job.status) || "Stornovaná".equals(job.status)) {
            if (!ProtokolLogic.hasCallEvidence(job)) {
                return "Aktivita " + job.number + " sa neodoslala: Najprv zavolajte zákazníkovi. Preplánovať a stornovať sa dá až po evidovanom hovore alebo pokuse o hovor (stačí aj nedovolanie sa).";
            }
            if (!ProtokolLogic.hasSyncedCallEvidence(job) && !ProtokolLogic.safe(job.remoteId).isEmpty()) {
                return "Aktivita " + job.number + " sa zatiaľ neodoslala: evidovaný hovor zákazníkovi sa ešte neodoslal, preplánovanie/storno odíde až po jeho synchronizácii.";
            }
        }
        // Postponed, rejected and cancelled statuses each need a valid actionReason; a rescheduled
        // status needs a valid rescheduleReason instead.
        if ("Odložená".equals(job.status) && !ProtokolLogic.isValidPostponeReason(job.actionReason)) {
            return "Aktivita " + job.number + " sa neodoslala: odloženie nemá platný dôvod. Odlož ju znova akciou Odložiť v detaile.";
        }
        if ("Odmietnutá".equals(job.status) && !ProtokolLogic.isValidRejectReason(job.actionReason)) {
            return "Aktivita " + job.number + " sa neodoslala: odmietnutie nemá platný dôvod. Odmietni ju znova akciou Odmietnuť v detaile.";
        }
        if ("Stornovaná".equals(job.status) && !ProtokolLogic.isValidCancelReason(job.actionReason)) {
            return "Aktivita " + job.number + " sa neodoslala: storno nemá platný dôvod. Stornuj ju znova akciou Storno v detaile.";
        }
        if ("Preplánovaná".equals(job.status) && !ProtokolLogic.isValidRescheduleReason(job.rescheduleReason)) {
            return "Aktivita " + job.number + " sa neodoslala: preplánovanie nemá platný dôvod. Preplánuj ju znova akciou Preplánovať v detaile.";
        }
        return null;
    }

    /**
     * A job is an upload candidate when it is dirty, not a sample, not in conflict and not
     * blocked. It must also be started, have workflow changes, or have no remoteId yet.
     */
    static boolean shouldUploadActivity(ProtokolLogic.Job job) {
        if (job == null || job.sample || !job.dirty || "conflict".equals(job.syncState)) return false;
        if (uploadBlockReason(job) != null) return false;
        return ProtokolLogic.isStarted(job) || job.workflowDirty || ProtokolLogic.safe(job.remoteId).isEmpty();
    }

    /**
     * True for a rescheduled or cancelled job whose call evidence is not yet synced, provided the
     * row is being created. activityToJson passes its creating flag here and, when this returns
     * true, sends status new and blanks the reschedule and action fields.
     */
    static boolean defersRescheduleOrCancelStatus(ProtokolLogic.Job job, boolean creating) {
        return creating && job != null
                && ("Preplánovaná".equals(job.status) || "Stornovaná".equals(job.status))
                && !ProtokolLogic.hasSyncedCallEvidence(job);
    }

    /**
     * Updates the sync flags after an upload. workflowDirty is always cleared, contentDirty is
     * recomputed, and dirty and syncState are derived from all flags and pending items.
     * contentWithheld is true for a workflow-only upload, which leaves execution content out.
     */
    static void markActivityUploaded(ProtokolLogic.Job job, boolean contentWithheld, boolean contentSettledLocally) {
        if (job == null) return;
        job.workflowDirty = false;
        if (contentWithheld) {
            // Items that still need their own upload step: the signature, photos, photo deletions
            // and device changes.
            boolean contentPending = job.signatureDirty || hasPendingPhotoUpload(job)
                    || !job.deletedPhotoStoragePaths.isEmpty()
                    || ProtokolLogic.pendingDeviceSyncCount(job) > 0;
            // When content was withheld, contentSettledLocally chooses how contentDirty is
            // rebuilt. If it is true, the flag is recomputed from pending items and existing
            // execution content; if false, the previous flag is kept and pending items are added.
            // After a full upload the flag is simply cleared.
            job.contentDirty = contentSettledLocally ? contentPending || hasExecutionContent(job) : job.contentDirty || contentPending;
        } else {
            job.contentDirty = false;
        }
        // Pending items keep the job dirty even when both flags are false. For example, one photo
        // with a file that is not yet uploaded leaves dirty true and syncState "dirty".
        job.dirty = job.workflowDirty || job.contentDirty || job.signatureDirty
                || hasPendingPhotoUpload(job) || !job.deletedPhotoStoragePaths.isEmpty()
                || ProtokolLogic.pendingDeviceSyncCount(job) > 0;
        job.syncState = job.dirty ? "dirty" : "synced";
    }

    /**
     * A non-sample job that has not been started; its uploads carry only workflow fields and
     * blanked execution fields.
     */
    static boolean isWorkflowOnlyUpload(ProtokolLogic.Job job) {
        return job != null && !job.sample && !ProtokolLogic.isStarted(job);
    }

    /**
     * Serializes a job for upload and throws IllegalArgumentException with the uploadBlockReason
     * message if the job is blocked. creating marks an insert: it adds id, company, creator,
     * assignee and created_at. A job that is not started and is sent as an update gets a small
     * workflow-only object; every other case gets the full row, with execution fields blanked for
     * jobs that are not started.
     */
    static String activityToJson(ProtokolLogic.Job job, String currentUserId, boolean creating) {
        String blocker = uploadBlockReason(job);
        if (blocker != null) throw new IllegalArgumentException(blocker);
        boolean workflowOnly = isWorkflowOnlyUpload(job);
        boolean deferStatus = defersRescheduleOrCancelStatus(job, creating);
        // The workflow-only patch has no identity, customer or execution fields. It carries only
        // status and scheduling, collaboration, action, reopen and acceptance data.
        if (workflowOnly && !creating) {
            StringBuilder workflow = new StringBuilder();
            workflow.append('{');
            boolean[] workflowFirst = new boolean[]{true};
            // Status is left out when the display status is Rozpracovaná, so a job that is not
            // started never reports itself as in progress; in the same case the full row sends new
            // instead.
            if (!"Rozpracovaná".equals(ProtokolLogic.displayStatus(job))) {
                appendString(workflow, workflowFirst, "status", remoteStatus(ProtokolLogic.displayStatus(job)));
            }
            // scheduled_at is sent only for a rescheduled job, which carries the new appointment
            // time.
            if ("Preplánovaná".equals(job.status)) {
                appendNullableString(workflow, workflowFirst, "scheduled_at", isoOrNull(job.scheduledAt));
            }
            appendNullableString(workflow, workflowFirst, "collaborator_id", ProtokolLogic.validUuidOrEmpty(job.collaboratorId));
            appendString(workflow, workflowFirst, "collaborator_name", job.collaboratorName);
            appendString(workflow, workflowFirst, "collaboration_reason", job.collaborationReason);
            appendString(workflow, workflowFirst, "reschedule_reason", job.rescheduleReason);
            appendNullableString(workflow, workflowFirst, "previous_scheduled_at", isoOrNull(job.previousScheduledAt));
            appendNullableString(workflow, workflowFirst, "rescheduled_at", isoOrNull(job.rescheduledAt));
            // started_at is always written as null here, because this branch is reached only for
            // jobs that are not started.
            appendNullableString(workflow, workflowFirst, "started_at", null);
            appendNullableString(workflow, workflowFirst, "resumed_at", isoOrNull(job.resumedAt));
            appendString(workflow, workflowFirst, "action_comment", job.actionComment);
            appendString(workflow, workflowFirst, "action_reason", job.actionReason);
            appendNullableString(workflow, workflowFirst, "proposed_scheduled_at", isoOrNull(job.proposedScheduledAt));
            appendNullableString(workflow, workflowFirst, "reopened_at", isoOrNull(job.reopenedAt));
            // reopened_by and accepted_by are omitted entirely when they are not a valid UUID,
            // instead of being sent as null.
            if (!ProtokolLogic.validUuidOrEmpty(job.reopenedBy).isEmpty()) {
                appendString(workflow, workflowFirst, "reopened_by", ProtokolLogic.validUuidOrEmpty(job.reopenedBy));
            }
            appendString(workflow, workflowFirst, "reopen_reason", job.reopenReason);
            appendNullableString(workflow, workflowFirst, "accepted_at", isoOrNull(job.acceptedAt));
            if (!ProtokolLogic.validUuidOrEmpty(job.acceptedBy).isEmpty()) {
                appendString(workflow, workflowFirst, "accepted_by", ProtokolLogic.validUuidOrEmpty(job.acceptedBy));
            }
            workflow.append('}');
            return workflow.toString();
        }
        // Full row. The boolean[] first flag is shared by every append call, so commas appear only
        // between pairs.
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        boolean[] first = new boolean[]{true};
        if (creating) {
            // The remote id is preferred; a job that was never uploaded uses its local id as the
            // new row id.
            appendString(sb, first, "id", !ProtokolLogic.safe(job.remoteId).isEmpty() ? job.remoteId : job.id);
        }
        if (creating) {
            appendNullableString(sb, first, "company_id", job.companyId);
            // created_by and assigned_to fall back to the current user when the job has no value
            // for them.
            appendNullableString(sb, first, "created_by", !ProtokolLogic.safe(job.createdBy).isEmpty() ? job.createdBy : currentUserId);
            appendNullableString(sb, first, "assigned_to", !ProtokolLogic.safe(job.assignedTo).isEmpty() ? job.assignedTo : currentUserId);
        }
        appendString(sb, first, "number", job.number);
        appendString(sb, first, "title", job.title);
        appendString(sb, first, "customer", job.customer);
        appendString(sb, first, "address", job.address);
        appendString(sb, first, "contact", job.contact);
        appendString(sb, first, "type", remoteType(job.type));
        // Status becomes new when the reschedule or cancel is deferred, or when a job that is not
        // started would show as Rozpracovaná. Otherwise it is the mapped display status.
        appendString(sb, first, "status", deferStatus
                ? "new"
                : (workflowOnly && "Rozpracovaná".equals(ProtokolLogic.displayStatus(job))
                        ? "new" : remoteStatus(ProtokolLogic.displayStatus(job))));
        appendString(sb, first, "priority", remotePriority(job.priority));
        appendNullableString(sb, first, "scheduled_at", isoOrNull(job.scheduledAt));
        appendString(sb, first, "external_id", job.externalId);
        appendString(sb, first, "site_id", job.siteId);
        appendString(sb, first, "coordinates", job.coordinates);
        appendString(sb, first, "problem", job.problem);
        // For jobs that are not started (workflowOnly true), work, result, notes, material and the
        // numeric execution fields are sent empty or as zero.
        appendString(sb, first, "work", workflowOnly ? "" : job.work);
        appendString(sb, first, "result", workflowOnly ? "" : job.result);
        appendString(sb, first, "notes", workflowOnly ? "" : job.notes);
        appendString(sb, first, "material", workflowOnly ? "" : job.material);
        appendString(sb, first, "technician_name", job.technician);
        appendRaw(sb, first, "labor_minutes", String.valueOf(workflowOnly ? 0 : Math.max(0, job.laborMinutes)));
        // Distance and money values go through number(), which gives two decimals with a dot, so
        // 3.5 is sent as 3.50.
        appendRaw(sb, first, "travel_km", number(workflowOnly ? 0 : job.travelKm));
        appendRaw(sb, first, "material_cost_eur", number(workflowOnly ? 0 : job.materialCostEur));
        appendRaw(sb, first, "estimated_price_eur", number(job.estimatedPriceEur));
        appendNullableString(sb, first, "collaborator_id", ProtokolLogic.validUuidOrEmpty(job.collaboratorId));
        appendString(sb, first, "collaborator_name", job.collaboratorName);
        appendString(sb, first, "collaboration_reason", job.collaborationReason);
        // While the status change is deferred, the reschedule and action details are blanked along
        // with it, so the row never carries reschedule details while its status is new.
        appendString(sb, first, "reschedule_reason", deferStatus ? "" : job.rescheduleReason);
        appendNullableString(sb, first, "previous_scheduled_at", deferStatus ? null : isoOrNull(job.previousScheduledAt));
        appendNullableString(sb, first, "rescheduled_at", deferStatus ? null : isoOrNull(job.rescheduledAt));
        // In the full row, started_at is sent as stored; a value of 0 becomes null.
        appendNullableString(sb, first, "started_at", isoOrNull(job.startedAt));
        appendNullableString(sb, first, "resumed_at", deferStatus ? null : isoOrNull(job.resumedAt));
        appendString(sb, first, "action_comment", deferStatus ? "" : job.actionComment);
        appendString(sb, first, "action_reason", deferStatus ? "" : job.actionReason);
        appendNullableString(sb, first, "proposed_scheduled_at", deferStatus ? null : isoOrNull(job.proposedScheduledAt));
        appendNullableString(sb, first, "window_start", isoOrNull(job.windowStart));
        appendNullableString(sb, first, "window_end", isoOrNull(job.windowEnd));
        appendRaw(sb, first, "transit_minutes", String.valueOf(Math.max(0, job.transitMinutes)));
        appendNullableString(sb, first, "transit_departure_at", isoOrNull(job.transitDepartureAt));
        appendString(sb, first, "technology", job.technology);
        appendString(sb, first, "service_name", job.serviceName);
        appendString(sb, first, "customer_segment", job.customerSegment);
        appendString(sb, first, "sla_level", job.slaLevel);
        appendNullableString(sb, first, "sla_due_at", isoOrNull(job.slaDueAt));
        appendNullableString(sb, first, "accepted_at", isoOrNull(job.acceptedAt));
        if (!ProtokolLogic.validUuidOrEmpty(job.acceptedBy).isEmpty()) appendString(sb, first, "accepted_by", ProtokolLogic.validUuidOrEmpty(job.acceptedBy));
        // pause_started_at, pause_total_minutes, pause_history, measurements and checklist are
        // blanked to null, 0, [] or {} for jobs that are not started. installation_details is
        // always sent.
        appendNullableString(sb, first, "pause_started_at", workflowOnly ? null : isoOrNull(job.pauseStartedAt));
        appendRaw(sb, first, "pause_total_minutes", String.valueOf(workflowOnly ? 0 : Math.max(0, job.pauseTotalMinutes)));
        appendRaw(sb, first, "pause_history", workflowOnly ? "[]" : pauseHistoryJson(job));
        appendRaw(sb, first, "installation_details", installationDetailsJson(job));
        appendString(sb, first, "address_postal_code", job.addressPostalCode);
        appendString(sb, first, "address_city", job.addressCity);
        appendString(sb, first, "address_street", job.addressStreet);
        appendString(sb, first, "address_orientation_number", job.addressOrientationNumber);
        appendString(sb, first, "address_descriptive_number", job.addressDescriptiveNumber);
        // Empty strings passed to appendNullableString become JSON null, so return_result and
        // signature_path go out as null for jobs that are not started.
        appendNullableString(sb, first, "return_result", workflowOnly ? "" : ProtokolLogic.validReturnResult(job.returnResult));
        appendString(sb, first, "return_comment", workflowOnly ? "" : job.returnComment);
        appendNullableString(sb, first, "return_completed_at", workflowOnly ? null : isoOrNull(job.returnCompletedAt));
        if (!workflowOnly && !ProtokolLogic.validUuidOrEmpty(job.returnCompletedBy).isEmpty()) {
            appendString(sb, first, "return_completed_by", ProtokolLogic.validUuidOrEmpty(job.returnCompletedBy));
        }
        appendNullableString(sb, first, "reopened_at", workflowOnly ? null : isoOrNull(job.reopenedAt));
        if (!workflowOnly && !ProtokolLogic.validUuidOrEmpty(job.reopenedBy).isEmpty()) {
            appendString(sb, first, "reopened_by", ProtokolLogic.validUuidOrEmpty(job.reopenedBy));
        }
        appendString(sb, first, "reopen_reason", workflowOnly ? "" : job.reopenReason);
        appendRaw(sb, first, "measurements", workflowOnly ? "{}" : measurementMapJson(job.measurements));
        appendRaw(sb, first, "checklist", workflowOnly ? "{}" : checklistMapJson(job.checklist));
        appendNullableString(sb, first, "signature_path", workflowOnly ? "" : job.signaturePath);
        // created_at is sent only on insert, and falls back to the current time when the job has
        // none.
        if (creating) appendNullableString(sb, first, "created_at", isoOrNull(job.createdAt > 0 ? job.createdAt : System.currentTimeMillis()));
        // completed_at uses completedAt when it is set, and otherwise the return completion time
        // when that completion is current. For example, completedAt 0 with a current return
        // completion at 5,000 ms sends the ISO form of 5,000 ms. Jobs that are not started always
        // send null.
        long effectiveCompletedAt = workflowOnly ? 0L : (job.completedAt > 0L ? job.completedAt
                : (ProtokolLogic.hasCurrentReturnCompletion(job) ? job.returnCompletedAt : 0L));
        appendNullableString(sb, first, "completed_at", workflowOnly ? null : isoOrNull(effectiveCompletedAt));
        sb.append('}');
        return sb.toString();
    }

    /**
     * Builds a clean, synced local job from one remote row. Missing keys fall back to defaults,
     * enum-like columns are mapped to local labels, numbers are clamped, and timestamps go through
     * parseIsoMillis, so bad values become 0.
     */
    static ProtokolLogic.Job activityFromMap(Map<?, ?> row) {
        ProtokolLogic.Job job = new ProtokolLogic.Job();
        job.remoteId = stringValue(row, "id", "");
        // The remote id also becomes the local id, so the job keeps the same identity in later
        // merges.
        if (!job.remoteId.isEmpty()) job.id = job.remoteId;
        job.companyId = stringValue(row, "company_id", "");
        job.createdBy = stringValue(row, "created_by", "");
        job.assignedTo = stringValue(row, "assigned_to", "");
        job.number = stringValue(row, "number", "");
        job.title = stringValue(row, "title", "");
        job.customer = stringValue(row, "customer", "");
        job.address = stringValue(row, "address", "");
        job.contact = stringValue(row, "contact", "");
        job.type = localType(stringValue(row, "type", "ftth"));
        job.status = localStatus(stringValue(row, "status", "new"));
        job.priority = localPriority(stringValue(row, "priority", "normal"));
        job.scheduledAt = parseIsoMillis(row.get("scheduled_at"));
        job.externalId = stringValue(row, "external_id", "");
        job.siteId = stringValue(row, "site_id", "");
        job.coordinates = stringValue(row, "coordinates", "");
        job.problem = stringValue(row, "problem", "");
        job.work = stringValue(row, "work", "");
        job.result = stringValue(row, "result", "");
        job.notes = stringValue(row, "notes", "");
        job.material = stringValue(row, "material", "");
        job.technician = stringValue(row, "technician_name", "");
        // Labor and pause minutes are capped at 1,000,000 before the int cast and floored at 0;
        // transit minutes are capped at 100,000. For example, -5 becomes 0 and 2,000,000 becomes
        // 1,000,000.
        job.laborMinutes = Math.max(0, (int) Math.min(1_000_000L, longValue(row, "labor_minutes", 0L)));
        // Numeric columns accept numbers or strings, including a comma as the decimal separator,
        // and then pass through ProtokolLogic.safeNonNegative.
        job.travelKm = ProtokolLogic.safeNonNegative(doubleValue(row, "travel_km", 0));
        job.materialCostEur = ProtokolLogic.safeNonNegative(doubleValue(row, "material_cost_eur", 0));
        job.estimatedPriceEur = ProtokolLogic.safeNonNegative(doubleValue(row, "estimated_price_eur", 0));
        job.collaboratorId = ProtokolLogic.validUuidOrEmpty(stringValue(row, "collaborator_id", ""));
        job.collaboratorName = stringValue(row, "collaborator_name", "");
        job.collaborationReason = stringValue(row, "collaboration_reason", "");
        job.rescheduleReason = stringValue(row, "reschedule_reason", "");
        job.previousScheduledAt = parseIsoMillis(row.get("previous_scheduled_at"));
        job.rescheduledAt = parseIsoMillis(row.get("rescheduled_at"));
        job.startedAt = parseIsoMillis(row.get("started_at"));
        job.resumedAt = parseIsoMillis(row.get("resumed_at"));
        job.actionComment = stringValue(row, "action_comment", "");
        job.actionReason = stringValue(row, "action_reason", "");
        job.proposedScheduledAt = parseIsoMillis(row.get("proposed_scheduled_at"));
        job.windowStart = parseIsoMillis(row.get("window_start"));
        job.windowEnd = parseIsoMillis(row.get("window_end"));
        job.transitMinutes = Math.max(0, (int) Math.min(100_000L, longValue(row, "transit_minutes", 0L)));
        job.transitDepartureAt = parseIsoMillis(row.get("transit_departure_at"));
        job.technology = stringValue(row, "technology", "");
        job.serviceName = stringValue(row, "service_name", "");
        job.customerSegment = stringValue(row, "customer_segment", "");
        job.slaLevel = stringValue(row, "sla_level", "");
        job.slaDueAt = parseIsoMillis(row.get("sla_due_at"));
        job.acceptedAt = parseIsoMillis(row.get("accepted_at"));
        job.acceptedBy = ProtokolLogic.validUuidOrEmpty(stringValue(row, "accepted_by", ""));
        job.pauseStartedAt = parseIsoMillis(row.get("pause_started_at"));
        job.pauseTotalMinutes = Math.max(0, (int) Math.min(1_000_000L, longValue(row, "pause_total_minutes", 0L)));
        Object pauseHistory = row.get("pause_history");
        // Pause entries accept both snake_case and camelCase keys; entries without a positive
        // start time are dropped.
        if (pauseHistory instanceof List) {
            for (Object value : (List<?>) pauseHistory) {
                if (!(value instanceof Map)) continue;
                Map<?, ?> item = (Map<?, ?>) value;
                long started = parseIsoMillis(firstPresent(item, "started_at", "startedAt"));
                long ended = parseIsoMillis(firstPresent(item, "ended_at", "endedAt"));
                if (started <= 0L) continue;
                long minutes = longValue(item, "minutes", -1L);
                // A missing, unparseable or negative minutes value makes the duration come from
                // the start and end times via pauseMinutesBetween. A value that is given is capped
                // at 1,000,000.
                int duration = minutes < 0L ? ProtokolLogic.pauseMinutesBetween(started, ended) : (int) Math.min(1_000_000L, minutes);
                job.pauseHistory.add(new ProtokolLogic.PauseEntry(started, ended, duration));
            }
        }
        Object installation = row.get("installation_details");
        if (installation instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) installation).entrySet()) {
                // Each installation key is copied in its string form, whatever JSON type the value
                // had.
                job.installationDetails.set(String.valueOf(entry.getKey()), ProtokolLogic.installationValueToString(entry.getValue()));
            }
        }
        job.addressPostalCode = stringValue(row, "address_postal_code", "");
        job.addressCity = stringValue(row, "address_city", "");
        job.addressStreet = stringValue(row, "address_street", "");
        job.addressOrientationNumber = stringValue(row, "address_orientation_number", "");
        job.addressDescriptiveNumber = stringValue(row, "address_descriptive_number", "");
        job.returnResult = ProtokolLogic.validReturnResult(stringValue(row, "return_result", ""));
        job.returnComment = stringValue(row, "return_comment", "");
        job.returnCompletedAt = parseIsoMillis(row.get("return_completed_at"));
        job.returnCompletedBy = ProtokolLogic.validUuidOrEmpty(stringValue(row, "return_completed_by", ""));
        job.reopenedAt = parseIsoMillis(row.get("reopened_at"));
        job.reopenedBy = ProtokolLogic.validUuidOrEmpty(stringValue(row, "reopened_by", ""));
        job.reopenReason = stringValue(row, "reopen_reason", "");
        Object measurements = row.get("measurements");
        if (measurements instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) measurements).entrySet()) {
                // Measurement values are converted to strings and normalized; a null value becomes
                // an empty string before normalization.
                job.measurements.put(String.valueOf(entry.getKey()),
                        ProtokolLogic.normalizeMeasurementValue(entry.getValue() == null ? "" : String.valueOf(entry.getValue())));
            }
        }
        Object checklist = row.get("checklist");
        if (checklist instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) checklist).entrySet()) {
                job.checklist.put(String.valueOf(entry.getKey()), ProtokolLogic.normalizeChecklistValue(entry.getValue()));
            }
        }
        job.signaturePath = stringValue(row, "signature_path", "");
        job.createdAt = parseIsoMillis(row.get("created_at"));
        // A row without a usable created_at gets the current time.
        if (job.createdAt <= 0L) job.createdAt = System.currentTimeMillis();
        job.remoteUpdatedAt = parseIsoMillis(row.get("updated_at"));
        // updatedAt follows the server's updated_at, or createdAt when updated_at is absent.
        job.updatedAt = job.remoteUpdatedAt > 0L ? job.remoteUpdatedAt : job.createdAt;
        job.completedAt = parseIsoMillis(row.get("completed_at"));
        // version is kept as the merge baseline that remoteChangedSinceBase compares against;
        // negative values become 0.
        job.remoteVersion = Math.max(0L, longValue(row, "version", 0L));
        // The new job matches the server exactly, so every dirty flag is cleared and syncState is
        // "synced".
        job.sample = false;
        job.dirty = false;
        job.workflowDirty = false;
        job.contentDirty = false;
        job.syncState = "synced";
        job.signatureDirty = false;
        // Template application and closed-status normalization run last, after every field,
        // including status, has been read.
        ProtokolLogic.applyTemplate(job);
        ProtokolLogic.normalizeClosedStatus(job);
        return job;
    }

    /**
     * Accepts a JSON array of rows or a single object. Array items that are not objects are
     * skipped, and a body of any other kind yields an empty list.
     */
    static List<ProtokolLogic.Job> parseActivities(String body) {
        Object value = ProtokolLogic.parseJsonValue(body);
        List<ProtokolLogic.Job> result = new ArrayList<>();
        if (value instanceof List) {
            for (Object item : (List<?>) value) if (item instanceof Map) result.add(activityFromMap((Map<?, ?>) item));
        } else if (value instanceof Map) {
            result.add(activityFromMap((Map<?, ?>) value));
        }
        return result;
    }

    /**
     * Returns the first parsed job, or null when the body held none.
     */
    static ProtokolLogic.Job firstActivity(String body) {
        List<ProtokolLogic.Job> jobs = parseActivities(body);
        return jobs.isEmpty() ? null : jobs.get(0);
    }

    /**
     * Merges fetched jobs into a copy of the local list and counts the outcomes; null local
     * entries are dropped. Remote jobs without a remoteId are skipped. Each remaining remote job
     * is matched by remoteId, or else by number; the matched local job then becomes a conflict, is
     * replaced by the remote copy, or is kept with its local changes.
     */
    static RemoteMergeResult mergeRemote(List<ProtokolLogic.Job> local, List<ProtokolLogic.Job> remote, long now) {
        List<ProtokolLogic.Job> jobs = new ArrayList<>();
        if (local != null) for (ProtokolLogic.Job job : local) if (job != null) jobs.add(ProtokolLogic.copyJob(job));
        int added = 0, updated = 0, conflicts = 0, unchanged = 0;
        // With no remote list, the result is just the copied local jobs with all counts at zero.
        if (remote == null) return new RemoteMergeResult(jobs, 0, 0, 0, 0);
        for (ProtokolLogic.Job remoteJob : remote) {
            if (remoteJob == null || ProtokolLogic.safe(remoteJob.remoteId).isEmpty()) continue;
            int idx = findRemoteIndex(jobs, remoteJob);
            if (idx < 0) {
                jobs.add(ProtokolLogic.copyJob(remoteJob));
                added++;
            } else {
                ProtokolLogic.Job localJob = jobs.get(idx);
                // A match on a job that already has a different remoteId can only come from the
                // number lookup, and it always counts as a conflict, even when the local job is
                // clean.
                boolean remoteIdMismatch = !ProtokolLogic.safe(localJob.remoteId).isEmpty()
                        && !localJob.remoteId.equals(remoteJob.remoteId);
                // A dirty or already-conflicted local job becomes a conflict when the server
                // changed since its baseline. The remote job is stored as JSON so that
                // resolveConflict can offer it later.
                if (remoteIdMismatch || ((localJob.dirty || "conflict".equals(localJob.syncState))
                        && remoteChangedSinceBase(localJob, remoteJob))) {
                    localJob.syncState = "conflict";
                    localJob.dirty = true;
                    localJob.conflictRemoteJson = ProtokolLogic.serializeJobs(Collections.singletonList(remoteJob));
                    localJob.conflictDetectedAt = now;
                    conflicts++;
                } else if (!localJob.dirty && !"conflict".equals(localJob.syncState)) {
                    // For a clean local job, the remote copy replaces it but keeps the local id
                    // and the local attachments, calls and devices.
                    ProtokolLogic.Job replacement = ProtokolLogic.copyJob(remoteJob);
                    replacement.id = localJob.id;
                    preserveLocalAttachments(localJob, replacement);
                    jobs.set(idx, replacement);
                    updated++;
                } else {
                    // Lokálne zmeny majú prednosť; doplnia sa len chýbajúce transportné polia.
                    if (ProtokolLogic.safe(localJob.remoteId).isEmpty()) {
                        // This branch is reached only by a job matched by number, because a job
                        // without a remoteId can never match by id; adopting these fields links it
                        // to the server row without touching its content.
                        localJob.remoteId = remoteJob.remoteId;
                        localJob.companyId = remoteJob.companyId;
                        localJob.assignedTo = remoteJob.assignedTo;
                        localJob.createdBy = remoteJob.createdBy;
                        localJob.remoteUpdatedAt = remoteJob.remoteUpdatedAt;
                        localJob.remoteVersion = remoteJob.remoteVersion;
                    }
                    unchanged++;
                }
            }
        }
        return new RemoteMergeResult(jobs, added, updated, conflicts, unchanged);
    }

    /**
     * Versions decide when either side has a positive one, and any difference counts as a change.
     * Without versions, timestamps are compared with a one-second tolerance: against a baseline of
     * 10,000, a remote 10,900 is unchanged and a remote 11,001 is changed. A local job with no
     * timestamp baseline counts as changed only if it is already linked and the remote has a
     * timestamp.
     */
    private static boolean remoteChangedSinceBase(ProtokolLogic.Job local, ProtokolLogic.Job remote) {
        if (remote.remoteVersion > 0L || local.remoteVersion > 0L) {
            return remote.remoteVersion != local.remoteVersion;
        }
        if (local.remoteUpdatedAt <= 0L) return !ProtokolLogic.safe(local.remoteId).isEmpty()
                && remote.remoteUpdatedAt > 0L;
        return remote.remoteUpdatedAt > local.remoteUpdatedAt + 1_000L;
    }

    /**
     * The whole list is searched for a remoteId match before any number is tried, so an id match
     * always wins over a number match. Sample jobs are never matched by number.
     */
    private static int findRemoteIndex(List<ProtokolLogic.Job> local, ProtokolLogic.Job remote) {
        for (int i = 0; i < local.size(); i++) if (remote.remoteId.equals(local.get(i).remoteId)) return i;
        if (!ProtokolLogic.safe(remote.number).isEmpty()) {
            for (int i = 0; i < local.size(); i++) {
                if (remote.number.equals(local.get(i).number) && !local.get(i).sample) return i;
            }
        }
        return -1;
    }

    /**
     * Copies the device-local parts of source onto target: photos, deletion lists, calls, devices,
     * and the signature and PDF files, with each list item added through its copy() method. Calls
     * and devices are re-sorted afterwards, and the sync flags of target are rebuilt.
     */
    private static void preserveLocalAttachments(ProtokolLogic.Job source, ProtokolLogic.Job target) {
        target.photos.clear();
        for (ProtokolLogic.Photo photo : source.photos) target.photos.add(photo.copy());
        target.deletedPhotoStoragePaths.clear();
        target.deletedPhotoStoragePaths.addAll(source.deletedPhotoStoragePaths);
        target.calls.clear();
        for (ProtokolLogic.CallRecord call : source.calls) target.calls.add(call.copy());
        ProtokolLogic.sortCalls(target.calls);
        target.devices.clear();
        for (ProtokolLogic.Device device : source.devices) target.devices.add(device.copy());
        ProtokolLogic.sortDevices(target.devices);
        target.deletedDeviceClientIds.clear();
        target.deletedDeviceClientIds.addAll(source.deletedDeviceClientIds);
        target.signatureFile = source.signatureFile;
        target.pdfFile = source.pdfFile;
        // signatureDirty is kept only when there is a local signature file to upload.
        target.signatureDirty = source.signatureDirty && !ProtokolLogic.safe(source.signatureFile).isEmpty();
        // Closed status is normalized with the local devices and calls already in place, before
        // history is merged.
        ProtokolLogic.normalizeClosedStatus(target);
        // workflowDirty takes whatever mergeHistoryInto returns when it merges the source's
        // history into target. contentDirty, dirty and syncState are then rebuilt from it and from
        // the pending items.
        target.workflowDirty = ProtokolLogic.mergeHistoryInto(target, source);
        target.contentDirty = target.signatureDirty || hasPendingPhotoUpload(target)
                || !target.deletedPhotoStoragePaths.isEmpty()
                || ProtokolLogic.pendingDeviceSyncCount(target) > 0;
        target.dirty = target.workflowDirty || target.contentDirty;
        target.syncState = target.dirty ? "dirty" : "synced";
    }

    /**
     * Settles a stored conflict. With keepRemote, the stored remote job replaces the local one but
     * keeps its id and local attachments. Otherwise the local job is kept, the remote history is
     * merged in, and it takes over the remote linkage. Without a stored remote job, the input is
     * returned as it is.
     */
    static ProtokolLogic.Job resolveConflict(ProtokolLogic.Job local, boolean keepRemote, long now) {
        if (local == null || ProtokolLogic.safe(local.conflictRemoteJson).isEmpty()) return local;
        List<ProtokolLogic.Job> remote = ProtokolLogic.deserializeJobs(local.conflictRemoteJson);
        if (remote.isEmpty()) return local;
        ProtokolLogic.Job remoteJob = remote.get(0);
        if (keepRemote) {
            ProtokolLogic.Job replacement = ProtokolLogic.copyJob(remoteJob);
            replacement.id = local.id;
            preserveLocalAttachments(local, replacement);
            replacement.conflictRemoteJson = "";
            replacement.conflictDetectedAt = 0L;
            return replacement;
        }
        ProtokolLogic.Job resolved = ProtokolLogic.copyJob(local);
        ProtokolLogic.mergeHistoryInto(resolved, remoteJob);
        // Taking over remoteVersion and remoteUpdatedAt resets the baseline, so
        // remoteChangedSinceBase reports no change until the server moves again.
        resolved.remoteId = remoteJob.remoteId;
        resolved.companyId = remoteJob.companyId;
        resolved.assignedTo = remoteJob.assignedTo;
        resolved.createdBy = remoteJob.createdBy;
        resolved.remoteUpdatedAt = remoteJob.remoteUpdatedAt;
        resolved.remoteVersion = remoteJob.remoteVersion;
        resolved.conflictRemoteJson = "";
        resolved.conflictDetectedAt = 0L;
        resolved.updatedAt = Math.max(now, resolved.updatedAt);
        // Every flag is set to dirty so that the kept local version is uploaded in full.
        resolved.dirty = true;
        resolved.workflowDirty = true;
        resolved.contentDirty = true;
        resolved.syncState = "dirty";
        return resolved;
    }

    /**
     * Serializes one call record for the calls table; the caller supplies the activity id and the
     * technician id.
     */
    static String activityCallToJson(String activityId, ProtokolLogic.CallRecord call, String technicianId) {
        StringBuilder sb = new StringBuilder();
        sb.append('{'); boolean[] first = new boolean[]{true};
        appendString(sb, first, "activity_id", activityId);
        appendNullableString(sb, first, "technician_id", technicianId);
        appendString(sb, first, "client_call_id", call.clientCallId);
        String masked = ProtokolLogic.sanitizeMaskedPhone(call.phoneMasked);
        // A masked phone number that sanitizes to an empty string is sent as ***, so the column
        // never holds an empty string.
        appendString(sb, first, "phone_masked", masked.isEmpty() ? "***" : masked);
        appendNullableString(sb, first, "started_at", isoOrNull(call.startedAt));
        // Negative durations are sent as 0, and outcome and source pass through the ProtokolLogic
        // validators.
        appendRaw(sb, first, "duration_seconds", String.valueOf(Math.max(0, call.durationSeconds)));
        appendString(sb, first, "outcome", ProtokolLogic.validCallOutcome(call.outcome));
        appendString(sb, first, "source", ProtokolLogic.validCallSource(call.source));
        sb.append('}');
        return sb.toString();
    }

    /**
     * Accepts a JSON array or a single object of call rows. Rows without an activity_id or a
     * positive started_at are dropped, and each parsed call is marked synced because it came from
     * the server.
     */
    static List<RemoteCall> parseActivityCalls(String body) {
        Object value = ProtokolLogic.parseJsonValue(body);
        List<RemoteCall> calls = new ArrayList<>();
        List<?> rows = value instanceof List ? (List<?>) value
                : value instanceof Map ? Collections.singletonList(value)
                : Collections.emptyList();
        for (Object rowValue : rows) {
            if (!(rowValue instanceof Map)) continue;
            Map<?, ?> row = (Map<?, ?>) rowValue;
            RemoteCall remote = new RemoteCall();
            remote.activityId = stringValue(row, "activity_id", "");
            remote.call.remoteId = stringValue(row, "id", "");
            String clientId = stringValue(row, "client_call_id", "");
            // client_call_id replaces the CallRecord's own value only when the row has one.
            if (!clientId.isEmpty()) remote.call.clientCallId = clientId;
            remote.call.technicianId = ProtokolLogic.validUuidOrEmpty(stringValue(row, "technician_id", ""));
            remote.call.phoneMasked = ProtokolLogic.sanitizeMaskedPhone(stringValue(row, "phone_masked", ""));
            remote.call.startedAt = parseIsoMillis(row.get("started_at"));
            // Durations are clamped to 0 to 86,400 seconds, one day; for example, 90,000 becomes
            // 86,400.
            remote.call.durationSeconds = Math.max(0, (int) Math.min(86_400L, longValue(row, "duration_seconds", 0L)));
            remote.call.outcome = ProtokolLogic.validCallOutcome(stringValue(row, "outcome", "no_answer"));
            remote.call.source = ProtokolLogic.validCallSource(stringValue(row, "source", "manual"));
            remote.call.synced = true;
            if (!remote.activityId.isEmpty() && remote.call.startedAt > 0L) calls.add(remote);
        }
        return calls;
    }

    /**
     * Adds remote calls to the job whose remoteId equals the call's activity_id and returns how
     * many calls were newly added. Calls for unknown or sample jobs are skipped.
     */
    static int mergeRemoteCalls(List<ProtokolLogic.Job> jobs, List<RemoteCall> remoteCalls) {
        if (jobs == null || remoteCalls == null) return 0;
        int added = 0;
        for (RemoteCall remote : remoteCalls) {
            if (remote == null) continue;
            ProtokolLogic.Job target = null;
            for (ProtokolLogic.Job candidate : jobs) {
                if (remote.activityId.equals(candidate.remoteId)) { target = candidate; break; }
            }
            if (target == null || target.sample) continue;
            ProtokolLogic.CallRecord existing = null;
            for (ProtokolLogic.CallRecord call : target.calls) {
                // Duplicates are found by ProtokolLogic.isDuplicateCall with a third argument of
                // false; a duplicate updates the local record instead of being added.
                if (ProtokolLogic.isDuplicateCall(call, remote.call, false)) { existing = call; break; }
            }
            if (existing == null) { target.calls.add(remote.call.copy()); added++; }
            else {
                // Remote id and technician id overwrite the local values only when present, the
                // phone mask fills only an empty local one, and the record is marked synced.
                if (!ProtokolLogic.safe(remote.call.remoteId).isEmpty()) existing.remoteId = remote.call.remoteId;
                if (!ProtokolLogic.safe(remote.call.technicianId).isEmpty()) existing.technicianId = remote.call.technicianId;
                if (ProtokolLogic.safe(existing.phoneMasked).isEmpty()) existing.phoneMasked = remote.call.phoneMasked;
                existing.synced = true;
            }
            // Calls are re-sorted after every merged row.
            ProtokolLogic.sortCalls(target.calls);
        }
        return added;
    }

    /**
     * Writes every key from ProtokolLogic.INSTALLATION_KEYS in that order, so the object always
     * has the full key set, even when the job lacks values.
     */
    static String installationDetailsJson(ProtokolLogic.Job job) {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        boolean first = true;
        for (String key : ProtokolLogic.INSTALLATION_KEYS) {
            if (!first) sb.append(',');
            first = false;
            sb.append(ProtokolLogic.jsonString(key)).append(':');
            if ("fixed_ip".equals(key)) {
                String value = job.installationDetails.get(key);
                // fixed_ip is written as a JSON boolean: Áno gives true, Nie gives false, and
                // anything else gives null.
                sb.append("Áno".equals(value) ? "true" : ("Nie".equals(value) ? "false" : "null"));
            } else {
                sb.append(ProtokolLogic.jsonString(job.installationDetails.get(key)));
            }
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Builds an array of {started_at, ended_at, minutes} objects. An open pause with endedAt 0
     * gets ended_at null, and negative minutes become 0.
     */
    static String pauseHistoryJson(ProtokolLogic.Job job) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        boolean first = true;
        for (ProtokolLogic.PauseEntry entry : job.pauseHistory) {
            if (!first) sb.append(',');
            first = false;
            sb.append('{');
            boolean[] f = new boolean[]{true};
            appendNullableString(sb, f, "started_at", isoOrNull(entry.startedAt));
            appendNullableString(sb, f, "ended_at", isoOrNull(entry.endedAt));
            appendRaw(sb, f, "minutes", String.valueOf(Math.max(0, entry.minutes)));
            sb.append('}');
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Serializes one device row for the activity; MAC address, ownership and status pass through
     * the ProtokolLogic normalizers.
     */
    static String activityDeviceToJson(String activityId, ProtokolLogic.Device device, String currentUserId) {
        StringBuilder sb = new StringBuilder();
        sb.append('{'); boolean[] first = new boolean[]{true};
        appendString(sb, first, "activity_id", activityId);
        appendString(sb, first, "client_device_id", device.clientDeviceId);
        appendString(sb, first, "device_type", device.deviceType);
        appendString(sb, first, "model", device.model);
        appendString(sb, first, "serial_number", device.serialNumber);
        appendString(sb, first, "mac_address", ProtokolLogic.macAddressOrRaw(device.macAddress));
        appendString(sb, first, "ownership", ProtokolLogic.validDeviceOwnership(device.ownership));
        appendRaw(sb, first, "activation_order", String.valueOf(Math.max(0, device.activationOrder)));
        appendString(sb, first, "status", ProtokolLogic.validDeviceStatus(device.status));
        appendString(sb, first, "note", device.note);
        appendNullableString(sb, first, "activated_at", isoOrNull(device.activatedAt));
        appendNullableString(sb, first, "activated_by", ProtokolLogic.validUuidOrEmpty(device.activatedBy));
        // created_by uses the device's own creator when that is a valid UUID, otherwise the
        // current user, and is null when neither is valid.
        appendNullableString(sb, first, "created_by", !ProtokolLogic.validUuidOrEmpty(device.createdBy).isEmpty()
                ? ProtokolLogic.validUuidOrEmpty(device.createdBy)
                : ProtokolLogic.validUuidOrEmpty(currentUserId));
        sb.append('}');
        return sb.toString();
    }

    /**
     * Accepts a JSON array or a single object of device rows. Rows without an activity_id or a
     * client device id are dropped, and parsed devices are marked not dirty.
     */
    static List<RemoteDevice> parseActivityDevices(String body) {
        Object value = ProtokolLogic.parseJsonValue(body);
        List<RemoteDevice> result = new ArrayList<>();
        List<?> rows = value instanceof List ? (List<?>) value
                : value instanceof Map ? Collections.singletonList(value)
                : Collections.emptyList();
        for (Object rowValue : rows) {
            if (!(rowValue instanceof Map)) continue;
            Map<?, ?> row = (Map<?, ?>) rowValue;
            RemoteDevice rd = new RemoteDevice();
            rd.activityId = stringValue(row, "activity_id", "");
            rd.device.remoteId = stringValue(row, "id", "");
            String clientId = stringValue(row, "client_device_id", "");
            if (!clientId.isEmpty()) rd.device.clientDeviceId = clientId;
            rd.device.deviceType = stringValue(row, "device_type", "");
            rd.device.model = stringValue(row, "model", "");
            rd.device.serialNumber = stringValue(row, "serial_number", "");
            rd.device.macAddress = ProtokolLogic.macAddressOrRaw(stringValue(row, "mac_address", ""));
            rd.device.ownership = ProtokolLogic.validDeviceOwnership(stringValue(row, "ownership", ""));
            // activation_order is clamped to 0 to 100,000.
            rd.device.activationOrder = Math.max(0, (int) Math.min(100_000L, longValue(row, "activation_order", 0L)));
            rd.device.status = ProtokolLogic.validDeviceStatus(stringValue(row, "status", ""));
            rd.device.note = stringValue(row, "note", "");
            rd.device.activatedAt = parseIsoMillis(row.get("activated_at"));
            rd.device.activatedBy = ProtokolLogic.validUuidOrEmpty(stringValue(row, "activated_by", ""));
            rd.device.createdBy = ProtokolLogic.validUuidOrEmpty(stringValue(row, "created_by", ""));
            rd.device.createdAt = parseIsoMillis(row.get("created_at"));
            rd.device.updatedAt = parseIsoMillis(row.get("updated_at"));
            rd.device.dirty = false;
            if (!rd.activityId.isEmpty() && !ProtokolLogic.safe(rd.device.clientDeviceId).isEmpty()) result.add(rd);
        }
        return result;
    }

    /**
     * Merges remote devices into the job whose remoteId equals each device's activity_id and
     * returns how many were added. Devices the user deleted locally are never re-added.
     */
    static int mergeRemoteDevices(List<ProtokolLogic.Job> jobs, List<RemoteDevice> remoteDevices) {
        if (jobs == null || remoteDevices == null) return 0;
        int added = 0;
        for (RemoteDevice remote : remoteDevices) {
            if (remote == null) continue;
            ProtokolLogic.Job target = null;
            for (ProtokolLogic.Job job : jobs) {
                if (remote.activityId.equals(job.remoteId)) { target = job; break; }
            }
            if (target == null || target.sample || target.deletedDeviceClientIds.contains(remote.device.clientDeviceId)) continue;
            ProtokolLogic.Device existing = null;
            for (ProtokolLogic.Device local : target.devices) {
                // A local device matches on client device id, or on remote id when the remote
                // device has one.
                if (remote.device.clientDeviceId.equals(local.clientDeviceId)
                        || (!ProtokolLogic.safe(remote.device.remoteId).isEmpty()
                                && remote.device.remoteId.equals(local.remoteId))) {
                    existing = local;
                    break;
                }
            }
            if (existing == null) {
                target.devices.add(remote.device.copy());
                added++;
            } else if (existing.dirty) {
                // A dirty local device keeps its local changes and takes only the remote id and,
                // if its own is missing, the creator.
                if (!ProtokolLogic.safe(remote.device.remoteId).isEmpty()) existing.remoteId = remote.device.remoteId;
                if (ProtokolLogic.safe(existing.createdBy).isEmpty()) existing.createdBy = remote.device.createdBy;
            } else {
                // A clean local device is replaced by the remote copy but keeps its client id, so
                // a match made by remote id does not change the device's local identity.
                ProtokolLogic.Device replacement = remote.device.copy();
                replacement.clientDeviceId = existing.clientDeviceId;
                target.devices.set(target.devices.indexOf(existing), replacement);
            }
            ProtokolLogic.sortDevices(target.devices);
        }
        return added;
    }

    /**
     * Returns the value under key a, or the value under b when a is missing or null.
     */
    private static Object firstPresent(Map<?, ?> row, String a, String b) {
        Object value = row.get(a);
        return value == null ? row.get(b) : value;
    }

    /**
     * Storage key for an activity's signature, for example activities/A-1/signature.png;
     * safePathPart sanitizes the id.
     */
    static String signatureStoragePath(String activityId) {
        return "activities/" + safePathPart(activityId) + "/signature.png";
    }

    static String photoStoragePath(String activityId, String photoId, String fileName) {
        String lower = ProtokolLogic.safe(fileName).toLowerCase(Locale.ROOT);
        // Only png, webp and jpeg keep their extension; anything else, including .gif or no
        // extension, becomes .jpg. Example: ("A1", "p 2", "IMG.JPEG") gives
        // activities/A1/photos/p-2.jpeg.
        String ext = lower.endsWith(".png") ? ".png" : (lower.endsWith(".webp") ? ".webp" : (lower.endsWith(".jpeg") ? ".jpeg" : ".jpg"));
        return "activities/" + safePathPart(activityId) + "/photos/" + safePathPart(photoId) + ext;
    }

    /**
     * Replaces every character other than letters, digits, dot, underscore and hyphen with a
     * hyphen, then trims leading and trailing hyphens. For example, "a/b c" becomes a-b-c and
     * "/x/" becomes x. An empty result becomes unknown, so a path part never contains a slash.
     */
    private static String safePathPart(String value) {
        String clean = ProtokolLogic.safe(value).replaceAll("[^A-Za-z0-9._-]", "-").replaceAll("^-+|-+$", "");
        return clean.isEmpty() ? "unknown" : clean;
    }

    /**
     * Unlike calls and devices, photo rows must arrive as a JSON array; a single object yields an
     * empty list. The storage path is the first non-empty value among storage_path, path and
     * file_path, and rows without an activity or a path are dropped.
     */
    static List<RemotePhoto> parseActivityPhotos(String body) {
        Object value = ProtokolLogic.parseJsonValue(body);
        List<RemotePhoto> result = new ArrayList<>();
        if (!(value instanceof List)) return result;
        for (Object item : (List<?>) value) {
            if (!(item instanceof Map)) continue;
            Map<?, ?> row = (Map<?, ?>) item;
            RemotePhoto rp = new RemotePhoto();
            rp.remoteId = stringValue(row, "id", "");
            rp.activityId = stringValue(row, "activity_id", "");
            rp.storagePath = firstNonEmpty(stringValue(row, "storage_path", ""), stringValue(row, "path", ""), stringValue(row, "file_path", ""));
            // A missing category defaults to Iné before validation.
            rp.category = ProtokolLogic.validPhotoCategory(stringValue(row, "category", "Iné"));
            if (!rp.activityId.isEmpty() && !rp.storagePath.isEmpty()) result.add(rp);
        }
        return result;
    }

    /**
     * Convenience overload that always includes created_by.
     */
    static String activityPhotoToJson(String activityId, String storagePath, String category, String createdBy) {
        return activityPhotoToJson(activityId, storagePath, category, createdBy, true);
    }

    static String activityPhotoToJson(String activityId, String storagePath, String category, String createdBy, boolean includeCreatedBy) {
        StringBuilder sb = new StringBuilder();
        sb.append('{'); boolean[] first = new boolean[]{true};
        appendString(sb, first, "activity_id", activityId);
        appendString(sb, first, "storage_path", storagePath);
        appendString(sb, first, "category", ProtokolLogic.validPhotoCategory(category));
        // When includeCreatedBy is false, the key is left out entirely instead of being sent as
        // null.
        if (includeCreatedBy) appendNullableString(sb, first, "created_by", createdBy);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Always writes a JSON string; a null value becomes "".
     */
    private static void appendString(StringBuilder sb, boolean[] first, String key, String value) {
        appendRaw(sb, first, key, ProtokolLogic.jsonString(value == null ? "" : value));
    }

    /**
     * Writes null for a value that is empty after ProtokolLogic.safe, and otherwise the trimmed
     * value as a JSON string. Callers rely on this to turn unset timestamps and empty ids into
     * null.
     */
    private static void appendNullableString(StringBuilder sb, boolean[] first, String key, String value) {
        appendRaw(sb, first, key, ProtokolLogic.safe(value).isEmpty() ? "null" : ProtokolLogic.jsonString(value.trim()));
    }

    /**
     * first is a one-element array so each call can clear the flag its caller shares. rawValue is
     * inserted verbatim and must already be valid JSON.
     */
    private static void appendRaw(StringBuilder sb, boolean[] first, String key, String rawValue) {
        if (!first[0]) sb.append(','); first[0] = false;
        sb.append(ProtokolLogic.jsonString(key)).append(':').append(rawValue);
    }

    /**
     * Writes only answered checklist states, after normalization; unanswered items are omitted.
     */
    private static String checklistMapJson(Map<String, String> map) {
        StringBuilder sb = new StringBuilder(); sb.append('{');
        boolean first = true;
        if (map != null) for (Map.Entry<String, String> e : map.entrySet()) {
            String state = ProtokolLogic.normalizeChecklistValue(e.getValue());
            if (!ProtokolLogic.isChecklistAnswered(state)) continue;
            if (!first) sb.append(','); first = false;
            sb.append(ProtokolLogic.jsonString(e.getKey())).append(':').append(ProtokolLogic.jsonString(state));
        }
        sb.append('}'); return sb.toString();
    }

    /**
     * Unlike the checklist, every measurement key is written, even when its normalized value is
     * empty.
     */
    private static String measurementMapJson(Map<String, String> map) {
        StringBuilder sb = new StringBuilder(); sb.append('{');
        boolean first = true;
        if (map != null) for (Map.Entry<String, String> e : map.entrySet()) {
            if (!first) sb.append(',');
            first = false;
            sb.append(ProtokolLogic.jsonString(e.getKey())).append(':')
                    .append(ProtokolLogic.jsonString(ProtokolLogic.normalizeMeasurementValue(e.getValue())));
        }
        sb.append('}'); return sb.toString();
    }

    /**
     * Formats with two decimals and Locale.ROOT, so the separator is always a dot; for example,
     * 12.5 becomes 12.50. The value first passes through ProtokolLogic.safeNonNegative.
     */
    private static String number(double value) {
        double safe = ProtokolLogic.safeNonNegative(value);
        return String.format(Locale.ROOT, "%.2f", safe);
    }

    /**
     * Returns the first value that is non-empty after ProtokolLogic.safe, trimmed, or an empty
     * string when there is none.
     */
    private static String firstNonEmpty(String... values) {
        for (String value : values) if (!ProtokolLogic.safe(value).isEmpty()) return value.trim();
        return "";
    }

    /**
     * A missing key or null value gives the fallback. Any other value is converted to a string and
     * trimmed, so the number 5 becomes "5".
     */
    private static String stringValue(Map<?, ?> row, String key, String fallback) {
        Object value = row.get(key);
        return value == null ? fallback : String.valueOf(value).trim();
    }

    /**
     * Numbers are truncated by longValue, so 12.9 becomes 12. Strings must parse as a whole long,
     * so "12.5" or "abc" give the fallback.
     */
    private static long longValue(Map<?, ?> row, String key, long fallback) {
        Object value = row.get(key);
        if (value instanceof Number) return ((Number) value).longValue();
        try { return value == null ? fallback : Long.parseLong(String.valueOf(value)); }
        catch (NumberFormatException ignored) { return fallback; }
    }

    /**
     * Strings may use a comma as the decimal separator, so "3,5" becomes 3.5; unparseable strings
     * give the fallback.
     */
    private static double doubleValue(Map<?, ?> row, String key, double fallback) {
        Object value = row.get(key);
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value == null) return fallback;
        try { return Double.parseDouble(String.valueOf(value).replace(',', '.')); }
        catch (NumberFormatException ignored) { return fallback; }
    }

    /**
     * Tokens and identity read by parseAuthResponse. An expiresAtMillis of 0 means unknown and
     * makes tokenNeedsRefresh return true.
     */
    static final class Session {
        String accessToken = "";
        String refreshToken = "";
        long expiresAtMillis = 0L;
        String userId = "";
        String email = "";
    }

    /**
     * The merged job list plus the number of remote jobs that were added, replaced local ones,
     * conflicted, or left local changes in place.
     */
    static final class RemoteMergeResult {
        final List<ProtokolLogic.Job> jobs;
        final int added;
        final int updated;
        final int conflicts;
        final int unchanged;
        RemoteMergeResult(List<ProtokolLogic.Job> jobs, int added, int updated, int conflicts, int unchanged) {
            this.jobs = jobs; this.added = added; this.updated = updated; this.conflicts = conflicts; this.unchanged = unchanged;
        }
    }

    /**
     * A photo row from parseActivityPhotos; activityId and storagePath are non-empty in every
     * parsed entry.
     */
    static final class RemotePhoto {
        String remoteId = "";
        String activityId = "";
        String storagePath = "";
        String category = "Iné";
    }

    /**
     * A remote call paired with the activity_id it belongs to, which mergeRemoteCalls uses to find
     * the job.
     */
    static final class RemoteCall {
        String activityId = "";
        ProtokolLogic.CallRecord call = new ProtokolLogic.CallRecord();
    }

    /**
     * A remote device paired with its activity_id, which mergeRemoteDevices uses to find the job.
     */
    static final class RemoteDevice {
        String activityId = "";
        ProtokolLogic.Device device = new ProtokolLogic.Device();
    }
}
