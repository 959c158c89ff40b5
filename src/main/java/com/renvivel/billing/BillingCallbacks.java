package com.renvivel.billing;

import java.util.List;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.AccountHoldInfo;

/**
 * What the billing client answers: the products with their prices and the products that are
 * paid for, or why it could not. Each method has an empty default, so a caller takes only what it
 * needs.
 */
public class BillingCallbacks {
    public enum ResultCode {
        OK(0),
        USER_CANCELED(1),
        BILLING_UNAVAILABLE(3),
        ITEM_UNAVAILABLE(4),
        ERROR(6);

        private final int value;

        ResultCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** A product of the store, as text for the screen. */
    public static class ProductInfo {
        private final String productId;
        private final String price;
        private final String amount;
        private final String expiredDate;

        public ProductInfo(String productId, String price, String amount, String expiredDate) {
            this.productId = productId;
            this.price = price;
            this.amount = amount;
            this.expiredDate = expiredDate;
        }

        public String getProductId() {
            return productId;
        }

        public String getPrice() {
            return price;
        }

        public String getAmount() {
            return amount;
        }

        public String getExpiredDate() {
            return expiredDate;
        }
    }

    /** A product that is paid for. */
    public static class PurchaseInfo {
        private final String productId;

        public PurchaseInfo(String productId) {
            this.productId = productId;
        }

        public String getProductId() {
            return productId;
        }
    }

    /** How a query ended: its code and the store's message. */
    public static class BillingResult {
        private final ResultCode resultCode;
        private final String message;

        public BillingResult(ResultCode resultCode, String message) {
            this.resultCode = resultCode;
            this.message = message;
        }

        public ResultCode getResultCode() {
            return resultCode;
        }

        public String getMessage() {
            return message;
        }
    }

    public interface PurchaseCallback {
        default void onPurchased(PurchaseInfo purchase) {
        }

        /** The user left the purchase flow without buying. */
        default void onCancel() {
        }

        default void onError(ResultCode code) {
        }
    }

    public interface QueryCallback {
        /** The products asked for (by id) and those of them that are paid for (by id). */
        default void onReceived(Map<String, ProductInfo> products, Map<String, PurchaseInfo> purchases) {
        }

        default void onFail(ResultCode code) {
        }

        /** The query's end, as a code and the store's message. */
        default void OnQueryCallback(int resultCode, String message) {
        }

        /** The store's details of the products asked for. */
        default void skuDetailCallback(BillingResult billingResult, List<InAppItem> inAppItems) {
        }

        /** The purchases that are paid for, and those that the store holds back (account hold). */
        default void skuInventoryCallback(BillingResult billingResult, List<InAppPuchaseMarket> inAppPuchaseMarkets, List<AccountHoldInfo> accountHoldInfos) {
        }
    }
}
