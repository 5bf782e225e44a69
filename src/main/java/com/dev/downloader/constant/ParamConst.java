package com.dev.downloader.constant;

public class ParamConst {
    /**
     * Queue key of the "default" client: the same hash that process() computes from the client
     * name, so index-0 messages and the default client share one unit.
     */
    public static final int DEFAULT_CLIENT_INDEX = "default".hashCode();
}
