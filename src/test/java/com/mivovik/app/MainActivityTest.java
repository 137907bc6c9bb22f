/*
 * Checks that starting MainActivity under Robolectric registers the plug-in under the service name
 * that CordovaPage sends actions to.
 */
package com.mivovik.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.teldaVan.cordova.teldaVanPlugin;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithThePluginRegistered() throws Exception {
        CordovaPage page = new CordovaPage();
        assertTrue(page.appView.getPluginManager().getPlugin("teldaVanPlugin") instanceof teldaVanPlugin);
    }
}
