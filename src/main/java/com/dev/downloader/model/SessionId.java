/*
 * Gives each job run a fresh id from a random UUID with its hyphens removed, a 32-character hex
 * string.
 */
package com.dev.downloader.model;

import java.util.UUID;

/** Id of one job run. */
public class SessionId {
    private final String value;

    private SessionId(String value) {
        this.value = value;
    }

    public static SessionId newInstance() {
        return new SessionId(UUID.randomUUID().toString().replace("-", ""));
    }

    public String value() {
        return value;
    }
}
