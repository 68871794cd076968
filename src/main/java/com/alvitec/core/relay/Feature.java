/*
 * The features that call the model, each with the tag it carries on the wire and the purpose it is
 * counted under on the usage screen. FeatureSerializer writes the tag, and of finds an entry by it.
 */
package com.alvitec.core.relay;

import java.util.List;

/** A feature that asks the relay for turns; [tag] is its wire name. */
public enum Feature {
    ANSWER("answer", Purpose.Asking),
    CUSTOM_PAGE("custom_page", Purpose.Summaries),
    FEEDBACK("feedback", Purpose.Feedback),
    FILL("fill", Purpose.SignIn),
    HEAR("hear", Purpose.JudgingSpeech),
    MEMORY("memory", Purpose.Memory),
    PASSWORDS("passwords", Purpose.Passwords),
    RESEARCH("research", Purpose.WebResearch),
    SECURITY("security", Purpose.SecurityChecks),
    TRANSLATE("translate", Purpose.Translation),
    TASKS("tasks", Purpose.AgentTasks);

    /** The entries in declaration order, as the tag lookup scans them. */
    public static final List<Feature> $ENTRIES = List.of(values());

    public final String tag;
    public final Purpose purpose;

    Feature(String tag, Purpose purpose) {
        this.tag = tag;
        this.purpose = purpose;
    }

    /** The entry whose tag is [tag], or null; for example "fill" gives FILL. */
    public static Feature of(String tag) {
        return Feature$Companion.of(tag);
    }
}
