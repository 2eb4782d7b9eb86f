package net.talveren.asdk.billing;

/**
 * The names the market's products are shown by.
 */
public class ProductList {

    /** No names are listed here, so a product is shown by its product id. */
    public static String getName(String productId) {
        return productId;
    }
}
