package com.dev.downloader.constant;

/**
 * The config used when neither the server nor the local cache has one: no mirrors, no HTTP DNS,
 * files above 100 MiB split into ranges, reports on.
 */
public class ConfigConst {
    private static final String DEFAULT_CONFIG =
            "{\"FileSplit\":{\"limit\":104857600},\"Report\":{\"enable\":true,\"url\":\"\"}}";

    public static String getConfig(String projectid, short oversea) {
        return DEFAULT_CONFIG;
    }
}
