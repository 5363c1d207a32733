package com.ea.nfsmw2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

/**
 * MIDlet entry point that forwards lifecycle calls to the single GameScreen instance created in
 * the constructor.
 */
public final class MonkeyApp extends MIDlet {

    private boolean started;
    private GameScreen gameScreen;
    private Display display;

    public MonkeyApp() {
        started = false;
        display = Display.getDisplay(this);
        GameScreen.init(this);
        gameScreen = GameScreen.getInstance();
    }

    public final void startApp() {
        GameScreen gamescreen = gameScreen;
        // Full-screen mode is set both before and after the screen becomes current, so it is
        // applied either way. A screen that is current already is not set again: MicroEmulator
        // would hide it after showing it, which leaves the game paused after a resume.
        gamescreen.setFullScreenMode(true);
        if (display.getCurrent() != gamescreen)
            display.setCurrent(gamescreen);
        gamescreen.setFullScreenMode(true);
        // The first tick and the timer start only once; later startApp calls after a pause skip
        // them.
        if (!started) {
            gamescreen.onTimer();
            started = true;
            gamescreen.startTimer();
        }
        if (GameScreen.isPaused())
            gamescreen.resumeScene();
    }

    public final void pauseApp() {
        if (gameScreen != null)
            gameScreen.hideScreen();
    }

    public final void destroyApp(boolean flag) {
        if (gameScreen != null)
            gameScreen.shutDown();
        super.notifyDestroyed();
    }
}
