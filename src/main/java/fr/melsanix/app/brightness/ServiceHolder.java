package fr.melsanix.app.brightness;

/**
 * Holds the running BrightnessService of this package for MyReceiver.
 */
public class ServiceHolder {
    private static BrightnessService service;

    public static void setService(BrightnessService s) {
        service = s;
    }

    public static BrightnessService getService() {
        return service;
    }
}
