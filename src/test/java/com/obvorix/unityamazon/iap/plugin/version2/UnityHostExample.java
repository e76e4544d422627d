/*
 * Starts all four jobs in a row, the way Unity would, and waits until four messages have reached
 * UnityPlayer. The SKU list and single SKU can be overridden with the skus and sku system
 * properties.
 */
package com.obvorix.unityamazon.iap.plugin.version2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does Unity's part, and no more, under Robolectric: sets the current activity, gets the plug-in
 * and starts every request; the UnityPlayer stand-in prints each answer as it comes. Run with
 * mvn -q test -Dtest=UnityHostExample -Dskus=gold,gems,gold -Dsku=gold
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void runEveryJob() throws InterruptedException {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        JuneAmazonIAPPlugin plugin = JuneAmazonIAPPlugin.getInstance();
        plugin.initiateGetUserIdRequest();
        // The default "gold,gems,gold" splits into three SKUs, the duplicate included.
        plugin.initiateItemDataRequest(System.getProperty("skus", "gold,gems,gold").split(","));
        plugin.initiatePurchaseRequest(System.getProperty("sku", "gold"));
        plugin.initiatePurchaseUpdates();

        long bound = System.currentTimeMillis() + 90_000;
        // Each of the four jobs is expected to answer exactly once, so the loop stops at four
        // messages or after 90 s, idling the main looper between checks.
        while (UnityPlayer.messages.size() < 4 && System.currentTimeMillis() < bound) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals("messages that reached AmazonIAPManager", 4, UnityPlayer.messages.size());
    }
}
