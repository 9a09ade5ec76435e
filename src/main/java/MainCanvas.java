/*
 * Runs a four-lane timing game on a full-screen canvas, with a background thread that repaints
 * about every 76 ms and a paint method that dispatches on the byte state to either the gameplay
 * frame or a per-screen drawer. Key callbacks only set flags in static fields (keyDown,
 * keyLatched, soft-key and fire flags), and the drawing code reads and latches them on the next
 * paint, so every state change happens inside paint. All state is static and shared, including
 * images, lane animation, falling drops, effects, energy and score digits, and loadResources must
 * run from the splash screen before any menu or game code touches it. Scores are kept as six
 * decimal digits. They are saved with the player name and sound setting through a Storage record
 * and uploaded through ScoreSubmitter after the nickname form is confirmed.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable for the frame thread and CommandListener for the nickname form's OK command.
 * Nearly every field is static, so all instances share it.
 */
public final class MainCanvas extends FullCanvas implements Runnable, CommandListener {

    //--------------------------------------------------[VARIABLES]--------------------------------------------------//
    //[Random]
    static Random random;
    //[Graphics]
    static Graphics graphics = null;
    /**
     * Stays null until startThread runs, and startThread creates a thread only while it is null,
     * so at most one frame loop is started through it.
     */
    private static Thread thread;
    //[Various]
    public static boolean running = false;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Read by the menu, help and game-over screens to decide whether to repaint their static
     * parts, and set again whenever the screen changes.
     */
    public static boolean needsRedraw;
    public static boolean fireDown = false;
    public static boolean inputOpened = false;
    public static boolean leftSoftDown = false;
    public static boolean rightSoftDown = false;
    public static boolean exitRequested = false;
    /**
     * keyDown[n] is true while numeric key n is held, set in keyPressed and cleared in
     * keyReleased.
     */
    public static boolean[] keyDown;
    /**
     * keyLatched[n] is set once a screen has acted on a press of key n and is cleared only on
     * release, so holding a key triggers a menu action once.
     */
    public static boolean[] keyLatched;
    /**
     * Plays the same role as keyLatched for the fire key and for numeric key 5, which also counts
     * as fire.
     */
    public static boolean fireLatched = false;
    public static long frameStart, now, startTime, lastSecond;
    public static int frameCount;
    public static byte state;        //[0=Splash][1=Main Menu][2=Menu][3=New Game Entry][4=Game][5=Uploading][6=Help][8=Game Over]
    /**
     * Set once a game has been started through state 3, so the menu's New Game item resumes (state
     * 4) instead of restarting. gameOver clears it.
     */
    public static boolean fromPause;
    public static byte transition;
    public static int highScore;
    static String playerName;
    static Startup startup;
    //[Misc]
    static Image titleImage;
    static Image menuImage;
    static Image digitImage;
    /**
     * In game it counts 4 down to 0 and wraps each frame.
     */
    static byte blinkTimer;
    /**
     * In the menu and upload screens it cycles from 400 down to 0. In game it counts up from 0 to
     * 100 and wraps.
     */
    static int timer;
    /**
     * Holds RGB triples, with entry n at indices 3n to 3n+2. loadResources fills entries 1 to 100.
     */
    public static int[] palette;
    /**
     * Horizontal offset into digitImage for each menu item's icon. It starts at 8 and grows by 8
     * per item.
     */
    public static int iconOffset;
    //[Game-Related]
    public static int[] laneFrames;
    /**
     * Vertical offset of each lane cell, always 0 or negative, used for the bounce after a hit.
     */
    public static int[] laneOffset;
    /**
     * Vertical speed of each lane bounce. It rises by 1 per frame to at most 4, and the bounce
     * stops once the offset is back at 0.
     */
    public static int[] laneSpeed;
    /**
     * Lane from 1 to 4 currently waiting for a key press, or 0 for none. This class clears it
     * after each hit or miss.
     */
    public static int hitLane;
    /**
     * Frames left until the next drop spawns. It reloads from spawnInterval.
     */
    public static int spawnTimer;
    /**
     * spawnInterval is 24 - 4*level below level 6 (level 1 gives 20, level 5 gives 4) and fixed at
     * 4 from level 6.
     */
    public static int spawnInterval;
    public static int baseSpawnInterval;
    /**
     * Frames left in which the lane key still counts. It is decremented every frame, and a hit
     * while it is below 3 scores as a good hit.
     */
    public static int hitWindow;
    /**
     * Top-left corner of the 128-pixel-wide lane strip (four 32-pixel lanes), centred horizontally
     * in state 3.
     */
    public static int playerX;
    public static int playerY;
    public static int level;
    /**
     * Selects the banner sprite in images[0]. 0 loads /bnrs.png and any other n loads
     * /bnrs<n>.png.
     */
    public static int imageSet;
    public static final StringBuffer[] strings = new StringBuffer[20];
    /**
     * hit is true on a frame where the waiting lane's key was pressed. hitCounted makes the level
     * and combo scoring after that hit run only once.
     */
    public static boolean hit;
    public static boolean hitCounted;
    /**
     * Counts toward the next level and steps up when it exceeds 30. Below level 6 each hit adds 4,
     * so 8 hits (32) are needed. From level 6 each hit adds 1, so 31 hits are needed.
     */
    public static int levelTimer;
    /**
     * Combo count as three decimal digits, most significant first, saturating at 999.
     */
    public static int[] comboDigits;
    /**
     * Frames left to show the combo counter. It is set to 30 from the second consecutive hit.
     */
    public static int comboTimer;
    /**
     * Frames left to show the level number after starting or reaching a level.
     */
    public static int levelIntro;
    /**
     * Ranges up to the full value 124 (31*4). It is also the pixel width of the clip used to draw
     * the energy bar fill.
     */
    public static int energy;
    /**
     * Once energy reaches 0 this runs 64 frames of death effect before gameOver.
     */
    public static int deathTimer;
    /**
     * highScoreDigits and scoreDigits hold six decimal digits each, with index 0 the
     * hundred-thousands digit and index 5 the ones digit.
     */
    public static int[] highScoreDigits;
    public static int[] scoreDigits;
    public static int score;
    /**
     * Six-character digit string of the last finished score, sent along with the upload.
     */
    public static String scoreCode;
    /**
     * red, green and blue are scratch values used while building the palette and tinting the
     * background bands.
     */
    public static int red;
    public static int green;
    public static int blue;
    //[Images]
    static Image[] images;
    static Image fontImage;
    static Image effectImage;
    /**
     * drops holds falling Mover notes and effects holds Actor animations. Both are updated and
     * pruned each game frame.
     */
    static ObjectList drops;
    static ObjectList effects;
    /**
     * Makes state 3 zero the score digits. Only the menu's New Game path without a paused game
     * sets it.
     */
    static boolean levelReset;
    public static Font font;
    /**
     * Persisted with the high score, and reloaded by loadHighScore.
     */
    static boolean soundOn = true;
    public static SoundPlayer sound;
    private static NicknameForm inputForm;
    /**
     * Character index in strings[6] where the next help page starts. drawPagedText sets it to -1
     * after the last page.
     */
    public int helpIndex;
    /**
     * Raw key codes for the soft keys. A value of 0 turns off matching for that key.
     */
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;
    private static ScoreSubmitter submitter;

    //----------------------------------------------[INITIALIZATION]-------------------------------------------------//
    public MainCanvas() throws IOException {
        // Start on the splash screen, state 0. startTime is also the reference point for the
        // splash screen's 2000 ms delay.
        fromPause = false;

        state = 0;
        needsRedraw = true;
        //[Random]
        startTime = System.currentTimeMillis();
        // Seeded with the start time, so each run gets a different drop sequence.
        random = new Random(startTime);
        graphics = null;
        thread = null;
    }

    /**
     * Reads the screen size, configures the score submitter on first use and loads the saved
     * record before starting the frame loop.
     */
    final synchronized void init() {
        screenWidth = getWidth();
        screenHeight = getHeight();


        new PngResource("/pal");


        // The submitter is static, so it is created and configured only on the first init.
        if (submitter == null) {
            submitter = new ScoreSubmitter();
            ScoreSubmitter.setClientId(1);
            ScoreSubmitter.setPassword("PASSWORD");
            ScoreSubmitter.setGameId(33);
        }

        // Must run before loadResources, whose splitScore turns highScore into the digits shown on
        // the menu.
        loadHighScore();
        startThread();
    }

    /**
     * Sets running before start so the loop in run does not exit at once. A second call while a
     * thread exists does nothing.
     */
    public final void startThread() {
        if (thread == null) {
            thread = new Thread(this);
            running = true;
            needsRedraw = true;
            thread.start();
        }
    }

    /**
     * Paces frames to about 76 ms. If a frame took 30 ms it sleeps 46 ms. If it took 74 ms or more
     * it sleeps only 2 ms. frameCount counts frames since lastSecond and resets once more than
     * 1000 ms have passed.
     */
    public final void run() {
        int sleep;
        lastSecond = System.currentTimeMillis();

        while (running) {
            frameStart = System.currentTimeMillis();
            repaint();
            // serviceRepaints blocks until paint has run, so the game logic inside paint is
            // finished before elapsed time is measured.
            serviceRepaints();

            // now is also read by the splash screen to time its 2000 ms display.
            now = System.currentTimeMillis();
            if (now - lastSecond > 1000) {
                lastSecond = System.currentTimeMillis();
                frameCount = 0;
            } else {
                frameCount++;
            }

            if ((now - frameStart) < 74) {
                sleep = 76 - (int) (now - frameStart);
            } else {
                sleep = 2;
            }

            try {
                Thread.sleep(sleep);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * All game logic runs from here. The Graphics is stored statically so the static helpers can
     * draw with it.
     */
    public final void paint(Graphics g) {
        graphics = g;

        //[Ingame Goodness]
        if (state == 4) {
            gameFrame();
            return;
        }

        drawState();
    }

    //------------------------------------------------[STATE MACHINE]------------------------------------------------//
    public final void drawState() {
        //[Splash Screen]
        if (state == 0) {
            // Splash screen: white background with a logo, drawn as if 72 by 44 pixels, centred on
            // screen. Width and height are re-read every frame.
            int centerX, centerY;
            screenWidth = getWidth();
            screenHeight = getHeight();
            centerX = screenWidth >> 1;
            centerY = screenHeight >> 1;

            graphics.setColor(255, 255, 255); //rgb-color
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0, 0, 0); //rgb-color

            try {
                graphics.drawImage(Image.createImage("/lg"), centerX - 36, centerY - 22, 0); //image, x, y, anchorpoint
            } catch (IOException ignored) {
            }

            // After 2 s since construction, load all resources once and go to the intro menu.
            if (now - startTime > 2000) {
                loadResources();
                state = 1; //main menu
            }

            return;
        }

        //[Main Menu]
        if (state == 1) {
            // Intro screen: the left soft key turns sound on and starts the tune, the right soft
            // key turns it off, and both lead to the main menu.
            int centerX;
            if (needsRedraw) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                centerX = screenWidth >> 1;
                // Clips to the 128 by 67 title banner area at the top centre. The menu code uses
                // y=67 as the banner's lower edge.
                graphics.setClip(centerX - 64, 0, 128, 67);
                graphics.drawImage(titleImage, centerX - 64, 0, 0x14);

                graphics.setClip((screenWidth >> 1) - 16, (screenHeight >> 1) - 8, 32, 32);
                graphics.drawImage(menuImage, (screenWidth >> 1) - 16, (screenHeight >> 1) - 8, 0x14);

                drawText(strings[7].toString(), -1, (screenHeight >> 1) + 20);

                drawBox(1, screenHeight - 16, screenWidth - 2, 14, false);

                // Soft-key labels are cut from fontImage by clipping a small rectangle and
                // shifting the image left by 24 or 40 pixels.
                graphics.setClip(5, screenHeight - 13, 16, 8);
                graphics.drawImage(fontImage, 5 - 24, screenHeight - 13, 0x14);
                graphics.setClip(1 + (screenWidth - 20), screenHeight - 13, 13, 8);
                graphics.drawImage(fontImage, 1 + (screenWidth - 20) - 40, screenHeight - 13, 0x14);
            }

            if (leftSoftDown) {
                soundOn = true;
                if (soundOn) {
                    sound.load("/in", (byte) 0);
                    while (!sound.isReady()) ;
                    sound.play(-1);
                }
                showMainMenu();
            }

            if (rightSoftDown) {
                soundOn = false;
                showMainMenu();
            }

            return;
        }

        //[Menu]
        if (state == 2) {
            // Main menu: keys 1 to 4 select New Game, Help, Sound toggle and Exit.
            int centerX;
            centerX = screenWidth >> 1;
            graphics.setClip(0, 0, screenWidth, screenHeight);

            //redraw if needed
            if (needsRedraw) {
                //side bars/bg
                drawSideBars();
                //image
                graphics.setClip(centerX - 64, 0, 128, 67);
                graphics.drawImage(titleImage, centerX - 64, 0, 0x14);
                //score
                int x = (screenWidth >> 1) + 24;
                int y = screenHeight - 16;
                int a = 6;
                while (--a >= 0) {
                    graphics.setClip(x, y, 12, 16);
                    graphics.drawImage(digitImage, x - (highScoreDigits[a] * 12), y, 0x14);
                    x -= 12;
                }
                centerX = screenWidth >> 1;
                needsRedraw = false;
            }

            if (timer > 0) {
                timer--;
            } else {
                timer = 400;
            }

            //top banner image
            graphics.setClip(centerX - 64, 0, 128, 67);
            graphics.drawImage(titleImage, centerX - 64, 0, 0x14);
            //menu text & cursor
            int y, x;
            // The menu block starts 32 pixels left of centre and 36 above the middle, but never
            // above y=67, so it stays below the title banner.
            x = (screenWidth >> 1) - 32;
            y = (screenHeight >> 1) - 36;
            if (y < 67) y = 67;

            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0x000000);

            // Frame around the four 12-pixel menu rows.
            graphics.drawRect(-1, y - 1, screenWidth + 2, 46);
            // The item icons are successive 8 by 8 cells in the row 16 pixels down in digitImage,
            // at horizontal offsets 8, 16, 24 and 32.
            iconOffset = 8;

            //menu items
            graphics.setClip(x, y, 8, 8);
            graphics.drawImage(digitImage, x - iconOffset, y - 16, 0x14);
            iconOffset += 8;
            drawText(strings[2].toString(), x + 8, y);
            y += 12;
            graphics.setClip(x, y, 8, 8);
            graphics.drawImage(digitImage, x - iconOffset, y - 16, 0x14);
            iconOffset += 8;
            drawText(strings[3].toString(), x + 8, y);
            y += 12;
            graphics.setClip(x, y, 8, 8);
            graphics.drawImage(digitImage, x - iconOffset, y - 16, 0x14);
            iconOffset += 8;
            if (soundOn) {
                drawText(strings[12].toString(), x + 8, y);
            } else {
                drawText(strings[13].toString(), x + 8, y);
            }
            y += 12;
            graphics.setClip(x, y, 8, 8);
            graphics.drawImage(digitImage, x - iconOffset, y - 16, 0x14);
            iconOffset += 8;
            drawText(strings[4].toString(), x + 8, y);

            //[New Game]
            if (keyDown[1] && !keyLatched[1]) {
                keyLatched[1] = true;
                imageSet = 0;
                loadBanner();
                if (!fromPause) {
                    level = 1;
                    levelReset = true;
                    state = 3;
                } else state = 4;
                needsRedraw = true;
            }
            //[Help]
            if (keyDown[2] && !keyLatched[2]) {
                keyLatched[2] = true;
                state = 6;
                needsRedraw = true;
                timer = 0;
            }
            //[Sound]
            if (keyDown[3] && !keyLatched[3]) {
                // The sound choice is written to storage at once, since saveHighScore also saves
                // soundOn.
                keyLatched[3] = true;
                soundOn = !soundOn;
                if (!soundOn) {
                    sound.stop();
                } else {
                    sound.load("/in", (byte) 0);
                    while (!sound.isReady()) ;
                    sound.play(-1);
                }
                needsRedraw = true;
                saveHighScore();
            }
            //[Exit]
            if (keyDown[4] && !keyLatched[4]) {
                // Saves the record before asking startup to quit.
                keyLatched[4] = true;
                needsRedraw = true;
                saveHighScore();
                startup.quit();
            }

            return;
        }

        //[New Game]
        if (state == 3) {
            // Runs for one paint only. It resets all per-game fields and switches to state 4, so
            // play begins on the next frame.
            releaseResources();
            System.gc();
            loadBanner();
            blinkTimer = 0;
            // Marks a game as under way, so leaving to the menu and choosing New Game resumes it.
            fromPause = true;
            state = 4;

            if (levelReset) {
                int a = 6;
                while (--a >= 0) scoreDigits[a] = 0;
            }

            levelReset = false;
            levelTimer = 0;
            hitLane = 0;
            spawnTimer = 0;
            blinkTimer = 0;
            baseSpawnInterval = 24;
            // Level 1 gives 24 - 4 = 20 frames between drops.
            spawnInterval = baseSpawnInterval - (level * 4);
            hitWindow = 0;
            hit = false;
            hitCounted = false;

            laneFrames[3] = laneFrames[2] = laneFrames[1] = laneFrames[0] = 0;
            laneOffset[3] = laneOffset[2] = laneOffset[1] = laneOffset[0] = 0;
            laneSpeed[3] = laneSpeed[2] = laneSpeed[1] = laneSpeed[0] = 0;

            comboDigits[0] = comboDigits[1] = comboDigits[2] = 0;
            comboTimer = 0;
            levelIntro = 40;
            // Full energy, which is 124 pixels of energy bar.
            energy = 31 * 4;
            deathTimer = 0;
            // Centres the 128-pixel lane strip. It sits 104 pixels above the bottom edge.
            playerX = (screenWidth >> 1) - 64;
            playerY = screenHeight - 104;
            needsRedraw = true;

            if (soundOn) {
                sound.load("/in", (byte) 0);
                while (!sound.isReady()) ;
                sound.play(-1);
            }
            return;
        }

        //[Uploading]
        if (state == 5) {
            // Upload screen: waits for the submitter to finish, then saves and returns to the
            // menu. Until then it redraws the side bars and a centred label.
            if (submitter.finished) {
                saveHighScore();
                showMainMenu();
            } else {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawSideBars();

                if (timer > 0) {
                    timer--;
                } else {
                    timer = 400;
                }

                drawText("UPLOADING", -1, 72);
            }
            return;
        }

        //[Help]
        if (state == 6) {
            // Help screen: draws one page of strings[6] from helpIndex. Fire advances to the next
            // page, and after the last page (helpIndex -1) fire resets to page 0 and returns to
            // the menu.
            if (needsRedraw) {
                int x, y;
                x = 4;
                y = (screenHeight >> 1) - 60;

                drawBox(x, y - 4, screenWidth - 8, 128, true);
                graphics.setClip(x + 4, y, 24, 24);

                helpIndex = drawPagedText(x + 8, y, 6, screenWidth - 44, 112, helpIndex);
                needsRedraw = false;
            }
            if (fireDown && !fireLatched) {
                fireLatched = true;
                if (helpIndex >= 0) {
                    needsRedraw = true;
                } else {
                    helpIndex = 0;
                    showMainMenu();
                }
            }
            return;
        }

        //[Game Over]
        if (state == 8) {
            // Game-over screen: the left soft key opens the nickname form for uploading and the
            // right soft key returns to the menu.
            int x, y;
            if (needsRedraw) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                x = screenWidth >> 1;
                graphics.setClip(x - 64, 0, 128, 67);
                graphics.drawImage(titleImage, x - 64, 0, 0x14);

                y = screenHeight - 86;
                drawBox(4, y - 4, screenWidth - 8, 64, false);
                graphics.setClip(8, y + 48, 16, 8);
                graphics.drawImage(fontImage, 8 - 24, y + 48, 0x14);
                graphics.setClip(8 + (screenWidth - 32), y + 48, 13, 8);
                graphics.drawImage(fontImage, 8 + (screenWidth - 32) - 40, y + 48, 0x14);

                // strings[5] is drawn as a single page from its start. The returned index is
                // discarded.
                drawPagedText(8 + 28, y, 5, screenWidth - 44, 52, 0);
            }

            if (leftSoftDown) {
                inputOpened = true;
                // Pre-fills the form with the stored player name. commandAction handles its OK
                // command.
                inputForm = new NicknameForm(playerName);

                inputForm.setCommandListener(this);
                startup.display.setCurrent(inputForm);
                // State 5 is entered now, so the upload screen shows once the canvas is current
                // again.
                state = 5;
            }
            if (rightSoftDown) {
                exitRequested = true;
                showMainMenu();
            }
        }
    }

    //-----------------------------------------------[BASIC GAME LOOP]-----------------------------------------------//
    public final void gameFrame() {
        // Gameplay frame: draws the background, spawns drops, checks the waiting lane's key,
        // updates combo, energy, level and score, then draws the overlay.
        if (blinkTimer > 0) {
            blinkTimer--;
        } else {
            blinkTimer = 4;
        }

        timer++;
        if (timer > 100) timer = 0;

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(255, 255, 255); //rgb-color
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // Background bands 16 pixels tall are drawn from the bottom band up. The palette index
        // starts at 80 and drops by 2 per band, floored at 0. With height 208, bands at y=208 down
        // to y=0 use indices 80 down to 54.
        int paletteIndex = 80;
        int a = (screenHeight >> 4) + 1;

        while (--a >= 0) {
            red = palette[paletteIndex * 3 + 0];
            green = palette[paletteIndex * 3 + 1];
            blue = palette[paletteIndex * 3 + 2];
            // level % 4 picks one of four mixes of the palette channels to tint each level
            // differently.
            switch (level % 4) {
                case 0:
                    graphics.setColor(blue - red, blue - green, blue);
                    break;
                case 1:
                    graphics.setColor(blue, blue, blue - red);
                    break;
                case 2:
                    graphics.setColor(red, green, blue);
                    break;
                case 3:
                    graphics.setColor(blue, red, green);
                    break;
            }
            graphics.fillRect(0, a << 4, screenWidth, 16);
            graphics.drawLine(0, (a << 4) + 18, screenWidth, (a << 5) + 18);
            paletteIndex -= 2;
            if (paletteIndex < 0) paletteIndex = 0;
        }

        // Drops spawn only while the player is alive and not in the death countdown.
        if (energy > 0 && deathTimer == 0) {
            if (spawnTimer > 0) {
                spawnTimer--;
            } else {
                // The shift pair clears the sign bit, so the remainder is 0 to 3 and b becomes
                // lane 1 to 4. A drop for lane b starts at x = playerX + (b-1)*32, at the bottom
                // edge.
                int b = (random.nextInt() << 1 >>> 1) % 4;
                b++;
                drops.add(new Mover(playerX - 32 + (b << 5), screenHeight, (byte) 0, b));
                spawnTimer = spawnInterval;
            }
        }

        // Once energy is 0, the 64-frame deathTimer runs out before gameOver. Fire is latched so a
        // held fire key does not act on the next screen.
        if (energy == 0) {
            if (deathTimer > 0) {
                deathTimer--;
            } else {
                needsRedraw = true;
                gameOver();
                fireLatched = true;
            }
        }

        // Either soft key pauses to the menu. This is skipped while inputOpened or exitRequested
        // is set by the game-over screen, and any key release clears those flags.
        if (leftSoftDown && !inputOpened) {
            showMainMenu();
        }

        if (rightSoftDown && !exitRequested) {
            showMainMenu();
        }

        // Drawing and hit handling are wrapped in a catch-all, so an exception skips the rest of
        // this block but the score and energy overlay below are still drawn.
        try {
            drawDrops();
            drawEffects();
            // Banner set 0 draws the whole 120 by 24 strip at once. Other sets draw four 32 by 24
            // lane cells that bounce independently.
            switch (imageSet) {
                case 0:
                    graphics.setClip(playerX, playerY, 120, 24);
                    graphics.drawImage(images[0], playerX, playerY, 0x14);
                    break;
                default:
                    // Bounce trace after a hit sets speed -4: offsets go -3, -5, -6, -6, -5, -3,
                    // 0, then speed and offset reset to 0 once the offset would pass 0.
                    for (int i = 4; --i >= 0;) {
                        if (laneSpeed[i] < 4) {
                            laneSpeed[i]++;
                        }
                        laneOffset[i] += laneSpeed[i];
                        if (laneOffset[i] > 0) {
                            laneOffset[i] = 0;
                            laneSpeed[i] = 0;
                        }
                        int x = playerX + (i << 5);
                        graphics.setClip(x, playerY + laneOffset[i], 32, 24);
                        // While the pressed timer runs, the image is shifted so the clip shows its
                        // second 32-pixel cell instead of the first.
                        if (laneFrames[i] > 0) {
                            laneFrames[i]--;
                            graphics.drawImage(images[0], x - 32, playerY + laneOffset[i], 0x14);
                        } else {
                            graphics.drawImage(images[0], x, playerY + laneOffset[i], 0x14);
                        }
                    }
                    break;
            }

            // In banner set 0, the waiting lane is highlighted by showing the image's second
            // 24-pixel row inside that lane's clip.
            if (hitLane > 0) {
                if (imageSet == 0) {
                    graphics.setClip(playerX - 32 + (hitLane << 5), playerY, 32, 24);
                    graphics.drawImage(images[0], playerX, playerY - 24, 0x14);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                hit = false;
                // Lane key mapping: lane 1 uses key 1, lane 2 uses key 4, lane 3 uses key 3 and
                // lane 4 uses key 6.
                if (hitWindow > 0 && !hit) {
                    switch (hitLane) {
                        case 1:
                            if (keyDown[1]) hit = true;
                            break;
                        case 2:
                            if (keyDown[4]) hit = true;
                            break;
                        case 3:
                            if (keyDown[3]) hit = true;
                            break;
                        case 4:
                            if (keyDown[6]) hit = true;
                            break;
                    }
                    if (hit) {
                        // Starts the pressed sprite for 4 frames. A bounce starts only when the
                        // lane cell is at rest.
                        laneFrames[hitLane - 1] = 4;
                        if (laneOffset[hitLane - 1] == 0) laneSpeed[hitLane - 1] = -4;
                        // Combo increments with decimal carry across three digits and saturates at
                        // 999.
                        comboDigits[2]++;
                        if (comboDigits[2] > 1) comboTimer = 30;
                        if (comboDigits[2] > 9) {
                            comboDigits[2] = 0;
                            comboDigits[1]++;
                            if (comboDigits[1] > 9) {
                                comboDigits[1] = 0;
                                comboDigits[0]++;
                                if (comboDigits[0] > 9) {
                                    comboDigits[0] = 9;
                                    comboDigits[1] = 9;
                                    comboDigits[2] = 9;
                                }
                            }
                        }
                        // Reaching a combo of 30 switches to banner set 1, and reaching 60
                        // switches to set 3. Each is reloaded only if not already active.
                        if (comboDigits[2] == 0 && comboDigits[1] == 3) {
                            if (imageSet != 1) {
                                imageSet = 1;
                                loadBanner();
                            }
                        }
                        if (comboDigits[2] == 0 && comboDigits[1] == 6) {
                            if (imageSet != 3) {
                                imageSet = 3;
                                loadBanner();
                            }
                        }
                        int x = playerX - 32 + (hitLane << 5);
                        // A hit with fewer than 3 frames left in the window shows effect 2, adds
                        // 15 points (tens +1, ones +5) and restores 2 energy. Otherwise it shows
                        // effect 1 with no points here.
                        if (hitWindow < 3) {
                            effects.add(new Actor(x, playerY - 16, (byte) 2));
                            addScore(0, 0, 0, 0, 1, 5);
                            if (energy < 31 * 4 && energy > 0) energy += 2;
                        } else effects.add(new Actor(x, playerY - 16, (byte) 1));
                        hitWindow = 0;
                        hitLane = 0;
                        hitCounted = false;
                    }
                } else {
                    // The window closed without the lane key: the combo resets, the miss effect is
                    // shown and 20 energy is lost. From full 124, six misses leave 4 and the
                    // seventh clamps to 0 and starts the 64-frame death sequence.
                    if (!hit) {
                        comboDigits[0] = 0;
                        comboDigits[1] = 0;
                        comboDigits[2] = 0;
                        // After level 5 a miss switches to banner set 2.
                        if (imageSet != 2 && level > 5) {
                            imageSet = 2;
                            loadBanner();
                        }
                        effects.add(new Actor(playerX - 32 + (hitLane << 5), playerY - 16, (byte) 3));
                        hitWindow = 0;
                        hitLane = 0;
                        hitCounted = false;
                        if (energy > 0) {
                            energy -= 20;
                            if (energy <= 0) {
                                energy = 0;
                                deathTimer = 64;
                                effects.add(new Actor((screenWidth >> 1) - 40, playerY + 24, (byte) 0));
                            }
                        }
                    }
                }
            }

            if (hitWindow > 0) hitWindow--;

            // The combo label and digits slide into place as comboTimer counts down. comboTimer>>2
            // sets the label's downward offset and the digits' extra left shift, from 7 pixels at
            // 29 to 0 at the end.
            if (comboTimer > 0 && (comboDigits[2] > 0 || comboDigits[1] > 0 || comboDigits[0] > 0)) {
                comboTimer--;
                int x = (screenWidth >> 1) + 8;
                int y = playerY + 72 + (comboTimer >> 2);
                graphics.setClip(x, y, 55, 16);
                graphics.drawImage(effectImage, x, y - 40, 0x14);
                y = playerY + 72;
                x = x - (14 + (comboTimer >> 2));
                a = 3;
                while (--a >= 0) {
                    graphics.setClip(x, y, 12, 16);
                    graphics.drawImage(digitImage, x - (comboDigits[a] * 12), y, 0x14);
                    x -= 12;
                }
            }
        } catch (Exception ignored) {
        }

        //[Actions]
        if (hit && !hitCounted) {
            // Runs once per hit: advances levelTimer toward the next level, then adds the current
            // combo to the score as hundreds, tens and ones. A combo of 015 adds 15 points.
            hitCounted = true;
            if (level < 6) levelTimer += 4;
            else levelTimer++;
            if (levelTimer > 30) {
                levelTimer = 0;
                level++;
                // Reaching level 6 switches to banner set 2.
                if (level == 6) {
                    if (imageSet != 2) {
                        imageSet = 2;
                        loadBanner();
                    }
                }
                levelIntro = 40;
                // Level 2 gives 24 - 8 = 16 frames, level 5 gives 4, and from level 6 the interval
                // stays at 4.
                if (level < 6) spawnInterval = baseSpawnInterval - (level * 4);
                else spawnInterval = 4;
            }
            addScore(0, 0, 0, comboDigits[0], comboDigits[1], comboDigits[2]);
        }

        // For 40 frames it shows the level digit with a label cut from effectImage. This is shown
        // only below level 6, so the level fits one digit.
        if (levelIntro > 0 && level < 6) {
            levelIntro--;
            int x = (screenWidth >> 1) - 32;
            int y = playerY + 48;
            graphics.setClip(x, y, 12, 16);
            graphics.drawImage(digitImage, x - (level * 12), y, 0x14);
            x -= 28;
            graphics.setClip(x, y, 31, 16);
            graphics.drawImage(effectImage, x - 55, y - 40, 0x14);
        }

        //[Draw Score]
        int x = (screenWidth >> 1) + 25;
        a = 6;
        while (--a >= 0) {
            graphics.setClip(x, 2, 12, 16);
            graphics.drawImage(digitImage, x - (scoreDigits[a] * 12), 2, 0x14);
            x -= 12;
        }

        //[Draw Energy]
        x = (screenWidth >> 1) - 64;
        int y = screenHeight - (3 + 8);
        graphics.setClip(x + 2, y + 3, energy, 5);
        graphics.drawImage(images[6], x + 2, y + 3, 0x14);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(images[5], x, y, 0x14);
    }

    //---------------------------------------------[PRIMARY FUNCTIONS]-----------------------------------------------//
    public final void stop() {
        // Stops music, empties the object lists and ends the frame loop by clearing running.
        if (soundOn) sound.stop();
        releaseResources();
        System.gc();
        running = false;
    }

    /**
     * Soft keys are matched by raw code, fire by game action, and numeric keys set keyDown. Key 5
     * also counts as fire.
     */
    protected final void keyPressed(int keyCode) {
        if (leftSoftKey != 0 && keyCode == leftSoftKey) leftSoftDown = true;
        if (rightSoftKey != 0 && keyCode == rightSoftKey) rightSoftDown = true;

        switch (getGameAction(keyCode)) {
            case FIRE:
                fireDown = true;
                break;
            default:
        }

        if (keyCode == KEY_NUM0) keyDown[0] = true;
        if (keyCode == KEY_NUM1) keyDown[1] = true;
        if (keyCode == KEY_NUM2) keyDown[2] = true;
        if (keyCode == KEY_NUM3) keyDown[3] = true;
        if (keyCode == KEY_NUM4) keyDown[4] = true;
        if (keyCode == KEY_NUM5) {
            fireDown = true;
            keyDown[5] = true;
        }
        if (keyCode == KEY_NUM6) keyDown[6] = true;
        if (keyCode == KEY_NUM7) keyDown[7] = true;
        if (keyCode == KEY_NUM8) keyDown[8] = true;
        if (keyCode == KEY_NUM9) keyDown[9] = true;
    }

    /**
     * Star in game pauses to the menu. Any release clears the soft-key flags and the game-over
     * guards. The released numeric key clears both its held and latched flags.
     */
    protected final void keyReleased(int keyCode) {
        if (keyCode == KEY_STAR && state == 4) {
            showMainMenu();
        }
        leftSoftDown = false;
        inputOpened = false;
        rightSoftDown = false;
        exitRequested = false;

        switch (getGameAction(keyCode)) {
            case FIRE:
                fireDown = false;
                fireLatched = false;
                break;
            default:
        }

        if (keyCode == KEY_NUM0) {
            keyDown[0] = false;
            keyLatched[0] = false;
        }
        if (keyCode == KEY_NUM1) {
            keyDown[1] = false;
            keyLatched[1] = false;
        }
        if (keyCode == KEY_NUM2) {
            keyDown[2] = false;
            keyLatched[2] = false;
        }
        if (keyCode == KEY_NUM3) {
            keyDown[3] = false;
            keyLatched[3] = false;
        }
        if (keyCode == KEY_NUM4) {
            keyDown[4] = false;
            keyLatched[4] = false;
        }
        if (keyCode == KEY_NUM5) {
            fireDown = false;
            fireLatched = false;
            keyDown[5] = false;
            keyLatched[5] = false;
        }
        if (keyCode == KEY_NUM6) {
            keyDown[6] = false;
            keyLatched[6] = false;
        }
        if (keyCode == KEY_NUM7) {
            keyDown[7] = false;
            keyLatched[7] = false;
        }
        if (keyCode == KEY_NUM8) {
            keyDown[8] = false;
            keyLatched[8] = false;
        }
        if (keyCode == KEY_NUM9) {
            keyDown[9] = false;
            keyLatched[9] = false;
        }
    }

    //----------------------------------------------[DEVICE-RELATED]-------------------------------------------------//
    protected final void hideNotify() {
    }

    protected final void showNotify() {
    }

    /**
     * In game it stops music and opens the menu. A held fire key is latched so it must be released
     * before it acts again.
     */
    public final void pause() {
        needsRedraw = true;
        if (state == 4) {
            if (soundOn) sound.stop();
            showMainMenu();
            if (fireDown) fireLatched = true;
        }
    }

    /**
     * Empties both object lists so a new game starts with no drops or effects.
     */
    public static final void releaseResources() {
        effects.clear();
        drops.clear();
        System.gc();
    }

    //OPTIMIZED FUNCTIONS
    //[Draws text with font image map]
    public static final void drawText(String text, int x, int y) {
        char b;
        int a, textLength;
        textLength = text.length();
        if (x == -1) x = (screenWidth >> 1) + (((textLength - 1) << 2)) - 4;
        else x += textLength << 3;

        //Draw text with image font, right to left
        a = textLength;
        while (--a >= 0) {
            b = text.charAt(a);
            if (b == '\n' || b == ' ') {
            } else {
                //font image is a grid of 16 glyphs per row
                if (b > 64) b -= 33;
                else b -= 32;
                graphics.setClip(x, y, 8, 8);
                graphics.drawImage(fontImage, x - ((b & 15) << 3), y - ((b >> 4) << 3), 0x14);
            }
            x -= 8;
        }
    }

    /**
     * Replaces only images[0]. If the load throws IOException, the previous banner stays in place.
     */
    public static final void loadBanner() {
        System.gc();
        try {
            if (imageSet == 0) {
                images[0] = Image.createImage("/bnrs.png");
            } else {
                images[0] = Image.createImage("/bnrs" + imageSet + ".png");
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Reads the int, UTF and boolean fields in the same order saveHighScore writes them. When load
     * fails, defaults are written so a record exists for later saves.
     */
    public static final void loadHighScore() {
        Storage file = new Storage("SMSGen");
        try {
            if (file.load()) {
                highScore = file.input.readInt();
                playerName = file.input.readUTF();
                soundOn = file.input.readBoolean();
            } else {
                highScore = 0;
                playerName = "";
                file.output.writeInt(highScore);
                file.output.writeUTF(playerName);
                file.output.writeBoolean(soundOn);
                file.save();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes the whole record each time: high score, player name and sound setting.
     */
    public static final void saveHighScore() {
        Storage file = new Storage("SMSGen");
        try {
            file.output.writeInt(highScore);
            file.output.writeUTF(playerName);
            file.output.writeBoolean(soundOn);
            file.save();
        } catch (Exception ignored) {
        }
    }

    //GAME OVER!
    public final void gameOver() {
        fromPause = false;
        updateScore();
        if (score > highScore) {
            highScore = score;
            splitScore();
            saveHighScore();
        }
        needsRedraw = true;
        state = 8;
    }

    //-----------------------------------------------[WHAT SHOWS & WHEN]-----------------------------------------------//
    public final void loadResources() {
        images = new Image[12];

        try {
            titleImage = Image.createImage("/tit.png");
            digitImage = Image.createImage("/nrs.png");
            menuImage = Image.createImage("/mnu.png");
            fontImage = Image.createImage("/ft.png");
            effectImage = Image.createImage("/fx.png");

            images[0] = Image.createImage("/bnrs.png");
            images[1] = Image.createImage("/nr1.png");
            images[2] = Image.createImage("/nr2.png");
            images[3] = Image.createImage("/nr3.png");
            images[4] = Image.createImage("/nr4.png");
            images[5] = Image.createImage("/nrg.png");
            images[6] = Image.createImage("/nrgb.png");
            images[8] = Image.createImage("/nr5.png");
        } catch (IOException ignored) {
        }

        laneFrames = new int[4];
        laneSpeed = new int[4];
        laneOffset = new int[4];

        int a;
        palette = new int[364];
        red = 100;
        green = 220;
        blue = 255;
        // Palette entry 100 is (100, 220, 255), and each lower entry is 3 darker per channel,
        // floored at 0. Entry 90 is (70, 190, 225). Entry 0 is never written and stays black.
        for (a = 100; a > 0; a--) {
            palette[a * 3 + 0] = red;
            palette[a * 3 + 1] = green;
            palette[a * 3 + 2] = blue;
            if (blue > 3) blue -= 3;
            else blue = 0;
            if (green > 3) green -= 3;
            else green = 0;
            if (red > 3) red -= 3;
            else red = 0;
        }

        keyDown = new boolean[10];
        keyLatched = new boolean[10];
        a = 9;
        while (a >= 0) {
            keyDown[a] = false;
            keyLatched[a] = false;
            a--;
        }

        // The digit arrays must exist before splitScore fills highScoreDigits from the loaded
        // highScore.
        highScoreDigits = new int[6];
        scoreDigits = new int[6];
        comboDigits = new int[3];

        splitScore();

        sound = new SoundPlayer();
        drops = new ObjectList();
        effects = new ObjectList();
        font = Font.getDefaultFont();

        // Each call reopens /loc and scans it from the start to pick out entry a.
        for (a = 1; a < 14; a++) {
            strings[a] = new StringBuffer(readText("/loc", a));
        }
    }


    /**
     * Returns to the main menu and forces a full redraw on the next paint.
     */
    public static final void showMainMenu() {
        System.gc();
        timer = 300;
        transition = 1;
        state = 2;
        System.gc();
        needsRedraw = true;
    }

    //-----------------------------------------------[THE REMAINING ACTORS]-----------------------------------------------//
    public static final void drawDrops() {
        int a = drops.size;
        Mover m;
        while (--a >= 0) {
            if ((m = (Mover) drops.get(a)) != null) {
                m.tick();
                int x = m.x;
                int y = m.y;
                if (m.finished) {
                    drops.removeAt(a);
                    continue;
                }
                if (y >= -24 && y < screenHeight) {
                    graphics.setClip(x, y, m.width, m.height);
                    // The drop's frame is chosen by shifting its image by frameX and frameY inside
                    // a width by height clip.
                    graphics.drawImage(images[m.imageIndex], x - m.frameX, y - m.frameY, 0x14);
                }
            }
        }
    }

    /**
     * Effects update the same way as drops, but always draw from effectImage.
     */
    public static final void drawEffects() {
        int a = effects.size;
        Actor actor;
        while (--a >= 0) {
            if ((actor = (Actor) effects.get(a)) != null) {
                actor.update();
                if (actor.finished) {
                    effects.removeAt(a);
                    continue;
                }
                int x = actor.x;
                int y = actor.y;
                if (y >= -24 && y < screenHeight) {
                    graphics.setClip(x, y, actor.width, actor.height);
                    graphics.drawImage(effectImage, x - actor.frameX, y - actor.frameY, 0x14);
                }
            }
        }
    }

    //-------------------------------------------------------[SCORING]-------------------------------------------------------//
    public static final void updateScore() {
        score = scoreDigits[5] + scoreDigits[4] * 10 + scoreDigits[3] * 100 + scoreDigits[2] * 1000 + scoreDigits[1] * 10000 + scoreDigits[0] * 100000;
        scoreCode = Integer.toString(scoreDigits[0]) + Integer.toString(scoreDigits[1]) + Integer.toString(scoreDigits[2]) + Integer.toString(scoreDigits[3]) + Integer.toString(scoreDigits[4]) + Integer.toString(scoreDigits[5]);
    }

    /**
     * Arguments c to h add to digits 0 to 5, hundred-thousands down to ones, and carries are
     * settled from the ones digit upward. Adding 15 to 098 gives ones 13 (3, carry 1) and tens 11
     * (1, carry 1), which is 113.
     */
    public static final void addScore(int c, int d, int e, int f, int g, int h) {
        int a = scoreDigits[2];
        int b = scoreDigits[1];
        scoreDigits[5] += h;
        scoreDigits[4] += g;
        scoreDigits[3] += f;
        scoreDigits[2] += e;
        scoreDigits[1] += d;
        scoreDigits[0] += c;
        int i = 6;
        while (--i >= 0) {
            while (scoreDigits[i] > 9) {
                scoreDigits[i] -= 10;
                scoreDigits[i - 1]++;
            }
        }
        // When the thousands digit rises, banner set 4 is shown unless set 4 or 5 is active. When
        // the ten-thousands digit rises, set 5 is shown.
        if (scoreDigits[2] > a) {
            if (imageSet != 4 && imageSet != 5) {
                imageSet = 4;
                loadBanner();
            }
        }
        if (scoreDigits[1] > b) {
            if (imageSet != 5) {
                imageSet = 5;
                loadBanner();
            }
        }

        //[Unlock 1-UP]
        if (scoreDigits[1] >= 2) {
            if (b < 2) {
                energy = 31 * 4;
                effects.add(new Actor((screenWidth >> 1) - 40, playerY + 32, (byte) 6));
            }
        }
    }

    //COMMAND ACTION
    public final void commandAction(Command command, Displayable disp) {
        if (command == NicknameForm.okCommand) {
            startup.display.setCurrent(this);
            playerName = NicknameForm.nicknameField.getString();
            inputForm = null;
            ScoreSubmitter.submitScore(playerName, highScore, scoreCode);
            submitter.restart();
            state = 5;
        }
    }

    //Optimized paging code for easy type-setting
    public static final int drawPagedText(int x, int y, int str, int maxWidth, int h, int index) {
        char[] word = new char[16];
        int wordStart, last, penX, wordEnd;

        graphics.setColor(0x000000);
        graphics.setClip(0, 0, screenWidth, screenHeight);

        int limitY = y + 4;
        penX = x;  //current pen x
        last = strings[str].length() - 1;
        boolean overflow = false;
        wordStart = wordEnd = index;

        while (!overflow) {
            while (wordEnd < last && strings[str].charAt(wordEnd) != ' ') wordEnd++;
            // Includes the trailing space, or the final character, so measured widths carry the
            // word spacing.
            if (wordEnd <= last)wordEnd++;
            strings[str].getChars(wordStart, wordEnd, word, 0);
            if ((penX + font.charsWidth(word, 0, wordEnd - wordStart)) > (x + maxWidth)) {
                y += font.getHeight();
                penX = x;
            }
            if (y + font.getHeight() <= (limitY + h)) {
                graphics.drawChars(word, 0, wordEnd - wordStart, penX, y, 0x14);
                penX += font.charsWidth(word, 0, wordEnd - wordStart);
            } else {
                // On overflow the returned index is one before the word that did not fit, normally
                // the space ending the last word drawn.
                wordEnd = wordStart - 1;
                overflow = true;
            }
            if ((y + font.getHeight()) > (limitY + h) || wordEnd >= last) overflow = true;
            wordStart = wordEnd;
        }
        if (wordEnd >= last) return -1;
        return wordEnd;
    }

    public static final void drawSideBars() {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, (screenWidth - 128) >> 1, screenHeight);
        graphics.fillRect(screenWidth - ((screenWidth - 128) >> 1), 0, (screenWidth - 128) >> 1, screenHeight);
        graphics.setColor(0xffffff);
        graphics.drawLine(((screenWidth - 128) >> 1) - 2, 0, ((screenWidth - 128) >> 1) - 2, screenHeight);
        graphics.drawLine(screenWidth - ((screenWidth - 128) >> 1) + 2, 0, screenWidth - ((screenWidth - 128) >> 1) + 2, screenHeight);
        graphics.setColor(0xffffff);
        graphics.fillRect((screenWidth >> 1) - 64, 0, 128, screenHeight);
    }

    /**
     * White box with a double grey outline. showTicks adds the top-left 8 by 8 cell of fontImage
     * at the bottom centre.
     */
    public static final void drawBox(int x, int y, int w, int h, boolean showTicks) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(0x5e6666);
        graphics.drawRect(x, y, w, h);
        graphics.drawRect(x + 2, y + 2, w - 4, h - 4);
        if (showTicks) {
            graphics.setClip(x + (w >> 1) - 4, y + h - 10, 8, 8);
            graphics.drawImage(fontImage, x + (w >> 1) - 4, y + h - 10, 0x14);
        }
    }

    /**
     * 4075 gives digits 4, 0, 7, 5 at indices 2 to 5. Higher digits are written only while the
     * remaining quotient is nonzero.
     */
    public static final void splitScore() {
        int a, b;
        a = highScore;
        highScoreDigits[5] = a % 10;
        b = a / 10;
        if (b != 0) highScoreDigits[4] = b % 10;
        a = b / 10;
        if (a != 0) highScoreDigits[3] = a % 10;
        b = a / 10;
        if (b != 0) highScoreDigits[2] = b % 10;
        a = b / 10;
        if (a != 0) highScoreDigits[1] = a % 10;
        b = a / 10;
        if (b != 0) highScoreDigits[0] = b % 10;
    }

    //File->Text Function
    public final String readText(String setFile, int startLine) { //startLine==1 is the first line
        // Returns entry startLine, counting from 1, where entries are separated by newline or '|'.
        // Carriage returns and NULs are dropped. For "A|B\nC" with startLine 2, reading stops at
        // the newline after "B" and returns "B".
        int e, f;
        InputStream i = null;
        InputStreamReader r = null;
        StringBuffer text = null;
        boolean copyMessage = false;
        boolean endMessage = false;
        e = 1;
        try {
            if ((i = getClass().getResourceAsStream(setFile)) == null) throw new Exception("File Does Not Exist");
            // Tries several spellings of the UTF-8 encoding name. If every one is rejected it uses
            // the default encoding.
            try {
                r = new InputStreamReader(i, "UTF8");
            } catch (Exception x1) {
                try {
                    r = new InputStreamReader(i, "UTF-8");
                } catch (Exception x2) {
                    try {
                        r = new InputStreamReader(i, "utf-8");
                    } catch (Exception x3) {
                        try {
                            r = new InputStreamReader(i, "utf8");
                        } catch (Exception x4) {
                            r = new InputStreamReader(i);
                        }
                    }
                }
            }
            text = new StringBuffer();
            startLine--;
            if (startLine == 0) copyMessage = true;
            // Stops at end of stream or at the first separator after copying has begun.
            while (((f = r.read()) > -1) && !endMessage) {
                if (f == '\n' || f == '|') {
                    if (copyMessage) {
                        endMessage = true;
                    } else {
                        if (e == startLine) copyMessage = true;
                    }
                    e++;
                } else {
                    if (copyMessage) {
                        if (f != '\n' && f != '|' && f != '\r' && f != '\0') {
                            text.append((char) f);
                        }
                    }
                }
            }

            r.close();
        } catch (Exception x) {
            System.out.println(x);
        }
        return text.toString();
    }
}
