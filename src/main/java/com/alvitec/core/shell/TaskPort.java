/*
 * Contract for starting a named task of some kind and closing the sheet.
 */
package com.alvitec.core.shell;

public interface TaskPort {

    String start(String kind, String name, Over over);

    void closeSheet();
}
