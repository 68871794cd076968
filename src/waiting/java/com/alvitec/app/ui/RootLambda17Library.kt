/*
 * Bodies of the Kotlin reflection and serialization libraries that R8 merged into RootLambda17 (ids
 * 12 and 15): a type parameter's Java declaration and a serial descriptor's hash. They use members
 * the libraries keep internal, so this file stays out of the build; the libraries run their own.
 */
package com.alvitec.app.ui

import kotlin.jvm.internal.TypeParameterReference
import kotlinx.serialization.descriptors.SerialDescriptorImpl
import kotlinx.serialization.internal.hashCodeImpl

/** The library body for [classId], over RootLambda17's captured object. */
internal fun rootLambda17Library(classId: Int, captured: Any): Any? {
        var r: Any? = captured
        return when (classId) {
            12 -> {
            r as TypeParameterReference
                        // Gives null when the reference has no container.
                        r.container?.findJavaDeclaration()}
            15 -> {
            r = r as SerialDescriptorImpl
                        // Hashes the descriptor together with its type-parameter descriptors.
                        r.hashCodeImpl(r.typeParametersDescriptors)}
            else -> null
        }
}
