/*
 * Flattens a form into a new PDF. PdfRenderer rasterises each source page at twice its point size,
 * PdfDocument draws that image back at the original size, and drawField paints each matching
 * field's value on top. Values come from a JSON object keyed by field id. Fields without a
 * position or a value, or that belong to another page, are skipped. Any failure in reading,
 * parsing or writing falls back to a plain copy of the source, so the caller always gets a path
 * but not always a filled form; the PdfDocument is closed in every case.
 */
package com.zalnolin.touchpoint.controls.forms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.touchpoint.model.TP;
import com.zalnolin.touchpoint.model.form.FormField;
import com.zalnolin.touchpoint.model.form.TPFormDescription;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Writes a filled copy of a form's PDF: each page of the source is drawn as an image, and the
 * user's values are drawn over it at the fields' rectangles. Field pages count from 0; positions
 * are PDF points with the origin at the page's bottom-left corner, as in the PDF itself. A
 * signature field's value is the path of its PNG, which is drawn scaled into the field.
 */
public class EmbeddedPdfFormGenerator {
    private static final String TAG = "EmbeddedPdfFormGenerator";
    /**
     * Example: a 612 × 792 page becomes a 1224 × 1584 bitmap, which keeps detail when it is drawn
     * back at the page's own size.
     */
    private static final int RENDER_SCALE = 2;

    /**
     * Returns the path of the filled PDF, written to the shareable folder as form_filled.pdf so that
     * it can be printed or attached, or the path of a copy of the source there when the filled copy
     * could not be written.
     */
    public static String createPDFFromSourceFileURL(String sourcePdfPath, TPFormDescription formDescription, String userDataJsonPath) {
        File source = new File(sourcePdfPath);
        File outputDir = new File(TP.getShareableDir());
        outputDir.mkdirs();
        // The name is fixed, so each call overwrites the previous output.
        File output = new File(outputDir, "form_filled.pdf");
        // A null description gives an empty list, so pages are copied with no fields drawn.
        ArrayList<FormField> fields = formDescription != null ? formDescription.getFields() : new ArrayList<>();
        PdfDocument document = new PdfDocument();
        // Try-with-resources closes the renderer before the descriptor, in reverse order of
        // opening.
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            // Read inside the try, so a missing or malformed data file also ends in the fallback
            // copy.
            JSONObject userData = new JSONObject(FMSFile.stringFromFile(new File(userDataJsonPath)));
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.BLACK);
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page sourcePage = renderer.openPage(i);
                int width = sourcePage.getWidth();
                int height = sourcePage.getHeight();
                Bitmap bitmap = Bitmap.createBitmap(width * RENDER_SCALE, height * RENDER_SCALE, Bitmap.Config.ARGB_8888);
                // White goes down first so that transparent areas of the rendered page end up
                // white.
                bitmap.eraseColor(Color.WHITE);
                sourcePage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                // PdfRenderer allows one open page at a time, so this page is closed before the
                // next openPage.
                sourcePage.close();

                // PdfDocument page numbers start at 1, while the loop index and field pages start
                // at 0.
                PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(width, height, i + 1).create());
                Canvas canvas = page.getCanvas();
                // Drawing the 2x bitmap into a width × height rectangle scales it back down by
                // half.
                canvas.drawBitmap(bitmap, null, new RectF(0, 0, width, height), null);
                // Freed on each page, since only one page's bitmap is needed at a time.
                bitmap.recycle();
                for (FormField field : fields) {
                    // Uses has, not a non-empty check: a key holding an empty string still reaches
                    // drawField, which draws nothing for a text field.
                    if (field.getPage() == i && field.getPosition() != null && userData.has(field.getId())) {
                        drawField(canvas, field, userData.optString(field.getId()), height, textPaint);
                    }
                }
                document.finishPage(page);
            }
            try (FileOutputStream out = new FileOutputStream(output)) {
                document.writeTo(out);
            }
            return output.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "Could not write the filled form", e);
            return TP.copyFileToShareableDir(sourcePdfPath);
        } finally {
            document.close();
        }
    }

    private static void drawField(Canvas canvas, FormField field, String value, int pageHeight, Paint textPaint) {
        FormField.Position position = field.getPosition();
        // Coordinates arrive as strings. A non-number throws NumberFormatException, which reaches
        // the outer catch and triggers the fallback copy.
        float x = Float.parseFloat(position.getX());
        // Flips PDF's bottom-up y to the canvas's top-down y. On a 792-point page, y = 100 with
        // height 20 gives a rect from 672 to 692.
        float bottom = pageHeight - Float.parseFloat(position.getY());
        RectF rect = new RectF(x, bottom - Float.parseFloat(position.getHeight()), x + Float.parseFloat(position.getWidth()), bottom);
        if (TPFormDescription.kSignatureFieldType.equals(field.getType())) {
            // A path that can't be decoded gives null, and the field is left blank.
            Bitmap signature = BitmapFactory.decodeFile(value);
            if (signature != null) {
                canvas.drawBitmap(signature, null, rect, null);
                signature.recycle();
            }
        } else if (!value.isEmpty()) {
            // Text size is 80% of the field height, capped at 12: a 10-point field gets 8 and a
            // 20-point field gets 12.
            textPaint.setTextSize(Math.min(rect.height() * 0.8f, 12f));
            canvas.save();
            // The clip keeps long values inside the field; save and restore drop the clip
            // afterwards.
            canvas.clipRect(rect);
            // Centres the text size in the field's height: a 20-point field with 12-point text
            // puts the baseline (20 − 12) / 2 = 4 above the bottom.
            canvas.drawText(value, rect.left + 2, rect.bottom - (rect.height() - textPaint.getTextSize()) / 2, textPaint);
            canvas.restore();
        }
    }
}
