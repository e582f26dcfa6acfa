/*
 * Response body holding the list of completed document ids.
 */
package com.zalnolin.touchpoint.net;

import java.util.List;

public class TPDocumentCompletionsResponse {
    /** Ids of the documents the user has completed. */
    public List<String> documents;
}
