/*
 * Holds the auth token and error text read from a login or sign-up reply; callers treat an empty
 * token as failure.
 */
package com.welvinia.channelapp;

public class LoginResponse {
    private String mAuthToken;
    private String mError;

    public LoginResponse(String authToken, String error) {
        mAuthToken = authToken;
        mError = error;
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    public String getError() {
        return mError;
    }
}
