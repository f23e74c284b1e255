/*
 * The job model and the rules shared by Store, SupabaseClient, SupabaseSyncLogic and PdfExporter:
 * the nested Job, Photo, PauseEntry, CallRecord and Device types, the JSON form of jobs.json, the
 * status, priority, reason and checklist vocabularies, the sums of pause and work minutes, and the
 * labels and formatters printed in the protocol.
 */
package sk.callelia.protokolpro;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Only static members and nested types; the private constructor prevents instances.
 */
final class ProtokolLogic {
    private ProtokolLogic() {}

    /**
     * isValidStatus compares the trimmed value against this list exactly, case included, and
     * displayStatus falls back to the first entry, Nová.
     */
    static final List<String> STATUSES = Arrays.asList("Nová", "Rozpracovaná", "Odložená", "Preplánovaná",
            "Dokončená", "Podpísaná", "Odmietnutá", "Stornovaná");
    static final List<String> PRIORITIES = Arrays.asList("Nízka", "Bežná", "Vysoká", "Urgentná");
    static final List<String> RETURN_RESULTS = Arrays.asList("Pozitívny", "Čiastočný", "Negatívny");
    static final List<String> POSTPONE_REASONS = Arrays.asList("Zákazník nie je doma", "Na žiadosť zákazníka",
            "Chýba materiál", "Nepriaznivé počasie", "Iný dôvod");
    static final List<String> REJECT_REASONS = Arrays.asList("Mimo mojej oblasti", "Nesprávne pridelená",
            "Chýba kvalifikácia", "Iný dôvod");
    static final List<String> CANCEL_REASONS = Arrays.asList("Zákazník zrušil objednávku", "Duplicitná zákazka",
            "Zákazník nedostupný", "Iný dôvod");
    static final List<String> RESCHEDULE_REASONS = Arrays.asList("Na žiadosť zákazníka", "Zákazník nedostupný",
            "Chýba materiál", "Kapacita technika", "Iný dôvod");
    /**
     * label() reads CALL_OUTCOMES and CALL_OUTCOME_LABELS as parallel lists, so an outcome's label
     * sits at the same index: busy, index 2, prints Obsadené. Both lists must keep the same order
     * and length.
     */
    static final List<String> CALL_OUTCOMES = Arrays.asList("answered", "no_answer", "busy", "rejected", "failed");
    static final List<String> CALL_OUTCOME_LABELS = Arrays.asList("Dovolané", "Nedvíha", "Obsadené", "Odmietnuté", "Nepodarilo sa spojiť");
    /**
     * Paired by index like the outcome lists: manual prints zapísaný ručne, dialer prints z
     * telefónu.
     */
    static final List<String> CALL_SOURCES = Arrays.asList("manual", "dialer");
    static final List<String> CALL_SOURCE_LABELS = Arrays.asList("zapísaný ručne", "z telefónu");
    static final List<String> DEVICE_OWNERSHIPS = Arrays.asList("Operátor", "Zákazník");
    static final List<String> DEVICE_STATUSES = Arrays.asList("Nainštalované", "Aktivované", "Vrátené", "Chybné");
    static final List<String> PHOTO_CATEGORIES = Arrays.asList("Pred prácou", "Počas práce", "Po práci",
            "Zariadenie", "Meranie", "Iné");
    /**
     * Both arrays hold eight entries in matching order, so a key and its label share an index.
     */
    static final String[] INSTALLATION_KEYS = {"ont_serial", "router_model", "wifi_ssid", "fixed_ip",
            "ip_address", "vlan", "port", "cable_length_m"};
    static final String[] INSTALLATION_LABELS = {"Sériové číslo ONT", "Model routera", "Názov Wi-Fi siete",
            "Pevná IP adresa", "IP adresa", "VLAN", "Port", "Dĺžka kábla (m)"};

    // Checklist items marked critical: answering them Nie on a positive return needs an explanation.
    static final List<String> CRITICAL_CHECKLIST = Arrays.asList("Služba overená u zákazníka",
            "Odpojenie a zaistenie napätia", "Bezpečnosť práce vo výškach");

    /**
     * Accepts only the bare 8-4-4-4-12 hex form in either case; matches() in validUuidOrEmpty
     * needs the whole trimmed string to fit, so braces or extra text fail.
     */
    private static final Pattern UUID_PATTERN =
            Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    private static final String NOT_STARTED_ERROR = "Najprv zahájte aktivitu. Kým aktivita nie je zahájená, detail je len na čítanie – upravovať zákazku, merania, checklist, materiál, fotografie, podpis ani dokončenie sa nedá.";
    private static final String PAUSED_ERROR = "Aktivita je na prestávke. Najprv pokračuj v práci – počas prestávky sa nedá dokončiť zákazku, podpísať, odoslať návratový formulár ani aktivovať zariadenia.";

    /**
     * Every non-static field of Job and of the nested types is written to jobs.json under its own
     * name and read back by that name through reflection. Adding a field adds a key; renaming one
     * leaves stored values under the old name unread, so the field keeps its default on load.
     */
    static final class Job {
        /**
         * A fresh random id is made for every new instance, including those readObject builds; the
         * stored id then overwrites it, so only a stored job without an id key gets a new one.
         */
        String id = UUID.randomUUID().toString();
        String remoteId = "", companyId = "", createdBy = "", assignedTo = "";
        String number = "", title = "", customer = "", address = "", contact = "";
        String type = "FTTH / optika", status = "Nová", priority = "Bežná";
        String externalId = "", siteId = "", coordinates = "", problem = "", work = "", result = "", notes = "", material = "";
        String technician = "", collaboratorId = "", collaboratorName = "", collaborationReason = "";
        String rescheduleReason = "", actionComment = "", actionReason = "";
        String technology = "", serviceName = "", customerSegment = "", slaLevel = "", acceptedBy = "";
        String addressPostalCode = "", addressCity = "", addressStreet = "", addressOrientationNumber = "", addressDescriptiveNumber = "";
        String returnResult = "", returnComment = "", returnCompletedBy = "", reopenedBy = "", reopenReason = "";
        /**
         * syncState starts as "dirty", which MainActivity shows as waiting to be sent; conflict
         * buttons appear only for "conflict".
         */
        String signaturePath = "", signatureFile = "", pdfFile = "", syncState = "dirty", conflictRemoteJson = "";
        long scheduledAt, previousScheduledAt, rescheduledAt, startedAt, resumedAt, proposedScheduledAt;
        long windowStart, windowEnd, transitDepartureAt, slaDueAt, acceptedAt, pauseStartedAt;
        long returnCompletedAt, reopenedAt, remoteUpdatedAt, completedAt, remoteVersion, conflictDetectedAt;
        /**
         * updatedAt copies createdAt, so a new job starts with equal times; both are overwritten
         * on load when stored.
         */
        long createdAt = System.currentTimeMillis(), updatedAt = createdAt;
        int laborMinutes, transitMinutes, pauseTotalMinutes;
        double travelKm, materialCostEur, estimatedPriceEur;
        /**
         * A new job starts with dirty and workflowDirty set; contentDirty and signatureDirty start
         * false.
         */
        boolean sample, dirty = true, workflowDirty = true, contentDirty, signatureDirty;
        List<PauseEntry> pauseHistory = new ArrayList<>();
        List<Photo> photos = new ArrayList<>();
        List<String> deletedPhotoStoragePaths = new ArrayList<>();
        List<CallRecord> calls = new ArrayList<>();
        List<Device> devices = new ArrayList<>();
        List<String> deletedDeviceClientIds = new ArrayList<>();
        Map<String, String> measurements = new LinkedHashMap<>();
        Map<String, String> checklist = new LinkedHashMap<>();
        InstallationDetails installationDetails = new InstallationDetails();
    }

    /** Installation values by key; an empty value removes the key. */
    static final class InstallationDetails {
        /**
         * Kept in insertion order; a key set again keeps its first position.
         */
        Map<String, String> values = new LinkedHashMap<>();

        /**
         * A missing key reads as "", the same as a removed one.
         */
        String get(String key) { String v = values.get(key); return v == null ? "" : v; }
        void set(String key, String value) {
            // Values are stored trimmed; null, empty or blank removes the key, so set never leaves
            // a blank entry.
            if (safe(value).isEmpty()) values.remove(key); else values.put(key, value.trim());
        }
        boolean isEmpty() { return values.isEmpty(); }
    }

    static final class Photo {
        String file = "", category = "Iné", remoteId = "", storagePath = "";
        boolean uploaded;

        /**
         * readObject needs a no-argument constructor; declaring the two-argument one would
         * otherwise leave Photo without it.
         */
        Photo() {}
        /**
         * The file name is trimmed and an unknown category falls back to Iné.
         */
        Photo(String file, String category) { this.file = safe(file); this.category = validPhotoCategory(category); }
        /**
         * Copies through a JSON round trip, so the result shares no state with this photo.
         */
        Photo copy() { return copyOf(this); }
    }

    static final class PauseEntry {
        long startedAt, endedAt;
        int minutes;

        /**
         * Needed by readObject for the same reason as Photo's.
         */
        PauseEntry() {}
        PauseEntry(long startedAt, long endedAt, int minutes) { this.startedAt = startedAt; this.endedAt = endedAt; this.minutes = minutes; }
    }

    static final class CallRecord {
        /**
         * A random client id is made for each new record; readObject replaces it with the stored
         * one.
         */
        String clientCallId = UUID.randomUUID().toString(), remoteId = "", technicianId = "", phoneMasked = "";
        String outcome = "no_answer", source = "manual";
        long startedAt;
        int durationSeconds;
        boolean synced;

        /**
         * CallRecord has only the implicit constructor, which is what readObject uses for the
         * copy.
         */
        CallRecord copy() { return copyOf(this); }
    }

    static final class Device {
        /**
         * clientDeviceId is random for each new instance and replaced by the stored one on load.
         */
        String remoteId = "", clientDeviceId = UUID.randomUUID().toString(), deviceType = "", model = "", serialNumber = "";
        String macAddress = "", ownership = "Operátor", status = "Nainštalované", note = "", activatedBy = "", createdBy = "";
        int activationOrder;
        long activatedAt, createdAt = System.currentTimeMillis(), updatedAt;
        boolean dirty = true;

        Device copy() { return copyOf(this); }
    }

    // ---- plain values ----

    static String safe(String value) { return value == null ? "" : value.trim(); }

    /**
     * NaN, either infinity and any negative value become 0, so -3.5 gives 0 and 2.5 stays 2.5.
     */
    static double safeNonNegative(double value) { return Double.isNaN(value) || Double.isInfinite(value) || value < 0 ? 0 : value; }

    /**
     * Returns the trimmed value when it is a full UUID and "" for null, blank or anything else.
     */
    static String validUuidOrEmpty(String value) {
        String v = safe(value);
        return UUID_PATTERN.matcher(v).matches() ? v : "";
    }

    /**
     * The value is trimmed before the check and returned trimmed; the fallback is returned as
     * given.
     */
    private static String valid(List<String> allowed, String value, String fallback) {
        String v = safe(value);
        return allowed.contains(v) ? v : fallback;
    }

    /**
     * Returns the label at the code's index. An unknown code would make indexOf return -1 and get
     * throw; both callers pass the code through validCallOutcome or validCallSource first, so it
     * is always in the list.
     */
    private static String label(List<String> codes, List<String> labels, String code) { return labels.get(codes.indexOf(code)); }

    static boolean isValidStatus(String status) { return STATUSES.contains(safe(status)); }
    static String validPriority(String priority) { return valid(PRIORITIES, priority, "Bežná"); }
    static boolean isValidReturnResult(String result) { return RETURN_RESULTS.contains(safe(result)); }
    static String validReturnResult(String result) { return valid(RETURN_RESULTS, result, ""); }
    static boolean isValidPostponeReason(String reason) { return POSTPONE_REASONS.contains(safe(reason)); }
    static boolean isValidRejectReason(String reason) { return REJECT_REASONS.contains(safe(reason)); }
    static boolean isValidCancelReason(String reason) { return CANCEL_REASONS.contains(safe(reason)); }
    static boolean isValidRescheduleReason(String reason) { return RESCHEDULE_REASONS.contains(safe(reason)); }
    static String validCallOutcome(String outcome) { return valid(CALL_OUTCOMES, outcome, "no_answer"); }
    static String validCallSource(String source) { return valid(CALL_SOURCES, source, "manual"); }
    /**
     * An unknown or blank outcome reads as no_answer and prints Nedvíha.
     */
    static String callOutcomeLabel(String outcome) { return label(CALL_OUTCOMES, CALL_OUTCOME_LABELS, validCallOutcome(outcome)); }
    static String callSourceLabel(String source) { return label(CALL_SOURCES, CALL_SOURCE_LABELS, validCallSource(source)); }
    static String validDeviceOwnership(String ownership) { return valid(DEVICE_OWNERSHIPS, ownership, "Operátor"); }
    static String validDeviceStatus(String status) { return valid(DEVICE_STATUSES, status, "Nainštalované"); }
    static String validPhotoCategory(String category) { return valid(PHOTO_CATEGORIES, category, "Iné"); }

    /** Keeps digits, +, * and spaces, and masks every digit except the last three. */
    static String sanitizeMaskedPhone(String phone) {
        // First drops everything but digits, plus, star and space, then folds runs of spaces into
        // one.
        String kept = safe(phone).replaceAll("[^0-9+* ]", "").replaceAll(" +", " ").trim();
        // The number of digits left decides how many get masked below.
        int digits = kept.replaceAll("[^0-9]", "").length();
        StringBuilder sb = new StringBuilder();
        for (char c : kept.toCharArray()) {
            // Because of &&, digits-- runs only for digits, counting down through them; a digit
            // seen while more than three remain becomes *. Example: "+12 345 678 901" has 11
            // digits, the first 8 become * and the result is "+** *** *** 901". Stars already
            // present are kept, so masking a masked number again gives the same text.
            if (Character.isDigit(c) && digits-- > 3) sb.append('*'); else sb.append(c);
        }
        return sb.toString();
    }

    /** Twelve hex digits in any notation become AA:BB:CC:DD:EE:FF; anything else stays as typed. */
    static String macAddressOrRaw(String mac) {
        // Drops whitespace, colons, dots and hyphens, so aabb.ccdd.eeff, AA-BB-CC-DD-EE-FF and
        // aabbccddeeff all become AA:BB:CC:DD:EE:FF.
        String hex = safe(mac).replaceAll("[\\s:.-]", "");
        // Eleven or thirteen hex digits, or any other character left over, return the trimmed
        // input unchanged.
        if (!hex.matches("[0-9a-fA-F]{12}")) return safe(mac);
        StringBuilder sb = new StringBuilder();
        // Takes the twelve digits two at a time, upper-cases each pair and puts a colon before
        // every pair but the first.
        for (int i = 0; i < 12; i += 2) sb.append(i > 0 ? ":" : "").append(hex.substring(i, i + 2).toUpperCase(Locale.ROOT));
        return sb.toString();
    }

    static String installationValueToString(Object value) {
        if (value == null) return "";
        // Booleans print as Áno and Nie.
        if (value instanceof Boolean) return (Boolean) value ? "Áno" : "Nie";
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            // A whole finite number prints without a fraction, 5.0 as 5; others keep Java's form
            // with a dot, 2.5 as 2.5. NaN fails the equality and prints as NaN; infinities print
            // as Infinity.
            return d == Math.rint(d) && !Double.isInfinite(d) ? String.valueOf((long) d) : String.valueOf(d);
        }
        return safe(String.valueOf(value));
    }

    // ---- workflow state ----

    static boolean isStarted(Job job) { return job != null && job.startedAt > 0L; }
    /**
     * pauseStartedAt is non-zero only while a pause is open.
     */
    static boolean isPaused(Job job) { return job != null && job.pauseStartedAt > 0L; }

    /** A return form completed after the latest reopening, with a valid result. */
    static boolean hasCurrentReturnCompletion(Job job) {
        // A return form counts only when its time is not before the latest reopening; equal times
        // count as current, and reopenedAt 0 means never reopened. A result outside RETURN_RESULTS
        // never counts.
        return job != null && job.returnCompletedAt > 0L && isValidReturnResult(job.returnResult)
                && job.returnCompletedAt >= job.reopenedAt;
    }

    static boolean isVisitClosed(Job job) {
        // Either a current return form or one of the two final statuses is enough.
        return job != null && (hasCurrentReturnCompletion(job) || "Dokončená".equals(job.status) || "Podpísaná".equals(job.status));
    }

    /**
     * A job reopened and then closed again counts as closed, not reopened.
     */
    static boolean isReopened(Job job) { return job != null && job.reopenedAt > 0L && !isVisitClosed(job); }

    static String closedBannerText(Job job) {
        StringBuilder sb = new StringBuilder("Výjazd uzavretý");
        // The result is added only when valid and the time only when set, so a close by status
        // alone prints just Výjazd uzavretý.
        if (isValidReturnResult(job.returnResult)) sb.append(" – výsledok ").append(job.returnResult.trim());
        if (job.returnCompletedAt > 0L) sb.append(" (").append(formatDateTime(job.returnCompletedAt)).append(")");
        return sb.toString();
    }

    static String reopenedBannerText(Job job) {
        // formatDateTime prints — when reopenedAt is 0; the reason follows a dash only when not
        // blank.
        return "Znovu otvorená " + formatDateTime(job.reopenedAt) + (safe(job.reopenReason).isEmpty() ? "" : " – " + job.reopenReason.trim());
    }

    /** A started, closed job gets Podpísaná with a signature and Dokončená without one. */
    static void normalizeClosedStatus(Job job) {
        // Open jobs and jobs never started are left alone.
        if (job == null || !isVisitClosed(job) || !isStarted(job)) return;
        // Only Dokončená, Podpísaná or a Pozitívny return is rewritten; a job closed by a
        // Negatívny return keeps its status. The new status depends only on whether a signature
        // file or path is set: either gives Podpísaná, neither gives Dokončená.
        if ("Dokončená".equals(job.status) || "Podpísaná".equals(job.status) || "Pozitívny".equals(job.returnResult)) {
            job.status = safe(job.signatureFile).isEmpty() && safe(job.signaturePath).isEmpty() ? "Dokončená" : "Podpísaná";
        }
    }

    /** An invalid status shows as Nová, and a started Nová job as Rozpracovaná. */
    static String displayStatus(Job job) {
        // The stored status is trimmed and checked against STATUSES; an unknown value shows as
        // Nová and then, once started, as Rozpracovaná.
        String status = isValidStatus(job.status) ? job.status.trim() : "Nová";
        return "Nová".equals(status) && isStarted(job) ? "Rozpracovaná" : status;
    }

    /**
     * An open pause adds " · prestávka" to the shown status.
     */
    static String statusLabel(Job job) { return displayStatus(job) + (isPaused(job) ? " · prestávka" : ""); }

    /** Why the job cannot be edited (or exported) now, or null when it can. */
    static String jobEditError(Job job) {
        // Checks run in this order: missing job, sample job (editable even when not started or
        // paused), not started, paused.
        if (job == null) return "Zákazka neexistuje.";
        if (job.sample) return null;
        if (!isStarted(job)) return NOT_STARTED_ERROR;
        if (isPaused(job)) return PAUSED_ERROR;
        return null;
    }

    static boolean hasCallEvidence(Job job) {
        // Only calls with a start time count as evidence; a record with startedAt 0 is ignored.
        for (CallRecord call : job.calls) if (call.startedAt > 0L) return true;
        return false;
    }

    static boolean hasSyncedCallEvidence(Job job) {
        for (CallRecord call : job.calls) if (call.startedAt > 0L && call.synced) return true;
        return false;
    }

    static int pendingCallCount(Job job) {
        int n = 0;
        // Counts every unsynced record, with or without a start time.
        for (CallRecord call : job.calls) if (!call.synced) n++;
        return n;
    }

    static int pendingDeviceSyncCount(Job job) {
        // Device deletions still to send count alongside dirty devices.
        int n = job.deletedDeviceClientIds.size();
        for (Device device : job.devices) if (device.dirty) n++;
        return n;
    }

    /** Same client id or remote id; loose also matches the same start time and masked phone. */
    static boolean isDuplicateCall(CallRecord a, CallRecord b, boolean loose) {
        if (a == null || b == null) return false;
        // A blank client id never matches, so two records with empty ids fall through to the
        // remote-id and loose checks.
        if (!safe(a.clientCallId).isEmpty() && safe(a.clientCallId).equals(safe(b.clientCallId))) return true;
        if (!safe(a.remoteId).isEmpty() && safe(a.remoteId).equals(safe(b.remoteId))) return true;
        // Loose matching needs a set start time on a and compares both phones after
        // sanitizeMaskedPhone, so "+12 345 678 901" and "+** *** *** 901" count as the same.
        return loose && a.startedAt > 0L && a.startedAt == b.startedAt
                && sanitizeMaskedPhone(a.phoneMasked).equals(sanitizeMaskedPhone(b.phoneMasked));
    }

    /**
     * Ascending by start time; List.sort is stable, so calls with equal times keep their order.
     */
    static void sortCalls(List<CallRecord> calls) { calls.sort(Comparator.comparingLong(c -> c.startedAt)); }

    static void sortDevices(List<Device> devices) {
        // Orders by activationOrder, then by creation time among devices with the same order.
        devices.sort(Comparator.<Device>comparingInt(d -> d.activationOrder).thenComparingLong(d -> d.createdAt));
    }

    /** Adds source's pause entries that target lacks; true when any was added. */
    static boolean mergeHistoryInto(Job target, Job source) {
        // Pause entries are matched by startedAt only. Added entries are copies, and since each is
        // appended at once, a later source entry with the same start time is then seen as known.
        if (target == null || source == null) return false;
        boolean added = false;
        for (PauseEntry entry : source.pauseHistory) {
            boolean known = false;
            for (PauseEntry own : target.pauseHistory) if (own.startedAt == entry.startedAt) { known = true; break; }
            if (!known) { target.pauseHistory.add(new PauseEntry(entry.startedAt, entry.endedAt, entry.minutes)); added = true; }
        }
        // Sorts only when something was added, so an unchanged history keeps its order.
        if (added) target.pauseHistory.sort(Comparator.comparingLong(p -> p.startedAt));
        return added;
    }

    // ---- minutes ----

    static int pauseMinutesBetween(long startedAt, long endedAt) {
        // Returns 0 when the start is unset or the end is not after it. Whole minutes are floored:
        // 09:00:00 to 09:59:59 gives 59. The cap of 1,000,000 keeps the int cast from overflowing.
        if (startedAt <= 0L || endedAt <= startedAt) return 0;
        return (int) Math.min(1_000_000L, (endedAt - startedAt) / 60_000L);
    }

    /** Closed pauses (the history, or the stored total when there is none) plus an open pause up to now. */
    static int totalPauseMinutes(Job job, long now) {
        int closed = 0;
        // Negative entry minutes count as 0.
        for (PauseEntry p : job.pauseHistory) closed += Math.max(0, p.minutes);
        // The stored total replaces the sum only when there is no history; it is never added to
        // it.
        if (job.pauseHistory.isEmpty()) closed = Math.max(0, job.pauseTotalMinutes);
        // An open pause counts from its start up to now; one whose start lies after now adds 0.
        return closed + (isPaused(job) ? pauseMinutesBetween(job.pauseStartedAt, now) : 0);
    }

    /** Minutes from the start to the completion (or now), less the pauses. */
    static int workMinutes(Job job, long now) {
        if (!isStarted(job)) return 0;
        // The end is completedAt when set, else the time of a current return form, else now.
        long end = job.completedAt > 0L ? job.completedAt : (hasCurrentReturnCompletion(job) ? job.returnCompletedAt : now);
        // Example: started 08:00, completed 10:30, one closed pause of 20 minutes gives 150 - 20 =
        // 130. Pauses are summed up to the same end, and a result below 0 becomes 0.
        return Math.max(0, pauseMinutesBetween(job.startedAt, end) - totalPauseMinutes(job, end));
    }

    // ---- template, measurements and checklist ----

    /** Adds the type's measurement and checklist items that the job does not have yet. */
    static void applyTemplate(Job job) {
        String[][] template;
        // The type is compared exactly, without trimming; any other type, including the default
        // FTTH / optika, gets the last template.
        if ("xDSL / meď".equals(job.type)) template = new String[][]{
                {"Rýchlosť synchronizácie (Mbit/s)", "Odstup signálu SNR (dB)", "Útlm linky (dB)"},
                {"Overená identita zákazníka", "Kontrola vedenia a zásuvky", "Služba overená u zákazníka", "Pracovisko upratané"}};
        else if ("BTS / RAN".equals(job.type)) template = new String[][]{
                {"Napätie napájania (V)", "VSWR", "Vysielací výkon (dBm)"},
                {"Bezpečnosť práce vo výškach", "Kontrola napájania", "Kontrola alarmov", "Pracovisko upratané"}};
        else if ("Elektro / údržba".equals(job.type)) template = new String[][]{
                {"Izolačný odpor (MΩ)", "Impedancia slučky (Ω)", "Napätie (V)"},
                {"Odpojenie a zaistenie napätia", "Kontrola ochranných vodičov", "Funkčná skúška", "Pracovisko upratané"}};
        else template = new String[][]{
                {"Útlm optiky (dB)", "Optický výkon Rx (dBm)", "Rýchlosť download (Mbit/s)", "Rýchlosť upload (Mbit/s)"},
                {"Overená identita zákazníka", "Konektor očistený a ukončený", "Služba overená u zákazníka", "Pracovisko upratané"}};
        // Row 0 holds measurement keys and row 1 checklist keys. putIfAbsent keeps values already
        // entered, and keys from an earlier type are not removed, so changing the type and
        // applying again adds the new items after the old ones.
        for (String key : template[0]) job.measurements.putIfAbsent(key, "");
        for (String key : template[1]) job.checklist.putIfAbsent(key, "");
    }

    static String normalizeMeasurementValue(String value) {
        String v = safe(value);
        // The literal text null, in any case, counts as no value; other text is kept trimmed.
        return "null".equalsIgnoreCase(v) ? "" : v;
    }

    /** OK, Nie or N/A from the usual spellings and booleans; anything else is unanswered (""). */
    static String normalizeChecklistValue(Object value) {
        // Booleans map directly; anything else is stringified, trimmed and lower-cased with
        // Locale.ROOT, so ÁNO becomes áno and gives OK, while 1 or x gives "".
        if (value instanceof Boolean) return (Boolean) value ? "OK" : "Nie";
        String v = value == null ? "" : safe(String.valueOf(value)).toLowerCase(Locale.ROOT);
        if (Arrays.asList("ok", "áno", "ano", "true", "yes").contains(v)) return "OK";
        if (Arrays.asList("nie", "no", "false").contains(v)) return "Nie";
        if (Arrays.asList("n/a", "na", "-").contains(v)) return "N/A";
        return "";
    }

    /**
     * Answered means OK, Nie or N/A after normalization.
     */
    static boolean isChecklistAnswered(String value) { return !normalizeChecklistValue(value).isEmpty(); }

    /**
     * A copy in the same order, so callers can change it without touching the job.
     */
    static Map<String, String> protocolMeasurements(Job job) { return new LinkedHashMap<>(job.measurements); }

    static List<String> checklistDisplayLines(Job job) {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, String> e : job.checklist.entrySet()) {
            String state = normalizeChecklistValue(e.getValue());
            // An unanswered item prints as nevyplnené; answered items print their normalized
            // value.
            lines.add(e.getKey() + ": " + (state.isEmpty() ? "nevyplnené" : state));
        }
        // An empty checklist yields one placeholder line, so the result is never empty.
        if (lines.isEmpty()) lines.add("Bez položiek kontrolného zoznamu.");
        return lines;
    }

    /** Share of measurements with a value and checklist items answered, in whole percent. */
    static int completionPercent(Job job) {
        // Counts the entries present in both maps, not the template's items.
        int total = job.measurements.size() + job.checklist.size(), done = 0;
        for (String v : job.measurements.values()) if (!normalizeMeasurementValue(v).isEmpty()) done++;
        for (String v : job.checklist.values()) if (isChecklistAnswered(v)) done++;
        // Integer division floors: 8 items with 5 done gives 500 / 8 = 62. No items at all gives 0
        // instead of dividing by zero.
        return total == 0 ? 0 : done * 100 / total;
    }

    private static List<String> failedCriticalItems(Job job) {
        List<String> failed = new ArrayList<>();
        for (Map.Entry<String, String> e : job.checklist.entrySet()) {
            // Only critical items answered Nie fail; N/A or unanswered critical items do not.
            if (CRITICAL_CHECKLIST.contains(e.getKey()) && "Nie".equals(normalizeChecklistValue(e.getValue()))) failed.add(e.getKey());
        }
        return failed;
    }

    static String criticalChecklistWarning(Job job) {
        List<String> failed = failedCriticalItems(job);
        // Returns null when nothing failed, so callers can test for null.
        return failed.isEmpty() ? null : "Upozornenie: kritické body kontrolného zoznamu nie sú splnené: " + String.join(", ", failed) + ".";
    }

    /** Critical items answered Nie that still need an explanation, which the comment gives. */
    static List<String> criticalExplanationMissing(Job job, String comment) {
        // Any non-blank comment clears every item at once; with a blank comment the result is the
        // failed list, which can be empty.
        return safe(comment).isEmpty() ? failedCriticalItems(job) : Collections.emptyList();
    }

    static String criticalExplanationError(List<String> missing) {
        // The items are joined with commas; an empty list leaves the parentheses empty.
        return "pri pozitívnom výsledku chýba vysvetlenie nesplnených kritických bodov (" + String.join(", ", missing) + "). Doplň komentár návratového formulára.";
    }

    // ---- labels and formatting ----

    static String formatDateTime(long millis) {
        // A new formatter per call, in the device's default time zone; 0 or a negative time prints
        // —.
        return millis > 0L ? new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(new Date(millis)) : "—";
    }

    static String formatTimeOnly(long millis) {
        return millis > 0L ? new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(millis)) : "—";
    }

    static String formatLabor(int minutes) {
        // Negative input counts as 0.
        int m = Math.max(0, minutes);
        if (m < 60) return m + " min";
        // Example: 130 gives 2 h 10 min, 120 gives 2 h, 45 gives 45 min.
        return (m / 60) + " h" + (m % 60 > 0 ? " " + (m % 60) + " min" : "");
    }

    /** Up to two decimals with a decimal comma, for example 12,5. */
    static String formatNumber(double value) {
        // Rounds to two places with a dot, then drops trailing zeros and a dot left at the end:
        // 12.5 gives 12.50, then 12.5, then 12,5; 3 gives 3.00, then 3; 100 gives 100.00, then
        // 100, because the pattern must reach the very end.
        String s = String.format(Locale.ROOT, "%.2f", safeNonNegative(value)).replaceAll("\\.?0+$", "");
        return s.replace('.', ',');
    }

    /**
     * Always two decimals: 7 gives 7,00 €; negative or non-finite values give 0,00 €.
     */
    static String formatMoney(double value) { return String.format(Locale.ROOT, "%.2f", safeNonNegative(value)).replace('.', ',') + " €"; }

    static String formatCallDuration(int seconds) {
        int s = Math.max(0, seconds);
        // Minutes are not folded into hours: 125 gives 2:05 and 3725 gives 62:05.
        return (s / 60) + ":" + String.format(Locale.ROOT, "%02d", s % 60);
    }

    /** Calendar days from today: dnes, zajtra, včera, o N dní or pred N dňami. */
    static String scheduleLabel(Job job, long now) {
        // Counts calendar days between the two dates in the device's zone, not 24-hour spans, so
        // now at 23:00 and a job at 01:00 the next day gives zajtra. A scheduledAt of 0 is
        // compared as the epoch's date.
        ZoneId zone = ZoneId.systemDefault();
        long days = ChronoUnit.DAYS.between(LocalDate.ofInstant(Instant.ofEpochMilli(now), zone),
                LocalDate.ofInstant(Instant.ofEpochMilli(job.scheduledAt), zone));
        if (days == 0) return "dnes";
        if (days == 1) return "zajtra";
        if (days == -1) return "včera";
        return days > 0 ? "o " + days + " dní" : "pred " + (-days) + " dňami";
    }

    static String windowLabel(Job job) {
        if (job.windowStart > 0L && job.windowEnd > 0L) {
            // The first ten characters of dd.MM.yyyy HH:mm are the date, so a window within one
            // day prints its end as time only.
            boolean sameDay = formatDateTime(job.windowStart).substring(0, 10).equals(formatDateTime(job.windowEnd).substring(0, 10));
            return formatDateTime(job.windowStart) + " – " + (sameDay ? formatTimeOnly(job.windowEnd) : formatDateTime(job.windowEnd));
        }
        if (job.windowStart > 0L) return "od " + formatDateTime(job.windowStart);
        if (job.windowEnd > 0L) return "do " + formatDateTime(job.windowEnd);
        return "";
    }

    static String transitLabel(Job job) {
        List<String> parts = new ArrayList<>();
        if (job.transitMinutes > 0) parts.add(job.transitMinutes + " min");
        if (job.transitDepartureAt > 0L) parts.add("odchod " + formatDateTime(job.transitDepartureAt));
        // Parts are joined with " · "; nothing set gives "".
        return String.join(" · ", parts);
    }

    static String slaLabel(Job job) {
        List<String> parts = new ArrayList<>();
        if (!safe(job.slaLevel).isEmpty()) parts.add(job.slaLevel.trim());
        if (job.slaDueAt > 0L) parts.add("do " + formatDateTime(job.slaDueAt));
        // Same joining; a blank level and unset due time give "".
        return String.join(" · ", parts);
    }

    /** Street with descriptive/orientation number, then postal code and city. */
    static String structuredAddress(Job job) {
        // The slash appears only when both numbers are set: descriptive 1234 and orientation 5
        // give 1234/5; with one number, that number alone.
        String numbers = safe(job.addressDescriptiveNumber) + (!safe(job.addressDescriptiveNumber).isEmpty()
                && !safe(job.addressOrientationNumber).isEmpty() ? "/" : "") + safe(job.addressOrientationNumber);
        String street = (safe(job.addressStreet) + " " + numbers).trim();
        String city = (safe(job.addressPostalCode) + " " + safe(job.addressCity)).trim();
        // The comma goes in only when both street and city are present; otherwise whichever is
        // present, or "".
        return street.isEmpty() || city.isEmpty() ? street + city : street + ", " + city;
    }

    /**
     * A non-blank free-text address wins over the structured fields.
     */
    static String displayAddress(Job job) { return safe(job.address).isEmpty() ? structuredAddress(job) : job.address.trim(); }

    static String pdfFileName(Job job) {
        String name = safe(job.number).isEmpty() ? safe(job.id) : safe(job.number);
        // Every character outside letters, digits, dot, underscore and hyphen becomes _: number
        // ZK/15 A gives protokol_ZK_15_A.pdf. A blank number uses the job id.
        return "protokol_" + name.replaceAll("[^A-Za-z0-9._-]", "_") + ".pdf";
    }

    // ---- JSON ----

    static String jsonString(String value) {
        // null is written as an empty string.
        String v = value == null ? "" : value;
        StringBuilder sb = new StringBuilder(v.length() + 2).append('"');
        for (char c : v.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c)); else sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /**
     * Parses JSON into Map (LinkedHashMap), List, String, Long, Double, Boolean or null. A blank
     * text gives null; malformed text throws IllegalArgumentException.
     */
    static Object parseJsonValue(String text) {
        // Blank or whitespace-only text returns null rather than throwing.
        if (safe(text).isEmpty()) return null;
        JsonReader reader = new JsonReader(text);
        Object value = reader.value();
        reader.skipSpace();
        // Anything but whitespace after the first value is rejected, so [1] x fails.
        if (reader.pos < text.length()) throw new IllegalArgumentException("Neplatný JSON na pozícii " + reader.pos);
        return value;
    }

    /**
     * One cursor, pos, moves forward through the text; each method leaves it just past what it
     * read, and recursion through value handles nesting.
     */
    private static final class JsonReader {
        final String s;
        int pos;

        JsonReader(String s) { this.s = s; }

        void skipSpace() { while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++; }

        char next() {
            // Running off the end throws, so an unterminated object, array or string fails instead
            // of looping.
            if (pos >= s.length()) throw new IllegalArgumentException("Neúplný JSON");
            return s.charAt(pos++);
        }

        void expect(String word) {
            if (!s.startsWith(word, pos)) throw new IllegalArgumentException("Neplatný JSON na pozícii " + pos);
            pos += word.length();
        }

        Object value() {
            skipSpace();
            if (pos >= s.length()) throw new IllegalArgumentException("Neúplný JSON");
            char c = s.charAt(pos);
            if (c == '{') {
                pos++;
                Map<String, Object> map = new LinkedHashMap<>();
                skipSpace();
                // The empty object is handled here; a trailing comma such as {"a":1,} fails
                // because a quote is then required.
                if (pos < s.length() && s.charAt(pos) == '}') { pos++; return map; }
                while (true) {
                    skipSpace();
                    if (next() != '"') throw new IllegalArgumentException("Neplatný JSON na pozícii " + (pos - 1));
                    String key = string();
                    skipSpace();
                    if (next() != ':') throw new IllegalArgumentException("Neplatný JSON na pozícii " + (pos - 1));
                    // A repeated key keeps its first position in the LinkedHashMap but takes the
                    // later value.
                    map.put(key, value());
                    skipSpace();
                    char d = next();
                    if (d == '}') return map;
                    if (d != ',') throw new IllegalArgumentException("Neplatný JSON na pozícii " + (pos - 1));
                }
            }
            if (c == '[') {
                pos++;
                List<Object> list = new ArrayList<>();
                skipSpace();
                // The empty array is handled here; [1,] fails because value then meets ] and finds
                // no number.
                if (pos < s.length() && s.charAt(pos) == ']') { pos++; return list; }
                while (true) {
                    list.add(value());
                    skipSpace();
                    char d = next();
                    if (d == ']') return list;
                    if (d != ',') throw new IllegalArgumentException("Neplatný JSON na pozícii " + (pos - 1));
                }
            }
            if (c == '"') { pos++; return string(); }
            if (c == 't') { expect("true"); return Boolean.TRUE; }
            if (c == 'f') { expect("false"); return Boolean.FALSE; }
            if (c == 'n') { expect("null"); return null; }
            int start = pos;
            while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) pos++;
            String number = s.substring(start, pos);
            try {
                // Up to 18 digits always fit a long, so such integers come back as Long; longer
                // integers, fractions, exponents and a leading + come back as Double.
                if (number.matches("-?\\d{1,18}")) return Long.parseLong(number);
                return Double.parseDouble(number);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Neplatný JSON na pozícii " + start);
            }
        }

        /**
         * Called after the opening quote was consumed; returns at the closing quote.
         */
        String string() {
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = next();
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char e = next();
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (pos + 4 > s.length()) throw new IllegalArgumentException("Neúplný JSON");
                        // Takes exactly four hex digits as one char; characters outside the basic
                        // plane arrive as two escapes and are rebuilt by appending both halves.
                        try { sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16)); }
                        catch (NumberFormatException ex) { throw new IllegalArgumentException("Neplatný JSON na pozícii " + pos); }
                        pos += 4;
                        break;
                    // Any other escaped character is kept as is, so \/ gives / and \" gives ".
                    default: sb.append(e);
                }
            }
        }
    }

    /** jobs.json: a JSON array with every field of every job. */
    static String serializeJobs(List<Job> jobs) {
        StringBuilder sb = new StringBuilder("[");
        // Null jobs are skipped; a comma precedes every job after the first, judged by the buffer
        // holding more than the opening bracket.
        if (jobs != null) for (Job job : jobs) {
            if (job == null) continue;
            if (sb.length() > 1) sb.append(',');
            writeJson(sb, job);
        }
        return sb.append(']').toString();
    }

    /** Reads serializeJobs' text back; a missing field keeps its default. */
    static List<Job> deserializeJobs(String json) {
        List<Job> jobs = new ArrayList<>();
        Object value = parseJsonValue(json);
        // A top-level value that is not an array gives an empty list, and array items that are not
        // objects are dropped. Blank text parses as null and also gives an empty list; malformed
        // text throws.
        if (value instanceof List) {
            for (Object item : (List<?>) value) if (item instanceof Map) jobs.add(readObject(Job.class, (Map<?, ?>) item));
        }
        return jobs;
    }

    static Job copyJob(Job job) { return copyOf(job); }

    /**
     * A deep copy: the value is written as JSON and read into a new instance of its runtime class,
     * so nested lists and objects are new as well. The value must not be null.
     */
    private static <T> T copyOf(T value) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, value);
        @SuppressWarnings("unchecked") Class<T> type = (Class<T>) value.getClass();
        return readObject(type, (Map<?, ?>) parseJsonValue(sb.toString()));
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> result = new ArrayList<>();
        // Only fields declared on the class itself are used; static constants and synthetic fields
        // are left out, and the rest are made accessible for reading and writing.
        for (Field f : type.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
            f.setAccessible(true);
            result.add(f);
        }
        return result;
    }

    private static void writeJson(StringBuilder sb, Object value) {
        // Branch order matters: strings, doubles, other numbers and booleans are written directly,
        // then lists and maps, and only the remaining objects go through reflection.
        if (value == null) sb.append("null");
        else if (value instanceof String) sb.append(jsonString((String) value));
        else if (value instanceof Double) {
            double d = (Double) value;
            // JSON has no NaN or infinity, so such doubles are written as 0.
            sb.append(Double.isNaN(d) || Double.isInfinite(d) ? "0" : String.valueOf(d));
        } else if (value instanceof Number || value instanceof Boolean) sb.append(value);
        else if (value instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object item : (List<?>) value) { if (!first) sb.append(','); first = false; writeJson(sb, item); }
            sb.append(']');
        } else if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                // Map keys are always written as strings.
                sb.append(jsonString(String.valueOf(e.getKey()))).append(':');
                writeJson(sb, e.getValue());
            }
            sb.append('}');
        } else {
            sb.append('{');
            boolean first = true;
            try {
                // Other objects get one key per field, named as in the code; getDeclaredFields has
                // no fixed order, which does not matter because reading goes by name.
                for (Field f : fields(value.getClass())) {
                    if (!first) sb.append(',');
                    first = false;
                    sb.append(jsonString(f.getName())).append(':');
                    writeJson(sb, f.get(value));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            sb.append('}');
        }
    }

    private static <T> T readObject(Class<T> type, Map<?, ?> map) {
        try {
            java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            // The no-argument constructor runs first, so field initializers supply defaults: a new
            // random id, createdAt now, empty lists.
            T target = constructor.newInstance();
            for (Field f : fields(type)) {
                // A field absent from the map keeps that default.
                if (!map.containsKey(f.getName())) continue;
                Object converted = convert(f.getGenericType(), map.get(f.getName()));
                // A null result is never set on a primitive field, where Field.set would throw;
                // convert returns non-null for every primitive type it handles.
                if (converted != null || !f.getType().isPrimitive()) f.set(target, converted);
            }
            return target;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object convert(Type type, Object value) {
        // Generic fields such as List<Photo> are matched by their raw class.
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        // null becomes "" and any other value its text: 5 becomes "5", true becomes "true".
        if (raw == String.class) return value == null ? "" : String.valueOf(value);
        // Non-numbers give 0; a Double is truncated toward zero, 3.9 to 3.
        if (raw == long.class) return value instanceof Number ? ((Number) value).longValue() : 0L;
        if (raw == int.class) return value instanceof Number ? ((Number) value).intValue() : 0;
        if (raw == double.class) return value instanceof Number ? ((Number) value).doubleValue() : 0d;
        // Only a real true gives true; the string "true" gives false.
        if (raw == boolean.class) return Boolean.TRUE.equals(value);
        if (raw == List.class) {
            // The element type comes from the field's declared type argument; elements that
            // convert to null, such as a non-object in a list of photos, are dropped.
            Type element = ((ParameterizedType) type).getActualTypeArguments()[0];
            List<Object> list = new ArrayList<>();
            if (value instanceof List) for (Object item : (List<?>) value) {
                Object converted = convert(element, item);
                if (converted != null) list.add(converted);
            }
            return list;
        }
        if (raw == Map.class) {
            // Map fields are read as string-to-string: a number or boolean value becomes its text
            // and null becomes "".
            Map<String, String> map = new LinkedHashMap<>();
            if (value instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), e.getValue() == null ? "" : String.valueOf(e.getValue()));
            }
            return map;
        }
        // Any other field type is read as a nested object from a JSON object; any other value
        // gives null.
        return value instanceof Map ? readObject(raw, (Map<?, ?>) value) : null;
    }
}
