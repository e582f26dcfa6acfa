/*
 * Holds one shared map from library identifier to parsed library, created lazily on the first
 * getInstance. Every access is synchronized on the manager, so threads that parse libraries can
 * add and look them up concurrently.
 */
package com.zalnolin.touchpoint.model;

import java.util.HashMap;

/**
 * Process-wide registry of the libraries parsed so far, by library identifier.
 */
public class TPLibraryManager {
    private static TPLibraryManager instance;

    private final HashMap<String, TPLibrary> libraries = new HashMap<>();

    public static synchronized TPLibraryManager getInstance()
    {
        if (instance == null) {
            instance = new TPLibraryManager();
        }
        return instance;
    }

    /**
     * Returns null when no library of that identifier has been parsed.
     */
    public synchronized TPLibrary libraryWithIdentifier(String libraryIdentifier)
    {
        return libraries.get(libraryIdentifier);
    }

    public synchronized void addLibrary(TPLibrary library, String libraryIdentifier)
    {
        // Adding under an identifier that is already present replaces the earlier library.
        libraries.put(libraryIdentifier, library);
    }
}
