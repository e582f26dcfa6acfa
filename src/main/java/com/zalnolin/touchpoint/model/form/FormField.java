/*
 * Plain holder that Gson fills from one entry of form.json's fields array. It has no setters, so
 * its values come only from parsing.
 */
package com.zalnolin.touchpoint.model.form;

/**
 * One field of a form, as listed in the form's form.json: its id, label, type, page and the
 * field's rectangle on that page of form.pdf.
 */
public class FormField {
    private String id;
    private String label;
    private String type;
    private int page;
    /**
     * Null when the entry has no position object.
     */
    private Position position;

    public String getId() { return id; }

    public String getLabel() { return label; }

    public String getType() { return type; }

    public int getPage() { return page; }

    public Position getPosition() { return position; }

    /**
     * The field's rectangle in PDF points, kept as the strings form.json gives.
     */
    public static class Position {
        /**
         * The values are kept as strings, so callers must parse them to numbers, and a value
         * missing from the JSON stays null.
         */
        private String x;
        private String y;
        private String width;
        private String height;

        public String getX() { return x; }

        public String getY() { return y; }

        public String getWidth() { return width; }

        public String getHeight() { return height; }
    }
}
