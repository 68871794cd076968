/*
 * What a link into an app does, chosen per app in the settings: open the app, ask each time, or
 * stay on the web page. WebViewTab reads the choice by its ordinal in this order.
 */
package com.alvitec.core.browser

/** The per-app choice for links that an app can open. */
enum class AppChoice { Open, Ask, Page }
