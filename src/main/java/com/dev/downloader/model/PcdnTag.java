package com.dev.downloader.model;

/**
 * Request tag of downloads routed through the peer CDN, and each file's peer CDN state.
 */
public class PcdnTag {
    private static final PcdnTag instance = new PcdnTag();

    public static PcdnTag getInstance() {
        return instance;
    }

    public enum State {
        None,
        Success,
        Fail,
        Revival,
    }

    public static class Bit {
        private volatile State state = State.None;
        /** Set when one of the file's requests went through the peer CDN. */
        public volatile boolean pcdnCase = false;

        public State getState() {
            return state;
        }

        public void setState(State state) {
            this.state = state;
        }

        public boolean isPcdnCase() {
            return pcdnCase;
        }
    }
}
