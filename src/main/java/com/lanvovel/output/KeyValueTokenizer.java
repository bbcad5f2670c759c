/*
 * Reads pairs from left to right with one index shared by nextKey and nextValue, so callers
 * alternate a key call with a value call.
 */
package com.lanvovel.output;

/**
 * Parses a message of space separated key=value pairs, values may be quoted.
 */
public class KeyValueTokenizer {

    private final String str;
    private int idx;

    public KeyValueTokenizer(String str) {
        this.str = str;
    }

    /**
     * A space restarts the key, so stray words are skipped: "a b=1" yields key "b" and leaves idx
     * just past the '='. null means no '=' remains.
     */
    public String nextKey() {
        int start = idx;
        while (idx < str.length()) {
            char c = str.charAt(idx);
            if (c == '=') {
                return str.substring(start, idx++);
            } else if (c == ' ') {
                start = ++idx;
            } else {
                ++idx;
            }
        }
        return null;
    }

    public String nextValue() {
        if (idx >= str.length()) {
            return null;
        }

        int i;
        // For x="a b" the value is "a b" and idx lands on the following space. Without a closing
        // quote indexOf gives -1, which fails the check below and returns null.
        if (str.charAt(idx) == '"') { // quoted value
            i = str.indexOf('"', ++idx);
        } else {
            i = str.indexOf(' ', idx);
            if (i < 0) {
                i = str.length();
            }
        }

        // An unquoted value may be empty: in "a= b" the value is "" and idx moves past the space.
        if (i >= idx) {
            String v = str.substring(idx, i);
            idx = i + 1;
            return v;
        }
        return null;
    }
}
