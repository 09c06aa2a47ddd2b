package com.google.android.gms.common.api;

/** Stand-in for the Google API client's status, a fragment of another library merged into this project: the called constructor only. */
public final class Status {
    public final int statusCode;
    public final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }
}
