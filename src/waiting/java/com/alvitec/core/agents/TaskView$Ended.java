/*
 * Task view for a finished task: its final state, summary text, and whether a retry is offered.
 */
package com.alvitec.core.agents;

public final class TaskView$Ended implements TaskView {
    public String id;
    public String title;
    public TaskState state;
    public String summary;
    public boolean retry;

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TaskView$Ended)) return false;
        TaskView$Ended that = (TaskView$Ended) other;
        // state is compared with ==, by reference; the three string fields must be non-null or
        // this throws.
        return this.id.equals(that.id) && this.title.equals(that.title) && this.state == that.state && this.summary.equals(that.summary) && this.retry == that.retry;
    }

    @Override
    public int hashCode() {
        int result = this.id.hashCode();
        result = 31 * result + this.title.hashCode();
        result = 31 * result + this.state.hashCode();
        result = 31 * result + this.summary.hashCode();
        // Boolean.hashCode gives 1231 for true and 1237 for false, so two views that differ only
        // in retry hash differently.
        result = 31 * result + Boolean.hashCode(this.retry);
        return result;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public String toString() {
        return "Ended(id=" + this.id + ", title=" + this.title + ", state=" + this.state + ", summary=" + this.summary + ", retry=" + this.retry + ")";
    }
}
