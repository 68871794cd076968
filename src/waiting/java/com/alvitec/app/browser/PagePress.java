/*
 * Mutable record of a press on a page: position, link, image and video strings, a streamed flag,
 * tab and two callback fields.
 */
package com.alvitec.app.browser;

import com.alvitec.app.ui.RootKt$$ExternalSyntheticLambda1;
import com.alvitec.core.request.Ask$$ExternalSyntheticLambda0;

public final class PagePress {
    public float x;
    public float y;
    public String link;
    public String image;
    public String video;
    public boolean streamed;
    public String tab;
    public Ask$$ExternalSyntheticLambda0 saveImage;
    public RootKt$$ExternalSyntheticLambda1 saveVideo;
}
