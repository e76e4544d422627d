/*
 * Receives Amazon In-App Purchasing callbacks, turns each response into a JSON string or status
 * text, and forwards it to a Unity GameObject through sendMessage, using the callback names from
 * NativeMethodNames. Purchase updates arrive in pages, so receipts pile up in a static array
 * shared by all listener instances. The listener asks for the next page itself until none remain,
 * then sends every receipt in one message and clears the array. Failure paths pass a null payload,
 * which sendMessage turns into an empty string.
 */
package com.obvorix.unityamazon.iap.plugin.version2;

import android.text.TextUtils;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JunePurchasingListener implements PurchasingListener{

    /**
     * Unity GameObject that sendMessage targets for every callback.
     */
    private static final String RECEIVER_NAME = "AmazonIAPManager";

    /**
     * Static so receipts from successive onPurchaseUpdatesResponse pages collect in one array;
     * null means no receipt has been collected in the current run.
     */
    private static JSONArray purchaseUpdatesResponseJSON = null;

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        try {
            // Logging only: a JSONException is printed and handling goes on.
            JuneAmazonIAPPlugin.debugLog("onProductDataResponse",response.toJSON().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();

        switch (status) {
            case SUCCESSFUL:
                JSONObject obj = new JSONObject();
                JSONArray unavailableSKU = new JSONArray();
                JSONArray availableSKU = new JSONArray();

                // Unavailable SKUs are sent as plain strings, while available ones below are sent
                // as full product JSON objects.
                for (final String sku : response.getUnavailableSkus()) {
                    JuneAmazonIAPPlugin.debugLog("onProductDataResponse", "Unavailable SKU:" + sku);
                    unavailableSKU.put(sku);
                }

                final Map<String, Product> products = response.getProductData();
                // For instance, if the service reports SKU C as unavailable and returns A and B,
                // the payload is {"unavailableSkus":["C"],"availableSkus":[{A's JSON},{B's
                // JSON}]}.
                for (final String key : products.keySet()) {
                    final Product product = products.get(key);
                    try {
                        // A product whose JSON conversion throws is left out; the others are still
                        // sent.
                        availableSKU.put(product.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    obj.put("unavailableSkus", unavailableSKU);
                    obj.put("availableSkus", availableSKU);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendMessage(JuneAmazonIAPPlugin.NativeMethodNames.GetItemDataFinished, obj.toString());

                break;
            case FAILED:
            // Every status other than SUCCESSFUL reports failure with no payload.
            default:
                sendMessage(JuneAmazonIAPPlugin.NativeMethodNames.GetItemDataFailed, null);
                JuneAmazonIAPPlugin.debugLog("onProductDataResponse", "ProductDataRequestStatus: FAILED");
                break;
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        try {
            JuneAmazonIAPPlugin.debugLog("onPurchaseResponse",response.toJSON().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                sendMessage(JuneAmazonIAPPlugin.NativeMethodNames.PurchasesSuccessful, response.getReceipt().toJSON().toString());
                break;
            case ALREADY_PURCHASED:
            case FAILED:
            case INVALID_SKU:
            case NOT_SUPPORTED:
            default:
                try {
                    // Sends the receipt JSON when the response carries one, and otherwise the
                    // whole response JSON, so Unity still gets the request status.
                    sendMessage(JuneAmazonIAPPlugin.NativeMethodNames.PurchasesFailed, response.getReceipt() != null ? response.getReceipt().toJSON().toString() : response.toJSON().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        try {
            JuneAmazonIAPPlugin.debugLog("onPurchaseUpdatesResponse", response.toJSON().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                // Receipts are collected across pages until no more updates remain
                for (final Receipt receipt : response.getReceipts()) {

                    // Created lazily, so a run in which no page has any receipt leaves it null,
                    // and the later put of a null value leaves the "receipts" key out of the
                    // message.
                    if(purchaseUpdatesResponseJSON == null){
                        purchaseUpdatesResponseJSON = new JSONArray();
                    }

                    purchaseUpdatesResponseJSON.put(receipt.toJSON());
                }

                if (response.hasMore()) {
                    // Requests the next page without a reset; its response re-enters this method
                    // and appends to the same array, which is why nothing is sent or cleared yet.
                    PurchasingService.getPurchaseUpdates(false);
                }else
                {
                    JSONObject obj = new JSONObject();

                    try {
                        obj.put("receipts",purchaseUpdatesResponseJSON);
                        // revokedSkus is always an empty array in this message.
                        obj.put("revokedSkus",new JSONArray());

                        sendMessage(JuneAmazonIAPPlugin.NativeMethodNames.GetPurchaseUpdatesSuccessful,obj.toString());
                        // Cleared only after a successful send, so the next run starts empty; if a
                        // put throws, the collected receipts remain for the next run.
                        purchaseUpdatesResponseJSON = null;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                break;
            case FAILED:
            case NOT_SUPPORTED:
                // Receipts from earlier pages are dropped so the next request starts with none.
                purchaseUpdatesResponseJSON = null;
                sendMessage(JuneAmazonIAPPlugin.NativeMethodNames.GetPurchaseUpdatesFailed,null);
                break;
            // Other statuses send nothing and keep any receipts already collected.
            default:
                break;
        }
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        final UserDataResponse.RequestStatus status = response.getRequestStatus();

        try {
            JuneAmazonIAPPlugin.debugLog("onUserDataResponse",response.toJSON().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        switch (status) {
            case SUCCESSFUL:
                final String currentUserId = response.getUserData().getUserId();
                sendMessage(JuneAmazonIAPPlugin.NativeMethodNames.GetUserResponse, currentUserId);

                break;
            case FAILED:
            case NOT_SUPPORTED:
                // Failures go to the same Unity method as success, with the status name in place
                // of a user id, so the Unity side must tell the two apart.
                sendMessage(JuneAmazonIAPPlugin.NativeMethodNames.GetUserResponse, response.getRequestStatus().toString());

                break;
            default:
                break;
        }
    }

    /**
     * Single exit point to Unity: null or empty messages are sent as "". An UnsatisfiedLinkError,
     * raised when the native Unity bridge is not present, is caught and printed, and the message
     * is dropped.
     */
    public static void sendMessage(String method, String message) {

        JuneAmazonIAPPlugin.debugLog("sendMessage", "message " + message);
        try {
            if (TextUtils.isEmpty(message)) {
                UnityPlayer.UnitySendMessage(RECEIVER_NAME, method, "");
            }else {
                UnityPlayer.UnitySendMessage(RECEIVER_NAME, method, message);
            }

        } catch (final UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

}
