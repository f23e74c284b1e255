/*
 * Plain JUnit tests of ProtokolLogic without Android: a JSON round trip of a job with quotes,
 * backslashes, newlines and non-ASCII text, edit blocking by start and pause state, pause and
 * work-minute arithmetic, and rejection of malformed JSON.
 */
package sk.callelia.protokolpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ProtokolLogicTest {
    /**
     * A fixed epoch in milliseconds keeps the timestamps deterministic; only offsets from it
     * matter.
     */
    private static final long T0 = 1_750_000_000_000L;

    @Test
    public void jobsJsonRoundTripKeepsEveryField() {
        // The number and customer hold a quote, a backslash and a newline to exercise escaping.
        ProtokolLogic.Job job = MainActivityTest.job("Z-\"1\"", "Ján \\ Novák\nml.");
        job.startedAt = T0;
        job.travelKm = 12.5;
        job.laborMinutes = 95;
        job.workflowDirty = false;
        job.pauseHistory.add(new ProtokolLogic.PauseEntry(T0 + 60_000L, T0 + 120_000L, 1));
        job.photos.add(new ProtokolLogic.Photo("a.jpg", "Po práci"));
        job.calls.add(new ProtokolLogic.CallRecord());
        job.devices.add(new ProtokolLogic.Device());
        job.measurements.put("Útlm (dB)", "-18,5");
        job.installationDetails.set("vlan", "100");
        String json = ProtokolLogic.serializeJobs(Collections.singletonList(job));
        List<ProtokolLogic.Job> loaded = ProtokolLogic.deserializeJobs(json);
        // Comparing the re-serialized text checks that every field survives, not only the ones
        // asserted below.
        assertEquals(json, ProtokolLogic.serializeJobs(loaded));
        ProtokolLogic.Job back = loaded.get(0);
        assertEquals(job.customer, back.customer);
        assertEquals(12.5, back.travelKm, 0);
        assertEquals("Po práci", back.photos.get(0).category);
        assertEquals("100", back.installationDetails.get("vlan"));
    }

    @Test
    public void editErrorBlocksJobsNotStartedOrPaused() {
        ProtokolLogic.Job job = new ProtokolLogic.Job();
        assertTrue(ProtokolLogic.jobEditError(job).startsWith("Najprv zahájte aktivitu."));
        job.startedAt = T0;
        assertNull(ProtokolLogic.jobEditError(job));
        job.pauseStartedAt = T0 + 60_000L;
        assertTrue(ProtokolLogic.jobEditError(job).startsWith("Aktivita je na prestávke."));
        assertEquals("Rozpracovaná · prestávka", ProtokolLogic.statusLabel(job));
        // A sample job is exempt from the edit rules even while paused.
        job.sample = true;
        assertNull(ProtokolLogic.jobEditError(job));
    }

    @Test
    public void workMinutesLeaveOutClosedAndOpenPauses() {
        ProtokolLogic.Job job = new ProtokolLogic.Job();
        job.startedAt = T0;
        job.completedAt = T0 + 120 * 60_000L;
        job.pauseHistory.add(new ProtokolLogic.PauseEntry(T0, T0 + 30 * 60_000L, 30));
        // The job spans 120 minutes minus the recorded 30-minute pause, which gives 90. Because
        // the completion time ends the span, a later "now" at minute 500 changes nothing.
        assertEquals(90, ProtokolLogic.workMinutes(job, T0 + 500 * 60_000L));
        job.pauseHistory.clear();
        job.completedAt = 0L;
        job.pauseTotalMinutes = 10;
        job.pauseStartedAt = T0 + 55 * 60_000L;
        // The stored 10 minutes plus the open pause from minute 55 to now at minute 60 gives 15.
        // The work time is 60 − 15 = 45.
        assertEquals(15, ProtokolLogic.totalPauseMinutes(job, T0 + 60 * 60_000L));
        assertEquals(45, ProtokolLogic.workMinutes(job, T0 + 60 * 60_000L));
        assertEquals("1 h 30 min", ProtokolLogic.formatLabor(90));
    }

    @Test
    public void malformedJsonIsRefused() {
        // Truncated input, a trailing comma, trailing text and a missing colon must each throw
        // IllegalArgumentException.
        for (String bad : new String[]{"{\"a\":", "[1,]", "{\"a\":1} x", "{\"a\" 1}"}) {
            try {
                ProtokolLogic.parseJsonValue(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                // refused as it should be
            }
        }
    }
}
