/*
 * Creates incremental hashers for a chosen checksum algorithm behind one interface. Digest
 * algorithms use MessageDigest, CRC uses java.util.zip.CRC32, and the xxHash variants use
 * XxHashingManager. Callers feed bytes with update and read a hex string with getResult. The
 * getResult overloads that take a buffer feed it first and then return the hash.
 */
package com.dev.downloader.hash;

import com.dev.downloader.model.Chf;
import com.dev.downloader.utils.LogUtil;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.CRC32;

public class HashBytesFactory {
    public static HashBytesInterface createImpl(Chf chf) {
        HashBytesInterface impl;
        switch (chf) {
            // The default label shares the MD5 branch, so any unlisted Chf value yields an MD5
            // hasher. CRC and CRC32 are aliases, as are XXHASH and XXHASH32.
            default:
            case MD5:
                impl = new HashBytesMd5();
                break;
            case SHA1:
                impl = new HashBytesSha1();
                break;
            case SHA256:
                impl = new HashBytesSha256();
                break;
            case SHA512:
                impl = new HashBytesSha512();
                break;
            case CRC32:
            case CRC:
                impl = new HashBytesCrc();
                break;
            case XXHASH64:
                impl = new HashBytesXxHash64();
                break;
            case XXHASH:
            case XXHASH32:
                impl = new HashBytesXxHash32();
                break;
            case XXHASH128:
                impl = new HashBytesXxHash128();
                break;
            case XXHASH3:
                impl = new HashBytesXxHash3_64();
                break;
        }
        return impl;
    }

    public static class HashBytesMDBase implements HashBytesInterface {
        /**
         * Stays null if the runtime lacks the algorithm. Every method then does nothing, and
         * results are empty strings.
         */
        protected MessageDigest digest = null;

        HashBytesMDBase(String algorithm) {
            try {
                digest = MessageDigest.getInstance(algorithm);
            } catch (NoSuchAlgorithmException e) {
                LogUtil.w("HashBytes-" + algorithm, "" + e);
            }
        }

        /**
         * Reads the digest as an unsigned number and pads to two hex digits per byte, so leading
         * zero bytes survive. For example, a 16-byte MD5 gives the format %032X, which is then
         * lowercased.
         */
        private String toHex(byte[] buf) {
            BigInteger bi = new BigInteger(1, buf);
            String hash = String.format("%0" + (buf.length << 1) + "X", bi).toLowerCase(Locale.US);
            return hash;
        }

        @Override
        public String getResult(byte[] bytes) {
            return getResult(bytes, 0, bytes.length);
        }

        @Override
        public String getResult(byte[] bytes, int which, int len) {
            if (digest == null) {
                return "";
            }
            digest.update(bytes, which, len);
            // digest() also resets the MessageDigest. The result covers bytes fed earlier through
            // update plus this buffer, and the next call starts a fresh hash.
            byte[] hash = digest.digest();
            return toHex(hash);
        }

        @Override
        public String getResult() {
            if (digest == null) {
                return "";
            }
            // Finishing resets the digest, so a second call without new updates returns the hash
            // of empty input.
            byte[] hash = digest.digest();
            return toHex(hash);
        }

        @Override
        public void update(byte[] input, int offset, int len) {
            if (digest != null) {
                digest.update(input, offset, len);
            }
        }

        @Override
        public void reset() {
            if (digest != null) {
                digest.reset();
            }
        }
    }

    public static class HashBytesMd5 extends HashBytesMDBase {

        HashBytesMd5() {
            super("MD5");
        }
    }

    public static class HashBytesSha1 extends HashBytesMDBase {

        HashBytesSha1() {
            super("SHA-1");
        }
    }

    public static class HashBytesSha256 extends HashBytesMDBase {

        HashBytesSha256() {
            super("SHA-256");
        }
    }

    public static class HashBytesSha512 extends HashBytesMDBase {

        HashBytesSha512() {
            super("SHA-512");
        }
    }

    public static class HashBytesCrc implements HashBytesInterface {
        private final CRC32 crc32;

        public HashBytesCrc() {
            crc32 = new CRC32();
        }

        @Override
        public String getResult(byte[] bytes) {
            return getResult(bytes, 0, bytes.length);
        }

        @Override
        public String getResult(byte[] bytes, int which, int len) {
            crc32.update(bytes, which, len);
            // Unlike the digest classes, reading the CRC does not reset it, so later updates keep
            // adding to the same value.
            long hash = crc32.getValue();
            // toHexString drops leading zeros, so a value of 0x0000abcd reads as abcd, not as
            // eight digits.
            return Long.toHexString(hash);
        }

        @Override
        public String getResult() {
            long hash = crc32.getValue();
            return Long.toHexString(hash);
        }

        @Override
        public void update(byte[] input, int offset, int len) {
            crc32.update(input, offset, len);
        }

        @Override
        public void reset() {
            crc32.reset();
        }
    }

    /**
     * Base for every xxHash variant. Subclass constructors replace xxHashing after this
     * constructor has already built a 32-bit instance. Reset builds a new instance rather than
     * clearing the old one.
     */
    public static class HashBytesXxHash32 implements HashBytesInterface {
        protected XxHashingInterface xxHashing;
        HashBytesXxHash32() {
            xxHashing = XxHashingManager.createInstance(32);
        }

        @Override
        public String getResult(byte[] bytes) {
            return getResult(bytes, 0, bytes.length);
        }

        @Override
        public String getResult(byte[] bytes, int which, int len) {
            xxHashing.update(bytes, which, len);
            return xxHashing.getResult();
        }

        @Override
        public String getResult() {
            return xxHashing.getResult();
        }

        @Override
        public void update(byte[] input, int offset, int len) {
            xxHashing.update(input, offset, len);
        }

        @Override
        public void reset() {
            // Builds a fresh 32-bit hasher with seed 0. Each subclass overrides this so a reset
            // keeps its own width.
            xxHashing = XxHashingManager.createInstance(32);
        }
    }

    public static class HashBytesXxHash64 extends HashBytesXxHash32 {
        HashBytesXxHash64() {
            xxHashing = XxHashingManager.createInstance(64);
        }

        @Override
        public void reset() {
            xxHashing = XxHashingManager.createInstance(64);
        }
    }

    public static class HashBytesXxHash128 extends HashBytesXxHash32 {
        HashBytesXxHash128() {
            xxHashing = XxHashingManager.createInstance(128);
        }

        @Override
        public void reset() {
            xxHashing = XxHashingManager.createInstance(128);
        }
    }

    public static class HashBytesXxHash3_64 extends HashBytesXxHash32 {
        HashBytesXxHash3_64() {
            super();
            // Selector 3 picks the XXH3 64-bit hasher, replacing the 32-bit one that super()
            // created.
            xxHashing = XxHashingManager.createInstance(3);
        }

        @Override
        public void reset() {
            xxHashing = XxHashingManager.createInstance(3);
        }
    }
}
