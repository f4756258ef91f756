/*
 * Drives the first screen through Phone and reads the cursor from the drawn pixels. Each test
 * starts from Phone.toMenu, so the first choice is under the cursor. Up and down must wrap between
 * the two choices, fire must start a level 1 game on map 0 with full hp, and leave must raise the
 * shutdown bits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/** The first screen: the cursor, a new game, and leaving. */
public class MenuTest {

    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    /** The row under the cursor: the cursor bar is drawn from x 16, rows 16 apart from y 90. */
    private static int cursorRow(int rows) {
        int found = -1;
        for (int r = 0; r < rows; r++) {
            // The rows are centred, so each row past two lifts the top by 8. With 2 rows, r 0
            // samples y 91 and r 1 samples y 107.
            if (Phone.pixel(17, 91 + 16 * r - 8 * (rows - 2)) == Device.colors[1]) {
                // Only one row may carry the cursor colour; a second match fails here.
                assertEquals(-1, found);
                found = r;
            }
        }
        return found;
    }

    @Test
    public void theCursorMovesOverEveryChoiceAndFireStartsANewGame() {
        Phone.toMenu();
        // No saved game yet: NEW GAME and LEAVE.
        assertEquals(0, cursorRow(2));
        Phone.tap(Phone.code(Canvas.DOWN));
        assertEquals(1, cursorRow(2));
        Phone.tap(Phone.code(Canvas.DOWN));
        assertEquals(0, cursorRow(2));
        Phone.tap(Phone.code(Canvas.UP));
        assertEquals(1, cursorRow(2));
        Phone.tap(Phone.code(Canvas.UP));
        assertEquals(0, cursorRow(2));

        Phone.tap(Phone.code(Canvas.FIRE));
        Phone.frames(2);
        assertEquals(12, GameCanvas.stage);
        assertEquals(1, Game.saveState[1]);
        assertEquals(0, Game.saveState[27]);
        assertEquals(Game.maxHpForLevel(1), Phone.hp());
        assertEquals(Game.player, Game.actors[0]);
    }

    @Test
    public void leaveAsksTheLoopForItsShutdown() {
        Phone.toMenu();
        // From row 0, up wraps to row 1, LEAVE.
        Phone.tap(Phone.code(Canvas.UP));
        Phone.press(Canvas.KEY_NUM5);
        Phone.release(Canvas.KEY_NUM5);
        assertEquals(0x102, GameCanvas.stateFlags & 0x102);
        // Clearing the bits keeps the shutdown request from reaching the tests that run after this
        // one.
        GameCanvas.stateFlags &= ~0x102;
        assertTrue(GameCanvas.stage < 12);
    }
}
