/*
 * MIDlet entry point that hands each lifecycle event to the game canvas. startApp shows the canvas
 * and calls init, pauseApp calls pause, and destroyApp calls stop. quit runs destroyApp before
 * notifying the platform.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Startup extends MIDlet {

  public MainCanvas canvas;
  public Display display;

  public Startup() {
    try {
      canvas = new MainCanvas();
      canvas.startup=this;
    } catch(IOException ioe) {
    }
  }

  public final void startApp() {
    display=Display.getDisplay(this);
    display.setCurrent(canvas);
    canvas.init();
  }

  public final void destroyApp(boolean u) {
    canvas.stop();
  }

  protected final void pauseApp() {
    canvas.pause();
  }

  public final void quit() {
    destroyApp(true);
    notifyDestroyed();
  }
  
}
