// Stand-in for android.graphics.pdf.PdfDocument's native renderer, which Robolectric lacks.
// Each page's Canvas records the calls PdfExporter makes (colour, rects, round rects drawn as
// plain rects, lines, text, bitmaps) and writeTo hands them to Apache PDFBox, which writes a real
// PDF with DejaVu fonts. Registered in src/test/resources/robolectric.properties.

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private static final String FONTS = "/usr/share/fonts/truetype/dejavu/";
    private final List<RecordingCanvas> pages = new ArrayList<>();
    private boolean closed;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        if (closed) throw new IllegalStateException("document is closed!");
        RecordingCanvas canvas = new RecordingCanvas(info.getPageWidth(), info.getPageHeight());
        pages.add(canvas);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        if (closed) throw new IllegalStateException("document is closed!");
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        try (PDDocument document = new PDDocument()) {
            PDFont regular = PDType0Font.load(document, new File(FONTS + "DejaVuSans.ttf"));
            PDFont bold = PDType0Font.load(document, new File(FONTS + "DejaVuSans-Bold.ttf"));
            for (RecordingCanvas canvas : pages) {
                PDPage page = new PDPage(new PDRectangle(canvas.width, canvas.height));
                document.addPage(page);
                try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
                    for (Op op : canvas.ops) op.draw(document, stream, regular, bold, canvas.height);
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            document.save(bytes);
            out.write(bytes.toByteArray());
        }
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    private interface Op {
        void draw(PDDocument document, PDPageContentStream stream, PDFont regular, PDFont bold, float height) throws IOException;
    }

    private static void color(PDPageContentStream stream, int color) throws IOException {
        stream.setNonStrokingColor(((color >> 16) & 255) / 255f, ((color >> 8) & 255) / 255f, (color & 255) / 255f);
        stream.setStrokingColor(((color >> 16) & 255) / 255f, ((color >> 8) & 255) / 255f, (color & 255) / 255f);
    }

    /** Canvas of one page: every draw call becomes an Op with the paint's values taken at call time. */
    private static final class RecordingCanvas extends Canvas {
        final float width;
        final float height;
        final List<Op> ops = new ArrayList<>();

        RecordingCanvas(float width, float height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public void drawColor(int color) {
            drawRect(0, 0, width, height, color, Paint.Style.FILL, 0);
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            drawRect(left, top, right, bottom, paint.getColor(), paint.getStyle(), paint.getStrokeWidth());
        }

        @Override
        public void drawRect(RectF rect, Paint paint) {
            drawRect(rect.left, rect.top, rect.right, rect.bottom, paint);
        }

        @Override
        public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
            drawRect(rect.left, rect.top, rect.right, rect.bottom, paint);
        }

        private void drawRect(float left, float top, float right, float bottom, int color, Paint.Style style, float stroke) {
            ops.add((document, stream, regular, bold, height) -> {
                color(stream, color);
                stream.setLineWidth(stroke);
                stream.addRect(left, height - bottom, right - left, bottom - top);
                if (style == Paint.Style.STROKE) stream.stroke();
                else stream.fill();
            });
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            int color = paint.getColor();
            float stroke = paint.getStrokeWidth();
            ops.add((document, stream, regular, bold, height) -> {
                color(stream, color);
                stream.setLineWidth(stroke);
                stream.moveTo(startX, height - startY);
                stream.lineTo(stopX, height - stopY);
                stream.stroke();
            });
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            int color = paint.getColor();
            float size = paint.getTextSize();
            boolean isBold = paint.getTypeface() != null && paint.getTypeface().isBold();
            ops.add((document, stream, regular, bold, height) -> {
                PDFont font = isBold ? bold : regular;
                StringBuilder shown = new StringBuilder();
                text.codePoints().forEach(cp -> shown.append(encodable(font, cp) ? new String(Character.toChars(cp)) : "?"));
                color(stream, color);
                stream.beginText();
                stream.setFont(font, size);
                stream.newLineAtOffset(x, height - y);
                stream.showText(shown.toString());
                stream.endText();
            });
        }

        private static boolean encodable(PDFont font, int codePoint) {
            try {
                font.encode(new String(Character.toChars(codePoint)));
                return true;
            } catch (IOException | IllegalArgumentException e) {
                return false;
            }
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, w, h, pixels, 0, w);
            ops.add((document, stream, regular, bold, height) ->
                    stream.drawImage(LosslessFactory.createFromImage(document, image), dst.left, height - dst.bottom, dst.width(), dst.height()));
        }
    }
}
