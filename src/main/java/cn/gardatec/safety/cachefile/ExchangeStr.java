package cn.gardatec.safety.cachefile;

/**
 * Turns a URL's host and path into a relative file path under the cache folder.
 */
public class ExchangeStr {

    /**
     * Keeps '/', and replaces each character a file name can't hold (\ : * ? " < > |) with '_'.
     */
    public static String ChangeStr(String str) {
        return str.replaceAll("[\\\\:*?\"<>|]", "_");
    }
}
