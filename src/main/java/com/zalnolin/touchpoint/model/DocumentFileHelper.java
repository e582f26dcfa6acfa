/*
 * Maps one cache root to a fixed set of subfolders (categories, codes, saved, documents, pdfs,
 * aggregates, embedded) and to the JSON cache files kept in some of them. Each folder getter
 * builds its path and creates the folder, with any missing parents, when it does not exist yet, so
 * a file getter returns a path whose parent directory is already in place. Nothing here creates,
 * reads or writes the JSON files themselves.
 */
package com.zalnolin.touchpoint.model;

import java.io.File;

public class DocumentFileHelper {
	
	/**
	 * Root under which every folder below is resolved; it is set once at construction.
	 */
	private final File cacheFolder;
	
	public DocumentFileHelper(File cacheFolder) {
		this.cacheFolder = cacheFolder;
	}
	
	public File getIndexCacheFile() {
		return new File(getCategoryFolder(), "category.json");
	}

	public File getCategoryFolder() {
		File categoryFolder = new File(cacheFolder, "categories");
		if (!categoryFolder.exists()) {
			categoryFolder.mkdirs();
		}
		return categoryFolder;
	}
	
	public File getCodesFolder() {
		File codesFolder = new File(cacheFolder, "codes");
		if (!codesFolder.exists()) {
			codesFolder.mkdirs();
		}
		return codesFolder;
	}
	
	public File getCodesCacheFile() {
		return new File(getCodesFolder(), "codes.json");
	}
	
	public File getSectionSavedArticleCacheFile() {
		return new File(getSectionFolderSaved(), "saved.json");
	}
	
	public File getSectionFolderSaved() {
		File savedFolder = new File(cacheFolder, "saved");
		if (!savedFolder.exists()) {
			savedFolder.mkdirs();
		}
		return savedFolder;
	}
	
	public File getCacheDocumentFolder() {
		File documentFolder = new File(cacheFolder, "documents");
		if (!documentFolder.exists()) {
			documentFolder.mkdirs();
		}
		return documentFolder;
	}
	
	public File getCachePdfFolder() {
		File documentFolder = new File(cacheFolder, "pdfs");
		if (!documentFolder.exists()) {
			documentFolder.mkdirs();
		}
		return documentFolder;		
	}
	
	public File getCacheAggregatesFolder() {
		File aggregatesFolder = new File(cacheFolder, "aggregates");
		if (!aggregatesFolder.exists()) {
			aggregatesFolder.mkdirs();
		}
		return aggregatesFolder;
	}
	
	/**
	 * Shares the saved folder with saved.json, so both files live side by side.
	 */
	public File getDocumetnsReadFile() {
		return new File(getSectionFolderSaved(), "readdocuments.json");
	}
	
	public File getCacheEmbeddedFolder() {
		File embeddedFolder = new File(cacheFolder, "embedded");
		if (!embeddedFolder.exists()) {
			embeddedFolder.mkdirs();
		}
		return embeddedFolder;
	}
}
