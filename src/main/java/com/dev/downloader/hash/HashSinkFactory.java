/*
 * Builds okio sinks that hash whatever is written to them and pass the bytes on to a blackhole.
 * Data written to the sink therefore only feeds the hash, and getResult reads it back as hex. The
 * algorithm mapping matches HashBytesFactory, including MD5 for any unlisted value.
 */
package com.dev.downloader.hash;

import com.dev.downloader.model.Chf;
import com.netease.ntunisdk.okio.CrcHashingSink;
import okio.HashingSink;
import okio.Okio;
import okio.Sink;
import com.netease.ntunisdk.okio.XxHashingSink;

import java.lang.reflect.Constructor;

public class HashSinkFactory {
    public static HashSinkInterface createImpl(Chf chf) {
        HashSinkInterface impl;
        switch (chf) {
            // Unlisted Chf values fall into the MD5 branch. CRC/CRC32 and XXHASH/XXHASH32 are
            // aliases.
            default:
            case MD5:
                impl = new HashSinkMd5();
                break;
            case SHA1:
                impl = new HashSinkSha1();
                break;
            case SHA256:
                impl = new HashSinkSha256();
                break;
            case SHA512:
                impl = new HashSinkSha512();
                break;
            case CRC32:
            case CRC:
                impl = new HashSinkCrc();
                break;
            case XXHASH64:
                impl = new HashSinkXxHash64();
                break;
            case XXHASH32:
            case XXHASH:
                impl = new HashSinkXxHash32();
                break;
            case XXHASH128:
                impl = new HashSinkXxHash128();
                break;
            case XXHASH3:
                impl = new HashSinkXxHash3_64();
                break;
        }
        return impl;
    }

    /**
     * Also the base for the SHA sinks. They only swap hashingSink in their constructors, after
     * this constructor has built and discarded an MD5 sink.
     */
    public static class HashSinkMd5 implements HashSinkInterface {
        protected HashingSink hashingSink;
        HashSinkMd5() {
            hashingSink = HashingSink.md5(Okio.blackhole());
        }

        @Override
        public okio.Sink getSink() {
            return hashingSink;
        }

        @Override
        public String getResult() {
            // Okio's hex() renders the digest bytes as lowercase hex with two digits per byte.
            String hash = hashingSink.hash().hex();
            return hash;
        }
    }

    public static class HashSinkSha1 extends HashSinkMd5 {
        HashSinkSha1() {
            hashingSink = HashingSink.sha1(Okio.blackhole());
        }
    }

    public static class HashSinkSha256 extends HashSinkMd5 {
        HashSinkSha256() {
            hashingSink = HashingSink.sha256(Okio.blackhole());
        }
    }

    public static class HashSinkSha512 extends HashSinkMd5 {
        HashSinkSha512() {
            hashingSink = HashingSink.sha512(Okio.blackhole());
        }
    }


    public static class HashSinkCrc implements HashSinkInterface {
        /**
         * A separate class because CrcHashingSink exposes hexHash rather than okio's hash()
         * ByteString.
         */
        private final CrcHashingSink hashingSink;
        HashSinkCrc() {
            hashingSink = new CrcHashingSink(Okio.blackhole());
        }

        @Override
        public okio.Sink getSink() {
            return hashingSink;
        }

        @Override
        public String getResult() {
            return hashingSink.hexHash();
        }
    }

    /**
     * Base for the xxHash sinks. Subclasses overwrite hashingSink after this constructor has built
     * a 32-bit sink.
     */
    public static class HashSinkXxHash32 implements HashSinkInterface {
        protected XxHashingSink hashingSink;
        HashSinkXxHash32() {
            hashingSink = XxHashingSink.xx32(Okio.blackhole());
        }

        @Override
        public okio.Sink getSink() {
            return hashingSink;
        }

        @Override
        public String getResult() {
            return hashingSink.hexHash();
        }
    }

    public static class HashSinkXxHash64 extends HashSinkXxHash32 {
        HashSinkXxHash64() {
            hashingSink = XxHashingSink.xx64(Okio.blackhole());
        }
    }

    public static class HashSinkXxHash128 extends HashSinkXxHash32 {
        /**
         * The reflected constructor, cached in a static field and reused by every later fallback.
         */
        private static Constructor<?> c;
        HashSinkXxHash128() {
            // Catching Throwable also covers linkage errors, such as a library build without the
            // xx128 factory method.
            try {
                hashingSink = XxHashingSink.xx128(Okio.blackhole());
            } catch (Throwable throwable) {
                // fall back to the library's non-public constructor
                hashingSink = xx128(Okio.blackhole());
            }
        }

        /**
         * Looks up the (Sink, int) constructor, opens its access and passes 128 as the width. On
         * any failure it prints the trace and returns null, which then becomes hashingSink.
         */
        private XxHashingSink xx128(Sink s) {
            XxHashingSink sink = null;
            try {
                if (c == null) {
                    c = XxHashingSink.class.getDeclaredConstructor(Sink.class, int.class);
                    c.setAccessible(true);
                }
                sink = (XxHashingSink) c.newInstance(s, 128);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return sink;
        }
    }

    public static class HashSinkXxHash3_64 extends HashSinkXxHash32 {
        HashSinkXxHash3_64() {
            hashingSink = XxHashingSink.xx3_64(Okio.blackhole());
        }
    }
}
