/*
 * Holds a browser and a pages handle as public mutable fields, nothing more; the history screen
 * forgets a line through them.
 */
package com.alvitec.core.trails;

import com.alvitec.core.pages.Pages;
import com.alvitec.core.browser.Browser;


public final class Forgetting {

    public Browser browser;
    public Pages pages;

    public Forgetting(Pages pages, Browser browser) {
        this.pages = pages;
        this.browser = browser;
    }
}
