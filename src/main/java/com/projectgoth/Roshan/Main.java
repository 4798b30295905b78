/*
 * Entry point for the phone: startApp restores the saved connection mode, builds the canvas and
 * shows it, and exit ends the MIDlet.
 */
package com.projectgoth.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

/**
 * The MIDlet. It keeps the connection mode of this session and builds the canvas once.
 */
public class Main extends MIDlet {
    public static final int MODE_SOCKET = 1;
    public static final int MODE_HTTP = 2;
    public static int connectionType = MODE_SOCKET;
    public static String appVersion = "1.0";
    public static String verification = "1.0";
    private MainCanvas canvas;

    protected void startApp() {
        // startApp runs again on resume after pauseApp, so the existing canvas and its state are
        // kept.
        if (this.canvas == null) {
            int saved = MainCanvas.loadSetting(10);
            // A loaded value of -1 falls back to socket mode.
            connectionType = saved == -1 ? MODE_SOCKET : saved;
            this.canvas = new MainCanvas(this);
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void exit() {
        // The platform does not call destroyApp after notifyDestroyed, so it is called here first.
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
