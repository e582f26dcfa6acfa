/*
 * Holds one search query, its type and the words it splits into, and orders queries for sorting or
 * comparison: first by type, then by word count, then word by word.
 */
package com.zalnolin.touchpoint.model;

public class TPSearchTerm
        implements Comparable<TPSearchTerm>
{
    private final String searchString;
    private final String[] terms;
    private final SearchType searchType;

    public enum SearchType
    {
        SearchTypeAny,
        SearchTypeAll,
        SearchTypeExact,
        SearchTypeUnknown
    }

    public TPSearchTerm(final String string, final SearchType searchType)
    {
        this.searchType = searchType;
        this.searchString = string.trim();
        // Exact searches keep the whole string, untrimmed, as a single term; every other type
        // splits on runs of whitespace.
        if(searchType != SearchType.SearchTypeExact)
        {
            this.terms = string.split("\\s+");
        }
        else
        {
            this.terms = new String[1];
            this.terms[0] = string;
        }
    }

    public String[] terms() { return terms; }
    public String searchString() { return searchString; }
    public SearchType searchType() { return searchType; }

    // returns a negative value if this < t, 0 if this == t, and a positive value if this > t
    public int compareTo(final TPSearchTerm t)
    {
        // Type order follows the enum declaration, so Any < All < Exact < Unknown; for example an
        // All query always sorts after an Any query, whatever their words.
        if(searchType.ordinal() < t.searchType.ordinal())
        {
            return(-1);
        }
        if(searchType.ordinal() > t.searchType.ordinal())
        {
            return(1);
        }
        if(terms.length < t.terms.length)
        {
            return(-1);
        }
        if(terms.length > t.terms.length)
        {
            return(1);
        }
        for(int i = 0; i < terms.length; ++i)
        {
            final int cmp = terms[i].compareTo(t.terms[i]);
            if(cmp != 0) return(cmp);
        }

        return(0);
    }
}
