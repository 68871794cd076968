/*
 * What the renderer of written pages is handed: the source of the pages it serves. Writer is the
 * one source; the renderer reaches its store and failures through it.
 */
package com.alvitec.core.custom

/** A source of written pages for the renderer. */
interface PageSource
