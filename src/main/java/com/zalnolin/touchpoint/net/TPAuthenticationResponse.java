/*
 * Identity returned on sign-in: the user identifier plus the email and names.
 */
package com.zalnolin.touchpoint.net;

public class TPAuthenticationResponse {
    public String identifier;
    public String email;
    public String firstname;
    public String lastname;
}
