/*
 * Pairs a file with its type and an id fixed at construction.
 */
package com.zalnolin.fmslib.net.feedback;

import java.io.File;
import java.util.UUID;

/**
 * A file sent with feedback. The request lists its type and id; the file itself is uploaded
 * separately under that type and id.
 */
public class FMSFeedbackAttachment
{
    private final String type;
    /**
     * A random UUID per instance, so attaching the same file twice gives two ids.
     */
    private final String id = UUID.randomUUID().toString();
    /**
     * transient, so Gson leaves it out of the JSON.
     */
    private final transient File file;

    public FMSFeedbackAttachment(String type, File file)
    {
        this.type = type;
        this.file = file;
    }

    public String getType()
    {
        return type;
    }

    public String getId()
    {
        return id;
    }

    public File getFile()
    {
        return file;
    }
}
