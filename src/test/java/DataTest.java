import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The shipped resources, loaded the way GameCanvas.init and Game load them. */
public class DataTest {

    private static String line(int i) {
        int at = GameCanvas.lineIndex[i];
        // Each lineIndex entry keeps the line's start in textChars in its low 16 bits and its
        // length above them.
        return new String(GameCanvas.textChars, at & 0xFFFF, at >> 16);
    }

    private static void assertAnimation(byte[] data, int index) {
        // Records start after byte 0 and 2 * data[0] more bytes, and take 4 bytes each: data[0] =
        // 3 with index 2 gives 1 + 6 + 8 = 15.
        int record = 1 + 2 * data[0] + 4 * index;
        assertTrue("animation " + index, index >= 0 && record < data.length && data[record + 1] > 0);
    }

    @Test
    public void everyTableAJobReadsIsThereAndNamesRealAnimations() {
        Phone.start();
        // GameCanvas.init: the colour table, the font, the global text and Game.loadData.
        assertTrue(Device.colors.length >= 10);
        assertEquals(8, GameUi.getGlyphHeight(0));
        assertEquals("NEW GAME", line(0));
        assertEquals("LEAVE", line(2));
        assertEquals(0, Game.entityDefs.length % 13);
        assertTrue(Game.entityDefs[2] > Game.entityDefs[3] && Game.entityDefs[3] > 0);

        // Each map has floor, an exit, an arrival, a one-shot marker and spawns.
        for (int map = 0; map < 2; map++) {
            GameUi.clearLayers();
            while (GameUi.loadLayer(14 + map, 0, -1)) {
            }
            int kinds = 0;
            for (int i = 0; i < GameUi.entryCount; i++) {
                int w = GameUi.entries[i * 5] & 0xF000;
                // Top nibble 0, 4, 5 and B set bits 1, 2, 4 and 8, and E or F sets 16; 31 needs
                // all five.
                kinds |= w == 0 ? 1 : w == 0x4000 ? 2 : w == 0x5000 ? 4 : w == 0xB000 ? 8 : (w & 0xE000) == 0xE000 ? 16 : 0;
            }
            assertEquals("map " + map, 31, kinds);
        }
        GameUi.clearLayers();

        // The rows of animTable that the hero, the monster, the items and the effects play.
        Phone.newGame();
        byte[] hero = (byte[]) GameUi.getCached(Game.spriteSlots[0]);
        byte[] monsters = (byte[]) GameUi.getCached(Game.spriteSlots[4]);
        int[] heroRows = {29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 44, 45, 49, 169, 170, 171, 179, 181, 281, 297};
        for (int i = 0; i < heroRows.length; i++) {
            assertAnimation(hero, Game.animTable[heroRows[i]]);
        }
        assertAnimation(hero, 101);
        int base = Game.entityDefs[1] + 9;
        int[] slots = {0, 1, 2, 5, 7};
        for (int i = 0; i < slots.length; i++) {
            assertAnimation(monsters, Game.animTable[base + slots[i]]);
        }
        for (int type = 0; type <= 10; type++) {
            assertAnimation(monsters, Game.animTable[Game.itemTable[type * 5 + 1] + 9]);
        }
        // Here field 4 of item type 3 is itself an animation index, not a row of animTable.
        assertAnimation(monsters, Game.itemTable[3 * 5 + 4]);
    }
}
