/*
 * Checks that typed text becomes a loadable address or null, how an address is shortened for
 * display, and how AppLinks pulls a target out of a redirect or handoff link.
 */
package com.alvitec.core.browser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AddressTest {
    @Test
    fun typedTextBecomesAnAddressOrNot() {
        assertEquals("http://example.com:8080/x", addressOf(" example.com:8080/x "))
        assertEquals("HTTPS://a.b", addressOf("HTTPS://a.b"))
        assertEquals("http://10.0.0.1", addressOf("10.0.0.1"))
        assertNull(addressOf("weather tomorrow"))
        assertNull(addressOf("version.2"))
    }

    @Test
    fun readableAddressDropsSchemeAndDecodes() {
        assertEquals("a.com/b+c?q=x y", readableAddress("https://www.a.com/b+c?q=x+y"))
        assertEquals("a.com/é", readableAddress("http://a.com/%C3%A9/"))
    }

    @Test
    fun appLinksUnwrapRedirectsAndFindHandoffs() {
        assertEquals("https://x.org/p", AppLinks.unwrap("https://www.google.com/url?sa=t&q=https%3A%2F%2Fx.org%2Fp"))
        assertNull(AppLinks.unwrap("https://google.com/search?q=https%3A%2F%2Fx.org"))
        // A javascript: target is refused.
        assertNull(AppLinks.unwrap("https://google.com/url?q=javascript%3Aalert(1)"))
        assertEquals("shop://item/7", AppLinks.handoff("https://go.onelink.me/x?pid=1&AF_DP=shop%3A%2F%2Fitem%2F7"))
        // AF_DP matches regardless of case, but an https target is no handoff, and the broken
        // escape "%zz" stays as written.
        assertNull(AppLinks.handoff("https://go.onelink.me/x?af_dp=https%3A%2F%2Fa.b"))
        assertEquals("a b é%zz", AppLinks.decode("a+b%20%C3%A9%zz"))
    }
}
