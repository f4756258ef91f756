import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/** Map events: texts, exits, a new hero, game over. */
public class EventTest {

    private static int fire;

    @BeforeClass
    public static void phone() {
        Phone.start();
        fire = Phone.code(Canvas.FIRE);
    }

    private static boolean dialog(int textId) {
        // Open means a state in 30..34 with savedChars set; pageThrough waits on savedChars alone.
        return GameUi.textId == textId && GameUi.state >= 30 && GameUi.state < 35 && GameUi.savedChars != null;
    }

    /** Fire until the dialog has closed; returns the number of presses. */
    private static int pageThrough() {
        int presses = 0;
        // Three frames run before each check, and the 20-press cap ends a box that never closes.
        for (Phone.frames(3); GameUi.savedChars != null && presses < 20; Phone.frames(3)) {
            Phone.tap(fire);
            presses++;
        }
        return presses;
    }

    /** Walks through the exit of the map the hero is on; returns when the other map is loaded. */
    private static void takeExit(int x, int y, int key) {
        int map = Game.saveState[27];
        Phone.place(x, y);
        Phone.press(key);
        // saveState[27] is the current map; the key stays down until it changes or 20 frames pass.
        for (int i = 0; i < 20 && Game.saveState[27] == map; i++) {
            Phone.frame();
        }
        // The key is released only after the switch, then one frame runs with it up.
        Phone.release(key);
        Phone.frame();
    }

    @Test
    public void aMarkerShowsItsTextOnceAndALockedDoorSaysWhatIsMissing() {
        Phone.newGame();
        Phone.place(112, 224);
        Phone.frames(2);
        assertTrue(dialog(206));
        // Two pages: fire shows the rest of a page or turns it, and closes the box after the last.
        assertEquals(2, GameUi.pageCount);
        assertTrue(pageThrough() >= 2);
        assertFalse(dialog(206));
        // Stepping off the marker and back on must not bring its text back.
        Phone.place(60, 224);
        Phone.place(112, 224);
        Phone.frames(5);
        assertFalse(dialog(206));

        takeExit(300, 120, Phone.code(Canvas.RIGHT));
        Phone.place(121, 56);
        Phone.hold(Phone.code(Canvas.LEFT), 2);
        Phone.tap(fire);
        Phone.frames(3);
        assertTrue(dialog(244));
        pageThrough();
        // Unlike the marker, the locked door answers every fire with the same text.
        Phone.tap(fire);
        Phone.frames(3);
        assertTrue(dialog(244));
    }

    @Test
    public void anExitLeadsToTheMatchingEntryFacingTheWayTheHeroLeftAndBack() {
        Phone.newGame();
        takeExit(300, 124, Phone.code(Canvas.RIGHT));
        assertEquals(1, Game.saveState[27]);
        // Facing is 1 after leaving to the right and 3 after leaving to the left.
        assertEquals(1, Game.player.facing);
        // The arrival spans x 32..48 and y 80..112; the hero left a quarter from the exit's bottom.
        assertTrue(Math.abs((Game.player.mapX >> 8) - 40) <= 6);
        assertTrue(Math.abs((Game.player.mapY >> 8) - 106) <= 4);

        takeExit(20, 90, Phone.code(Canvas.LEFT));
        assertEquals(0, Game.saveState[27]);
        assertEquals(3, Game.player.facing);
        assertTrue(Math.abs((Game.player.mapX >> 8) - 280) <= 6);
    }

    @Test
    public void theSecondHerosTokenOpensThePanelAndThenTheHeroesSwap() {
        Phone.newGame();
        takeExit(300, 120, Phone.code(Canvas.RIGHT));
        Phone.place(56, 46);
        Phone.frames(3);
        assertEquals(11, Game.gameState);
        assertEquals(1, Game.panelScroll);
        Phone.frames(5);
        Phone.tap(fire);
        Phone.frame();
        assertEquals(0, Game.gameState);
        assertEquals(3, Game.saveState[0]);
        int attack = Game.player.attackValue;
        // Pound swaps the heroes: saveState[15] flips between 0 and 1, and the stats change with
        // it.
        Phone.tap(Canvas.KEY_POUND);
        Phone.frames(8);
        assertEquals(1, Game.saveState[15]);
        assertTrue(Game.player.attackValue != attack);
        Phone.tap(Canvas.KEY_POUND);
        Phone.frames(8);
        assertEquals(0, Game.saveState[15]);
    }

    @Test
    public void atZeroHpTheHeroFallsGameOverShowsAndAKeyGoesBackToTheMenu() {
        Phone.newGame();
        // Hp is the 16-bit value at byte 2 of saveState; 1 lets a single blow end it.
        GameUi.writeInt16(Game.saveState, 2, (short) 1);
        Monster m = Phone.actor(1, 0);
        Phone.place((m.mapX >> 8) - 16, m.mapY >> 8);
        int lastFrame = 0;
        for (int i = 0; i < 400 && !dialog(245); i++) {
            Phone.frame();
            // State 4 is the fall; its highest frame is kept.
            if (Game.player.state == 4) {
                lastFrame = Math.max(lastFrame, Game.player.frameIndex);
            }
        }
        assertEquals(0, Phone.hp());
        assertTrue(dialog(245));
        // The fall plays out: the death animation reaches its last frame.
        assertEquals(1, lastFrame);
        pageThrough();
        Phone.frames(2);
        assertTrue(GameCanvas.stage < 12);
    }
}
