/*
 * Starts the MIDlet headlessly, waits for state 1, and gives tests helpers that poll a condition
 * or send timed key presses to the canvas.
 */
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

public final class Emulator {

  static MainCanvas canvas;

  static void start() throws Exception {
    Headless.main(new String[] {"--usesystemclassloader", "Startup"});
    canvas = MainCanvas.startup.canvas;
    waitFor(() -> MainCanvas.state == 1);
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Gives up silently after 6000 polls of 5 ms, about 30 seconds, so callers must assert the
    // condition themselves.
    for (int wait = 0; !condition.getAsBoolean() && wait < 6000; wait++) Thread.sleep(5);
  }

  static void press(int keyCode) throws InterruptedException {
    canvas.keyPressed(keyCode);
    Thread.sleep(250);
    canvas.keyReleased(keyCode);
    Thread.sleep(100);
  }

}
