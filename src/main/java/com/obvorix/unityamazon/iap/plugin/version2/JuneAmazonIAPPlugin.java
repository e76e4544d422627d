package com.obvorix.unityamazon.iap.plugin.version2;

import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.unity3d.player.UnityPlayer;

import java.util.HashSet;

/**
 * Native class invoked by Unity to talk to the Amazon In-App Purchasing service.
 */
public class JuneAmazonIAPPlugin {
    
    /**
     * Shared instance, created by whichever getInstance overload runs first. The purchasing
     * listener is registered only at that moment.
     */
    private static JuneAmazonIAPPlugin instance = null;

    /* pragma mark - Public Method(s), Instance */
    public static JuneAmazonIAPPlugin getInstance() {
        if (instance == null) {

            debugLog("getInstance", "GETTING INSTANCE");


            instance = new JuneAmazonIAPPlugin();
            // Registers against the current Unity activity. Later calls return the existing
            // instance and do not register again.
            PurchasingService.registerListener(UnityPlayer.currentActivity,new JunePurchasingListener());
        }
        return instance;
    }
    
        
    /**
     * Same as getInstance() but registers with the given context. If the no-argument overload ran
     * first, this context is ignored.
     */
    public static JuneAmazonIAPPlugin getInstance(Context context) {
        if (instance == null) {
            
            debugLog("getInstance", "GETTING INSTANCE");
            
            instance = new JuneAmazonIAPPlugin();
            PurchasingService.registerListener(context, new JunePurchasingListener());
        }
        return instance;
    }

    /**
     * Method called from Unity to request product data for the given SKUs
     */
    public void initiateItemDataRequest(String[] productArray)
    {
        // Duplicate SKUs collapse in the set. A null array throws NullPointerException in the
        // loop.
        HashSet<String> skus = new HashSet<String>();
        for (String sku : productArray) {
            skus.add(sku);
        }
        PurchasingService.getProductData(skus);
    }

    /**
     * Method called from Unity to initiate a purchase request
     * @param productId SKU of the item to purchase
     */
    public void initiatePurchaseRequest(String productId)
    {
        PurchasingService.purchase(productId);
    }

    public void initiateGetUserIdRequest()
    {
        PurchasingService.getUserData();
    }

    public void initiatePurchaseUpdates()
    {
        // false asks only for updates since the last call, not the full purchase history.
        PurchasingService.getPurchaseUpdates(false);
    }

    /**
     * Logs debug messages to LogCat
     * @param TAG Filter for log messages
     * @param message String message
     */
    public static void debugLog(String TAG, String message) {
        Log.d(TAG, message);
    }
    
    /** Unity sendMessage Method Names, these are the callback method names invoked via call to UnitySendMessage
     */
    interface NativeMethodNames {
        /**
         * These strings must match method names on the Unity receiver object exactly.
         */
        String GetItemDataFinished = "itemDataRequestFinished";
        String GetItemDataFailed = "itemDataRequestFailed";
        String PurchasesSuccessful = "purchaseSuccessful";
        String PurchasesFailed = "purchaseFailed";
        String GetUserResponse = "onGetUserIdResponse";
        String GetPurchaseUpdatesSuccessful = "purchaseUpdatesRequestSuccessful";
        String GetPurchaseUpdatesFailed = "purchaseUpdatesRequestFailed";
    }
}
