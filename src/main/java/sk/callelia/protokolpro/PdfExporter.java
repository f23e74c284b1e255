/*
 * Renders one service job as a multi-page A4 PDF and saves it through the store. export validates
 * the job, lets a Writer lay out every section top to bottom, then writes and closes the document,
 * checks the file and swaps the job's PDF file name. Writer keeps one moving vertical cursor y
 * plus the current page and canvas. Each drawing helper first reserves room with ensureSpace,
 * which finishes the page with a footer and opens a new one when the block would pass BOTTOM. The
 * constructor must run before writeAll, and finish must run last so the final page gets its
 * footer.
 */
package sk.callelia.protokolpro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class PdfExporter {
    /**
     * 595 x 842 PostScript points is A4, the unit PdfDocument.PageInfo uses; the content width is
     * 595 - 2 * 42 = 511 and BOTTOM is 794.
     */
    private static final int PAGE_W = 595;
    private static final int PAGE_H = 842;
    private static final float MARGIN = 42f;
    private static final float TOP = 58f;
    private static final float BOTTOM = PAGE_H - 48f;
    private static final float CONTENT_W = PAGE_W - 2f * MARGIN;
    private static final int NAVY = Color.rgb(13, 42, 72);
    private static final int TEAL = Color.rgb(8, 128, 116);
    private static final int TEXT = Color.rgb(31, 43, 56);
    private static final int MUTED = Color.rgb(92, 108, 124);
    private static final int LINE = Color.rgb(205, 216, 227);
    private static final int LIGHT = Color.rgb(240, 245, 249);

    private PdfExporter() {}

    /**
     * Throws IOException with the job's edit error text before anything is drawn, so a job that
     * cannot be edited never gets a PDF.
     */
    static File export(Store store, ProtokolLogic.Job job) throws IOException {
        String blocker = ProtokolLogic.jobEditError(job);
        if (blocker != null) throw new IOException(blocker);
        String fileName = ProtokolLogic.pdfFileName(job);
        File output = store.pdfFile(fileName);
        // The document is written beside the target first, so a failed write never truncates a
        // PDF already saved under the same name.
        File partial = new File(output.getPath() + ".part");
        // The document is closed in finally even when layout or writing throws, which releases its
        // native page resources.
        PdfDocument document = new PdfDocument();
        try {
            Writer writer = new Writer(document, job);
            writer.writeAll(store);
            writer.finish();
            try (FileOutputStream out = new FileOutputStream(partial)) {
                document.writeTo(out);
            }
            if (partial.length() == 0 || !partial.renameTo(output)) throw new IOException("PDF sa nepodarilo vytvoriť.");
        } finally {
            document.close();
            partial.delete();
        }
        // An existing but empty file is treated as a failure as well as a missing one.
        if (!output.exists() || output.length() == 0) throw new IOException("PDF sa nepodarilo vytvoriť.");
        // The previous PDF is deleted only after the new one has been written successfully, so a
        // failed export leaves the old file in place; nothing is deleted when the name is
        // unchanged or the old name is empty after safe.
        if (!fileName.equals(job.pdfFile) && !ProtokolLogic.safe(job.pdfFile).isEmpty()) {
            store.pdfFile(job.pdfFile).delete();
        }
        // The job only learns the new name after success; the caller owns saving the job.
        job.pdfFile = fileName;
        return output;
    }

    /**
     * One-shot layout engine for a single document: fields page, c and y are the shared cursor
     * state that every helper reads and advances, so helpers must be called in reading order.
     */
    private static final class Writer {
        private final PdfDocument pdf;
        private final ProtokolLogic.Job job;
        private PdfDocument.Page page;
        private Canvas c;
        private float y;
        private int pageNumber = 0;
        private final Paint titlePaint = paint(24, NAVY, true);
        private final Paint subtitlePaint = paint(11, MUTED, false);
        private final Paint headingPaint = paint(14, NAVY, true);
        private final Paint bodyPaint = paint(11, TEXT, false);
        private final Paint smallPaint = paint(9.5f, MUTED, false);
        private final Paint labelPaint = paint(10.5f, MUTED, true);
        private final Paint valuePaint = paint(11, TEXT, false);
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Shared fill paint whose colour is switched temporarily by startPage and banner and then
         * set back to LIGHT, because the signature box relies on it still being LIGHT.
         */
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Writer(PdfDocument pdf, ProtokolLogic.Job job) {
            this.pdf = pdf;
            this.job = job;
            linePaint.setColor(LINE);
            linePaint.setStrokeWidth(1f);
            fillPaint.setColor(LIGHT);
            fillPaint.setStyle(Paint.Style.FILL);
            // Opens page 1 with the title block, so writeAll can start drawing immediately.
            startPage(true);
        }

        private static Paint paint(float size, int color, boolean bold) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setTextSize(size);
            p.setColor(color);
            p.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            return p;
        }

        /**
         * Draws every section in a fixed order, skipping most optional fields when they are empty
         * or zero, so the protocol only lists data that exists.
         */
        void writeAll(Store store) {
            if (job.sample) banner("UKÁŽKA – nejde o reálnu zákazku");
            heading("Zákazka");
            keyValue("Číslo", job.number);
            keyValue("Názov", job.title);
            keyValue("Zákazník", job.customer);
            keyValue("Adresa / miesto", ProtokolLogic.displayAddress(job));
            // The structured address appears only when it adds something beyond the raw address
            // text.
            if (!ProtokolLogic.structuredAddress(job).isEmpty() && !ProtokolLogic.structuredAddress(job).equals(ProtokolLogic.safe(job.address))) {
                keyValue("Štruktúrovaná adresa", ProtokolLogic.structuredAddress(job));
            }
            if (!ProtokolLogic.safe(job.contact).isEmpty()) keyValue("Kontakt", job.contact);
            keyValue("Typ práce", job.type);
            keyValue("Stav", ProtokolLogic.statusLabel(job));
            if (ProtokolLogic.isVisitClosed(job)) keyValue("Výjazd", ProtokolLogic.closedBannerText(job));
            else if (ProtokolLogic.isReopened(job)) keyValue("Výjazd", ProtokolLogic.reopenedBannerText(job));
            keyValue("Priorita", ProtokolLogic.validPriority(job.priority));
            // Time-relative labels use the moment of export, so the same job exported later can
            // show a different schedule label, pause total and work time.
            keyValue("Termín", job.scheduledAt > 0 ? ProtokolLogic.formatDateTime(job.scheduledAt) + " (" + ProtokolLogic.scheduleLabel(job, System.currentTimeMillis()) + ")" : "bez termínu");
            if (!ProtokolLogic.windowLabel(job).isEmpty()) keyValue("Časové okno", ProtokolLogic.windowLabel(job));
            if (!ProtokolLogic.transitLabel(job).isEmpty()) keyValue("Tranzit", ProtokolLogic.transitLabel(job));
            if (!ProtokolLogic.safe(job.technology).isEmpty()) keyValue("Technológia", job.technology);
            if (!ProtokolLogic.safe(job.serviceName).isEmpty()) keyValue("Služba", job.serviceName);
            if (!ProtokolLogic.safe(job.customerSegment).isEmpty()) keyValue("Segment zákazníka", job.customerSegment);
            if (!ProtokolLogic.slaLabel(job).isEmpty()) keyValue("SLA", ProtokolLogic.slaLabel(job));
            if (job.acceptedAt > 0) keyValue("Prijatá", ProtokolLogic.formatDateTime(job.acceptedAt));
            if (job.startedAt > 0) keyValue("Zahájená", ProtokolLogic.formatDateTime(job.startedAt));
            if (job.resumedAt > 0) keyValue("Pokračovanie", ProtokolLogic.formatDateTime(job.resumedAt));
            if (ProtokolLogic.isPaused(job)) keyValue("Prestávka od", ProtokolLogic.formatDateTime(job.pauseStartedAt));
            if (ProtokolLogic.totalPauseMinutes(job, System.currentTimeMillis()) > 0 || !job.pauseHistory.isEmpty()) {
                keyValue("Prestávky spolu", ProtokolLogic.totalPauseMinutes(job, System.currentTimeMillis()) + " min");
                for (ProtokolLogic.PauseEntry p : job.pauseHistory) {
                    keyValue("Prestávka", ProtokolLogic.formatDateTime(p.startedAt) + " – " + ProtokolLogic.formatTimeOnly(p.endedAt) + " (" + Math.max(0, p.minutes) + " min)");
                }
            }
            if (job.startedAt > 0) {
                int workedMinutes = ProtokolLogic.workMinutes(job, System.currentTimeMillis());
                keyValue("Čas práce bez prestávok", ProtokolLogic.formatLabor(workedMinutes) + " (" + workedMinutes + " min)");
            }
            if (!ProtokolLogic.safe(job.collaboratorName).isEmpty()) keyValue("Spolupracovník", job.collaboratorName);
            if (!ProtokolLogic.safe(job.collaborationReason).isEmpty()) keyValue("Dôvod spolupráce", job.collaborationReason);
            if (!ProtokolLogic.safe(job.rescheduleReason).isEmpty()) keyValue("Dôvod preplánovania", job.rescheduleReason);
            // The action reason is suppressed when it equals the reschedule reason, so the same
            // text is not printed twice.
            if (!ProtokolLogic.safe(job.actionReason).isEmpty() && !ProtokolLogic.safe(job.actionReason).equals(ProtokolLogic.safe(job.rescheduleReason))) {
                keyValue("Dôvod akcie", job.actionReason);
            }
            if (job.proposedScheduledAt > 0) keyValue("Navrhnutý termín", ProtokolLogic.formatDateTime(job.proposedScheduledAt));
            if (job.previousScheduledAt > 0) keyValue("Pôvodný termín", ProtokolLogic.formatDateTime(job.previousScheduledAt));
            if (job.rescheduledAt > 0) keyValue("Preplánovaná", ProtokolLogic.formatDateTime(job.rescheduledAt));
            if (!ProtokolLogic.safe(job.actionComment).isEmpty()) keyValue("Komentár akcie", job.actionComment);
            if (!ProtokolLogic.safe(job.externalId).isEmpty()) keyValue("Externé číslo", job.externalId);
            if (!ProtokolLogic.safe(job.siteId).isEmpty()) keyValue("Objekt / rozvádzač / BTS ID", job.siteId);
            if (!ProtokolLogic.safe(job.coordinates).isEmpty()) keyValue("Súradnice", job.coordinates);
            keyValue("Dokončenie checklistu a meraní", ProtokolLogic.completionPercent(job) + " %");
            keyValue("Vytvorená", ProtokolLogic.formatDateTime(job.createdAt));
            keyValue("Dokončená", ProtokolLogic.formatDateTime(job.completedAt));
            keyValue("Technik", ProtokolLogic.safe(job.technician).isEmpty() ? "—" : job.technician);
            section("Popis problému", job.problem);
            section("Vykonaná práca", job.work);
            heading("Merania");
            boolean hasMeasurement = false;
            // Measurement values that normalise to empty are skipped; the fallback sentence
            // appears only when none remained.
            for (Map.Entry<String, String> entry : ProtokolLogic.protocolMeasurements(job).entrySet()) {
                String value = ProtokolLogic.normalizeMeasurementValue(entry.getValue());
                if (value.isEmpty()) continue;
                hasMeasurement = true;
                keyValue(entry.getKey(), value);
            }
            if (!hasMeasurement) paragraph("Bez zaznamenaných meraní.", bodyPaint);
            heading("Kontrolný zoznam");
            for (String line : ProtokolLogic.checklistDisplayLines(job)) paragraph(line, bodyPaint);
            String criticalWarning = ProtokolLogic.criticalChecklistWarning(job);
            if (criticalWarning != null) paragraph(criticalWarning, paint(11, Color.rgb(122, 82, 0), true));
            section("Použitý materiál", job.material);
            heading("Čas, cesta a ceny");
            keyValue("Čas práce", job.laborMinutes > 0 ? ProtokolLogic.formatLabor(job.laborMinutes) + " (" + Math.max(0, job.laborMinutes) + " min)" : "—");
            keyValue("Cesta", job.travelKm > 0 ? ProtokolLogic.formatNumber(job.travelKm) + " km" : "—");
            keyValue("Cena materiálu", job.materialCostEur > 0 ? ProtokolLogic.formatMoney(job.materialCostEur) : "—");
            keyValue("Odhadovaná cena", job.estimatedPriceEur > 0 ? ProtokolLogic.formatMoney(job.estimatedPriceEur) : "—");
            section("Výsledok / záver", job.result);
            section("Poznámky", job.notes);
            if (job.calls != null && !job.calls.isEmpty()) {
                heading("Hovory zákazníkovi");
                // Sorting runs on a copy, so the order of job.calls itself is left unchanged.
                List<ProtokolLogic.CallRecord> calls = new ArrayList<>(job.calls);
                ProtokolLogic.sortCalls(calls);
                for (ProtokolLogic.CallRecord call : calls) {
                    paragraph(ProtokolLogic.formatDateTime(call.startedAt) + " · " + ProtokolLogic.callOutcomeLabel(call.outcome) + " · " + ProtokolLogic.formatCallDuration(call.durationSeconds) + " · " + ProtokolLogic.callSourceLabel(call.source) + (ProtokolLogic.safe(call.phoneMasked).isEmpty() ? "" : " · " + call.phoneMasked), bodyPaint);
                }
            }
            if (!job.installationDetails.isEmpty()) {
                heading("Inštalačný predpis");
                // INSTALLATION_KEYS and INSTALLATION_LABELS are read by the same index, so both
                // arrays must stay aligned; output order follows the key array.
                for (int i = 0; i < ProtokolLogic.INSTALLATION_KEYS.length; i++) {
                    String v = ProtokolLogic.safe(job.installationDetails.get(ProtokolLogic.INSTALLATION_KEYS[i]));
                    if (!v.isEmpty()) keyValue(ProtokolLogic.INSTALLATION_LABELS[i], v);
                }
            }
            if (!job.devices.isEmpty()) {
                heading("Zariadenia");
                List<ProtokolLogic.Device> sortedDevices = new ArrayList<>(job.devices);
                ProtokolLogic.sortDevices(sortedDevices);
                for (ProtokolLogic.Device d : sortedDevices) {
                    StringBuilder s = new StringBuilder();
                    s.append(ProtokolLogic.safe(d.deviceType));
                    if (!ProtokolLogic.safe(d.model).isEmpty()) s.append(" ").append(ProtokolLogic.safe(d.model));
                    if (!ProtokolLogic.safe(d.serialNumber).isEmpty()) s.append(" · SN ").append(ProtokolLogic.safe(d.serialNumber));
                    if (!ProtokolLogic.safe(d.macAddress).isEmpty()) s.append(" · MAC ").append(ProtokolLogic.safe(d.macAddress));
                    s.append(" · ").append(ProtokolLogic.validDeviceOwnership(d.ownership));
                    s.append(" · ").append(ProtokolLogic.validDeviceStatus(d.status));
                    if (d.activatedAt > 0) s.append(" · aktivované ").append(ProtokolLogic.formatDateTime(d.activatedAt));
                    if (!ProtokolLogic.safe(d.note).isEmpty()) s.append(" · ").append(ProtokolLogic.safe(d.note));
                    // An activation order of 0 or below is shown as 1.
                    keyValue(Math.max(1, d.activationOrder) + ". zariadenie", s.toString());
                }
            }
            // The return section appears when there is a valid result, a comment or a closed
            // visit.
            if (ProtokolLogic.isValidReturnResult(job.returnResult) || !ProtokolLogic.safe(job.returnComment).isEmpty() || ProtokolLogic.isVisitClosed(job)) {
                heading("Návratový formulár");
                if (ProtokolLogic.isVisitClosed(job)) keyValue("Stav výjazdu", ProtokolLogic.closedBannerText(job));
                if (ProtokolLogic.isValidReturnResult(job.returnResult)) keyValue("Výsledok výjazdu", job.returnResult);
                if (!ProtokolLogic.safe(job.returnComment).isEmpty()) keyValue("Komentár", job.returnComment);
                if (job.returnCompletedAt > 0) keyValue("Dokončený", ProtokolLogic.formatDateTime(job.returnCompletedAt));
            }
            heading("Fotodokumentácia");
            if (job.photos.isEmpty()) paragraph("Bez fotografií.", bodyPaint);
            else writePhotos(store);
            heading("Podpis zákazníka");
            if (ProtokolLogic.safe(job.signatureFile).isEmpty()) {
                paragraph("Podpis zatiaľ chýba.", bodyPaint);
                // Without a signature a blank signing line is drawn 62 points below the cursor,
                // with its caption at 80, and the cursor moves 92 points.
                ensureSpace(92f);
                c.drawLine(MARGIN, y + 62f, MARGIN + 250f, y + 62f, linePaint);
                c.drawText("Podpis zákazníka", MARGIN, y + 80f, smallPaint);
                y += 92f;
            } else {
                Bitmap signature = ImageUtil.decodeFile(store.signatureFile(job.signatureFile), 1200);
                if (signature == null) {
                    paragraph("Uložený podpis sa nedá načítať.", bodyPaint);
                } else {
                    // The signature block reserves 132 points: a 104-point box, an 8-point gap,
                    // and room for the caption paragraph.
                    ensureSpace(132f);
                    RectF box = new RectF(MARGIN, y, MARGIN + 300f, y + 104f);
                    c.drawRect(box, fillPaint);
                    drawBitmapFit(signature, box);
                    // The bitmap is released right after drawing, since only one image is needed
                    // at a time.
                    signature.recycle();
                    y += 112f;
                    paragraph("Podpísané zákazníkom · stav zákazky: " + ProtokolLogic.statusLabel(job), smallPaint);
                }
            }
        }

        /**
         * Clearing page makes a second call a no-op and stops later drawing on a finished page.
         */
        void finish() {
            if (page != null) {
                drawFooter();
                pdf.finishPage(page);
                page = null;
                c = null;
            }
        }

        /**
         * Finishes the current page with its footer before starting the next, then paints the navy
         * header bar with the job number right-aligned and resets y to TOP; only the first page
         * gets the title, subtitle and rule.
         */
        private void startPage(boolean first) {
            if (page != null) {
                drawFooter();
                pdf.finishPage(page);
            }
            pageNumber++;
            PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNumber).create();
            page = pdf.startPage(info);
            c = page.getCanvas();
            c.drawColor(Color.WHITE);
            // The fill colour is set to NAVY only for the header bar and then restored to LIGHT.
            fillPaint.setColor(NAVY);
            c.drawRect(0, 0, PAGE_W, 42f, fillPaint);
            fillPaint.setColor(LIGHT);
            Paint top = paint(15, Color.WHITE, true);
            c.drawText("ProtokolPro", MARGIN, 27f, top);
            Paint right = paint(10, Color.WHITE, false);
            String no = ProtokolLogic.safe(job.number);
            // Right alignment subtracts the measured text width from the right margin.
            c.drawText(no, PAGE_W - MARGIN - right.measureText(no), 27f, right);
            y = TOP;
            if (first) {
                wrapped("Servisný protokol", titlePaint, 30f);
                wrapped(job.type + " · " + ProtokolLogic.statusLabel(job) + " · " + ProtokolLogic.formatDateTime(job.createdAt), subtitlePaint, 17f);
                y += 8f;
                c.drawLine(MARGIN, y, PAGE_W - MARGIN, y, linePaint);
                y += 14f;
            }
        }

        /**
         * Draws the rule and page number inside the 48-point band under BOTTOM, so it never
         * overlaps content.
         */
        private void drawFooter() {
            c.drawLine(MARGIN, PAGE_H - 36f, PAGE_W - MARGIN, PAGE_H - 36f, linePaint);
            c.drawText("ProtokolPro · M. Kováč · v1.6.4", MARGIN, PAGE_H - 20f, smallPaint);
            String pageLabel = "Strana " + pageNumber;
            c.drawText(pageLabel, PAGE_W - MARGIN - smallPaint.measureText(pageLabel), PAGE_H - 20f, smallPaint);
        }

        /**
         * Starts a new page when the block of height needed would pass BOTTOM; e.g. with y = 780 a
         * 34-point heading needs 814 > 794 and moves to the next page.
         */
        private void ensureSpace(float needed) {
            if (y + needed > BOTTOM) startPage(false);
        }

        /**
         * Reserves 38 points for a 30-point tinted box but advances 42, leaving a gap below it.
         */
        private void banner(String text) {
            ensureSpace(38f);
            fillPaint.setColor(Color.rgb(255, 243, 205));
            c.drawRoundRect(new RectF(MARGIN, y, MARGIN + CONTENT_W, y + 30f), 7f, 7f, fillPaint);
            fillPaint.setColor(LIGHT);
            Paint warn = paint(11, Color.rgb(122, 82, 0), true);
            c.drawText(text, MARGIN + 12f, y + 20f, warn);
            y += 42f;
        }

        /**
         * Advances y by 8 + 23 + 10 = 41 points in total: top gap, text line, then a short teal
         * accent line.
         */
        private void heading(String text) {
            ensureSpace(34f);
            y += 8f;
            c.drawText(text, MARGIN, y + 15f, headingPaint);
            y += 23f;
            Paint accent = new Paint(Paint.ANTI_ALIAS_FLAG);
            accent.setColor(TEAL);
            accent.setStrokeWidth(2.5f);
            c.drawLine(MARGIN, y, MARGIN + 46f, y, accent);
            y += 10f;
        }

        /**
         * Empty values print a dash so every section keeps a visible body.
         */
        private void section(String title, String value) {
            heading(title);
            paragraph(ProtokolLogic.safe(value).isEmpty() ? "—" : value.trim(), bodyPaint);
        }

        /**
         * Draws a label column 148 points wide and a value column of 511 - 148 - 10 = 353 points.
         * The row height comes from the wrapped line count of the value or of the label, whichever
         * is taller: e.g. 3 value lines give max(18, 3 * 15 + 4) = 49 points.
         */
        private void keyValue(String label, String value) {
            String v = ProtokolLogic.safe(value).isEmpty() ? "—" : value.trim();
            float labelW = 148f;
            float valueW = CONTENT_W - labelW - 10f;
            float rowH = Math.max(18f, Math.max(countWrappedLines(v, valuePaint, valueW) * 15f,
                    countWrappedLines(label, labelPaint, labelW) * 14f) + 4f);
            // BOTTOM - TOP is 736 points, so a value of 49 or more lines (49 * 15 + 4 = 739)
            // cannot fit on any page and falls back to a flowing paragraph.
            if (rowH > BOTTOM - TOP) {
                // Hodnota sa nezmestí na jednu stranu; vypíše sa ako odsek cez viac strán.
                paragraph(label + ": " + v, bodyPaint);
                return;
            }
            // Because the whole row is reserved first, the value's own per-line page checks never
            // break inside the row.
            ensureSpace(rowH);
            // The label is drawn without moving y, so the value starts on the same top line.
            wrappedAt(label, labelPaint, MARGIN, labelW, 14f, false);
            float afterLabel = y;
            wrappedAt(v, valuePaint, MARGIN + labelW + 10f, valueW, 15f, true);
            // The row always advances by at least rowH, even when the value needed fewer points.
            // For example, 3 lines draw 45 points but the row advances 49.
            y = Math.max(y, afterLabel + rowH);
        }

        /**
         * Adds 4 points after the wrapped text as paragraph spacing.
         */
        private void paragraph(String value, Paint paint) {
            wrapped(value == null ? "" : value, paint, 16f);
            y += 4f;
        }

        private void wrapped(String value, Paint paint, float lineHeight) {
            wrappedAt(value, paint, MARGIN, CONTENT_W, lineHeight, true);
        }

        /**
         * Kreslí zalomený text. Pri startNewPage pokračuje na novej strane a posúva y,
         * inak pri spodnom okraji skončí a y nemení. Prázdne riadky posunú o 0,65 riadka,
         * dlhé slová bez medzery sa zalomia po znakoch.
         */
        private void wrappedAt(String value, Paint paint, float x, float width, float lineHeight, boolean startNewPage) {
            // CRLF and lone CR are both normalised to LF before splitting, so text from any
            // platform wraps the same way.
            String safeValue = value == null ? "" : value.replace("\r\n", "\n").replace('\r', '\n');
            if (safeValue.trim().isEmpty()) safeValue = "—";
            float startY = y;
            // The -1 limit keeps trailing empty lines, so their spacing is not lost.
            for (String rawLine : safeValue.split("\n", -1)) {
                String rest = rawLine.trim();
                if (rest.isEmpty()) {
                    if (startNewPage) {
                        ensureSpace(lineHeight);
                        startY = y;
                    }
                    // The cursor startY is local, so with startNewPage false the caller's y stays
                    // untouched while lines are still laid out.
                    startY += lineHeight * 0.65f;
                    if (startNewPage) y = startY;
                    continue;
                }
                while (!rest.isEmpty()) {
                    if (startNewPage) {
                        ensureSpace(lineHeight + 3f);
                        startY = y;
                    } else if (startY + lineHeight > BOTTOM) {
                        break;
                    }
                    // breakText returns how many leading characters fit in width; forcing at least
                    // 1 guarantees progress on a glyph wider than the column.
                    int count = paint.breakText(rest, true, width, null);
                    if (count <= 0) count = 1;
                    if (count < rest.length()) {
                        // Breaks at the last space at or before the fit point unless it lies in
                        // the first third. For example, with count 60 a space at 45 wraps there,
                        // but a space at 10 forces a hard cut at 60.
                        int space = rest.lastIndexOf(' ', count);
                        if (space > count / 3) count = space;
                    }
                    String part = rest.substring(0, count).trim();
                    // The baseline is placed one text size below startY, so startY marks the top
                    // of the line.
                    if (!part.isEmpty()) c.drawText(part, x, startY + paint.getTextSize(), paint);
                    startY += lineHeight;
                    if (startNewPage) y = startY;
                    rest = rest.substring(count).trim();
                }
            }
        }

        /**
         * Mirrors the breaking rules of wrappedAt without drawing, and must stay in step with it
         * for keyValue's row height to match. Blank lines count as a full line here although
         * drawing advances them only 0.65 of a line, so the estimate is never smaller than the
         * drawn height.
         */
        private int countWrappedLines(String value, Paint paint, float width) {
            String safeValue = value == null ? "" : value.replace("\r\n", "\n").replace('\r', '\n');
            if (safeValue.trim().isEmpty()) return 1;
            int total = 0;
            for (String rawLine : safeValue.split("\n", -1)) {
                String rest = rawLine.trim();
                if (rest.isEmpty()) { total++; continue; }
                while (!rest.isEmpty()) {
                    int count = paint.breakText(rest, true, width, null);
                    if (count <= 0) count = 1;
                    if (count < rest.length()) {
                        int space = rest.lastIndexOf(' ', count);
                        if (space > count / 3) count = space;
                    }
                    total++;
                    rest = rest.substring(count).trim();
                }
            }
            return Math.max(1, total);
        }

        /**
         * Lays photos out two per row, each box (511 - 14) / 2 = 248.5 by 178 points; each row
         * advances 178 + 32 = 210 points, the same amount ensureSpace reserves, which leaves room
         * for the caption at 15 points below the box.
         */
        private void writePhotos(Store store) {
            float boxW = (CONTENT_W - 14f) / 2f;
            float boxH = 178f;
            for (int i = 0; i < job.photos.size(); i += 2) {
                ensureSpace(210f);
                for (int col = 0; col < 2; col++) {
                    int idx = i + col;
                    if (idx >= job.photos.size()) break;
                    ProtokolLogic.Photo p = job.photos.get(idx);
                    float left = MARGIN + col * (boxW + 14f);
                    RectF box = new RectF(left, y, left + boxW, y + boxH);
                    fillPaint.setColor(LIGHT);
                    c.drawRoundRect(box, 8f, 8f, fillPaint);
                    // A photo that cannot be decoded leaves its empty box with a message, so
                    // numbering and layout stay intact.
                    Bitmap image = ImageUtil.decodeFile(store.photoFile(p.file), 1100);
                    if (image == null) {
                        c.drawText("Fotografia sa nedá načítať", left + 10f, y + 28f, smallPaint);
                    } else {
                        drawBitmapFit(image, box);
                        image.recycle();
                    }
                    String label = (idx + 1) + ". " + p.category;
                    c.drawText(label, left, y + boxH + 15f, smallPaint);
                }
                y += boxH + 32f;
            }
        }

        /**
         * Scales uniformly by the smaller of the two ratios and centres the result. For example, a
         * 2000 x 1000 image in a 248.5 x 178 box scales by 0.12425 to 248.5 x 124.25, offset
         * 26.875 points from the top.
         */
        private void drawBitmapFit(Bitmap bitmap, RectF box) {
            float scale = Math.min(box.width() / bitmap.getWidth(), box.height() / bitmap.getHeight());
            float w = bitmap.getWidth() * scale;
            float h = bitmap.getHeight() * scale;
            float left = box.left + (box.width() - w) / 2f;
            float top = box.top + (box.height() - h) / 2f;
            c.drawBitmap(bitmap, null, new RectF(left, top, left + w, top + h), imagePaint);
        }
    }
}
