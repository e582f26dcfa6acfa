/*
 * One request type serves all three calls. Each constructor picks a method value, which is the
 * enum constant's name. It sets only the fields that method uses and leaves the others null.
 */
package com.zalnolin.touchpoint.net;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceRequest;

import java.util.HashMap;

/**
 * Body of "authenticate", "create-account" and "request-invite". The method says which of the
 * other fields are set.
 */
public class TPAuthenticationRequest extends FMSWebserviceRequest {

    /**
     * The constant names are sent as they stand, because an enum's toString returns its name.
     * Renaming a constant changes the value sent.
     */
    public enum Method {
        anonymous,
        password,
        token,
        fields
    }

    public String method;
    public String email;
    public String password;
    public String token;
    public HashMap<String, String> fields;

    /**
     * With no arguments the request is anonymous and carries no credentials.
     */
    public TPAuthenticationRequest() {
        method = Method.anonymous.toString();
    }

    /** Login link token. */
    public TPAuthenticationRequest(String token) {
        method = Method.token.toString();
        this.token = token;
    }

    public TPAuthenticationRequest(String email, String password) {
        method = Method.password.toString();
        this.email = email;
        this.password = password;
    }

    /** Sign-up or invite with the library's account fields. */
    public TPAuthenticationRequest(String email, HashMap<String, String> fields) {
        method = Method.fields.toString();
        this.email = email;
        this.fields = fields;
    }
}
