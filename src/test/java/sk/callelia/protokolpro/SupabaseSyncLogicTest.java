package sk.callelia.protokolpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SupabaseSyncLogicTest {
    private static String refusal(Runnable check) {
        try {
            check.run();
            return null;
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    @Test
    public void projectUrlAndKeyRules() {
        assertEquals("http://127.0.0.1:54321", SupabaseSyncLogic.normalizeProjectUrl("http://127.0.0.1:54321/"));
        assertEquals("Supabase Project URL musí používať HTTPS.", refusal(() -> SupabaseSyncLogic.normalizeProjectUrl("http://example.sk")));
        assertTrue(refusal(() -> SupabaseSyncLogic.normalizeProjectUrl("https://x.supabase.co/auth/v1")) != null);
        assertTrue(refusal(() -> SupabaseSyncLogic.validatePublishableKey("sb_secret_0123456789abcdef")).startsWith("Nikdy"));
        assertTrue(refusal(() -> SupabaseSyncLogic.validatePublishableKey("kratky")) != null);
    }

    @Test
    public void uploadIsBlockedUntilTheWorkflowIsComplete() {
        ProtokolLogic.Job job = MainActivityTest.job("Z-1", "Ján Novák");
        assertNull(SupabaseSyncLogic.uploadBlockReason(job));
        job.status = "Odložená";
        assertTrue(SupabaseSyncLogic.uploadBlockReason(job).contains("odloženie nemá platný dôvod"));
        job.actionReason = "Chýba materiál";
        assertNull(SupabaseSyncLogic.uploadBlockReason(job));
        job.status = "Stornovaná";
        job.actionReason = "Duplicitná zákazka";
        assertTrue(SupabaseSyncLogic.uploadBlockReason(job).contains("Najprv zavolajte zákazníkovi"));
        ProtokolLogic.CallRecord call = new ProtokolLogic.CallRecord();
        call.startedAt = 1L;
        job.calls.add(call);
        assertNull(SupabaseSyncLogic.uploadBlockReason(job));
        job.windowStart = 2_000L;
        job.windowEnd = 1_000L;
        assertTrue(SupabaseSyncLogic.uploadBlockReason(job).contains("koniec časového okna"));
    }

    @Test
    public void mergeAddsReplacesOrTurnsIntoConflict() {
        ProtokolLogic.Job clean = MainActivityTest.job("Z-1", "Ján Novák");
        clean.remoteId = "r1";
        clean.remoteVersion = 1;
        clean.dirty = false;
        ProtokolLogic.Job edited = ProtokolLogic.copyJob(clean);
        edited.id = "local-2";
        edited.number = "Z-2";
        edited.remoteId = "r2";
        edited.dirty = true;
        List<ProtokolLogic.Job> remote = new ArrayList<>();
        for (String id : new String[]{"r1", "r2", "r3"}) {
            ProtokolLogic.Job row = MainActivityTest.job("S-" + id, "Server");
            row.remoteId = id;
            row.remoteVersion = 2;
            remote.add(row);
        }
        SupabaseSyncLogic.RemoteMergeResult merge = SupabaseSyncLogic.mergeRemote(Arrays.asList(clean, edited), remote, 5L);
        assertEquals(1, merge.added);
        assertEquals(1, merge.updated);
        assertEquals(1, merge.conflicts);
        assertEquals("Server", merge.jobs.get(0).customer);
        assertEquals(clean.id, merge.jobs.get(0).id);
        assertEquals("conflict", merge.jobs.get(1).syncState);
        ProtokolLogic.Job kept = SupabaseSyncLogic.resolveConflict(merge.jobs.get(1), false, 9L);
        assertEquals("Ján Novák", kept.customer);
        assertEquals(2, kept.remoteVersion);
        assertEquals("dirty", kept.syncState);
    }
}
