import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/** Pausing the MIDlet, leaving it and continuing where it was left. */
public class SaveTest {

    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    /** Leaves as the phone does (destroyApp), then starts the MIDlet again. */
    private static void restart() {
        GameCanvas.midlet.destroyApp(true);
        MainApp again = new MainApp();
        again.startApp();
        Phone.start();
    }

    /** From the menu, CONTINUE: the second of three choices. */
    private static void continueGame() {
        Phone.toMenu();
        Phone.tap(Phone.code(Canvas.DOWN));
        Phone.tap(Phone.code(Canvas.FIRE));
        Phone.frames(2);
    }

    @Test
    public void leavingAfterTheHeroHasDiedKeepsTheGameSavedBefore() {
        Phone.newGame();
        Phone.pickUp(Phone.actor(3, 2));
        restart();
        continueGame();
        // The copy is taken before the hit-point change, so the check below shows that dying never
        // rewrites the save.
        byte[] saved = (byte[]) Game.saveState.clone();
        // One hit point left, so the first blow from the monster kills the hero within the frame
        // limit.
        GameUi.writeInt16(Game.saveState, 2, (short) 1);
        Monster m = Phone.actor(1, 0);
        // mapX and mapY have 8 fraction bits, so this stands 16 map units left of the monster.
        Phone.place((m.mapX >> 8) - 16, m.mapY >> 8);
        // The 400-frame cap ends the loop even if state 9 is never reached; the hit-point check
        // then fails.
        for (int i = 0; i < 400 && Game.gameState != 9; i++) {
            Phone.frame();
        }
        assertEquals(0, Phone.hp());
        restart();
        continueGame();
        assertArrayEquals(saved, Game.saveState);
    }

    @Test(timeout = 20000)
    public void leavingWhileHiddenInAFrameNotYetPaintedStillSaves() {
        Phone.newGame();
        Phone.pickUp(Phone.actor(3, 2));
        // The game's thread has begun a frame (bit 1) and the phone hides the canvas before paint.
        GameCanvas.stateFlags |= 1;
        GameCanvas.midlet.pauseApp();
        restart();
        continueGame();
        // A 1 here shows that pausing mid-frame still wrote the save made after the pickup.
        assertEquals(1, Game.saveState[47]);
    }

    @Test
    public void pausingStopsThePlayAndAKeyAfterShowingItGoesOn() {
        Phone.newGame();
        int right = Phone.code(Canvas.RIGHT);
        Phone.press(right);
        Phone.frames(2);
        int x = Game.player.mapX;
        GameCanvas.midlet.pauseApp();
        Phone.frames(5);
        assertEquals(x, Game.player.mapX);
        GameCanvas.midlet.startApp();
        Phone.hold();
        Phone.frames(5);
        assertEquals(x, Game.player.mapX);
        // The first key only ends the pause; play then goes on from the same place.
        Phone.tap(right);
        assertEquals(x, Game.player.mapX);
        Phone.hold(right, 3);
        assertTrue(Game.player.mapX > x);
    }

    @Test
    public void leavingDuringPlayAndContinuingKeepsMapLevelHpCountsAndTakenThings() {
        Phone.newGame();
        Phone.pickUp(Phone.actor(3, 2));
        Game.player.gainExperience(Game.experienceToLevelUp(1));
        Phone.frames(40);
        GameUi.writeInt16(Game.saveState, 2, (short) 17);
        Phone.place(300, 120);
        Phone.hold(Phone.code(Canvas.RIGHT), 4);
        Phone.frames(2);
        byte[] saved = (byte[]) Game.saveState.clone();
        // One level from experienceToLevelUp(1) makes level 2, matching saved[1] and
        // maxHpForLevel(2).
        assertEquals(1, saved[27]);
        assertEquals(2, saved[1]);

        restart();
        // The menu now offers NEW GAME, CONTINUE and LEAVE.
        continueGame();
        assertEquals(12, GameCanvas.stage);
        assertArrayEquals(saved, Game.saveState);
        assertEquals(17, Phone.hp());
        assertEquals(Game.maxHpForLevel(2), Game.player.maxHp);

        // Leaving from the menu keeps the saved game.
        Phone.toMenu();
        restart();
        continueGame();
        assertArrayEquals(saved, Game.saveState);
        Phone.place(56, 206);
        Phone.frames(2);
        // The taken thing stays gone after continuing rather than coming back.
        assertEquals(null, Phone.actor(3, 2));
    }
}
