/*
 * Keeps the phone's jobs in step with a Supabase project over plain HttpURLConnection: password
 * login and token refresh through the auth endpoints, row reads and writes through the PostgREST
 * endpoints, and file transfer through one private storage bucket. A sync pulls remote activities,
 * merges them with the local jobs through SupabaseSyncLogic, and then pushes calls, activities,
 * devices, signatures, photos and deletions in a fixed order. Counts and warnings go into a
 * SyncResult. Every request reads the shared session field, which is saved through OnlineStore
 * whenever login, refresh or a user lookup changes it. A failure on one item becomes a warning and
 * marks its job, but a 401 SyncException ends the whole pass so that sync can refresh the token
 * and retry once.
 */
package sk.callelia.protokolpro;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Minimálny Supabase Auth + PostgREST + Storage klient.
 */
final class SupabaseClient {
    /**
     * Supplies the project URL, the publishable key, the saved session and the tombstoned remote
     * activity IDs, and receives every session change.
     */
    private final OnlineStore onlineStore;
    private final String projectUrl;
    private final String publishableKey;
    /**
     * Mutable login state read by requestBytes for the bearer token. It is replaced by login and
     * refresh and set to null by logout or a rejected refresh; null means there is no usable
     * login.
     */
    private SupabaseSyncLogic.Session session;

    /**
     * The URL and key are checked in the constructor, so a bad configuration fails before any
     * request is made. The session is loaded once here, and ensureSession and refreshSession
     * reload it if it is null by then.
     */
    SupabaseClient(OnlineStore onlineStore) {
        this.onlineStore = onlineStore;
        this.projectUrl = SupabaseSyncLogic.normalizeProjectUrl(onlineStore.projectUrl());
        this.publishableKey = SupabaseSyncLogic.validatePublishableKey(onlineStore.publishableKey());
        this.session = onlineStore.loadSession();
    }

    /**
     * Only trims via safe, lowercases, and checks for an '@'. The server result is parsed with the
     * current time so the expiry can be stored as an absolute time. Empty email and user ID are
     * then filled in, the session is saved, and the time of the password login is recorded.
     */
    SupabaseSyncLogic.Session login(String email, String password) throws Exception {
        String cleanEmail = ProtokolLogic.safe(email).toLowerCase(Locale.ROOT);
        if (!cleanEmail.contains("@")) throw new IllegalArgumentException("Zadaj platný e-mail.");
        if (password == null || password.isEmpty()) throw new IllegalArgumentException("Zadaj heslo.");
        String body = "{\"email\":" + ProtokolLogic.jsonString(cleanEmail)
                + ",\"password\":" + ProtokolLogic.jsonString(password) + "}";
        // Sent unauthenticated, so the bearer is the publishable key even if an old session is
        // still held.
        Response response = request("POST", "/auth/v1/token?grant_type=password", body, null, false);
        ensureSuccess(response, "Prihlásenie zlyhalo");
        session = SupabaseSyncLogic.parseAuthResponse(response.text(), System.currentTimeMillis());
        if (ProtokolLogic.safe(session.email).isEmpty()) session.email = cleanEmail;
        // This must come after the assignment above, because fetchCurrentUser authenticates with
        // the new session's access token and writes into that object.
        if (ProtokolLogic.safe(session.userId).isEmpty()) fetchCurrentUser();
        onlineStore.saveSession(session);
        onlineStore.markPasswordLogin(System.currentTimeMillis());
        return session;
    }

    /**
     * The server logout is best effort and is sent only when an access token exists. The finally
     * block drops the session in memory and in storage whatever the server answers.
     */
    void logout() {
        try {
            if (session != null && !ProtokolLogic.safe(session.accessToken).isEmpty()) {
                request("POST", "/auth/v1/logout", "{}", null, true);
            }
        } catch (Exception ignored) {
            // Lokálna relácia sa zruší aj bez odpovede servera.
        } finally {
            session = null;
            onlineStore.clearSession();
        }
    }

    /**
     * Gives one retry on a 401: it forces a token refresh and then runs the whole pass again from
     * the same localJobs input. A second 401, or a 401 thrown by refreshSession itself, propagates
     * to the caller. Any other status is rethrown without a retry.
     */
    SyncResult sync(List<ProtokolLogic.Job> localJobs, Store localStore) throws Exception {
        try {
            return syncInternal(localJobs, localStore);
        } catch (SyncException error) {
            if (error.status == 401) {
                refreshSession(true);
                return syncInternal(localJobs, localStore);
            }
            throw error;
        }
    }

    /**
     * Fixed order: check the session, download and merge activities, calls, upload activities,
     * calls again, the deferred status pass, devices, attachment upload, photo deletion and
     * download, and signature download. Later steps depend on remote IDs that earlier uploads
     * assign.
     */
    private SyncResult syncInternal(List<ProtokolLogic.Job> localJobs, Store localStore) throws Exception {
        ensureSession();
        SyncResult result = new SyncResult();
        // Only the 500 most recently updated remote rows are fetched; an older row is not merged
        // in this pass.
        Response response = request("GET", "/rest/v1/activities?select=*&order=updated_at.desc&limit=500", null, null, true);
        ensureSuccess(response, "Stiahnutie aktivít zlyhalo");
        List<ProtokolLogic.Job> remoteJobs = new ArrayList<>();
        // Activities that were deleted locally are filtered out before the merge, so the merge
        // cannot bring them back as new downloads.
        Set<String> tombstonedRemoteIds = onlineStore.deletedRemoteIds();
        for (ProtokolLogic.Job remote : SupabaseSyncLogic.parseActivities(response.text())) {
            if (!tombstonedRemoteIds.contains(remote.remoteId)) remoteJobs.add(remote);
        }
        // The conflicts count taken from the merge is provisional; it is recounted near the end,
        // after uploads that may have created new conflicts.
        SupabaseSyncLogic.RemoteMergeResult merge = SupabaseSyncLogic.mergeRemote(localJobs, remoteJobs, System.currentTimeMillis());
        result.jobs = merge.jobs;
        result.downloadedAdded = merge.added;
        result.downloadedUpdated = merge.updated;
        result.conflicts = merge.conflicts;
        // Before the upload, only jobs that already have a remote ID can receive calls. The second
        // syncCalls after uploadActivities also covers jobs that were created online in between.
        syncCalls(result);
        // A null restriction means every job is considered. The returned IDs are jobs that
        // uploadActivity marked dirty again for a separate status upload.
        Set<String> pendingRescheduleStatusJobs = uploadActivities(result, null);
        syncCalls(result);
        if (!pendingRescheduleStatusJobs.isEmpty()) {
            // The second pass is limited to those IDs, so other jobs that failed above are not
            // retried in the same pass.
            uploadActivities(result, pendingRescheduleStatusJobs);
        }
        // Runs after the activity uploads so that newly created activities already carry the
        // remote ID their device rows need.
        syncDevices(result);
        for (ProtokolLogic.Job job : result.jobs) {
            if (SupabaseSyncLogic.hasWithheldContentSync(job)) result.warnings.add("Aktivita " + job.number + ": editácie nezahájenej aktivity zostávajú len v telefóne a odošlú sa až po zahájení. " + ProtokolLogic.jobEditError(job));
        }
        uploadAttachments(result, localStore);
        downloadPhotoMetadataAndFiles(result, localStore);
        downloadMissingSignatures(result, localStore);
        // A job counts as a conflict only by its final syncState. Conflicts created by 409
        // responses during upload are therefore included, and merge conflicts that were resolved
        // in between are not.
        int blocked = 0;
        for (ProtokolLogic.Job job : result.jobs) if ("conflict".equals(job.syncState)) blocked++;
        result.conflicts = blocked;
        // Upozornenia môžu vzniknúť aj pri viacerých pokusoch.
        // Finálne výsledky zachovávajú poradie prvého výskytu, ale nesú každú správu iba raz.
        Set<String> uniqueWarnings = new HashSet<>();
        // HashSet.add returns false for a message it has already seen, so removeIf drops it. For
        // example, ["A","B","A"] becomes ["A","B"].
        result.warnings.removeIf(warning -> !uniqueWarnings.add(warning));
        return result;
    }

    /**
     * Vráti IDčka aktivít, ktorým sme v tomto prechode odložili workflow status
     * spolu s naplánovaným termínom/zrušením do samostatného druhého pokusu.
     */
    private Set<String> uploadActivities(SyncResult result, Set<String> restrictedJobIds) throws Exception {
        // Jobs that are samples, clean or in conflict are skipped, as are jobs that
        // SupabaseSyncLogic blocks or does not want uploaded. A blocked job stays dirty and only
        // adds a warning. Each upload error except 401 is caught per job, so one bad job does not
        // stop the others.
        Set<String> pendingSeparateStatusJobs = new HashSet<>();
        for (ProtokolLogic.Job job : result.jobs) {
            // Used only in the second pass: a job whose local ID is not in the set is left alone.
            if (restrictedJobIds != null && !restrictedJobIds.contains(job.id)) continue;
            if (job.sample || !job.dirty || "conflict".equals(job.syncState)) continue;
            String blocked = SupabaseSyncLogic.uploadBlockReason(job);
            if (blocked != null) {
                result.warnings.add(blocked + " Dáta zostávajú uložené v telefóne.");
                continue;
            }
            if (!SupabaseSyncLogic.shouldUploadActivity(job)) continue;
            // Worked out before uploadActivity, which fills job.remoteId. Checked afterwards,
            // every job would look as if it already existed online.
            boolean wasNewRemoteActivity = ProtokolLogic.safe(job.remoteId).isEmpty();
            boolean deferredSeparateWorkflowStatus = SupabaseSyncLogic.defersRescheduleOrCancelStatus(job, wasNewRemoteActivity);
            try {
                uploadActivity(job);
                result.uploaded++;
                if (deferredSeparateWorkflowStatus) pendingSeparateStatusJobs.add(job.id);
            } catch (SyncException error) {
                // A 401 leaves the loop so that sync can refresh and restart. Any other status
                // marks this job as an error, keeps it dirty, and moves on to the next job.
                if (error.status == 401) throw error;
                job.syncState = "error";
                job.dirty = true;
                result.warnings.add("Aktivita " + job.number + ": " + error.getMessage());
            }
        }
        return pendingSeparateStatusJobs;
    }

    /**
     * Creates the row with POST when there is no remote ID yet, and otherwise updates it with
     * PATCH, guarded by the known version. On success it copies the server-owned fields back into
     * the job. Version mismatches and duplicate IDs become a stored conflict and a SyncException
     * with status 409.
     */
    private void uploadActivity(ProtokolLogic.Job job) throws Exception {
        boolean creating = ProtokolLogic.safe(job.remoteId).isEmpty();
        boolean workflowOnly = SupabaseSyncLogic.isWorkflowOnlyUpload(job);
        // Uses the same pre-upload "creating" flag as uploadActivities, so both agree on whether
        // the status is deferred.
        boolean deferSeparateWorkflowStatus = SupabaseSyncLogic.defersRescheduleOrCancelStatus(job, creating);
        Response response;
        if (creating) {
            response = request("POST", "/rest/v1/activities",
                    SupabaseSyncLogic.activityToJson(job, session.userId, true),
                    "return=representation", true);
            // On a duplicate insert it looks up a row under the local job ID. If one is visible,
            // the job becomes a conflict holding a snapshot of that row. If none is found, the 409
            // falls through to the ensureSuccess call below, which throws a generic conflict
            // message.
            if (response.status == 409) {
                ProtokolLogic.Job remote = fetchActivityById(job.id);
                if (remote != null) {
                    job.syncState = "conflict";
                    job.dirty = true;
                    job.conflictRemoteJson = ProtokolLogic.serializeJobs(Collections.singletonList(remote));
                    job.conflictDetectedAt = System.currentTimeMillis();
                    throw new SyncException(409, "online aktivita s rovnakým ID už existuje; vznikol konflikt");
                }
            }
        } else {
            String path = "/rest/v1/activities?id=eq." + encode(job.remoteId);
            // Známa verzia chráni pred tichým prepísaním zmien z iného zariadenia.
            if (job.remoteVersion > 0) path += "&version=eq." + job.remoteVersion;
            response = request("PATCH", path,
                    SupabaseSyncLogic.activityToJson(job, session.userId, false),
                    "return=representation", true);
            ensureSuccess(response, "Odoslanie aktivity zlyhalo");
            // With return=representation, an empty array means the filter matched no row. The
            // lookup by ID then tells apart a row that is missing or not visible (404) from a row
            // whose version moved on (conflict).
            if (SupabaseSyncLogic.parseActivities(response.text()).isEmpty()) {
                ProtokolLogic.Job remote = fetchActivityById(job.remoteId);
                if (remote == null) throw new SyncException(404, "online aktivita sa nenašla alebo k nej nemáš oprávnenie (RLS)");
                job.syncState = "conflict";
                job.dirty = true;
                job.conflictRemoteJson = ProtokolLogic.serializeJobs(Collections.singletonList(remote));
                job.conflictDetectedAt = System.currentTimeMillis();
                throw new SyncException(409, "aktivitu medzitým zmenil niekto iný; vznikol konflikt");
            }
        }
        // For PATCH this repeats the check above. For POST it is the first check, and it covers
        // errors other than 409 as well as a 409 with no visible row.
        ensureSuccess(response, "Odoslanie aktivity zlyhalo");
        ProtokolLogic.Job acknowledgedRemote = SupabaseSyncLogic.firstActivity(response.text());
        if (acknowledgedRemote == null) {
            // Status 0 marks a local failure, so uploadActivities treats it as a job error and not
            // as a login problem.
            throw new SyncException(0, "Supabase nevrátil uloženú aktivitu");
        }
        job.remoteId = acknowledgedRemote.remoteId;
        job.companyId = acknowledgedRemote.companyId;
        job.assignedTo = acknowledgedRemote.assignedTo;
        job.createdBy = acknowledgedRemote.createdBy;
        job.collaboratorId = acknowledgedRemote.collaboratorId;
        job.remoteUpdatedAt = acknowledgedRemote.remoteUpdatedAt;
        job.remoteVersion = acknowledgedRemote.remoteVersion;
        // The local change time adopts the server's timestamp only when the server sent a positive
        // one.
        if (acknowledgedRemote.remoteUpdatedAt > 0) job.updatedAt = acknowledgedRemote.remoteUpdatedAt;
        SupabaseSyncLogic.markActivityUploaded(job, workflowOnly, creating);
        // Runs after markActivityUploaded, so it sets the flags again. Without this, the job would
        // no longer be dirty and the restricted second pass in syncInternal would skip it.
        if (deferSeparateWorkflowStatus) {
            // Odložený workflow status sa odošle v druhom pokuse.
            job.workflowDirty = true;
            job.dirty = true;
            job.syncState = "dirty";
        }
    }

    /**
     * Returns null when no visible row has this ID. The ID is percent-encoded with slashes
     * escaped, and the lookup stops at one row.
     */
    private ProtokolLogic.Job fetchActivityById(String id) throws Exception {
        Response response = request("GET", "/rest/v1/activities?select=*&id=eq." + encode(id) + "&limit=1", null, null, true);
        ensureSuccess(response, "Overenie online aktivity zlyhalo");
        return SupabaseSyncLogic.firstActivity(response.text());
    }

    /**
     * A photo counts as pending only when it is not uploaded and has a local file name. Entries
     * without a file never keep a job dirty.
     */
    private boolean hasPendingPhotos(ProtokolLogic.Job job) {
        for (ProtokolLogic.Photo photo : job.photos) if (!photo.uploaded && !ProtokolLogic.safe(photo.file).isEmpty()) return true;
        return false;
    }

    /**
     * Only jobs that are started, online and not in conflict are handled. For each job the
     * signature is uploaded first, then its pending photos, and the job is marked synced only if
     * nothing else is still pending.
     */
    private void uploadAttachments(SyncResult result, Store localStore) throws Exception {
        for (ProtokolLogic.Job job : result.jobs) {
            if (job.sample || ProtokolLogic.safe(job.remoteId).isEmpty() || "conflict".equals(job.syncState)) continue;
            if (!ProtokolLogic.isStarted(job)) continue;
            // The storage upload and the signature_path PATCH must both succeed before
            // signatureDirty is cleared. If either fails, the flag stays set and the whole step is
            // repeated next time.
            if (job.signatureDirty && !ProtokolLogic.safe(job.signatureFile).isEmpty()) {
                try {
                    File signature = localStore.signatureFile(job.signatureFile);
                    if (!signature.isFile()) throw new SyncException(0, "lokálny súbor podpisu chýba");
                    String path = SupabaseSyncLogic.signatureStoragePath(job.remoteId);
                    uploadStorage(path, signature, "image/png");
                    patchSignaturePath(job, path);
                    // patchSignaturePath has already stored the new remote version, so later
                    // version-guarded PATCHes in this pass match the server.
                    job.signaturePath = path;
                    job.signatureDirty = false;
                    result.signaturesUploaded++;
                } catch (SyncException error) {
                    if (error.status == 401) throw error;
                    job.dirty = true;
                    job.syncState = "error";
                    result.warnings.add("Podpis " + job.number + ": " + error.getMessage());
                }
            }
            for (ProtokolLogic.Photo photo : job.photos) {
                if (photo.uploaded || ProtokolLogic.safe(photo.file).isEmpty()) continue;
                try {
                    // A photo that already has a remote ID and a storage path only needs its
                    // category pushed. If the PATCH updates no row, the code falls through and
                    // uploads the file and record again.
                    if (!ProtokolLogic.safe(photo.remoteId).isEmpty()) {
                        boolean categoryUpdated = false;
                        if (!ProtokolLogic.safe(photo.storagePath).isEmpty()) {
                            String body = "{\"category\":" + ProtokolLogic.jsonString(photo.category) + "}";
                            Response categoryResponse = request(
                                    "PATCH",
                                    "/rest/v1/activity_photos?id=eq." + encode(photo.remoteId),
                                    body,
                                    "return=representation",
                                    true);
                            ensureSuccess(categoryResponse, "Aktualizácia kategórie fotografie zlyhala");
                            // An empty representation means no row has this photo ID any more.
                            categoryUpdated = !SupabaseSyncLogic.parseActivityPhotos(categoryResponse.text()).isEmpty();
                        }
                        if (categoryUpdated) {
                            photo.uploaded = true;
                            continue;
                        }
                        // Online záznam chýba alebo nemá cestu v Storage, preto sa fotografia nahrá znova.
                    }
                    File localFile = localStore.photoFile(photo.file);
                    if (!localFile.isFile()) throw new SyncException(0, "lokálny súbor fotografie chýba");
                    // The new ID is stored on the photo before anything is sent, so a retry after
                    // a later failure in this block reuses the same ID.
                    if (ProtokolLogic.safe(photo.remoteId).isEmpty()) photo.remoteId = UUID.randomUUID().toString();
                    String path = ProtokolLogic.safe(photo.storagePath).isEmpty()
                            ? SupabaseSyncLogic.photoStoragePath(job.remoteId, photo.remoteId, photo.file)
                            : photo.storagePath;
                    // uploadStorage sends x-upsert, so uploading again to the same path replaces
                    // the object instead of failing.
                    uploadStorage(path, localFile, contentType(photo.file));
                    Response databaseResponse = request("POST", "/rest/v1/activity_photos",
                            SupabaseSyncLogic.activityPhotoToJson(job.remoteId, path, photo.category, session.userId),
                            "return=representation", true);
                    // Only a 400 whose extracted error text mentions created_by triggers the
                    // second insert built with the extra false argument; every other 400 goes to
                    // ensureSuccess.
                    if (databaseResponse.status == 400 && extractError(databaseResponse.text()).contains("created_by")) {
                        // Kompatibilita so staršou schémou bez stĺpca created_by.
                        databaseResponse = request("POST", "/rest/v1/activity_photos",
                                SupabaseSyncLogic.activityPhotoToJson(job.remoteId, path, photo.category, session.userId, false),
                                "return=representation", true);
                    }
                    // The file is already in storage at this point, so an existing row is accepted
                    // and the photo is still counted as uploaded below.
                    if (databaseResponse.status == 409) {
                        // Záznam fotografie už v databáze existuje; prenos sa zaeviduje ako hotový.
                    } else {
                        ensureSuccess(databaseResponse, "Uloženie fotografie do databázy zlyhalo");
                        List<SupabaseSyncLogic.RemotePhoto> parsed =
                                SupabaseSyncLogic.parseActivityPhotos(databaseResponse.text());
                        // A server-assigned ID replaces the locally generated UUID when the
                        // response carries one.
                        if (!parsed.isEmpty() && !ProtokolLogic.safe(parsed.get(0).remoteId).isEmpty()) {
                            photo.remoteId = parsed.get(0).remoteId;
                        }
                    }
                    photo.storagePath = path;
                    photo.uploaded = true;
                    result.photosUploaded++;
                } catch (SyncException error) {
                    if (error.status == 401) throw error;
                    job.dirty = true;
                    job.syncState = "error";
                    result.warnings.add("Fotografia " + job.number + ": " + error.getMessage());
                }
            }
            // The job is marked synced only when no kind of work is left, including devices and
            // photo deletions handled elsewhere. An error set earlier in this pass keeps the job
            // in "error".
            if (!job.workflowDirty && !job.contentDirty && !job.signatureDirty && !hasPendingPhotos(job)
                    && job.deletedPhotoStoragePaths.isEmpty() && ProtokolLogic.pendingDeviceSyncCount(job) == 0
                    && !"conflict".equals(job.syncState) && !"error".equals(job.syncState)) {
                job.dirty = false;
                job.syncState = "synced";
            }
        }
    }

    /**
     * Writes only the signature_path column, guarded by the known version like an activity PATCH.
     * It also stores the new updatedAt and version from the returned row.
     */
    private void patchSignaturePath(ProtokolLogic.Job job, String path) throws Exception {
        String url = "/rest/v1/activities?id=eq." + encode(job.remoteId);
        if (job.remoteVersion > 0) url += "&version=eq." + job.remoteVersion;
        String body = "{\"signature_path\":" + ProtokolLogic.jsonString(path) + "}";
        Response response = request("PATCH", url, body, "return=representation", true);
        ensureSuccess(response, "Uloženie cesty podpisu zlyhalo");
        ProtokolLogic.Job updated = SupabaseSyncLogic.firstActivity(response.text());
        // No returned row means the version filter missed. The 409 is caught in uploadAttachments,
        // which marks the job as an error and not as a stored conflict.
        if (updated == null) throw new SyncException(409, "aktivitu medzitým zmenil niekto iný; podpis sa nahrá po vyriešení konfliktu");
        job.remoteUpdatedAt = updated.remoteUpdatedAt;
        job.remoteVersion = updated.remoteVersion;
    }

    /**
     * A first scan finds out whether any job is online and whether any has unsynced calls. Up to
     * 1000 calls, ordered by started_at descending, are then downloaded and merged. After that,
     * every unsynced call of an online job that is not in conflict is posted one at a time.
     */
    private void syncCalls(SyncResult result) throws Exception {
        boolean hasOnlineActivity = false;
        boolean hasPending = false;
        for (ProtokolLogic.Job job : result.jobs) {
            if (job.sample || ProtokolLogic.safe(job.remoteId).isEmpty()) continue;
            if (ProtokolLogic.pendingCallCount(job) > 0) hasPending = true;
            hasOnlineActivity = true;
        }
        // With no online activity, no calls request is made at all.
        if (!hasOnlineActivity) return;
        boolean tableUnavailable = false;
        try {
            Response response = request("GET",
                    "/rest/v1/activity_calls?select=*&order=started_at.desc&limit=1000",
                    null, null, true);
            if (isCallsTableUnavailable(response)) {
                tableUnavailable = true;
            } else {
                ensureSuccess(response, "Stiahnutie hovorov zlyhalo");
                result.callsDownloaded += SupabaseSyncLogic.mergeRemoteCalls(result.jobs,
                        SupabaseSyncLogic.parseActivityCalls(response.text()));
            }
        } catch (SyncException error) {
            if (error.status == 401) throw error;
            result.warnings.add("Hovory sa nepodarilo stiahnuť: " + error.getMessage() + " Lokálna história zostáva v telefóne.");
            // A failed download ends the step only when nothing is waiting to be sent. Otherwise
            // the uploads are still tried.
            if (!hasPending) return;
        }
        if (tableUnavailable) {
            // The warning is added only when calls are waiting; a missing table with nothing to
            // send is silent.
            if (hasPending) result.warnings.add("Hovory čakajú na odoslanie: tabuľka activity_calls zatiaľ nie je dostupná (migrácia ešte nemusí byť nasadená). Zostávajú uložené v telefóne a odošlú sa pri ďalšej synchronizácii.");
            return;
        }
        for (ProtokolLogic.Job job : result.jobs) {
            // Unlike devices and attachments, calls are not gated on isStarted here.
            if (job.sample || ProtokolLogic.safe(job.remoteId).isEmpty() || "conflict".equals(job.syncState)) continue;
            for (ProtokolLogic.CallRecord call : job.calls) {
                if (call.synced) continue;
                try {
                    Response response = request("POST", "/rest/v1/activity_calls",
                            SupabaseSyncLogic.activityCallToJson(job.remoteId, call, session.userId),
                            "return=representation", true);
                    // A duplicate client_call_id means the row is already on the server, so the
                    // call is marked synced and only the server ID is looked up.
                    if (response.status == 409) {
                        // Rovnaké client_call_id je už uložené; doplníme serverové ID.
                        call.synced = true;
                        call.technicianId = ProtokolLogic.validUuidOrEmpty(session.userId);
                        fetchRemoteCallId(call);
                        result.callsUploaded++;
                        continue;
                    }
                    if (isCallsTableUnavailable(response)) {
                        result.warnings.add("Hovory čakajú na odoslanie: tabuľka activity_calls zatiaľ nie je dostupná (migrácia ešte nemusí byť nasadená). Zostávajú uložené v telefóne a odošlú sa pri ďalšej synchronizácii.");
                        // Returns from the whole method, so calls of the remaining jobs stay
                        // unsynced until the next pass.
                        return;
                    }
                    ensureSuccess(response, "Odoslanie hovoru zlyhalo");
                    List<SupabaseSyncLogic.RemoteCall> saved = SupabaseSyncLogic.parseActivityCalls(response.text());
                    if (!saved.isEmpty() && !ProtokolLogic.safe(saved.get(0).call.remoteId).isEmpty()) {
                        call.remoteId = saved.get(0).call.remoteId;
                    }
                    call.technicianId = ProtokolLogic.validUuidOrEmpty(session.userId);
                    call.synced = true;
                    result.callsUploaded++;
                } catch (SyncException error) {
                    if (error.status == 401) throw error;
                    // The call stays unsynced, and the job's syncState and dirty flag are left as
                    // they are.
                    result.warnings.add("Hovor " + job.number + ": " + error.getMessage() + " Zostáva uložený v telefóne.");
                }
            }
        }
    }

    /**
     * Best effort only: a non-2xx status and any exception, including a 401, are swallowed, and
     * call.remoteId is left unchanged.
     */
    private void fetchRemoteCallId(ProtokolLogic.CallRecord call) {
        try {
            Response response = request("GET",
                    "/rest/v1/activity_calls?select=*&client_call_id=eq." + encode(call.clientCallId) + "&limit=1",
                    null, null, true);
            if (response.status < 200 || response.status >= 300) return;
            List<SupabaseSyncLogic.RemoteCall> parsed = SupabaseSyncLogic.parseActivityCalls(response.text());
            if (!parsed.isEmpty()) call.remoteId = parsed.get(0).call.remoteId;
        } catch (Exception ignored) {
            // Serverové ID nie je nutné; hovor zostáva označený ako odoslaný.
        }
    }

    private boolean isCallsTableUnavailable(Response response) {
        return isTableUnavailable(response, "activity_calls");
    }

    /**
     * A 404 always counts as a missing table. For other statuses of 400 or more, the lowercased
     * body must contain the code string pgrst205, or the table name together with one of three
     * phrases. For example, a 400 whose body has activity_devices and "does not exist" returns
     * true, while the same body with status 200 returns false.
     */
    private boolean isTableUnavailable(Response response, String tableName) {
        if (response.status == 404) return true;
        if (response.status < 400) return false;
        String text = response.text().toLowerCase(Locale.ROOT);
        return text.contains("pgrst205")
                || (text.contains(tableName)
                && (text.contains("does not exist")
                || text.contains("schema cache")
                || text.contains("could not find")));
    }

    /**
     * Works like syncCalls, except that pending work and uploads count only for started jobs. For
     * each such job it first deletes tombstoned devices, then upserts dirty ones, and then
     * recomputes the job's dirty state from all pending flags.
     */
    private void syncDevices(SyncResult result) throws Exception {
        boolean hasOnlineActivity = false;
        boolean hasPending = false;
        for (ProtokolLogic.Job job : result.jobs) {
            if (job.sample || ProtokolLogic.safe(job.remoteId).isEmpty()) continue;
            // Pending devices of a job that has not been started do not count, so a missing table
            // or failed download with only such devices ends the step quietly.
            if (ProtokolLogic.pendingDeviceSyncCount(job) > 0 && ProtokolLogic.isStarted(job)) hasPending = true;
            hasOnlineActivity = true;
        }
        if (!hasOnlineActivity) return;
        boolean tableUnavailable = false;
        try {
            Response response = request("GET",
                    "/rest/v1/activity_devices?select=*&order=activation_order.asc&limit=1000",
                    null, null, true);
            if (isTableUnavailable(response, "activity_devices")) {
                tableUnavailable = true;
            } else {
                ensureSuccess(response, "Stiahnutie zariadení zlyhalo");
                result.devicesDownloaded += SupabaseSyncLogic.mergeRemoteDevices(result.jobs,
                        SupabaseSyncLogic.parseActivityDevices(response.text()));
            }
        } catch (SyncException error) {
            if (error.status == 401) throw error;
            result.warnings.add("Zariadenia sa nepodarilo stiahnuť: " + error.getMessage()
                    + " Lokálne zariadenia zostávajú v telefóne.");
            if (!hasPending) return;
        }
        if (tableUnavailable) {
            if (hasPending) {
                result.warnings.add("Zariadenia čakajú na odoslanie: tabuľka activity_devices zatiaľ nie je dostupná (migrácia ešte nemusí byť nasadená). Zostávajú uložené v telefóne a odošlú sa pri ďalšej synchronizácii.");
            }
            return;
        }
        for (ProtokolLogic.Job job : result.jobs) {
            if (job.sample || ProtokolLogic.safe(job.remoteId).isEmpty() || "conflict".equals(job.syncState)) continue;
            if (!ProtokolLogic.isStarted(job)) continue;
            // Tombstone sa odstráni až po potvrdenom zmazaní na serveri,
            // aby prechodný výpadok nestratil požiadavku na zmazanie.
            List<String> stillDeleted = new ArrayList<>();
            // Each tombstoned client device ID is deleted by activity and client ID together. A
            // DELETE that matches no row still returns 2xx, so that ID is dropped from the list.
            for (String deletedClientId : job.deletedDeviceClientIds) {
                try {
                    Response deleteResponse = request("DELETE",
                            "/rest/v1/activity_devices?activity_id=eq." + encode(job.remoteId)
                                    + "&client_device_id=eq." + encode(deletedClientId),
                            null, null, true);
                    if (isTableUnavailable(deleteResponse, "activity_devices")) {
                        stillDeleted.add(deletedClientId);
                        result.warnings.add("Zmazanie zariadenia " + job.number
                                + " čaká: tabuľka activity_devices zatiaľ nie je dostupná.");
                        continue;
                    }
                    ensureSuccess(deleteResponse, "Zmazanie zariadenia zlyhalo");
                } catch (SyncException error) {
                    if (error.status == 401) throw error;
                    stillDeleted.add(deletedClientId);
                    result.warnings.add("Zmazanie zariadenia " + job.number + ": " + error.getMessage()
                            + " Zostáva uložené v telefóne.");
                }
            }
            // The list is rebuilt after the loop, because removing entries while iterating over it
            // would throw.
            job.deletedDeviceClientIds.clear();
            job.deletedDeviceClientIds.addAll(stillDeleted);
            for (ProtokolLogic.Device device : job.devices) {
                if (!device.dirty) continue;
                try {
                    // on_conflict together with merge-duplicates turns the POST into an upsert on
                    // (activity_id, client_device_id), so sending the same device again updates
                    // its row.
                    Response deviceResponse = request("POST",
                            "/rest/v1/activity_devices?on_conflict=activity_id,client_device_id",
                            SupabaseSyncLogic.activityDeviceToJson(job.remoteId, device, session.userId),
                            "resolution=merge-duplicates,return=representation", true);
                    if (isTableUnavailable(deviceResponse, "activity_devices")) {
                        result.warnings.add("Zariadenia čakajú na odoslanie: tabuľka activity_devices zatiaľ nie je dostupná (migrácia ešte nemusí byť nasadená). Zostávajú uložené v telefóne.");
                        // Ends the whole step, so the rest of this job's dirty devices and all
                        // later jobs wait. The state recomputation below is also skipped for this
                        // job.
                        return;
                    }
                    ensureSuccess(deviceResponse, "Odoslanie zariadenia zlyhalo");
                    List<SupabaseSyncLogic.RemoteDevice> saved = SupabaseSyncLogic.parseActivityDevices(deviceResponse.text());
                    if (!saved.isEmpty()) {
                        ProtokolLogic.Device parsed = saved.get(0).device;
                        if (!ProtokolLogic.safe(parsed.remoteId).isEmpty()) device.remoteId = parsed.remoteId;
                        // A creator already known locally is kept; the server value only fills an
                        // empty one.
                        if (ProtokolLogic.safe(device.createdBy).isEmpty()) device.createdBy = parsed.createdBy;
                        if (parsed.updatedAt > 0) device.updatedAt = parsed.updatedAt;
                    }
                    // If neither the device nor the server gave a creator, the current user's ID
                    // is used when it is a valid UUID.
                    if (ProtokolLogic.safe(device.createdBy).isEmpty()) device.createdBy = ProtokolLogic.validUuidOrEmpty(session.userId);
                    device.dirty = false;
                    result.devicesUploaded++;
                } catch (SyncException error) {
                    if (error.status == 401) throw error;
                    job.dirty = true;
                    job.syncState = "error";
                    result.warnings.add("Zariadenie " + job.number + ": " + error.getMessage()
                            + " Zostáva uložené v telefóne.");
                }
            }
            // Jobs in conflict or error keep their state. For the others, dirty is rebuilt from
            // every pending flag, so pending photos or a signature still keep the job dirty.
            if (!"conflict".equals(job.syncState) && !"error".equals(job.syncState)) {
                job.dirty = job.workflowDirty || job.contentDirty || job.signatureDirty
                        || hasPendingPhotos(job) || !job.deletedPhotoStoragePaths.isEmpty()
                        || ProtokolLogic.pendingDeviceSyncCount(job) > 0;
                job.syncState = job.dirty ? "dirty" : "synced";
            }
        }
    }

    /**
     * Runs only if some job is online. Tombstoned photos are deleted first, so their rows are
     * already gone from the list fetched next. Then up to 1000 photo rows, oldest first, are
     * matched to jobs. Known photos are updated, and unknown ones are downloaded into new local
     * files.
     */
    private void downloadPhotoMetadataAndFiles(SyncResult result, Store localStore) throws Exception {
        boolean hasOnlineActivity = false;
        for (ProtokolLogic.Job job : result.jobs) if (!ProtokolLogic.safe(job.remoteId).isEmpty()) { hasOnlineActivity = true; break; }
        if (!hasOnlineActivity) return;
        deleteTombstonedPhotos(result);
        Response response = request("GET", "/rest/v1/activity_photos?select=*&order=created_at.asc&limit=1000", null, null, true);
        // Only a 404 is treated as a missing table here. Any other error status throws from
        // ensureSuccess and ends syncInternal before the signature download.
        if (response.status == 404) {
            result.warnings.add("Tabuľka activity_photos nie je dostupná; fotografie sa stiahnu až po jej vytvorení.");
            return;
        }
        ensureSuccess(response, "Stiahnutie zoznamu fotografií zlyhalo");
        for (SupabaseSyncLogic.RemotePhoto remote : SupabaseSyncLogic.parseActivityPhotos(response.text())) {
            ProtokolLogic.Job target = findByRemoteId(result.jobs, remote.activityId);
            // Rows for activities that are not in the merged list, or whose storage path is
            // waiting to be deleted, are ignored.
            if (target == null || target.deletedPhotoStoragePaths.contains(remote.storagePath)) continue;
            ProtokolLogic.Photo existing = null;
            for (ProtokolLogic.Photo photo : target.photos) {
                // A local photo matches by storage path, or by remote ID when the server row has
                // one.
                if (remote.storagePath.equals(photo.storagePath)
                        || (!ProtokolLogic.safe(remote.remoteId).isEmpty() && remote.remoteId.equals(photo.remoteId))) {
                    existing = photo;
                    break;
                }
            }
            if (existing != null) {
                // Neodoslaná lokálna fotka nezahájenej aktivity si ponechá svoje údaje.
                if (existing.uploaded || ProtokolLogic.isStarted(target)) {
                    existing.remoteId = remote.remoteId;
                    existing.storagePath = remote.storagePath;
                    existing.category = remote.category;
                    existing.uploaded = true;
                }
                continue;
            }
            try {
                byte[] bytes = downloadStorage(remote.storagePath);
                // A random name prevents clashes with other downloads. For example, storage path
                // ".../a.PNG" gives "photo_remote_<32 hex chars>.png", and any other ending gives
                // ".jpg".
                String localName = "photo_remote_" + UUID.randomUUID().toString().replace("-", "") + extension(remote.storagePath);
                writeFile(localStore.photoFile(localName), bytes);
                ProtokolLogic.Photo local = new ProtokolLogic.Photo(localName, remote.category);
                local.remoteId = remote.remoteId;
                local.storagePath = remote.storagePath;
                local.uploaded = true;
                target.photos.add(local);
                result.photosDownloaded++;
            } catch (SyncException error) {
                if (error.status == 401) throw error;
                result.warnings.add("Stiahnutie fotografie " + target.number + ": " + error.getMessage());
            }
        }
    }

    /**
     * Handles only started jobs. For each path, the database row is deleted first and then the
     * storage object; a 404 from storage means the file is already gone. Paths that fail are kept
     * for the next pass.
     */
    private void deleteTombstonedPhotos(SyncResult result) throws Exception {
        for (ProtokolLogic.Job job : result.jobs) {
            if (job.deletedPhotoStoragePaths.isEmpty() || !ProtokolLogic.isStarted(job)) continue;
            List<String> stillDeleted = new ArrayList<>();
            for (String path : job.deletedPhotoStoragePaths) {
                try {
                    Response dbResponse = request("DELETE",
                            "/rest/v1/activity_photos?storage_path=eq." + encode(path), null, null, true);
                    ensureSuccess(dbResponse, "Zmazanie online fotografie zlyhalo");
                    Response storageResponse = requestBytes("DELETE",
                            "/storage/v1/object/" + SupabaseSyncLogic.BUCKET + "/" + encodePath(path), null, null, true, false);
                    if (storageResponse.status != 404) ensureSuccess(storageResponse, "Zmazanie súboru fotografie zlyhalo");
                } catch (SyncException error) {
                    if (error.status == 401) throw error;
                    stillDeleted.add(path);
                    result.warnings.add("Zmazanie fotografie " + job.number + ": " + error.getMessage());
                }
            }
            job.deletedPhotoStoragePaths.clear();
            job.deletedPhotoStoragePaths.addAll(stillDeleted);
            // Uses the same synced rule as uploadAttachments, but also requires that every
            // deletion of this job succeeded.
            if (stillDeleted.isEmpty() && !job.workflowDirty && !job.contentDirty && !job.signatureDirty
                    && !hasPendingPhotos(job) && ProtokolLogic.pendingDeviceSyncCount(job) == 0
                    && !"conflict".equals(job.syncState) && !"error".equals(job.syncState)) {
                job.dirty = false;
                job.syncState = "synced";
            }
        }
    }

    /**
     * Fetches a signature only when the server has a path, no local signature change is pending,
     * and the local file is missing or unnamed. The file is named after the remote activity ID, so
     * a later download writes over the same file.
     */
    private void downloadMissingSignatures(SyncResult result, Store localStore) throws Exception {
        for (ProtokolLogic.Job job : result.jobs) {
            if (ProtokolLogic.safe(job.signaturePath).isEmpty() || job.signatureDirty) continue;
            boolean exists = !ProtokolLogic.safe(job.signatureFile).isEmpty() && localStore.signatureFile(job.signatureFile).isFile();
            if (exists) continue;
            try {
                byte[] bytes = downloadStorage(job.signaturePath);
                String localName = "signature_remote_" + job.remoteId.replace("-", "") + ".png";
                writeFile(localStore.signatureFile(localName), bytes);
                job.signatureFile = localName;
                job.signatureDirty = false;
                // Once a closed visit of a started job has its signature locally, its status is
                // normalised through ProtokolLogic.
                if (ProtokolLogic.isVisitClosed(job) && ProtokolLogic.isStarted(job)) ProtokolLogic.normalizeClosedStatus(job);
                result.signaturesDownloaded++;
            } catch (SyncException error) {
                if (error.status == 401) throw error;
                result.warnings.add("Stiahnutie podpisu " + job.number + ": " + error.getMessage());
            }
        }
    }

    /**
     * Returns the first job whose remote ID equals the given one, or null if none does. The
     * argument must not be null, because equals is called on it.
     */
    private ProtokolLogic.Job findByRemoteId(List<ProtokolLogic.Job> jobs, String remoteId) {
        for (ProtokolLogic.Job job : jobs) if (remoteId.equals(job.remoteId)) return job;
        return null;
    }

    /**
     * Accepts a session with either token. It refreshes when SupabaseSyncLogic says the expiry is
     * near, and fetches and saves the user ID if it is still unknown.
     */
    private void ensureSession() throws Exception {
        if (session == null) session = onlineStore.loadSession();
        if (session == null || (ProtokolLogic.safe(session.accessToken).isEmpty() && ProtokolLogic.safe(session.refreshToken).isEmpty())) {
            throw new SyncException(401, "Nie si prihlásený. Prihlás sa v časti Online účet / synchronizácia.");
        }
        if (SupabaseSyncLogic.tokenNeedsRefresh(session.expiresAtMillis, System.currentTimeMillis())) {
            refreshSession(false);
        }
        if (ProtokolLogic.safe(session.userId).isEmpty()) {
            fetchCurrentUser();
            onlineStore.saveSession(session);
        }
    }

    /**
     * With force set, the expiry check is skipped, which sync uses after a 401. A 400 or 401 from
     * the token endpoint means the refresh token was rejected, so the stored session is erased and
     * the user must log in with a password again.
     */
    private void refreshSession(boolean force) throws Exception {
        if (session == null) session = onlineStore.loadSession();
        if (session == null || ProtokolLogic.safe(session.refreshToken).isEmpty()) {
            throw new SyncException(401, "Prihlásenie vypršalo. Prihlás sa znova e-mailom a heslom.");
        }
        if (!force && !SupabaseSyncLogic.tokenNeedsRefresh(session.expiresAtMillis, System.currentTimeMillis())) return;
        String body = "{\"refresh_token\":" + ProtokolLogic.jsonString(session.refreshToken) + "}";
        Response response = request("POST", "/auth/v1/token?grant_type=refresh_token", body, null, false);
        if (response.status == 400 || response.status == 401) {
            onlineStore.clearSession();
            session = null;
            throw new SyncException(401, "Prihlásenie vypršalo. Prihlás sa znova e-mailom a heslom.");
        }
        ensureSuccess(response, "Obnovenie prihlásenia zlyhalo");
        SupabaseSyncLogic.Session refreshed = SupabaseSyncLogic.parseAuthResponse(response.text(), System.currentTimeMillis());
        // Values missing from the refresh response are carried over from the old session, so a
        // partial answer does not lose the user ID or email.
        if (ProtokolLogic.safe(refreshed.refreshToken).isEmpty()) refreshed.refreshToken = session.refreshToken;
        if (ProtokolLogic.safe(refreshed.userId).isEmpty()) refreshed.userId = session.userId;
        if (ProtokolLogic.safe(refreshed.email).isEmpty()) refreshed.email = session.email;
        session = refreshed;
        onlineStore.saveSession(session);
    }

    /**
     * Needs a non-null session, which it changes in place without saving. Its callers in login and
     * ensureSession save the session afterwards. A response that is not a JSON object leaves the
     * session as it was.
     */
    private void fetchCurrentUser() throws Exception {
        Response response = request("GET", "/auth/v1/user", null, null, true);
        ensureSuccess(response, "Nepodarilo sa overiť prihláseného používateľa");
        Object parsed = ProtokolLogic.parseJsonValue(response.text());
        if (parsed instanceof Map) {
            Object id = ((Map) parsed).get("id");
            Object email = ((Map) parsed).get("email");
            if (id != null) session.userId = String.valueOf(id);
            if (email != null) session.email = String.valueOf(email);
        }
    }

    private void uploadStorage(String path, File file, String contentType) throws Exception {
        // The file must be at most 25,000,000 bytes. The upload sets x-upsert, so an existing
        // object at the same path is replaced.
        byte[] bytes = readFile(file, 25000000L);
        Response response = requestBytes("POST", "/storage/v1/object/" + SupabaseSyncLogic.BUCKET + "/" + encodePath(path),
                bytes, contentType, true, true);
        ensureSuccess(response, "Nahratie súboru do Supabase Storage zlyhalo");
    }

    private byte[] downloadStorage(String path) throws Exception {
        Response response = requestBytes("GET", "/storage/v1/object/" + SupabaseSyncLogic.BUCKET + "/" + encodePath(path),
                null, null, true, false);
        ensureSuccess(response, "Stiahnutie súboru zo Supabase Storage zlyhalo");
        // The read itself is capped at 30,000,000 bytes, and this stricter check rejects anything
        // over 25,000,000.
        if (response.body.length > 25000000) throw new SyncException(0, "online súbor je príliš veľký");
        return response.body;
    }

    /**
     * Wraps a JSON string as UTF-8 bytes with a JSON content type. A null body sends neither a
     * body nor a Content-Type header. Storage upsert is never set here.
     */
    private Response request(String method, String path, String jsonBody, String prefer, boolean authenticated) throws Exception {
        byte[] body = jsonBody == null ? null : jsonBody.getBytes(StandardCharsets.UTF_8);
        String type = jsonBody == null ? null : "application/json";
        return requestBytes(method, path, body, type, authenticated, false, prefer);
    }

    private Response requestBytes(String method, String path, byte[] body, String contentType,
                                  boolean authenticated, boolean upsert) throws Exception {
        return requestBytes(method, path, body, contentType, authenticated, upsert, null);
    }

    /**
     * The apikey header always carries the publishable key. Authorization uses the access token
     * only when the request is authenticated and a token exists; otherwise it uses the publishable
     * key. Network exceptions become SyncException with status 0, and the connection is closed in
     * every case.
     */
    private Response requestBytes(String method, String path, byte[] body, String contentType,
                                  boolean authenticated, boolean upsert, String prefer) throws Exception {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(projectUrl + path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Redirects are not followed, so a 3xx status comes back as it is and ensureSuccess
            // reports it as "HTTP 3xx".
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("apikey", publishableKey);
            String bearer = authenticated && session != null && !ProtokolLogic.safe(session.accessToken).isEmpty()
                    ? session.accessToken
                    : publishableKey;
            connection.setRequestProperty("Authorization", "Bearer " + bearer);
            connection.setRequestProperty("Accept", "application/json");
            if (prefer != null) connection.setRequestProperty("Prefer", prefer);
            if (upsert) connection.setRequestProperty("x-upsert", "true");
            if (body != null) {
                connection.setDoOutput(true);
                // Fixed-length streaming sends the exact Content-Length instead of buffering the
                // body inside the connection.
                connection.setFixedLengthStreamingMode(body.length);
                if (contentType != null) connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            }
            int status = connection.getResponseCode();
            // For error statuses the error stream may be null; readStream then returns an empty
            // body.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] responseBody = readStream(stream, 30_000_000L);
            return new Response(status, responseBody);
        } catch (UnknownHostException | ConnectException error) {
            throw new SyncException(0, "Nepodarilo sa spojiť so Supabase. Skontroluj internet a Project URL.");
        } catch (SocketTimeoutException error) {
            throw new SyncException(0, "Spojenie so Supabase vypršalo. Skús synchronizáciu znova.");
        } catch (SyncException error) {
            // Lets the too-large SyncException from readStream through unchanged; without this,
            // the generic catch below would wrap it.
            throw error;
        } catch (Exception error) {
            throw new SyncException(0, "Sieťová chyba pri spojení so Supabase: " + safeMessage(error.getMessage()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The checks are ordered 401, 403, 404, 409, 429, 5xx, 400, then everything else, so each
     * status gets one message. For example, a 422 with body {"message":"bad"} throws status 422
     * with "action (HTTP 422) – bad.".
     */
    private void ensureSuccess(Response response, String action) throws SyncException {
        if (response.status >= 200 && response.status < 300) return;
        String detail = extractError(response.text());
        String message;
        if (response.status == 401) message = action + ": prihlásenie je neplatné alebo vypršalo. Prihlás sa znova.";
        else if (response.status == 403) message = action + ": prístup bol odmietnutý (RLS/oprávnenia firmy)" + suffix(detail) + ".";
        else if (response.status == 404) message = action + ": online tabuľka, bucket alebo záznam sa nenašiel" + suffix(detail) + ".";
        else if (response.status == 409) message = action + ": konflikt online záznamu" + suffix(detail) + ".";
        else if (response.status == 429) message = action + ": príliš veľa požiadaviek, skús to o chvíľu.";
        else if (response.status >= 500) message = action + ": Supabase server vrátil chybu " + response.status + suffix(detail) + ".";
        else if (response.status == 400) message = action + ": Supabase odmietol údaje" + suffix(detail) + ".";
        else message = action + " (HTTP " + response.status + ")" + suffix(detail) + ".";
        throw new SyncException(response.status, message);
    }

    private String suffix(String detail) { return ProtokolLogic.safe(detail).isEmpty() ? "" : " – " + detail; }

    /**
     * Returns the first non-blank value among message, error_description, error, hint, details and
     * code, shortened by safeMessage. It returns an empty string for JSON that is not an object
     * and for text that does not parse.
     */
    private String extractError(String text) {
        try {
            Object parsed = ProtokolLogic.parseJsonValue(text);
            if (parsed instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) parsed;
                String[] keys = new String[] { "message", "error_description", "error", "hint", "details", "code" };
                for (String key : keys) {
                    Object value = map.get(key);
                    if (value != null && !String.valueOf(value).trim().isEmpty()) return safeMessage(String.valueOf(value));
                }
            }
        } catch (Exception ignored) {
            // Raw text môže byť HTML alebo proxy chyba; zobrazujeme HTTP chybu bez surového dumpu.
        }
        return "";
    }

    private String safeMessage(String value) {
        String text = ProtokolLogic.safe(value).replaceAll("\\s+", " ");
        // Whitespace runs are collapsed to single spaces, and anything over 300 characters is cut
        // to the first 300 followed by an ellipsis.
        return text.length() > 300 ? text.substring(0, 300) + "…" : text;
    }

    /**
     * Closes the given stream. The running total is checked before each write, so an over-large
     * body throws while it is being read instead of being fully buffered first.
     */
    private byte[] readStream(InputStream input, long maxBytes) throws Exception {
        if (input == null) return new byte[0];
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            long total = 0;
            int count;
            while ((count = in.read(buffer)) >= 0) {
                total += count;
                if (total > maxBytes) throw new SyncException(0, "odpoveď Supabase je príliš veľká");
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    private byte[] readFile(File file, long maxBytes) throws Exception {
        // The length check fails fast; the cap in readStream also applies if the file grows after
        // this check.
        if (file.length() > maxBytes) throw new SyncException(0, "súbor je väčší než 25 MB");
        try (InputStream input = new FileInputStream(file)) {
            return readStream(input, maxBytes);
        }
    }

    private void writeFile(File file, byte[] bytes) throws Exception {
        File parent = file.getParentFile();
        // Missing parent directories are created, and an existing file with the same name is
        // overwritten.
        if (parent != null && !parent.exists()) parent.mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) { output.write(bytes); }
    }

    /**
     * Chosen from the file ending, ignoring case. Anything that is not .png or .webp is sent as
     * image/jpeg.
     */
    private String contentType(String name) {
        String lower = ProtokolLogic.safe(name).toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".webp")) return "image/webp";
        return "image/jpeg";
    }

    /**
     * Ignoring case, .png, .webp and .jpeg are kept, and every other ending becomes ".jpg".
     */
    private String extension(String path) {
        String lower = ProtokolLogic.safe(path).toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png")) return ".png";
        if (lower.endsWith(".webp")) return ".webp";
        if (lower.endsWith(".jpeg")) return ".jpeg";
        return ".jpg";
    }

    private String encode(String value) {
        // Used for filter values in query strings, where a slash must be escaped as well. For
        // example, "a/b c" becomes "a%2Fb%20c".
        return encodePath(value).replace("/", "%2F");
    }

    /**
     * Percent-encodes the UTF-8 bytes of the value, except letters, digits, "-_.~" and "/", so
     * storage paths keep their folders. For example, "é" becomes "%C3%A9", and null becomes an
     * empty string.
     */
    private String encodePath(String value) {
        StringBuilder out = new StringBuilder();
        byte[] bytes = ProtokolLogic.safe(value).getBytes(StandardCharsets.UTF_8);
        for (byte b : bytes) {
            int c = b & 0xff;
            boolean safe = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                    || c == '-' || c == '_' || c == '.' || c == '~' || c == '/';
            if (safe) out.append((char) c);
            else out.append('%').append(String.format(Locale.ROOT, "%02X", c));
        }
        return out.toString();
    }

    /**
     * Holds the merged jobs that the caller keeps, counters for each direction of every item kind,
     * and the deduplicated warnings gathered during one pass.
     */
    static final class SyncResult {
        List<ProtokolLogic.Job> jobs = new ArrayList<>();
        int downloadedAdded;
        int downloadedUpdated;
        int uploaded;
        int conflicts;
        int photosUploaded;
        int photosDownloaded;
        int signaturesUploaded;
        int signaturesDownloaded;
        int callsUploaded;
        int callsDownloaded;
        int devicesUploaded;
        int devicesDownloaded;
        final List<String> warnings = new ArrayList<>();

        /**
         * Always lists every counter. Conflicts and the number of warnings are added only when
         * they are non-zero.
         */
        String summary() {
            StringBuilder out = new StringBuilder();
            out.append("Synchronizácia hotová: stiahnuté nové ").append(downloadedAdded)
                    .append(", aktualizované ").append(downloadedUpdated)
                    .append(", odoslané ").append(uploaded)
                    .append(", fotky ↑").append(photosUploaded).append("/↓").append(photosDownloaded)
                    .append(", podpisy ↑").append(signaturesUploaded).append("/↓").append(signaturesDownloaded)
                    .append(", hovory ↑").append(callsUploaded).append("/↓").append(callsDownloaded)
                    .append(", zariadenia ↑").append(devicesUploaded).append("/↓").append(devicesDownloaded)
                    .append(".");
            if (conflicts > 0) out.append(" Konflikty na vyriešenie: ").append(conflicts).append('.');
            if (!warnings.isEmpty()) out.append(" Upozornenia: ").append(warnings.size()).append('.');
            return out.toString();
        }
    }

    private static final class Response {
        final int status;
        final byte[] body;
        /**
         * A null body is stored as an empty array, so text() and length checks need no null test.
         */
        Response(int status, byte[] body) { this.status = status; this.body = body == null ? new byte[0] : body; }
        String text() { return new String(body, StandardCharsets.UTF_8); }
    }

    static final class SyncException extends Exception {
        final int status;
        /**
         * Status is the HTTP code, or 0 for local and network failures. Callers rethrow 401 to end
         * the pass and turn other statuses into warnings.
         */
        SyncException(int status, String message) { super(message); this.status = status; }
    }
}
