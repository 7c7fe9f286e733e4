/*
 * Stand-in for the pdfium engine, native code that cannot load on a JVM. It hands the work on to
 * Apache PDFBox: it reads the document from the descriptor, reports the real page count and page
 * sizes in points, and draws pages into Bitmaps.
 */
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.util.Size;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

public class PdfiumCore {

    /**
     * The context is ignored here, while pdfium reads the screen density from it.
     */
    public PdfiumCore(Context context) {
    }

    /**
     * Reads the whole document from the descriptor's current position. PDFBox repairs what it can,
     * so a file in which it finds no page at all is refused as damaged.
     */
    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        FileInputStream in = new FileInputStream(fd.getFileDescriptor());
        PDDocument document = Loader.loadPDF(in.readAllBytes());
        if (document.getNumberOfPages() == 0) {
            document.close();
            throw new IOException("Damaged document: no pages");
        }
        return new PdfDocument(document);
    }

    public int getPageCount(PdfDocument doc) {
        return doc.document.getNumberOfPages();
    }

    /** The page's crop box in points, as whole numbers. */
    public Size getPageSize(PdfDocument doc, int pageIndex) {
        PDRectangle box = doc.document.getPage(pageIndex).getCropBox();
        return new Size(Math.round(box.getWidth()), Math.round(box.getHeight()));
    }

    /** PDFBox reads pages on demand, so there is nothing to open; the index is checked. */
    public long openPage(PdfDocument doc, int pageIndex) {
        doc.document.getPage(pageIndex);
        // Returns the page index rather than a native page handle as pdfium does, so no page needs
        // closing.
        return pageIndex;
    }

    /**
     * Draws the page scaled to drawWidth x drawHeight with its top-left corner at (startX, startY)
     * of the bitmap; what falls outside the bitmap is cut off, so a negative start gives a crop of
     * a larger page. The bitmap's pixels outside the page are painted white.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawWidth, int drawHeight, boolean renderAnnotations) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Size size = getPageSize(doc, pageIndex);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // PDFBox clears the page area with the background colour before it draws.
            g.setBackground(Color.WHITE);
            g.clearRect(0, 0, width, height);
            g.translate(startX, startY);
            // renderAnnotations is ignored: PDFBox draws annotations on every call, while pdfium
            // draws them only when it is true.
            doc.renderer.renderPageToGraphics(pageIndex, g,
                    (float) drawWidth / size.getWidth(), (float) drawHeight / size.getHeight());
        } finally {
            g.dispose();
        }
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    public void closeDocument(PdfDocument doc) {
        try {
            doc.document.close();
        } catch (IOException ignored) {
        }
    }
}
