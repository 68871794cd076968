/*
 * Immutable description of one first-run site; all four fields are public, and only the asset and
 * title also have getters.
 */
package com.alvitec.app.ui;

/**
 * A site offered on first run: its title, site, link and bundled asset.
 */
public final class FirstRunSite {
    public final String title;
    public final String site;
    public final String url;
    public final String asset;

    public FirstRunSite(String title, String site, String url, String asset) {
        this.title = title;
        this.site = site;
        this.url = url;
        this.asset = asset;
    }

    public final String getAsset() {
        return this.asset;
    }

    public final String getTitle() {
        return this.title;
    }
}
