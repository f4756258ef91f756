import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class DebugTest {
    static void st(String l) {
        Hero h = Game.player;
        StringBuilder sb = new StringBuilder(l + " map=" + Game.saveState[27] + " hero=" + (h.collideOffsetX >> 8) + "," + (h.collideOffsetY >> 8) + " a=" + h.alpha + " f=" + h.facing
            + " key=" + Game.saveState[47] + " $=" + GameUi.readInt32(Game.saveState, 16) + " gs=" + Game.gameState + " dlg=" + GameUi.state + " tl=" + Game.targetLevel + " h0=" + Game.saveState[0] + " h15=" + Game.saveState[15] + " ps=" + Integer.toHexString(Game.panelSlot));
        for (int k = 1; k < 13; k++) { Monster m = (Monster) Game.actors[k]; if ((m.renderFlags & 0x10) != 0) sb.append(" [" + k + " k" + m.spareAa + " t" + m.typeId + " " + (m.collideOffsetX >> 8) + "," + (m.collideOffsetY >> 8) + " a" + m.alpha + " s" + m.spawnIndex + "]"); }
        System.out.println(sb);
    }
    static void go(int x, int y) { Game.player.collideOffsetX = x << 8; Game.player.collideOffsetY = y << 8; }
    @Test public void debug() {
        Phone.start();
        Phone.newGame();
        st("start");
        int f = Phone.code(Canvas.FIRE), r = Phone.code(Canvas.RIGHT), l = Phone.code(Canvas.LEFT), u = Phone.code(Canvas.UP);
        go(280, 120); Phone.hold(r, 12); Phone.frames(3); st("map1");
        Monster d = null; for (int k = 1; k < 13; k++) if (((Monster) Game.actors[k]).typeId == 3 && ((Monster) Game.actors[k]).spareAa == 3) d = (Monster) Game.actors[k];
        System.out.println("door frame " + ((d.frameOffset - (1 + (d.data[0] << 1))) >> 2) + " box " + d.matrix[0] + "," + d.matrix[1] + "," + d.matrix[2] + "," + d.matrix[3]);
        Game.saveState[47] = 1; go(120, 56); Phone.hold(l, 3); Phone.frames(1); st("at door");
        Hero h = Game.player;
        for (int i = 0; i < 8; i++) { if (i == 0) Phone.press(f); if (i == 1) Phone.release(f); Phone.frame(); System.out.println(" t" + i + " rX=" + (h.renderX>>8) + " m8..11=" + (h.bodySprite.matrix[8]>>8) + "," + (h.bodySprite.matrix[9]>>8) + "," + (h.bodySprite.matrix[10]>>8) + "," + (h.bodySprite.matrix[11]>>8) + " rf=" + Integer.toHexString(h.renderFlags) + " as=" + h.animState + " tl=" + Game.targetLevel + " dframe=" + ((d.frameOffset - (1 + (d.data[0] << 1))) >> 2)); }
        Phone.frames(10); st("after"); Phone.hold(l, 8); st("walk through");
    }
}
