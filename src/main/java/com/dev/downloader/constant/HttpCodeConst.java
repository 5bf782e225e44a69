/*
 * Groups sets of HTTP status codes with an enum of extra network-failure codes, each a short code
 * plus text.
 */
package com.dev.downloader.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

public class HttpCodeConst {
    // code which should not record down as error
    public static HashSet<Integer> white = new HashSet<Integer>(Arrays.asList(416, 304));
    // code which should record down as error
    @Deprecated
    public static HashSet<Integer> black = new HashSet<Integer>(Collections.singletonList(401));
    // code which record down
    @Deprecated
    public static HashSet<Integer> shouldRecords = new HashSet<Integer>(Arrays.asList(200, 206, 416, 304));

    /**
     * Codes are shared: DnsFailed, UnknownHost and DnsTimeout all use 120, so a lookup by code
     * cannot tell them apart. None uses -1 with empty text.
     */
    public enum Extras {
        None(-1, ""),
        Unknown(999, "unknown"),
        SslError(111, "ssl error"),
        SslErrorWhenDiffTime(112, "ssl error and local time different"),
        DnsFailed(120, "dns failed"),
        @Deprecated
        UnknownHost(120, "unknown host"),
        @Deprecated
        DnsTimeout(120, "dns timeout"),
        ConnectFail(121, "connect fail"),
        ConnectLost(122, "connect lost"),
        NetworkLost(123, "network lost"),
        SocketTimeout(130, "socket timeout"),
        BadRangeContent(140, "bad range content"),
        BadContent(141, "bad content"),
        ;
        public short code;
        public String desc;

        /**
         * Codes are narrowed to short. All values here, up to 999, fit.
         */
        Extras(int code, String desc) {
            this.code = (short) code;
            this.desc = desc;
        }
    }
}
