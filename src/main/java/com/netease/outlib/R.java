package com.netease.outlib;

public final class R {
    private R() {

    }

    public static final class string {
        private string() {
        }
        public static int wny_name = 2131558826;
    }
}
