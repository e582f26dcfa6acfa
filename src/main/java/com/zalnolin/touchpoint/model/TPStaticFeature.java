/*
 * Names a static feature, links it to its library and asset, and orders features alphabetically by
 * name.
 */
package com.zalnolin.touchpoint.model;

public class TPStaticFeature implements Comparable<TPStaticFeature> {
    private String name;

    public TPStaticFeature() { setName(""); }

    public String name() { return name; }
    public void setName(final String name) { this.name = name; }

    private TPLibrary library;

    public TPLibrary library() { return library; }
    /**
     * Also registers this feature with the library through addStaticFeature, keeping both sides
     * linked; a null library throws.
     */
    public void setLibrary(final TPLibrary library)
    {
        this.library = library;
        library.addStaticFeature(this);
    }

    private TPAsset asset;

    public TPAsset asset() { return asset; }
    public void setAsset(final TPAsset asset) { this.asset = asset; }

    @Override
    public int compareTo(final TPStaticFeature f) { return this.name().compareTo(f.name()); }
}
