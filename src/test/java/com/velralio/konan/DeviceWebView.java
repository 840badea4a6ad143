/*
 * WebView shadow for tests. getContentHeight returns whatever the test stores in contentHeight,
 * getScale is always 1 so content height maps one to one onto pixels, and stopLoading does nothing
 * but count its calls in stopInvocations for the test to check.
 */
package com.velralio.konan;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The WebView engine's part: Robolectric's WebView loads nothing and has no content height or
 * scale. Runs give it the content height the page would have, at scale 1, and note a stop.
 */
@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {

    int contentHeight;
    int stopInvocations;

    @Implementation
    protected int getContentHeight() {
        return contentHeight;
    }

    @Implementation
    protected float getScale() {
        return 1f;
    }

    @Implementation
    protected void stopLoading() {
        stopInvocations++;
    }
}
