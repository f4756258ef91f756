import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test helper: starts MainApp on MicroEmulator's phone with no display (as org.microemu.app.Headless
 * does, on the system class loader so the test sees the game's statics), then holds the game's
 * own thread and runs the frames itself, each as one pass of GameCanvas.run.
 */
public class Phone {
    private static Image screen;

    public static void start() {
        // The emulator starts once per JVM; later calls only wait, hold the thread and make a new
        // screen.
        if (GameCanvas.instance == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "MainApp"});
        }
        // startApp, which resumes the thread through showNotify, comes after the constructor.
        while (GameCanvas.display == null) {
            sleep(10);
        }
        sleep(100);
        hold();
        // Frames paint into this image, which pixel reads back.
        screen = Image.createImage(GameUi.displayWidth, GameUi.displayHeight);
        GameCanvas.requestRedraw(true);
    }

    /** The game's thread only sleeps while paused; the test runs the frames. */
    public static void hold() {
        GameCanvas.paused = true;
        // The wait lets the thread finish any frame it began before the test runs its own.
        sleep(200);
    }

    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    public static void frame() {
        // Bit 1 of stateFlags is set only while a frame runs.
        GameCanvas.stateFlags |= 1;
        // A pending stage change takes the whole frame: no update and no paint.
        if ((GameCanvas.stateFlags & 2) != 0) {
            GameCanvas.stateFlags &= ~2;
            GameCanvas.setStage(GameCanvas.nextStage);
        } else {
            int pause = GameCanvas.checkPause();
            boolean done = false;
            // checkPause 1 skips the update; 2 updates and then clears 0x40000.
            if (pause != 1) {
                done = GameCanvas.stage < 12 ? Game.updateMenu() : Game.updateGame();
                if (pause == 2) {
                    GameCanvas.stateFlags &= ~0x40000;
                }
            }
            GameUi.frameTick++;
            // An update that returns true skips this frame's paint.
            if (!done) {
                Graphics g = screen.getGraphics();
                g.setClip(0, 0, GameUi.displayWidth, GameUi.displayHeight);
                if (GameCanvas.stage < 12) {
                    Game.paintMenu(g);
                } else {
                    Game.paintGame(g);
                }
            }
        }
        GameCanvas.stateFlags &= ~1;
    }

    /** The key code of a game action (Canvas.UP, FIRE, ...) on this phone. */
    public static int code(int gameAction) {
        return GameCanvas.instance.getKeyCode(gameAction);
    }

    public static void press(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        GameCanvas.instance.keyReleased(keyCode);
    }

    /** Presses a key, runs a frame, releases it. */
    public static void tap(int keyCode) {
        press(keyCode);
        // Released after the frame so the frame sees the key down.
        frame();
        release(keyCode);
    }

    /** Holds a key for n frames. */
    public static void hold(int keyCode, int n) {
        press(keyCode);
        frames(n);
        release(keyCode);
    }

    /** Back to the menu, with its first choice under the cursor, as the game over screen does. */
    public static void toMenu() {
        if (GameCanvas.stage >= 12) {
            // Flag 2 switches the stage on the first frame, so the second runs the menu.
            GameCanvas.nextStage = 9;
            GameCanvas.stateFlags |= 2;
        }
        frames(2);
    }

    /** From the menu into a new game on map 0. */
    public static void newGame() {
        toMenu();
        tap(code(Canvas.FIRE));
        frames(2);
    }

    /** Puts the hero at pixel x, y of the map. */
    public static void place(int x, int y) {
        // Map positions are 8.8 fixed point: pixel 3 is 768.
        Game.player.mapX = x << 8;
        Game.player.mapY = y << 8;
        frame();
    }

    /** Stands the hero on an item so that he picks it up. */
    public static void pickUp(Monster item) {
        place(item.mapX >> 8, (item.mapY >> 8) + 4);
        frames(3);
    }

    /** The first active actor of this kind and type, or null. */
    public static Monster actor(int kind, int type) {
        // Slot 0 is the hero; bit 0x10 marks an actor in use.
        for (int k = 1; k < 13; k++) {
            Monster m = (Monster) Game.actors[k];
            if ((m.renderFlags & 0x10) != 0 && m.kind == kind && m.typeId == type) {
                return m;
            }
        }
        return null;
    }

    public static int hp() {
        return GameUi.readUInt16(Game.saveState, 2);
    }

    public static int pixel(int x, int y) {
        int[] px = new int[1];
        screen.getRGB(px, 0, 1, x, y, 1, 1);
        // Alpha is dropped so results compare with 0xRRGGBB colours.
        return px[0] & 0xFFFFFF;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
