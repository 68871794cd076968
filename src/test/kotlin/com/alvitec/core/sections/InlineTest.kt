/*
 * Checks that Inline.spans splits Markdown-style text into spans, each with its text, an optional
 * link target and two style flags. The expected list shows a link's target kept on every span
 * inside it, including one that turns bold partway through.
 */
package com.alvitec.core.sections

import org.junit.Assert.assertEquals
import org.junit.Test

class InlineTest {
    @Test
    fun spansSplitLinksAndEmphasis() {
        // In the expected spans, text in double asterisks sets the first flag and text in single
        // asterisks sets the second.
        val spans = Inline.spans("See [the **docs**](https://a.example/x) or *this*.", null, false, false)
        assertEquals(
            listOf(
                Span("See ", null, false, false),
                Span("the ", "https://a.example/x", false, false),
                Span("docs", "https://a.example/x", true, false),
                Span(" or ", null, false, false),
                Span("this", null, false, true),
                Span(".", null, false, false),
            ),
            spans,
        )
    }
}
