package com.zalnolin.jreader.pdf;

/**
 * Render state of one document: 0 idle, 1 rendering, 2 destroyed. Each PDFRenderManager gets its
 * own, so closing one document leaves the next one able to render.
 */
public class PdfStateController {
    private volatile int state = 0;

    public static PdfStateController createInstance() {
        return new PdfStateController();
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
