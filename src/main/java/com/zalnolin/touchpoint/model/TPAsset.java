/*
 * Registers downloadable assets in a static sorted set, one per name and identifier pair, and
 * works out where each is stored locally and fetched from its library. The factory assetWithName
 * reuses or creates an entry, attaches the library and recomputes the local path. downloadAsset
 * then either reports an existing file at once or queues a download to that path through
 * FMSDownloadManager. Local paths end in identifier.assetType under an assetType folder, while
 * remote URLs use the bare identifier.
 */
package com.zalnolin.touchpoint.model;

import android.net.Uri;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.fmslib.FMSRunnableExceptionHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

public class TPAsset implements Comparable<TPAsset>
{
    private String name;
    private String assetType;
    private String identifier;
    private long size;
    private TPLibrary library;
    /**
     * Until updateLocalURL finds a library location, this points at the app cache folder itself, a
     * directory, so isDownloaded stays false.
     */
    private Uri localURL = Uri.fromFile(FMSApplication.getInstance().getCacheDir());


    /**
     * TreeSet ordered by compareTo, so two assets with the same name and identifier cannot both be
     * stored.
     */
    private static Set<TPAsset> allAssets = null;
    public static Set<TPAsset> allAssets()
    {
        if (allAssets == null)
        {
            allAssets = new TreeSet<TPAsset>();
        }
        return allAssets;
    }

    /**
     * Linear scan matching both name and identifier; returns null when nothing matches.
     */
    public static TPAsset assetWithName(String name, String identifier)
    {
        for (TPAsset asset : allAssets())
        {
            if (asset.name().equals(name) && asset.identifier().equals(identifier))
            {
                return asset;
            }
        }
        return null;
    }

    public static Uri localURLForLocation(Uri local, String identifier, String assetType)
    {
        if (identifier == null || assetType == null)
        {
            return null;
        }

        // For identifier "a1" and type "pdf" under location L this gives L/pdf/a1.pdf; a null
        // identifier or type yields null.
        String fullIdentifier = identifier + "." + assetType;

        return Uri.withAppendedPath(Uri.withAppendedPath(local, assetType), fullIdentifier);
    }

    public static TPAsset assetWithName(String name, String assetType, String identifier, long size, TPLibrary library)
    {
        // An existing asset keeps its original assetType and size; only its library and local URL
        // are refreshed.
        TPAsset a = TPAsset.assetWithName(name, identifier);
        if (a == null)
        {
            a = new TPAsset();
            a.name = name;
            a.assetType = assetType;
            a.identifier = identifier;
            a.size = size;
            TPAsset.allAssets().add(a);
        }
        a.setLibrary(library);
        a.updateLocalURL();
        return a;
    }


    /**
     * True only when the local URL's path is an existing regular file; any exception, such as from
     * a null local URL, is caught and reported as false.
     */
    public static boolean isDownloaded(TPAsset asset)
    {
        try
        {
            File f = new File(asset.localURL().getPath());
            if (f.isFile())
            {
                return true;
            }
        } catch (Exception e)
        {
        }
        return false;
    }

    /**
     * Private, so every asset comes from the factory, which also adds it to the registry.
     */
    private TPAsset()
    {
    }

    public String name()
    {
        return name;
    }

    public String assetType()
    {
        return assetType;
    }

    public String identifier()
    {
        return identifier;
    }

    public long size()
    {
        return size;
    }

    public TPLibrary library()
    {
        return library;
    }

    public void setLibrary(TPLibrary l)
    {
        library = l;
        l.addAsset(this);
        updateLocalURL();
    }

    public Uri localURL()
    {
        return localURL;
    }

    public void updateLocalURL()
    {
        // When the library reports no document location, the previous local URL is kept.
        Uri local = library().documentLocation();
        if (local != null)
        {

            localURL = TPAsset.localURLForLocation(local, identifier, assetType);
        }
    }

    public Uri remoteURL()
    {
        return Uri.withAppendedPath(Uri.withAppendedPath(library().assetBaseURL(), assetType()), identifier());
    }

    public Uri viewURL()
    {
        return Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(library().assetBaseURL(), "view"), assetType()),
                identifier());
    }

    public void downloadAsset(FMSDownloadManager.FMSDownloadPriority priority, final Runnable installer, final Runnable completion,
                              final FMSRunnableExceptionHandler exception)
    {
        // An existing local file skips the download and runs only completion, never installer.
        String localFileString = localURL.getPath();
        if (localFileString != null)
        {
            File localFile = new File(localFileString);
            // file already exists
            if (localFile.isFile())
            {
                if (completion != null)
                {
                    completion.run();
                }
                return;
            }
        }
        Uri srcURL = remoteURL();
        Uri dstURL = localURL;
        ArrayList<FMSDownloadManager.FMSDownload> list = new ArrayList<FMSDownloadManager.FMSDownload>();

        // The three callbacks only forward to installer, completion and exception, each of which
        // may be null.
        FMSDownloadManager.FMSDownload theDownload =
                new FMSDownloadManager.FMSDownload(srcURL, dstURL, priority, null, new FMSDownloadManager.FMSDownloadManagerSimpleCallbackHandler()
                {

                    @Override
                    public void downloadedHandler()
                    {
                        if (installer != null)
                        {
                            installer.run();
                        }
                    }

                    @Override
                    public void completionHandler()
                    {
                        if (completion != null)
                        {
                            completion.run();
                        }
                    }

                    @Override
                    public void exceptionHandler(Exception e)
                    {
                        if (exception != null)
                        {
                            exception.run(e);
                        }
                    }
                });

        list.add(theDownload);
        FMSDownloadManager.sharedDownloadManager().addDownloads(list);
    }

    /**
     * Orders by name, then identifier, matching the key assetWithName searches on and the set's
     * notion of a duplicate.
     */
    @Override
    public int compareTo(TPAsset other)
    {
        int retval = name().compareTo(other.name());
        if (retval == 0)
        {
            retval = identifier().compareTo(other.identifier());
        }
        return retval;
    }
}
