/*
 * Sends the plug-in's actions through a fresh CordovaPage before each test and checks both the
 * answers and the views the plug-in adds beside the web view. Without a camera, license or server,
 * most actions are expected to fail with a known message, which pins down how far each action
 * gets.
 */
package com.teldaVan.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.mivovik.app.CordovaPage;
import com.mivovik.app.CordovaPage.Answer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The plug-in's actions as the page sends them; density 2 turns CSS pixels into twice as many. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class teldaVanPluginTest {
    /**
     * In CSS pixels: a width of 300 and a height of 200 become 600 by 400 at density 2.
     */
    private static final String POSITION = "[{\"x\": 10, \"y\": 20, \"width\": 300, \"height\": 200}, false]";
    private static final String LICENSE_REFUSED = "License check failed - License invalid";

    private CordovaPage page;

    @Before
    public void start() throws Exception {
        page = new CordovaPage();
    }

    private ViewGroup webViewParent() {
        return (ViewGroup) page.appView.getView().getParent();
    }

    /**
     * The preview is the first ScrollView among the web view's siblings; null means none is in the
     * layout.
     */
    private ScrollView preview() {
        ViewGroup parent = webViewParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof ScrollView) {
                return (ScrollView) parent.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void setLicenseAndServerInfoAnswerSuccess() throws Exception {
        assertTrue(page.exec("setLicense", "[\"some-license\"]").success);
        assertTrue(page.exec("setServerInfo", "[\"rtmp://127.0.0.1/live\", \"stream1\"]").success);
        assertTrue(page.exec("setServerInfo", "[\"rtmp://127.0.0.1/live\"]").success);
    }

    @Test
    public void setPreviewPositionAddsTheScaledPreview() throws Exception {
        assertTrue(page.exec("setPreviewPosition", POSITION).success);

        ScrollView scrollView = preview();
        assertEquals(600, scrollView.getLayoutParams().width);
        assertEquals(400, scrollView.getLayoutParams().height);
        SurfaceView surface = (SurfaceView) ((LinearLayout) scrollView.getChildAt(0)).getChildAt(0);
        // The surface inside keeps the width but is expected to be twice the scroll view's height,
        // 800 rather than 400.
        assertEquals(600, surface.getLayoutParams().width);
        assertEquals(800, surface.getLayoutParams().height);

        // placed again, the preview moves: the earlier one leaves the layout
        int children = webViewParent().getChildCount();
        // An unchanged child count shows that the second placement replaced the first preview
        // rather than adding another.
        assertTrue(page.exec("setPreviewPosition", "[{\"x\": 0, \"y\": 0, \"width\": 150, \"height\": 100}, false]").success);
        assertEquals(children, webViewParent().getChildCount());
        // The new width of 150 CSS pixels gives 300.
        assertEquals(300, preview().getLayoutParams().width);
    }

    @Test
    public void setPreviewPositionWithoutHeightAnswersError() throws Exception {
        Answer answer = page.exec("setPreviewPosition", "[{\"x\": 10, \"y\": 20, \"width\": 300}]");
        assertFalse(answer.success);
        // The error text is expected to name the missing height.
        assertTrue(answer.text, answer.text.contains("height"));
    }

    @Test
    public void startPreviewNeedsThePositionFirst() throws Exception {
        Answer answer = page.exec("startPreview", "[]");
        assertFalse(answer.success);
        // Without a position there is no preview, and the error text carries the exception's name.
        assertTrue(answer.text, answer.text.contains("NullPointerException"));
    }

    @Test
    public void startPreviewEndsAtTheLicenseCheck() throws Exception {
        page.exec("setPreviewPosition", POSITION);
        Answer answer = page.exec("startPreview", "[]");
        assertFalse(answer.success);
        // With a position set, the action gets as far as the license check, which refuses the
        // absent license.
        assertTrue(answer.text, answer.text.contains(LICENSE_REFUSED));
    }

    @Test
    public void startStreamAnswersErrorAndReturns() throws Exception {
        Answer answer = page.exec("startStream", "[]");
        assertFalse(answer.success);
        assertEquals("Start stream failed", answer.text);
    }

    @Test
    public void stopStreamAnswersError() throws Exception {
        Answer answer = page.exec("stopStream", "[]");
        assertFalse(answer.success);
        assertTrue(answer.text, answer.text.startsWith("stopStream fail"));
    }

    @Test
    public void streamerActionsWithoutStreamerAnswerErrors() throws Exception {
        // Without a streamer each action fails. setVolume without a level gives its own message,
        // and it still fails when a level is given.
        Answer noLevel = page.exec("setVolume", "[]");
        assertFalse(noLevel.success);
        assertEquals("Set Volume Level failed", noLevel.text);
        assertFalse(page.exec("setVolume", "[0]").success);
        assertFalse(page.exec("takeSnapshot", "[]").success);
        assertFalse(page.exec("useFrontCamera", "[]").success);
    }

    @Test
    public void destroyRemovesThePreview() throws Exception {
        page.exec("setPreviewPosition", POSITION);
        assertTrue(page.exec("destroy", "[]").success);
        // After destroy, no ScrollView remains beside the web view.
        assertEquals(null, preview());
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        Answer answer = page.exec("fly", "[]");
        assertFalse(answer.success);
        assertEquals("Invalid Action: fly", answer.text);
    }
}
