/*
 * What the sheet records its picks through: the words the user typed and what they led to.
 */
package com.alvitec.core.request;

public interface Recall {
    /** Records that the typed [said] led to [picked], such as a page's title and site. */
    void record(String said, String picked);
}
