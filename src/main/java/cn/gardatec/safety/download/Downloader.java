package cn.gardatec.safety.download;

import java.util.HashMap;
import java.util.Map;

/**
 * Bookkeeping of a resource download: the bytes fetched so far per URL and the download's state.
 */
public class Downloader {
    private static final int INIT = 1;

    private final Map<String, Long> fetched = new HashMap<String, Long>();
    private int state = INIT;

    /** Drops what is kept for url. */
    public void delete(String url) {
        fetched.remove(url);
    }

    /** Returns the downloader to its first state. */
    public void reset() {
        state = INIT;
    }
}
