/*
 * Function object returning the same captured Float on every call.
 */
package com.alvitec.app.ui.kit

private class FloatProvider(private val v: Float) : () -> Float { override fun invoke() = v }
