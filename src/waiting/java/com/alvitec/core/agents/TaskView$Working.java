/*
 * Task view for a working task: what it is doing, a since value, and a list of steps.
 */
package com.alvitec.core.agents;

import java.util.List;

public final class TaskView$Working implements TaskView {
    public String id;
    public String title;
    public String doing;
    public long since;
    public List steps;

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TaskView$Working)) return false;
        TaskView$Working that = (TaskView$Working) other;
        // steps uses List.equals, so two step lists match only when they hold equal elements in
        // the same order.
        return this.id.equals(that.id) && this.title.equals(that.title) && this.doing.equals(that.doing) && this.since == that.since && this.steps.equals(that.steps);
    }

    @Override
    public int hashCode() {
        int result = this.id.hashCode();
        result = 31 * result + this.title.hashCode();
        result = 31 * result + this.doing.hashCode();
        // Long.hashCode XORs the upper and lower 32 bits; for since = 5 it contributes 5.
        result = 31 * result + Long.hashCode(this.since);
        // steps hashes by content, so mutating the list changes this view's hash.
        result = 31 * result + this.steps.hashCode();
        return result;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public String toString() {
        return "Working(id=" + this.id + ", title=" + this.title + ", doing=" + this.doing + ", since=" + this.since + ", steps=" + this.steps + ")";
    }
}
