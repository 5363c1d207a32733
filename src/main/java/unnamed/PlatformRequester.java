/*
 * Background thread that polls GameScreen.pendingUrl every 100 ms and passes a non-null value to
 * the app's platformRequest. It clears the field whether the call succeeds or throws, so each URL
 * is tried once.
 */
package unnamed;

final class PlatformRequester extends Thread {

    private final GameScreen screen;

    PlatformRequester(GameScreen screen) {
        this.screen = screen;
    }

    public synchronized final void run() {
        while (true) {
            label0:
            {
                if (GameScreen.pendingUrl != null) {
                    try {
                        GameScreen.getApp(screen).platformRequest(GameScreen.pendingUrl);
                        GameScreen.pendingUrl = null;
                        break label0;
                    } catch (Exception exception) {
                        // Clearing on failure too keeps a throwing request from being retried in a
                        // tight loop.
                        GameScreen.pendingUrl = null;
                    }
                    break label0;
                }
                try {
                    Thread.yield();
                    Thread.sleep(100L);
                } catch (Exception ignored) {
                }
            }
        }
    }
}
