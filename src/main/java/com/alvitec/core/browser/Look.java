/*
 * Holds two lists, header and lines, set at construction and stored as given.
 */
package com.alvitec.core.browser;

import java.util.List;

// What the driver sees of a page: header lines and the lines below them.
public final class Look {
    public final List header;
    public final List lines;

    public Look(List header, List lines) {
        this.header = header;
        this.lines = lines;
    }
}
