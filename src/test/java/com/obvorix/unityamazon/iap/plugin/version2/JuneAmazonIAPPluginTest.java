/*
 * Tests the plug-in in two ways. First it starts jobs through the entry points Unity calls and
 * waits for the store's answers. Then it calls the purchasing listener directly with responses
 * built in the test, and checks which Unity method each one reaches and with what text. The only
 * thing any test observes is the static UnityPlayer.messages list, so each test clears it before
 * waiting on a method name it has already seen. The await helper polls that list while idling the
 * main looper, so work queued there gets a chance to run.
 */
package com.obvorix.unityamazon.iap.plugin.version2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Each job through the plug-in as Unity calls it and the real Amazon SDK, whose answer here, with
 * no Appstore installed, is FAILED after about 6 s; then the listener's rules, fed with responses
 * built by the SDK's own builders, the only place where the store answers "paid".
 */
@RunWith(RobolectricTestRunner.class)
public class JuneAmazonIAPPluginTest {

    /**
     * Set again by startAsUnity before every test, from the no-argument getInstance, which depends
     * on UnityPlayer.currentActivity already being set.
     */
    private JuneAmazonIAPPlugin plugin;
    /**
     * JUnit builds a new test instance for each method, so every test starts with its own
     * listener.
     */
    private final JunePurchasingListener listener = new JunePurchasingListener();

    @Before
    public void startAsUnity() {
        // This must come before getInstance; the first test checks that the no-argument call gives
        // the same object as getInstance(currentActivity.getApplication()).
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = JuneAmazonIAPPlugin.getInstance();
        // The list is static and keeps messages from earlier tests, and await returns the first
        // match it finds, so a stale entry would end a wait too early.
        UnityPlayer.messages.clear();
    }

    /** Idles the main looper until the Unity method is called, and returns its message. */
    private static String await(String method) throws InterruptedException {
        // The 90 s limit leaves wide margin over the store's delay before it answers FAILED.
        long bound = System.currentTimeMillis() + 90_000;
        while (System.currentTimeMillis() < bound) {
            // The whole list is scanned every time, so an older message with the same method wins.
            // For example, without the clear at 117, the second wait for
            // purchaseUpdatesRequestFailed would return the first "" at once.
            for (String[] message : UnityPlayer.messages) {
                if (message[1].equals(method)) {
                    // Every message must be addressed to the AmazonIAPManager game object, not
                    // just carry the right method name.
                    assertEquals("AmazonIAPManager", message[0]);
                    return message[2];
                }
            }
            // Idling runs whatever is queued on the main looper, and the sleep gives other threads
            // time before the next scan.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        throw new AssertionError(method + " never reached AmazonIAPManager");
    }

    private static Receipt receipt(String id, String sku) {
        // The type and purchase date are fixed, so toJSON gives the same text each time a test
        // compares against it.
        return new ReceiptBuilder().setReceiptId(id).setSku(sku).setProductType(ProductType.CONSUMABLE)
                .setPurchaseDate(new Date(0)).build();
    }

    private static UserData user() {
        return new UserDataBuilder().setUserId("u1").setMarketplace("US").build();
    }

    private static PurchaseUpdatesResponse page(boolean hasMore, Receipt... receipts) {
        // A SUCCESSFUL page with user data; hasMore decides whether the listener reports now or
        // waits for more pages.
        return new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
                .setUserData(user())
                .setReceipts(Arrays.asList(receipts)).setHasMore(hasMore).build();
    }

    @Test
    public void startRegistersAgainstCurrentActivityAndAnswersUserId() throws Exception {
        assertSame(plugin, JuneAmazonIAPPlugin.getInstance(UnityPlayer.currentActivity.getApplication()));
        plugin.initiateGetUserIdRequest();
        assertEquals("FAILED", await("onGetUserIdResponse"));
    }

    @Test
    public void itemDataRequestFails() throws Exception {
        // The duplicate "gold" is passed through as given; the test only checks that the failure
        // message is the empty string.
        plugin.initiateItemDataRequest(new String[] {"gold", "gems", "gold"});
        assertEquals("", await("itemDataRequestFailed"));
    }

    @Test
    public void purchaseRequestFailsWithResponseJson() throws Exception {
        plugin.initiatePurchaseRequest("gold");
        // On failure, purchaseFailed carries the response as JSON, and its requestStatus field
        // holds the status name.
        assertEquals("FAILED", new JSONObject(await("purchaseFailed")).getString("requestStatus"));
    }

    @Test
    public void purchaseUpdatesRequestFails() throws Exception {
        plugin.initiatePurchaseUpdates();
        assertEquals("", await("purchaseUpdatesRequestFailed"));

        UnityPlayer.messages.clear();
        // A NOT_SUPPORTED status ends the same way as the store's FAILED: an empty
        // purchaseUpdatesRequestFailed.
        listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED).build());
        assertEquals("", await("purchaseUpdatesRequestFailed"));
    }

    @Test
    public void productDataSuccessfulSendsUnavailableAndAvailableSkus() throws Exception {
        Product gold = new ProductBuilder().setSku("gold").setProductType(ProductType.CONSUMABLE)
                .setTitle("Gold").setDescription("100 gold").setPrice("$0.99").setSmallIconUrl("icon").build();
        listener.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
                .setUnavailableSkus(Collections.singleton("gems"))
                .setProductData(Collections.singletonMap("gold", gold)).build());

        JSONObject sent = new JSONObject(await("itemDataRequestFinished"));
        // Unavailable SKUs are sent as plain strings, for example ["gems"].
        assertEquals("[\"gems\"]", sent.getJSONArray("unavailableSkus").toString());
        // Available products are sent as an array of each Product's own toJSON.
        assertEquals("[" + gold.toJSON() + "]", sent.getJSONArray("availableSkus").toString());
    }

    @Test
    public void purchaseSendsReceiptElseResponse() throws Exception {
        Receipt receipt = receipt("r1", "gold");
        listener.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL).setUserData(user()).setReceipt(receipt).build());
        // On success the message is the receipt's JSON alone, not the whole response.
        assertEquals(receipt.toJSON().toString(), await("purchaseSuccessful"));

        // No clear is needed here because no purchaseFailed has been sent yet in this test.
        listener.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(PurchaseResponse.RequestStatus.ALREADY_PURCHASED).setUserData(user()).setReceipt(receipt).build());
        // ALREADY_PURCHASED still goes to purchaseFailed, but it sends the receipt's JSON because
        // a receipt is present.
        assertEquals(receipt.toJSON().toString(), await("purchaseFailed"));

        UnityPlayer.messages.clear();
        PurchaseResponse invalid = new PurchaseResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(PurchaseResponse.RequestStatus.INVALID_SKU).build();
        listener.onPurchaseResponse(invalid);
        // With no receipt, the whole response's JSON is sent instead.
        assertEquals(invalid.toJSON().toString(), await("purchaseFailed"));
    }

    @Test
    public void userDataSendsUserIdElseStatus() throws Exception {
        listener.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL)
                .setUserData(user()).build());
        // On success the message is the user id, "u1".
        assertEquals("u1", await("onGetUserIdResponse"));

        UnityPlayer.messages.clear();
        listener.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(UserDataResponse.RequestStatus.NOT_SUPPORTED).build());
        // On any other status, the message is the status name.
        assertEquals("NOT_SUPPORTED", await("onGetUserIdResponse"));
    }

    @Test
    public void purchaseUpdatesCollectReceiptsAcrossPages() throws Exception {
        Receipt first = receipt("r1", "gold");
        Receipt last = receipt("r2", "gems");
        listener.onPurchaseUpdatesResponse(page(true, first));
        // A page with hasMore true sends nothing to Unity on its own.
        assertTrue(UnityPlayer.messages.isEmpty());
        // The last page comes in before the store's FAILED for the page asked of it.
        listener.onPurchaseUpdatesResponse(page(false, last));
        // Receipts from every page arrive together in one message, in page order: r1, then r2.
        JSONObject sent = new JSONObject(await("purchaseUpdatesRequestSuccessful"));
        assertEquals(new JSONArray(Arrays.asList(first.toJSON(), last.toJSON())).toString(),
                sent.getJSONArray("receipts").toString());
        // No revoked SKUs were given, so an empty array is sent.
        assertEquals(0, sent.getJSONArray("revokedSkus").length());
        // The further request made for the earlier hasMore page still fails afterwards, separately
        // from the success already sent.
        assertEquals("", await("purchaseUpdatesRequestFailed"));

        UnityPlayer.messages.clear();
        // An empty last page gives a success message with no receipts key at all, and r1 and r2
        // are not sent again.
        listener.onPurchaseUpdatesResponse(page(false));
        sent = new JSONObject(await("purchaseUpdatesRequestSuccessful"));
        assertFalse(sent.has("receipts"));
    }

    @Test
    public void emptyMessageIsSentAsEmptyString() throws Exception {
        // A null message and an empty one both reach Unity as "".
        JunePurchasingListener.sendMessage("itemDataRequestFailed", null);
        assertEquals("", await("itemDataRequestFailed"));
        UnityPlayer.messages.clear();
        JunePurchasingListener.sendMessage("purchaseUpdatesRequestFailed", "");
        assertEquals("", await("purchaseUpdatesRequestFailed"));
    }
}
