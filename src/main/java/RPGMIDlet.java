/*
 * Serves as the MIDlet entry point: construction records the instance and its Display in statics
 * for other code, startApp installs a new GameCanvas, and destroyApp reports the MIDlet destroyed.
 * A byte array is built once when the class loads and is exposed as a public static field.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class RPGMIDlet extends MIDlet {
    public static RPGMIDlet instance;
    private static Display display;
    public static byte[] ringtone;

    public RPGMIDlet() {
        instance = this;
        display = Display.getDisplay(this);
    }

    public void startApp() {
        // getCurrent is null only before anything has been shown, so a resume after pauseApp keeps
        // the existing canvas and its state instead of building a new one.
        if (display.getCurrent() == null)
            display.setCurrent(new GameCanvas());
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // notifyDestroyed tells the application manager that the MIDlet has finished; the
        // unconditional flag is ignored.
        notifyDestroyed();
    }
    static {
        // Runs once at class loading, before any instance exists, so the array is ready whenever
        // the field is read.
        ringtone = new byte[]{
            2, 74, 58, 64, 4, 1, -1, 22, -125, 76, 73, 86, 26, -87, 6, 16, -127, -86, 16, 65, -118,
            16, 66, -120, -75, 37, -86, 66, 7, 42, 66, 10, 34, -46, 8, 33, 2, 108, 73, -118, -112, 97, 8, 28, -95, 4,
            40, -59, 8, 32, -85, 72, 49, 38, -112, 64, -120, 45, 20, -111, 97, 106, 16, -95, -86, -112, -126, -120, -48,
            -126, 18, 114, -124, 16, 105, 36, 32, 66, -122, 34, 65, 4, 24, 66, -118, 34, -46, 16, 73, 88, -112, 33, 10,
            28, 97, 6, 17, 33, 6, 28, -95, 6, 40, -83, 8, 64, -123, 10, -75, 38, 42, 65, -124, 32, 98, -124, 24, 66, 4,
            40, 114, -124, 16, 106, 37, 80, 66, 10, 39, 82, 16, 48, -61, 85, 32, -62, 16, 89, 58, 16, 2, -118, -75, 36,
            -24, 90, 4, 32, 98, -124, 32, 66, -122, -88, 65, 4, 32, -94, -83, 33, 4, -107, 73, 4, 16, -126, -118, -80,
            -125, 18, 90, -122, -86, 66, 10, 35, 66, 8, 39, 66, 8, 73, -58, -112, -127, -124, -112, -95, 10, 28, -95, 4,
            40, -84, 82, 86, 42, 43, 66, 12, 33, 2, 20, 57, 66, 8, 35, 66, 8, 34, -60, -111, -119, 106, 16, 66, -114,
            80, -126, 8, -48, -126, 18, 114, 4, -40, -94, 116, 32, -62, 16, 33, 67, -108, 32, -124, -100, -95, 4, 40,
            -116, 82, 86, 42, 53, 66, 12, 33, 2, 20, 35, 66, 8, 35, 66, 8, 52, -44, -109, -95, -118, -112, -126, -115,
            80, -124, 8, 80, -75, 8, 64, -123, 11, 80, -124, 8, 81, 100, 104, 66, 4, 40, -94, -92, 73, -56, 16, 34,
            -115, 49, 6, -94, -94, -48, 32, -62, 16, 73, 104, -112, 97, 10, 40, -43, 8, 32, -85, 82, 86, -92, 32, 66,
            -122, 42, 66, 10, 43, 66, 12, 33, 3, 20, 32, -125, 73, 73, -118, -112, -127, -86, -112, -126, -120, -44,
            -124, 9, -48, -124, 8, 81, 39, 40, 66, 0, 0
        };
    }

}
