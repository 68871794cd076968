/*
 * Mutable holder for four shell ports; all fields start null and callers assign them directly.
 */
package com.alvitec.app.ui;

import com.alvitec.core.agents.TaskWork;
import com.alvitec.core.request.Ask;
import com.alvitec.core.shell.SheetPort;
import com.alvitec.core.shell.WrittenPort;

public final class ShellParts {
    public TaskWork tasks;
    public Ask ask;
    public WrittenPort written;
    public SheetPort sheet;

    public ShellParts() {
    }

    /**
     * The four ports as the wiring holds them: the sheet and the ask in untyped part slots, the
     * page writer and the task work.
     */
    public ShellParts(Object sheet, Object ask, Object written, TaskWork tasks) {
        this.sheet = (SheetPort) sheet;
        this.ask = (Ask) ask;
        this.written = (WrittenPort) written;
        this.tasks = tasks;
    }

}
