/*
 * The answer is kept as free text, and nothing here limits its values.
 */
package com.zalnolin.fmslib.net.feedback;

/**
 * The details of prompted feedback: the user's answer to "Do you like the app?".
 */
public class FMSFeedbackPFFDetails
{
    public String likeTheApp;
}
