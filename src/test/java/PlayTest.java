import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/** Play on the first map: walking, fighting, levelling up, pickups and objects. */
public class PlayTest {

    private static int fire;

    @BeforeClass
    public static void phone() {
        Phone.start();
        fire = Phone.code(Canvas.FIRE);
    }

    private static int x() {
        // Positions are 8.8 fixed point; the shift gives whole pixels.
        return Game.player.mapX >> 8;
    }

    private static int y() {
        return Game.player.mapY >> 8;
    }

    /** Puts the hero beside m, facing it from the left. */
    private static void faceFromLeft(Monster m, int gap) {
        // Walking moves 3 pixels a frame, so one frame right from gap + 3 away leaves him gap
        // away, facing right.
        Phone.place((m.mapX >> 8) - gap - 3, m.mapY >> 8);
        Phone.hold(Phone.code(Canvas.RIGHT), 1);
    }

    @Test
    public void theHeroWalksEightWaysStopsAtWallsAndTheViewFollows() {
        Phone.newGame();
        int x = x(), y = y();
        Phone.hold(Phone.code(Canvas.RIGHT), 5);
        // 3 pixels a frame: 5 frames make 15.
        assertEquals(x + 15, x());
        Phone.hold(Phone.code(Canvas.UP), 5);
        assertEquals(y - 15, y());
        Phone.hold(Canvas.KEY_NUM3, 4);
        // A diagonal moves 3 on each axis: 4 frames add 12 to both.
        assertEquals(x + 27, x());
        assertEquals(y - 27, y());
        Phone.hold(Canvas.KEY_NUM7, 4);
        assertEquals(x + 15, x());
        assertEquals(y - 15, y());
        Phone.hold(Phone.code(Canvas.DOWN), 4);
        assertEquals(y - 3, y());
        // The left wall ends at x 16 and the hero's box reaches 5 to each side.
        Phone.hold(Phone.code(Canvas.LEFT), 30);
        assertEquals(21, x());
        Phone.hold(Canvas.KEY_NUM1, 60);
        // Pressed into the wall, the diagonal still slides up until y 22.
        assertEquals(21, x());
        assertEquals(22, y());
        // The view keeps the hero in sight: it moves right with him and back.
        Phone.place(120, 40);
        // layerData[10] is the view's left edge in map pixels.
        int view = GameUi.layerData[10];
        Phone.hold(Phone.code(Canvas.RIGHT), 14);
        assertTrue(GameUi.layerData[10] > view);
        view = GameUi.layerData[10];
        Phone.hold(Phone.code(Canvas.LEFT), 14);
        assertTrue(GameUi.layerData[10] < view);
        int screenX = x() - GameUi.layerData[10];
        assertTrue(screenX > 0 && screenX < GameUi.screenWidth);
    }

    @Test
    public void fireHurtsAMonsterInReachKnocksItBackAndKillsItForExperience() {
        Phone.newGame();
        // The money picked up first leaves a free slot with its type, which the sparks reuse.
        Phone.pickUp(Phone.actor(3, 10));
        Phone.frames(17);
        Monster m = Phone.actor(1, 0);
        faceFromLeft(m, 15);
        int mx = m.mapX;
        int far = mx;
        Phone.tap(fire);
        Phone.frame();
        assertTrue(m.hitPoints < m.maxHp);
        // hudValues[3] shows the max hp of the monster last hit, and hudValues[0] its slot.
        assertEquals(m.maxHp, Game.hudValues[3]);
        // Bit 0x40000 marks the dead; the hero faces it and swings again every 8 frames, since the
        // blows push it away.
        for (int i = 0; i < 120 && (m.renderFlags & 0x40000) == 0; i++) {
            if (i % 8 == 0) {
                faceFromLeft(m, 15);
                Phone.tap(fire);
            }
            Phone.frame();
            far = Math.max(far, m.mapX);
        }
        assertTrue("knocked back", far > mx);
        assertTrue("dead", (m.renderFlags & 0x40000) != 0);
        // Experience is the 32-bit value at byte 5 of saveState.
        assertTrue(GameUi.readInt32(Game.saveState, 5) > 0);
        // The bar no longer shows it (it may show the other monster, if the swings reached it).
        assertTrue(Game.hudValues[3] == 0 || Game.hudValues[0] != m.actorSlot);
    }

    @Test
    public void monstersNoticeTheHeroComeNearAndHurtHim() {
        Phone.newGame();
        Monster m = Phone.actor(1, 0);
        Phone.place((m.mapX >> 8) - 64, m.mapY >> 8);
        // With no defence the monster's blow (6) is more than an eighth of the hero's max hp.
        Game.player.defenceValue = 0;
        int hp = Phone.hp();
        int gap = Math.abs(m.mapX - Game.player.mapX);
        int nearest = gap;
        boolean attacked = false;
        for (int i = 0; i < 400 && Phone.hp() == hp; i++) {
            Phone.frame();
            attacked |= m.state == 4;
            nearest = Math.min(nearest, Math.abs(m.mapX - Game.player.mapX));
        }
        assertTrue("aware", (m.renderFlags & 0x40) != 0);
        assertTrue("came near", nearest < gap);
        assertTrue(attacked);
        // The loss is exactly maxHp >> 3, an eighth rounded down: 45 gives 5.
        assertEquals(Game.player.maxHp >> 3, hp - Phone.hp());
    }

    @Test
    public void enoughExperienceRaisesTheLevelTheHpAndTheStats() {
        Phone.newGame();
        int attack = Game.player.attackValue;
        int defence = Game.player.defenceValue;
        // One short of the next level, so the experience from the hit crosses it.
        GameUi.writeInt32(Game.saveState, 5, Game.experienceToLevelUp(1) - 1);
        Monster m = Phone.actor(1, 0);
        faceFromLeft(m, 15);
        Phone.tap(fire);
        Phone.frame();
        assertEquals(2, Game.saveState[1]);
        assertEquals(Game.maxHpForLevel(2), Game.player.maxHp);
        assertEquals(Game.player.maxHp, Phone.hp());
        assertEquals(Game.experienceToLevelUp(2), Game.nextLevelExperience);
        assertTrue(Game.player.attackValue > attack);
        assertTrue(Game.player.defenceValue > defence);
        // The level-up holds the monsters for 32 ticks, then play goes on.
        assertEquals(5, Game.player.state);
        int my = m.mapY;
        Phone.frames(20);
        // 20 frames into the 32-tick hold the monster has not moved; after 40 the hold is over.
        assertEquals(my, m.mapY);
        Phone.frames(20);
        assertTrue(Game.player.state != 5);
    }

    @Test
    public void moneyAndItemsAreCountedAChestOpensAndDropsAndTakenThingsStayTaken() {
        Phone.newGame();
        Phone.pickUp(Phone.actor(3, 10));
        // Money is the 32-bit value at byte 16; saveState[47] counts type 2 items.
        int cash = GameUi.readInt32(Game.saveState, 16);
        assertTrue(cash >= 3);
        Phone.pickUp(Phone.actor(3, 2));
        assertEquals(1, Game.saveState[47]);

        Monster chest = Phone.actor(3, 0);
        faceFromLeft(chest, 14);
        Phone.tap(fire);
        // Thirty frames let the chest open and drop its money.
        Phone.frames(30);
        assertNull(Phone.actor(3, 0));
        Monster drop = Phone.actor(3, 10);
        assertNotNull(drop);
        Phone.pickUp(drop);
        assertTrue(GameUi.readInt32(Game.saveState, 16) > cash);

        // To the second map and back: the chest, the key and the money are not there again.
        Phone.place(300, 120);
        Phone.hold(Phone.code(Canvas.RIGHT), 4);
        Phone.frames(2);
        assertEquals(1, Game.saveState[27]);
        Phone.place(20, 100);
        Phone.hold(Phone.code(Canvas.LEFT), 4);
        Phone.frames(2);
        assertEquals(0, Game.saveState[27]);
        // Taken things stay gone, while the monster is still there.
        assertNull(Phone.actor(3, 0));
        assertNull(Phone.actor(3, 2));
        assertNull(Phone.actor(3, 10));
        assertNotNull(Phone.actor(1, 0));
    }
}
