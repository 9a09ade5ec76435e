/*
 * Takes the started game to the menu with the right soft key, sets a high score of 777 and presses
 * 4, then checks that the MIDlet stopped and that the SMSGen record begins with 777.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class ExitTest {

  @Test
  public void exitSavesAndEndsTheMidlet() throws Exception {
    Emulator.start();
    Emulator.press(GameTest.RIGHT_SOFT);
    MainCanvas.highScore = 777;
    Emulator.press(Canvas.KEY_NUM4);
    assertFalse(MainCanvas.running);
    assertNotSame(MainCanvas.startup, MIDletBridge.getCurrentMIDlet());
    Storage file = new Storage("SMSGen");
    assertTrue(file.load());
    assertEquals(777, file.input.readInt());
  }

}
