/*
 * Approval request value: equals and hashCode use id and text, while the allow and decline labels
 * are constants shared by every instance.
 */
package com.alvitec.core.agents;

// An approval the user is asked for, with fixed allow and decline labels.
public final class TaskApproval {
    private static final String ALLOW = "Allow the sign-in";
    private static final String DECLINE = "Not now";

    public String id;
    public String text;

    public TaskApproval() {
    }

    /** The approval [id] that asks [text]. */
    public TaskApproval(String id, String text) {
        this.id = id;
        this.text = text;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TaskApproval)) return false;
        TaskApproval that = (TaskApproval) other;
        // Needs non-null id and text, because both are dereferenced.
        return this.id.equals(that.id) && this.text.equals(that.text);
    }

    @Override
    public int hashCode() {
        int result = this.id.hashCode();
        result = 31 * result + this.text.hashCode();
        // The constants add the same amount to every hash, so equal approvals still hash alike.
        result = 31 * result + ALLOW.hashCode();
        result = 31 * result + DECLINE.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "TaskApproval(id=" + this.id + ", text=" + this.text + ", allow=" + ALLOW + ", decline=" + DECLINE + ")";
    }
}
