/*
 * Static helpers for the app's file work: whole-file text reading and writing, stream and file
 * copying, recursive deletion, opening file URIs (including the /android_asset/ form), locating
 * the cache, shareable and Documents folders, and unzipping archives. Unzipping is the main path.
 * The Uri overload opens a stream with inputStreamForURL, and the stream overload extracts into a
 * random folder under the app cache. It then moves the top-level results into the target folder
 * and clears the temporary one with deleteFiles. The cache and shareable URIs are computed once
 * into static fields.
 */
package com.zalnolin.fmslib;

import android.content.res.AssetManager;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FMSFile {

    /**
     * Filled by urlForAppCache on its first call and reused afterwards; urlForShareableDirectory
     * builds on it.
     */
    private static Uri urlForAppCache = null;
    private static Uri urlForShareableDirectory = null;

    private static final int BUFFER_SIZE = 10240;

    /**
     * FileWriter opens without append mode, so contents replace whatever the file held. Failures
     * are printed, not returned, so the caller cannot tell whether the save worked.
     */
    public static void saveStringToFile(File file, String contents) {
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            FileWriter fileWriter = new FileWriter(file);
            fileWriter.append(contents);
            fileWriter.flush();
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every line gains a trailing '\n', so 'a\r\nb' comes back as 'a\nb\n'. Any IOException,
     * including a missing file, yields '', which looks the same as an empty file.
     */
    public static String stringFromFile(File file) {
        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }

            br.close();
        } catch (IOException e) {
            return "";
        }

        return text.toString();
    }

    ////////////////////////////////////////////////////////////////////////////////////
    //
    //  Writing data to files
    //
    ////////////////////////////////////////////////////////////////////////////////////

    public static void copyStream(InputStream inputStream, FileOutputStream outputStream) {
        // Copies until read returns 0 or -1. The output stream is closed in the finally block on
        // every path, while inputStream is left open for the caller to close; read or write errors
        // are printed and end the copy early.
        byte[] buffer = new byte[BUFFER_SIZE];
        int bytesRead;

        try {
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opening the FileOutputStream truncates an existing destination, so source's bytes from
     * offset 0 replace it. Try-with-resources closes both channels, and IOExceptions reach the
     * caller.
     */
    public static void copyFile(File source, File destination) throws IOException {
        if (!destination.exists()) {
            destination.createNewFile();
        }

        try (FileChannel sourceChannel = new FileInputStream(source).getChannel();
             FileChannel destinationChannel = new FileOutputStream(destination).getChannel()) {
            destinationChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
        }
    }

    /**
     * Non-empty subdirectories are emptied by recursion before their own delete; plain files and
     * empty folders are deleted directly, then file itself. A missing path returns at once, and
     * delete() results are not checked.
     */
    public static void deleteFiles(File file) {
        if (!file.exists()) {
            return;
        }

        if (file.isDirectory()) {
            File[] children = file.listFiles();

            if (children != null) {
                for (File subfile : children) {
                    if (subfile.isDirectory()) {
                        String[] dirChildren = subfile.list();
                        if (dirChildren != null && dirChildren.length > 0) {
                            deleteFiles(subfile);
                        }
                    }

                    subfile.delete();
                }
            }
        }

        file.delete();
    }

    public static InputStream inputStreamForURL(Uri uri) throws Exception {
        InputStream inputStream = null;
        uri = uri.normalizeScheme();
        String scheme = uri.getScheme();
        String path = uri.getPath();
        if (Objects.equals(scheme, "file")) {
            if (path.startsWith("/android_asset/")) {
                path = path.replaceFirst("/android_asset/", "");
                AssetManager assets = FMSApplication.getInstance().getAssets();
                inputStream = assets.open(path);
            }
            else {
                inputStream = new FileInputStream(path);
            }
        }
        else {
            throw new Exception("Unexpected URL scheme: " + scheme);
        }

        return inputStream;
    }

    /**
     * The cache folder is created on the first call only; later calls return the stored URI
     * without checking the folder again.
     */
    public static Uri urlForAppCache() {
        if (urlForAppCache == null) {
            File fileForAppCache = FMSApplication.getInstance().getCacheDir();
            fileForAppCache.mkdirs();
            urlForAppCache = Uri.fromFile(fileForAppCache);
        }

        return urlForAppCache;
    }

    public static Uri urlForShareableDirectory() {
        if (urlForShareableDirectory == null) {
            urlForShareableDirectory = FMSFile.urlForAppCache().buildUpon().appendPath("shareable").build();
            new File(urlForShareableDirectory.getPath()).mkdirs();
        }

        return urlForShareableDirectory;
    }

    /**
     * Exact, case-sensitive match on six types, e.g. 'image/png' gives '.png'; any other type
     * gives ''. A null mimeType throws NullPointerException from the string switch.
     */
    public static String fileExtensionForMIMEType(String mimeType) {
        String fileExtension = "";

        switch (mimeType) {
            case "application/pdf":
                fileExtension = ".pdf";
                break;
            case "image/jpeg":
                fileExtension = ".jpeg";
                break;
            case "image/png":
                fileExtension = ".png";
                break;
            case "image/gif":
                fileExtension = ".gif";
                break;
            case "video/mp4":
                fileExtension = ".mp4";
                break;
            case "text/html":
                fileExtension = ".html";
                break;
        }

        return fileExtension;
    }

    /**
     * A failure to open the URI, such as an unsupported scheme or a missing asset, returns false
     * instead of throwing.
     */
    public static boolean extractFilesFromZippedAsset(Uri zipFileURL, Uri extractionDirectoryURL) {
        try {
            InputStream inputStream = inputStreamForURL(zipFileURL);
            return extractFilesFromZippedAsset(inputStream, extractionDirectoryURL);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Extraction goes to a fresh cache folder first, so the destination is replaced only after the
     * whole archive has been read. An IOException while reading removes that folder and returns
     * false; true means at least one top-level item was produced.
     */
    public static boolean extractFilesFromZippedAsset(InputStream inputStream, Uri extractionDirectoryURL) {
        String cachePath = FMSFile.urlForAppCache().getEncodedPath();
        // The name is a random value from 0 to 16777215 written as eight hex digits: Math.random()
        // of 0.5 gives round(8388607.5) = 8388608, named '00800000'.
        File extractionDir = new File(cachePath, String.format("%08x", Math.round(Math.random() * 16777215.0)));
        if (extractionDir.exists()) extractionDir.delete();
        extractionDir.mkdirs();
        try {
            int bufferSize = BUFFER_SIZE;
            byte[] buffer = new byte[bufferSize];

            try {
                ZipInputStream zipInputStream = new ZipInputStream(inputStream);
                ZipEntry zipEntry = null;
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    if (zipEntry.isDirectory()) {
                        // Entry names are resolved against the temporary folder, and entries whose
                        // canonical path lands outside it, such as names containing '../', are
                        // skipped.
                        Uri fileURL = Uri.withAppendedPath(Uri.fromFile(extractionDir), zipEntry.getName());
                        String filePath = fileURL.getEncodedPath();
                        File subDirectory = new File(filePath);
                        if (!isInsideDirectory(extractionDir, subDirectory)) {
                            continue;
                        }
                        if (!subDirectory.exists()) {
                            subDirectory.mkdir();
                        }
                    } else {
                        Uri fileURL = Uri.withAppendedPath(Uri.fromFile(extractionDir), zipEntry.getName());
                        String filePath = fileURL.getEncodedPath();
                        File targetFile = new File(filePath);
                        if (!isInsideDirectory(extractionDir, targetFile)) {
                            continue;
                        }
                        // An existing target is never overwritten, so of two entries with the same
                        // name only the first is written. Parent folders are made here because a
                        // file entry may come before its directory entry, or without one.
                        if (!targetFile.exists()) {
                            File targetFileFolder = targetFile.getParentFile();
                            if (targetFileFolder != null) targetFileFolder.mkdirs();
                            fileURL = Uri.withAppendedPath(Uri.fromFile(extractionDir), zipEntry.getName());
                            filePath = fileURL.getEncodedPath();
                            FileOutputStream outputStream = new FileOutputStream(filePath);
                            int count;
                            while ((count = zipInputStream.read(buffer)) != -1) outputStream.write(buffer, 0, count);
                            zipInputStream.closeEntry();
                            outputStream.close();
                        }
                    }
                }

                zipInputStream.close();
                inputStream.close();

            } catch (IOException e) {
                e.printStackTrace();
                deleteFiles(extractionDir);
                return false;
            }

        } catch (Exception e) {
        }

        // Top-level items are moved with renameTo, carrying their subfolders along. The
        // destination is deleted and recreated first, so its old contents are lost whenever
        // extraction produced anything. When nothing was extracted, it is left untouched and false
        // is returned.
        boolean hasWebFiles = false;
        File[] responseFiles = extractionDir.listFiles();
        if (responseFiles != null && responseFiles.length > 0) {
            hasWebFiles = true;
            String extractionPath = extractionDirectoryURL.getEncodedPath();
            File responseDirectory = new File(extractionPath);

            if (responseDirectory.exists()) deleteFiles(responseDirectory);

            responseDirectory.mkdir();

            File source, dest;
            String[] filesToCopy = extractionDir.list();
            if (filesToCopy != null) {
                for (String file : filesToCopy) {
                    source = new File(extractionDir, file);
                    dest = new File(responseDirectory, file);
                    if (!dest.exists()) {
                        source.renameTo(dest);
                    }
                }
            }

            if (extractionDir.exists()) {
                deleteFiles(extractionDir);
            }
        }

        return hasWebFiles;
    }

    /**
     * Canonical paths resolve '..' and symbolic links. The appended separator stops a sibling such
     * as '.../00800000x' from matching base '.../00800000'.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String basePath = directory.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    public static File fileForDocuments() {
        return new File(FMSApplication.getInstance().getFilesDir(), "Documents");
    }

    public static String pathForDocuments() {
        return fileForDocuments().getAbsolutePath();
    }

    public static Uri urlForDocuments() {
        return Uri.fromFile(fileForDocuments());
    }

    public static File fileForCaches() {
        return FMSApplication.getInstance().getCacheDir();
    }

    public static String pathForCaches() {
        return fileForCaches().getAbsolutePath();
    }

    public static Uri urlForCaches() {
        return Uri.fromFile(fileForCaches());
    }

    /**
     * 'a/b/c.txt' gives 'c.txt'. split drops trailing empty pieces, so 'a/b/' gives 'b', and '/'
     * splits to an empty array, which returns ''.
     */
    public static String getLastPathComponent(String path) {
        String[] pieces = path.split("/");
        if (pieces.length > 0) {
            return pieces[pieces.length - 1];
        } else {
            return "";
        }
    }
}
