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

    /** Opens the sheet of the newest task on the shelf; with no task it does nothing. */
    public void openTasks() {
        java.util.List<com.alvitec.core.shell.TaskLine> lines = tasks.getTasks().getValue();
        if (!lines.isEmpty()) tasks.showSheet(lines.get(lines.size() - 1).getId());
    }

    /** Closes the shell's sheet and any open task sheet, so nothing covers the page. */
    public void closeMenus() {
        sheet.close();
        tasks.closeSheet();
    }
}
