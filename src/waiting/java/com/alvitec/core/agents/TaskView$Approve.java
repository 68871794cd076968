/*
 * Task view for an approval step, pairing the task's id and title with the TaskApproval to show.
 */
package com.alvitec.core.agents;

public final class TaskView$Approve implements TaskView {
    public String id;
    public String title;
    public TaskApproval approval;

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TaskView$Approve)) return false;
        TaskView$Approve that = (TaskView$Approve) other;
        // Delegates to TaskApproval.equals, so the approval counts only by id and text; all three
        // fields must be non-null.
        return this.id.equals(that.id) && this.title.equals(that.title) && this.approval.equals(that.approval);
    }

    @Override
    public int hashCode() {
        int result = this.id.hashCode();
        result = 31 * result + this.title.hashCode();
        // Uses TaskApproval.hashCode, which keeps hashing in step with the delegated equality.
        result = 31 * result + this.approval.hashCode();
        return result;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public String toString() {
        return "Approve(id=" + this.id + ", title=" + this.title + ", approval=" + this.approval + ")";
    }
}
