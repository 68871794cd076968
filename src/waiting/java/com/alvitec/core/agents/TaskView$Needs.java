/*
 * Task view carrying a Need alongside the task's id and title.
 */
package com.alvitec.core.agents;

public final class TaskView$Needs implements TaskView {
    public String id;
    public String title;
    public Need need;

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TaskView$Needs)) return false;
        TaskView$Needs that = (TaskView$Needs) other;
        // Relies on Need.equals for the last field; id, title and need must all be non-null,
        // because each is dereferenced.
        return this.id.equals(that.id) && this.title.equals(that.title) && this.need.equals(that.need);
    }

    @Override
    public int hashCode() {
        int result = this.id.hashCode();
        result = 31 * result + this.title.hashCode();
        // Need.hashCode is mixed in last, so it must agree with Need.equals for this class's
        // hashing to stay consistent.
        result = 31 * result + this.need.hashCode();
        return result;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public String toString() {
        return "Needs(id=" + this.id + ", title=" + this.title + ", need=" + this.need + ")";
    }
}
