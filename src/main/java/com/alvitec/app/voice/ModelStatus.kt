/*
 * Where the speech model stands, as one sealed type. Ready and Waiting are shared singletons: any
 * instance equals any other and all share one constant hash, so comparisons never depend on
 * identity. A downloading status is compared through Float.compare, so NaN equals NaN and 0.0
 * differs from -0.0, which matches Float.hashCode. Missing is the model not on this device.
 */
package com.alvitec.app.voice

/** Where the speech model stands: missing, waiting, downloading, or ready. */
sealed interface ModelStatus {

    /** The model is not on this device and no download is under way. */
    object Missing : ModelStatus {
        override fun equals(other: Any?) = other is Missing
        override fun hashCode() = 1410167826
        override fun toString() = "Missing"
    }

    /** The model is waiting. */
    object Waiting : ModelStatus {
        override fun equals(other: Any?) = other is Waiting
        override fun hashCode() = 1978266489
        override fun toString() = "Waiting"
    }

    /** The model is downloading; [fraction] is how far along it is. */
    data class Downloading(var fraction: Float) : ModelStatus

    /** The model is ready. */
    object Ready : ModelStatus {
        override fun equals(other: Any?) = other is Ready
        override fun hashCode() = 2120454607
        override fun toString() = "Ready"
    }
}
