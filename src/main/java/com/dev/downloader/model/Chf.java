/*
 * Lists the hash algorithm names that can be selected. get matches a name to its constant ignoring
 * case and falls back to MD5 when nothing matches.
 */
package com.dev.downloader.model;

import com.dev.downloader.utils.Untitles;

public enum Chf {
    MD5("md5"),
    SHA1("sha1"),
    SHA256("sha256"),
    SHA512("sha512"),
    CRC("crc"),
    CRC32("crc32"),
    XXHASH("xxhash"),
    XXHASH32("xxhash32"),
    XXHASH64("xxhash64"),
    XXHASH128("xxhash128"),
    XXHASH3("xxhash3")
    ;

    public final String name;

    Chf(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Chf{" +
                "name='" + name + '\'' +
                '}';
    }

    /**
     * For example, "SHA256" gives SHA256 and an unknown name gives MD5, because the loop keeps MD5
     * unless a name matches.
     */
    public static Chf get(String value) {
        Chf type = MD5;
        for (Chf t : Chf.values()) {
            if (Untitles.equalsIgnoreCase(t.name, value)) {
                type =  t;
                break;
            }
        }
        return type;
    }
}
