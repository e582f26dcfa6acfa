/*
 * Stand-in for the native part of android.graphics.pdf.PdfRenderer, which Robolectric does not
 * have (under it every PDF opens with zero pages): a Robolectric shadow that reads the document
 * with Apache PDFBox. Registered for every Robolectric run in src/test/resources/robolectric.properties.
 */
package com.zalnolin.jreader.shadows;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject
    private PdfRenderer realRenderer;
    private PDDocument document;
    private PDFRenderer renderer;
    private PdfRenderer.Page openPage;

    /**
     * Android's PdfRenderer closes the descriptor when it closes and throws SecurityException for
     * a PDF that needs a password to open; this stub never closes it, and PDFBox fails such a PDF
     * with an IOException.
     */
    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The descriptor stays open: its owner closes it after the renderer.
        byte[] bytes = new FileInputStream(input.getFileDescriptor()).readAllBytes();
        document = Loader.loadPDF(bytes);
        renderer = new PDFRenderer(document);
    }

    @Implementation
    protected int getPageCount() {
        throwIfClosed();
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        throwIfClosed();
        if (index < 0 || index >= document.getNumberOfPages())
            throw new IllegalArgumentException("Invalid page index");
        if (openPage != null)
            throw new IllegalStateException("Current page not closed");
        openPage = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
        return openPage;
    }

    /**
     * Android's close throws IllegalStateException while a page is still open; this one closes the
     * document anyway.
     */
    @Implementation
    protected void close() {
        throwIfClosed();
        doClose();
    }

    @Implementation
    protected void doClose() {
        if (document == null)
            return;
        try {
            document.close();
        } catch (IOException ignored) {
        }
        document = null;
        renderer = null;
    }

    private void throwIfClosed() {
        if (document == null)
            throw new IllegalStateException("Already closed");
    }

    PDDocument getDocument() {
        throwIfClosed();
        return document;
    }

    PDFRenderer getRenderer() {
        throwIfClosed();
        return renderer;
    }

    void pageClosed() {
        openPage = null;
    }
}
