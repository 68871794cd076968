/*
 * Contract for a sheet that exposes words and shown state flows, plus the calls that change them.
 */
package com.alvitec.core.shell;

import kotlinx.coroutines.flow.StateFlow;

public interface SheetPort {

    StateFlow getWords();

    StateFlow getShown();

    void heard(String words);

    void open(boolean overSite);

    void edit(String words);

    void close();

    void history();

    void send();
}
