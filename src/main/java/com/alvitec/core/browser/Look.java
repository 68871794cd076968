/*
 * Holds two lists, header and lines, set at construction and stored as given.
 */
package com.alvitec.core.browser;

import java.util.List;

// What the driver sees of a page: header lines and the lines below them.
public final class Look {
    public final List<String> header;
    public final List<String> lines;

    public Look(List<String> header, List<String> lines) {
        this.header = header;
        this.lines = lines;
    }
}
