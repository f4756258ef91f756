import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class DebugTest {
    static void st(String l) {
        Hero h = Game.player;
        StringBuilder sb = new StringBuilder(l + " hero=" + (h.collideOffsetX >> 8) + "," + (h.collideOffsetY >> 8) + " a=" + h.alpha + " as=" + h.animState
            + " rf=" + Integer.toHexString(h.renderFlags) + " hp=" + GameUi.readUInt16(Game.saveState, 2) + " xp=" + GameUi.readInt32(Game.saveState, 5) + " lv=" + Game.saveState[1]);
        for (int k = 1; k < 13; k++) { Monster m = (Monster) Game.actors[k]; if ((m.renderFlags & 0x10) != 0) sb.append(" [" + k + " kind" + m.spareAa + " t" + m.typeId + " " + (m.collideOffsetX >> 8) + "," + (m.collideOffsetY >> 8) + " a" + m.alpha + " hp" + m.spareY + " w" + m.waitTicks + "]"); }
        System.out.println(sb);
    }
    @Test public void debug() {
        Phone.start();
        Phone.newGame();
        st("start");
        Monster m = null;
        for (int k = 1; k < 13; k++) if (((Monster) Game.actors[k]).spareAa == 1) { m = (Monster) Game.actors[k]; break; }
        Game.player.collideOffsetX = m.collideOffsetX - (18 << 8);
        Game.player.collideOffsetY = m.collideOffsetY;
        Phone.frames(2); st("near");
        for (int i = 0; i < 120; i++) { Phone.frame(); if (i % 6 == 0) st("W" + i); }
        int f = Phone.code(Canvas.FIRE);
        Phone.tap(f); for (int i = 0; i < 30; i++) { Phone.frame(); if (i % 3 == 0) st("T" + i); }
    }
}
