/*
 * Groups the relay features by what they are for, so the usage screen shows one row per purpose.
 */
package com.alvitec.core.relay

/** What a feature's model calls are for; each [Feature] names one. */
enum class Purpose {
    Asking,
    Summaries,
    Translation,
    WebResearch,
    AgentTasks,
    Passwords,
    SecurityChecks,
    SignIn,
    Feedback,
    Memory,
    JudgingSpeech,
}
