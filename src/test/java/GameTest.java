/*
 * Drives one shared headless emulator through the game by setting MainCanvas statics and sending
 * key presses, then checks states, scores and the SMSGen record. Each test starts from the main
 * menu. The states are 0 splash, 1 sound question, 2 menu, 4 game, 6 help and 8 game over, and the
 * record holds the high score, nickname and sound flag in that order.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class GameTest {

  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;
  /**
   * Indexed by hitLane, which runs from 1 to 4, so the 0 only fills index 0.
   */
  static final int[] LANE_KEYS = {0, Canvas.KEY_NUM1, Canvas.KEY_NUM4, Canvas.KEY_NUM3, Canvas.KEY_NUM6};

  @BeforeClass
  public static void startGame() throws Exception {
    Emulator.start();
  }

  @Before
  public void atMenu() throws Exception {
    MainCanvas.fromPause = false;
    MainCanvas.showMainMenu();
    Thread.sleep(100);
  }

  static void newGame() throws Exception {
    Emulator.press(Canvas.KEY_NUM1);
    Emulator.waitFor(() -> MainCanvas.state == 4);
    assertEquals(4, MainCanvas.state);
  }

  static int hitDrops(int count) throws Exception {
    // Sends a lane key only while a drop's lane is set and its hit window is open. After 6000 loop
    // turns it returns even if fewer hits were made.
    for (int wait = 0; count > 0 && wait < 6000; wait++) {
      int lane = MainCanvas.hitLane;
      if (lane > 0 && MainCanvas.hitWindow > 0) {
        Emulator.press(LANE_KEYS[lane]);
        count--;
      } else {
        Thread.sleep(5);
      }
    }
    MainCanvas.updateScore();
    return MainCanvas.score;
  }

  static Storage savedGame() throws Exception {
    Storage file = new Storage("SMSGen");
    assertTrue(file.load());
    return file;
  }

  @Test
  public void startShowsSplashThenSoundQuestion() throws Exception {
    // Restarting the clock in state 0 replays the splash, which must last longer than one second
    // before it reaches state 1.
    MainCanvas.startTime = System.currentTimeMillis();
    MainCanvas.state = 0;
    Thread.sleep(1000);
    assertEquals(0, MainCanvas.state);
    Emulator.waitFor(() -> MainCanvas.state == 1);
    assertEquals(1, MainCanvas.state);
  }

  @Test
  public void rightSoftKeyAtSoundQuestionShowsMenuWithSoundOff() throws Exception {
    MainCanvas.state = 1;
    Emulator.press(RIGHT_SOFT);
    assertEquals(2, MainCanvas.state);
    assertFalse(MainCanvas.soundOn);
  }

  @Test
  public void leftSoftKeyAtSoundQuestionStartsTheMusic() throws Exception {
    MainCanvas.state = 1;
    Emulator.press(LEFT_SOFT);
    Emulator.waitFor(() -> MainCanvas.state == 2);
    assertEquals(2, MainCanvas.state);
    assertTrue(MainCanvas.soundOn);
    Field player = SoundPlayer.class.getDeclaredField("player");
    player.setAccessible(true);
    // Reads the private player field by reflection to check that the music actually reached
    // STARTED.
    assertEquals(Player.STARTED, ((Player) player.get(MainCanvas.sound)).getState());
  }

  @Test
  public void helpTurnsPagesWithFiveAndReturnsToMenu() throws Exception {
    Emulator.press(Canvas.KEY_NUM2);
    assertEquals(6, MainCanvas.state);
    int pages = 1;
    while (MainCanvas.state == 6 && pages < 10) {
      Emulator.press(Canvas.KEY_NUM5);
      pages++;
    }
    assertEquals(2, MainCanvas.state);
    // A count above 2 means key 5 turned at least one page before the help screen went back to the
    // menu.
    assertTrue(pages > 2);
  }

  @Test
  public void hitsScoreAndMissesEndTheGameWithANewHighScore() throws Exception {
    MainCanvas.highScore = 0;
    newGame();
    int score = hitDrops(3);
    assertTrue(score > 0);
    assertTrue(MainCanvas.comboDigits[2] > 1);
    // No keys follow the three hits, so missed drops drain energy until game over, state 8,
    // records the score as the high score.
    int energy = MainCanvas.energy;
    Emulator.waitFor(() -> MainCanvas.energy < energy);
    assertTrue(MainCanvas.energy < energy);
    Emulator.waitFor(() -> MainCanvas.state == 8);
    assertEquals(8, MainCanvas.state);
    assertEquals(score, MainCanvas.highScore);
    assertEquals(score, savedGame().input.readInt());
  }

  @Test
  public void scoreDigitsCarryAndTwentyThousandRefillsEnergy() {
    java.util.Arrays.fill(MainCanvas.scoreDigits, 0);
    // 99 plus 1 carries across two digits, giving 100, which scoreCode shows as 000100.
    MainCanvas.addScore(0, 0, 0, 0, 9, 9);
    MainCanvas.addScore(0, 0, 0, 0, 0, 1);
    MainCanvas.updateScore();
    assertEquals(100, MainCanvas.score);
    assertEquals("000100", MainCanvas.scoreCode);
    MainCanvas.energy = 10;
    // Adds 20000 in the same six-digit layout, and energy must jump from 10 to 124.
    MainCanvas.addScore(0, 2, 0, 0, 0, 0);
    assertEquals(31 * 4, MainCanvas.energy);
  }

  @Test
  public void softKeyStarAndPauseAppParkTheGameAndNewGameContinuesIt() throws Exception {
    newGame();
    int score = hitDrops(1);
    // The left soft key, the star key and pauseApp each park the game at the menu, and key 1
    // resumes it without losing score.
    Emulator.press(LEFT_SOFT);
    assertEquals(2, MainCanvas.state);
    newGame();
    MainCanvas.updateScore();
    assertTrue(MainCanvas.score >= score);
    Emulator.press(Canvas.KEY_STAR);
    assertEquals(2, MainCanvas.state);
    newGame();
    MainCanvas.startup.pauseApp();
    assertEquals(2, MainCanvas.state);
    newGame();
    MainCanvas.updateScore();
    assertTrue(MainCanvas.score >= score);
  }

  @Test
  public void soundItemTogglesAndSavesTheChoice() throws Exception {
    boolean before = MainCanvas.soundOn;
    Emulator.press(Canvas.KEY_NUM3);
    assertEquals(!before, MainCanvas.soundOn);
    Storage file = savedGame();
    // Skips the int high score and the UTF nickname to reach the sound flag.
    file.input.readInt();
    file.input.readUTF();
    assertEquals(!before, file.input.readBoolean());
  }

  @Test
  public void rightSoftKeyAtGameOverShowsMenu() throws Exception {
    newGame();
    Emulator.canvas.gameOver();
    Emulator.press(RIGHT_SOFT);
    assertEquals(2, MainCanvas.state);
  }

  @Test
  public void nextStartReadsHighScoreNicknameAndSoundFromTheStore() {
    MainCanvas.highScore = 4321;
    MainCanvas.playerName = "Ann";
    MainCanvas.soundOn = false;
    MainCanvas.saveHighScore();
    // The fields are then overwritten, so only reading the store back can make the asserts pass.
    MainCanvas.highScore = 0;
    MainCanvas.playerName = "";
    MainCanvas.soundOn = true;
    MainCanvas.startup.startApp();
    assertEquals(4321, MainCanvas.highScore);
    assertEquals("Ann", MainCanvas.playerName);
    assertFalse(MainCanvas.soundOn);
  }

  static int freePort() throws Exception {
    // Port 0 makes the system pick a free port, which is released again when the socket closes.
    try (ServerSocket free = new ServerSocket(0)) {
      return free.getLocalPort();
    }
  }

  static void uploadAs(String nickname, int proxyPort) throws Exception {
    // The proxy properties send the game's HTTP traffic to localhost on this port, and they stay
    // set for later tests in this JVM.
    System.setProperty("http.proxyHost", "localhost");
    System.setProperty("http.proxyPort", Integer.toString(proxyPort));
    newGame();
    Emulator.canvas.gameOver();
    Emulator.press(LEFT_SOFT);
    Emulator.waitFor(() -> MainCanvas.startup.display.getCurrent() instanceof NicknameForm);
    assertTrue(MainCanvas.startup.display.getCurrent() instanceof NicknameForm);
    NicknameForm.nicknameField.setString(nickname);
    // The OK command goes straight into commandAction instead of coming through a key press.
    Emulator.canvas.commandAction(NicknameForm.okCommand, MainCanvas.startup.display.getCurrent());
    Emulator.waitFor(() -> MainCanvas.state == 2);
    assertEquals(2, MainCanvas.state);
  }

  @Test
  public void uploadSendsNicknameAndScoreToArcadeNetAndReturnsToMenu() throws Exception {
    int port = freePort();
    // A child JVM runs the server source with its output merged, so the first line announces that
    // it is listening and the next one logs the submission.
    Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ArcadeNetServer.java", Integer.toString(port)).redirectErrorStream(true).start();
    try {
      BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
      assertTrue(out.readLine().contains("listening"));
      uploadAs("Lanerunner", port);
      String submission = out.readLine();
      assertTrue(submission, submission.contains("pid=Lanerunner score=" + MainCanvas.highScore));
      Storage file = savedGame();
      file.input.readInt();
      assertEquals("Lanerunner", file.input.readUTF());
    } finally {
      server.destroy();
    }
  }

  @Test
  public void uploadWithoutTheServerStillReturnsToMenu() throws Exception {
    // Nothing listens on a fresh free port, so the upload fails, yet the game must still return to
    // the menu.
    uploadAs("Nobody", freePort());
  }

}
