/*
 * Parses form.json with Gson into a throwaway instance and keeps only its field list. It then
 * offers that list whole, or filtered down to the signature fields by type.
 */
package com.zalnolin.touchpoint.model.form;

import com.zalnolin.fmslib.FMSFile;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;

/**
 * The fields of an unzipped form, read from its form.json: {"fields": [{"id", "label", "type",
 * "page", "position": {"x", "y", "width", "height"}}]}. A missing or unreadable file gives a form
 * without fields.
 */
public class TPFormDescription {
    public static final String kSignatureFieldType = "signature";

    /**
     * Starts empty, so a failed parse leaves an empty list rather than null.
     */
    private ArrayList<FormField> fields = new ArrayList<>();

    public TPFormDescription(String pathToFormJson) {
        try {
            TPFormDescription parsed = new Gson().fromJson(FMSFile.stringFromFile(new File(pathToFormJson)), TPFormDescription.class);
            // fromJson returns null for empty text, and fields stays null when the JSON has no
            // fields array. Both are checked before the empty list is replaced.
            if (parsed != null && parsed.fields != null) {
                fields = parsed.fields;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the held list itself, so changes a caller makes show in later calls and in
     * getSignatureFields.
     */
    public ArrayList<FormField> getFields() {
        return fields;
    }

    public ArrayList<FormField> getSignatureFields() {
        ArrayList<FormField> signatureFields = new ArrayList<>();
        for (FormField field : fields) {
            // The constant is on the left, so a field with no type is skipped instead of throwing.
            // For types "signature", "text" and null, only the first is kept.
            if (kSignatureFieldType.equals(field.getType())) {
                signatureFields.add(field);
            }
        }
        return signatureFields;
    }
}
