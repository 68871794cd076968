/*
 * Mutable record of a press on a page: position, link, image and video strings, a streamed flag,
 * tab and two callback fields.
 */
package com.alvitec.app.browser;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PagePress {
    public float x;
    public float y;
    public String link;
    public String image;
    public String video;
    public boolean streamed;
    public String tab;
    public Function0<Unit> saveImage;
    public Function0<Unit> saveVideo;

    /** A press at ([x], [y]) in [tab], with what it found and how to save each. */
    public PagePress(String tab, float x, float y, String link, String image, Function0<Unit> saveImage, String video, Function0<Unit> saveVideo, boolean streamed) {
        this.tab = tab;
        this.x = x;
        this.y = y;
        this.link = link;
        this.image = image;
        this.saveImage = saveImage;
        this.video = video;
        this.saveVideo = saveVideo;
        this.streamed = streamed;
    }
}
