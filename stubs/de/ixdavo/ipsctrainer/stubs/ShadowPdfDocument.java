// Stand-in: Robolectric has no PDF backend for android.graphics.pdf.PdfDocument. This shadow gives each page a bitmap canvas and writes a minimal real PDF of the page images.
package de.ixdavo.ipsctrainer.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<Bitmap> pages = new ArrayList<>();
    private PdfDocument.Page current;
    private Bitmap currentBitmap;
    private boolean closed;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
        if (closed) throw new IllegalStateException("document is closed!");
        if (current != null) throw new IllegalStateException("current page not finished!");
        // Unlike Android's PdfDocument, which records the page's drawing as PDF content, this
        // shadow draws each page into a bitmap. writeTo then embeds that bitmap as one raster
        // image.
        currentBitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        Constructor<PdfDocument.Page> make = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
        make.setAccessible(true);
        current = make.newInstance(new Canvas(currentBitmap), info);
        return current;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        // A null page gives IllegalStateException here, whereas Android's finishPage throws
        // IllegalArgumentException for null. This shadow also skips the closed-document check that
        // Android performs.
        if (page == null || page != current) throw new IllegalStateException("invalid page");
        pages.add(currentBitmap);
        current = null;
    }

    /** One image per page (RGB over white, Flate-compressed), drawn over the whole page. */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        if (closed) throw new IllegalStateException("document is closed!");
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(pdf, "%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(3 + 3 * i).append(" 0 R ");
        offsets.add(pdf.size()); write(pdf, "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        offsets.add(pdf.size()); write(pdf, "2 0 obj << /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >> endobj\n");
        for (int i = 0; i < pages.size(); i++) {
            Bitmap b = pages.get(i);
            int w = b.getWidth(), h = b.getHeight(), n = 3 + 3 * i;
            int[] px = new int[w * h];
            b.getPixels(px, 0, w, 0, 0, w, h);
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int p : px) {
                    int a = p >>> 24;
                    for (int shift = 16; shift >= 0; shift -= 8) z.write((((p >> shift) & 0xff) * a + 255 * (255 - a)) / 255);
                }
            }
            String content = "q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q\n";
            offsets.add(pdf.size());
            write(pdf, n + " 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im0 "
                    + (n + 2) + " 0 R >> >> /Contents " + (n + 1) + " 0 R >> endobj\n");
            offsets.add(pdf.size());
            write(pdf, (n + 1) + " 0 obj << /Length " + content.length() + " >> stream\n" + content + "endstream endobj\n");
            offsets.add(pdf.size());
            write(pdf, (n + 2) + " 0 obj << /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + raw.size() + " >> stream\n");
            raw.writeTo(pdf);
            write(pdf, "\nendstream endobj\n");
        }
        int xref = pdf.size();
        write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int o : offsets) write(pdf, String.format("%010d 00000 n \n", o));
        write(pdf, "trailer << /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    @Implementation
    protected void close() { closed = true; }

    private static void write(ByteArrayOutputStream out, String s) { out.write(s.getBytes(StandardCharsets.ISO_8859_1), 0, s.getBytes(StandardCharsets.ISO_8859_1).length); }
}
