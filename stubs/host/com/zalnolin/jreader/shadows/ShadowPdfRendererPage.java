/*
 * Stand-in for the native part of android.graphics.pdf.PdfRenderer.Page (see ShadowPdfRenderer):
 * page sizes in points and the page drawn into the caller's Bitmap by Apache PDFBox.
 */
package com.zalnolin.jreader.shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.RenderDestination;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private ShadowPdfRenderer document;
    private int index;
    private int width;
    private int height;
    private boolean closed;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.document = Shadow.extract(renderer);
        this.index = index;
        PDPage page = document.getDocument().getPage(index);
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        width = (int) (turned ? box.getHeight() : box.getWidth());
        height = (int) (turned ? box.getWidth() : box.getHeight());
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    @Implementation
    protected int getWidth() {
        return width;
    }

    @Implementation
    protected int getHeight() {
        return height;
    }

    /**
     * Draws the page over the bitmap's pixels. Without a transform the page fills the bitmap;
     * with a clip only that part of the bitmap is painted.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        // Android's render also throws IllegalArgumentException for a bitmap that is not
        // ARGB_8888, a clip outside the bitmap, a transform that is not affine or an unsupported
        // render mode; this stub checks none of these and renders any mode but print as display.
        if (closed)
            throw new IllegalStateException("Already closed");
        int w = destination.getWidth();
        int h = destination.getHeight();
        // The page is drawn on its own transparent layer (PDFBox first clears the page's area),
        // then laid over the bitmap's pixels.
        BufferedImage layer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = layer.createGraphics();
        graphics.setBackground(new Color(0, 0, 0, 0));
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (destClip != null)
            graphics.clip(new Rectangle(destClip.left, destClip.top, destClip.width(), destClip.height()));
        if (transform == null) {
            graphics.transform(AffineTransform.getScaleInstance(w / (double) width, h / (double) height));
        } else {
            float[] v = new float[9];
            transform.getValues(v);
            graphics.transform(new AffineTransform(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X],
                    v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]));
        }
        try {
            document.getRenderer().renderPageToGraphics(index, graphics, 1f, 1f,
                    renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT ? RenderDestination.PRINT : RenderDestination.VIEW);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot render page " + index, e);
        } finally {
            graphics.dispose();
        }
        int[] pixels = new int[w * h];
        destination.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        Graphics2D over = image.createGraphics();
        over.drawImage(layer, 0, 0, null);
        over.dispose();
        image.getRGB(0, 0, w, h, pixels, 0, w);
        destination.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    @Implementation
    protected void close() {
        if (closed)
            throw new IllegalStateException("Already closed");
        doClose();
    }

    @Implementation
    protected void doClose() {
        if (!closed) {
            closed = true;
            document.pageClosed();
        }
    }
}
