/*
 * Plain mutable fields with no checks; kind decides which type details should hold.
 */
package com.zalnolin.fmslib.net.feedback;

/**
 * Feedback as sent to the web service. details holds the kind's own data, e.g.
 * FMSFeedbackPFFDetails for kind "pff".
 */
public class FMSFeedback
{
    public String email;
    public String text;
    public String kind;
    public Object details;
}
