/*
 * Stand-in for the native part of android.graphics.pdf.PdfDocument, which Robolectric does not have
 * (under it every new document is already closed): a Robolectric shadow that gives each page a
 * Canvas on a bitmap at twice the page's size in points and writes the pages with Apache PDFBox,
 * each as its image with the canvas's drawn strings laid over it as invisible text, so that the
 * written text can be read back. Registered in src/test/resources/robolectric.properties.
 */
package com.zalnolin.jreader.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private static final int SCALE = 2;
    private final List<PageCanvas> pages = new ArrayList<>();
    private boolean closed;

    /**
     * The empty body makes no native document, whereas Android's constructor creates one.
     */
    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        // Unlike Android's startPage, this does not check that the previous page was finished, so
        // it never throws IllegalStateException for that.
        throwIfClosed();
        PageCanvas canvas = new PageCanvas(info.getPageWidth(), info.getPageHeight());
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        throwIfClosed();
        // Takes any page without checking that it is the current one, unlike Android, which throws
        // on a page that is not.
        pages.add((PageCanvas) page.getCanvas());
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        throwIfClosed();
        try (PDDocument pdf = new PDDocument()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            for (PageCanvas canvas : pages) {
                PDPage page = new PDPage(new PDRectangle(canvas.width, canvas.height));
                pdf.addPage(page);
                int w = canvas.bitmap.getWidth(), h = canvas.bitmap.getHeight();
                int[] pixels = new int[w * h];
                canvas.bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
                BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, w, h, pixels, 0, w);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    // Each page is written as a raster image at twice its size, where Android
                    // records the canvas drawing as vector PDF content.
                    content.drawImage(LosslessFactory.createFromImage(pdf, image), 0, 0, canvas.width, canvas.height);
                    content.setRenderingMode(RenderingMode.NEITHER);
                    for (Text text : canvas.texts) {
                        content.beginText();
                        content.setFont(font, text.size());
                        content.newLineAtOffset(text.x(), canvas.height - text.y());
                        content.showText(text.text());
                        content.endText();
                    }
                }
            }
            pdf.save(out);
        }
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    private void throwIfClosed() {
        if (closed)
            throw new IllegalStateException("document is closed!");
    }

    private record Text(String text, float x, float y, float size) {
    }

    /** A page's canvas: draws on its bitmap and keeps each drawn string with its place and size. */
    private static class PageCanvas extends Canvas {
        final int width, height;
        final Bitmap bitmap;
        final List<Text> texts = new ArrayList<>();

        PageCanvas(int width, int height) {
            this(width, height, Bitmap.createBitmap(width * SCALE, height * SCALE, Bitmap.Config.ARGB_8888));
        }

        private PageCanvas(int width, int height, Bitmap bitmap) {
            super(bitmap);
            this.width = width;
            this.height = height;
            this.bitmap = bitmap;
            bitmap.eraseColor(0xFFFFFFFF);
            scale(SCALE, SCALE);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            super.drawText(text, x, y, paint);
            texts.add(new Text(text, x, y, paint.getTextSize()));
        }
    }
}
