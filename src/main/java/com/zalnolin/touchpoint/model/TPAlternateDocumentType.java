/*
 * Keeps one shared registry of alternate document types, one entry per extension, and links each
 * entry to a library. alternateDocumentWithExtension looks up or creates the entry, then always
 * reassigns its library, which also registers the entry with that library.
 */
package com.zalnolin.touchpoint.model;

import java.util.LinkedHashSet;
import java.util.Set;

public class TPAlternateDocumentType
{
    /**
     * Created on first access; the class does not override equals, so one entry per extension
     * comes only from the lookup in alternateDocumentWithExtension.
     */
    private static Set<TPAlternateDocumentType> alternateDocumentTypes = null;

    public static Set<TPAlternateDocumentType> alternateDocumentTypes()
    {
        if (alternateDocumentTypes == null)
        {
            alternateDocumentTypes = new LinkedHashSet<TPAlternateDocumentType>();
        }
        return alternateDocumentTypes;
    }

    public static TPAlternateDocumentType alternateDocumentWithExtension(String extension, String description, TPLibrary library)
    {
        TPAlternateDocumentType alternate = null;

        for (TPAlternateDocumentType aDT : alternateDocumentTypes())
        {
            if (aDT.extension().equals(extension))
            {
                alternate = aDT;
                break;
            }
        }
        if (alternate == null)
        {
            alternate = new TPAlternateDocumentType();
            alternate.extension = extension;
            alternateDocumentTypes().add(alternate);
        }
        // A null description keeps the stored one, so a later call can fill it in without erasing
        // it.
        if (description != null)
        {
            alternate.description = description;
        }
        alternate.setLibrary(library);
        return alternate;
    }

    private String extension;
    private String description;
    private TPLibrary library;

    public String extension()
    {
        return extension;
    }

    public String description()
    {
        return description;
    }

    public TPLibrary library()
    {
        return library;
    }

    /**
     * l must be non-null, because this entry is handed to it through addAlternate.
     */
    public void setLibrary(TPLibrary l)
    {
        library = l;
        l.addAlternate(this);
    }
}
