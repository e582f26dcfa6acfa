/*
 * Response body with no fields, so nothing beyond the common payload is read from it.
 */
package com.zalnolin.touchpoint.net;

public class TPActivateCodeResponse {
}
