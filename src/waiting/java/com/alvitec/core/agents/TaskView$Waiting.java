/*
 * Task view for a waiting task, carrying one display line besides the id and title.
 */
package com.alvitec.core.agents;

public final class TaskView$Waiting implements TaskView {
    public String id;
    public String title;
    public String line;

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TaskView$Waiting)) return false;
        TaskView$Waiting that = (TaskView$Waiting) other;
        // All three strings are compared by content; any null field makes this throw.
        return this.id.equals(that.id) && this.title.equals(that.title) && this.line.equals(that.line);
    }

    @Override
    public int hashCode() {
        int result = this.id.hashCode();
        result = 31 * result + this.title.hashCode();
        // Folds the three string hashes with multiplier 31, so field order matters: swapping title
        // and line changes the hash.
        result = 31 * result + this.line.hashCode();
        return result;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public String toString() {
        return "Waiting(id=" + this.id + ", title=" + this.title + ", line=" + this.line + ")";
    }
}
