package com.dev.downloader.model;

/** Id of a job in callbacks and reports: its session id and the time it was made. */
public class OrbitId {
    private final String value;

    private OrbitId(String value) {
        this.value = value;
    }

    public static OrbitId newInstance(SessionId sessionId) {
        return new OrbitId(sessionId.value() + "-" + Long.toHexString(System.currentTimeMillis()));
    }

    public String value() {
        return value;
    }
}
