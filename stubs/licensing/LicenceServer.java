package licensing;

/**
 * Stand-in for the store's licence server, which can't be reached here: it always refuses.
 */
public class LicenceServer {

    /**
     * Whether the store licenses this package to the device's user: never.
     */
    public static boolean check(String packageName, String publicKey) {
        return false;
    }
}
