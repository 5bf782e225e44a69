package com.netease.androidcrashhandler.other;

/**
 * Stand-in for the crash SDK's file entry (vendor SDK, not served): a file to post, given either as data or as a path.
 */
public class NTAssociatedFile {
    public final String name;
    public final String data;
    public final String path;

    public NTAssociatedFile(String name, String data, String path) {
        this.name = name;
        this.data = data;
        this.path = path;
    }
}
