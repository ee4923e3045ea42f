package lib.dorbetia.google.pay;

/**
 * A purchase the script asked for: the game's order id and the product.
 */
public class GooglePayOrder {
    public final boolean isSubscribe;
    public final String orderId;
    public final String productId;

    public GooglePayOrder(boolean isSubscribe, String orderId, String productId) {
        this.isSubscribe = isSubscribe;
        this.orderId = orderId;
        this.productId = productId;
    }
}
