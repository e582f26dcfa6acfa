/*
 * Response body with no fields; only the common payload is read.
 */
package com.zalnolin.touchpoint.net;

public class TPLoginLinkResponse {
}
