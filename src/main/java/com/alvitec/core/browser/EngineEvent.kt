/*
 * Declares the closed set of immutable event values a browser engine can emit: data classes carry
 * a payload, data objects stand for payload-free events. Because the interface is sealed, a when
 * over EngineEvent can be exhaustive without an else branch.
 */
package com.alvitec.core.browser

sealed interface EngineEvent {
    data class Document(val url: String) : EngineEvent
    data class Address(val url: String) : EngineEvent
    data class Title(val title: String) : EngineEvent
    data class Found(val index: Int, val count: Int) : EngineEvent
    data class FellBack(val url: String) : EngineEvent
    data class Missing(val url: String) : EngineEvent
    data class LoadFailed(val url: String, val reason: String) : EngineEvent
    data class History(val canBack: Boolean, val canForward: Boolean) : EngineEvent
    /**
     * Colour is packed into one Int in ARGB order, alpha in the top byte.
     */
    data class Background(val argb: Int) : EngineEvent

    data class Tapped(val url: String, val role: String, val name: String) : EngineEvent

    data class Media(val playing: Boolean) : EngineEvent
    data object Untranslated : EngineEvent
    data object Gone : EngineEvent
    data object Closed : EngineEvent

    data class Focus(val focus: FieldFocus?) : EngineEvent
    data class Typed(val url: String, val field: String, val type: String, val value: String?, val secret: Boolean) :
        EngineEvent

    data class Fact(var text: String = "") : EngineEvent
    data class Foot(val clear: Boolean) : EngineEvent

    data class Submitted(val submission: Submission) : EngineEvent
    data class Progress(val percent: Int) : EngineEvent
    /**
     * Equality and hashCode read the HashSet's current contents, so mutating the set after
     * construction changes how this event compares.
     */
    data class Asks(val asks: HashSet<Ask>) : EngineEvent
    data class Dialog(val dialog: PageDialog?) : EngineEvent

    data class SafeBrowsing(val url: String, val threat: String) : EngineEvent
}
