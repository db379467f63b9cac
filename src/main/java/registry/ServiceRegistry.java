package registry;

import fr.melsanix.app.brightness.pro.BrightnessService;

/**
 * Holds the running newer BrightnessService for its MyReceiver.
 */
public class ServiceRegistry {
    private static BrightnessService service;

    public static void setService(BrightnessService s) {
        service = s;
    }

    public static BrightnessService getService() {
        return service;
    }
}
