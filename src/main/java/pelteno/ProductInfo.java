/*
 * Product name with a fixed release "1.0" and build "1", served through one shared instance.
 */
package pelteno;

public class ProductInfo {

    public static final String PRODUCT = "xlingest";

    static final ProductInfo CURRENT = new ProductInfo();

    public static ProductInfo current() {
        return CURRENT;
    }

    public String getRelease() {
        return "1.0";
    }

    public String getBuild() {
        return "1";
    }
}
