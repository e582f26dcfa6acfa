package com.zalnolin.touchpoint.model;

// A field which the user should complete as part of their account
public class TPAccountField {

    // The type of field we're asking for.
    public String type;

    // The title to ask the user, like "Enter your student ID"
    public String title;

    // The unique identifier for this field
    public String identifier;

    // The semantic type of information
    public String semantics;

    // Whether this field is required or not
    public boolean required;

    // Optional icon which can be displayed to represent this field
    public String icon;

    // For a select field, a list of options to present to the user
    public Option[] options;

    // For a select field, the index of the selected option
    public int selectedOption = -1;

    /**
     * One selectable choice: label is shown, value is stored.
     */
    public class Option {
        public String label;
        public String value;
    }
}
