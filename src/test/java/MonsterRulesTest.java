/*
 * Sets a first-map monster's fields by hand, runs frames, and checks the state the monster turns
 * to. It attacks when aware and in reach, rests when unaware, and settles with dust when it lands.
 * Each test starts a new game, so its changes don't leak into the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The monster's walk, attack and landing rules. */
public class MonsterRulesTest {

    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    /** A monster of the first map, about to end a step of its walk to the left. */
    private static Monster endingAStep(boolean aware) {
        Phone.newGame();
        Monster m = Phone.actor(1, 0);
        // A step with zero move budget ends on the next frame. Direction 3 is paired with dirBit 8
        // for the walk to the left.
        m.state = 2;
        m.direction = 3;
        m.dirBit = 8;
        m.moveBudget = 0;
        m.attackTimer = 0;
        // Bit 0x40 is the awareness flag that PlayTest also checks.
        m.renderFlags = aware ? m.renderFlags | 0x40 : m.renderFlags & ~0x40;
        return m;
    }

    @Test
    public void aMonsterThatEndsAStepInReachAttacks() {
        Monster m = endingAStep(true);
        // Positions are pixels shifted left by 8, so this puts the hero 18 pixels to the monster's
        // left.
        Game.player.mapX = m.mapX - (18 << 8);
        Game.player.mapY = m.mapY;
        Phone.frame();
        assertEquals(4, m.state);
    }

    @Test
    public void anUnawareMonsterRestsAfterItsSteps() {
        Monster m = endingAStep(false);
        m.stepCount = 1;
        Phone.frame();
        assertEquals(1, m.state);
        // The rest draws a fresh step count in 2..6.
        assertTrue(m.stepCount >= 2 && m.stepCount <= 6);
    }

    @Test
    public void aMonsterThatLandsRaisesDustAtItsFeet() {
        Phone.newGame();
        Monster m = Phone.actor(1, 0);
        m.renderFlags |= 0x200000;
        // One pixel above the ground with no speed, so two frames bring it down to 0.
        m.jumpY = -256;
        m.jumpSpeed = 0;
        Phone.frames(2);
        assertEquals(0, m.jumpY);
        int x = GameUi.toLocalX(0, m.mapX >> 8);
        int y = GameUi.toLocalY(0, m.mapY >> 8);
        boolean dust = false;
        // Dust in colour 6 anywhere in a 13 by 13 square around the feet passes.
        for (int dy = -6; dy <= 6; dy++) {
            for (int dx = -6; dx <= 6; dx++) {
                dust |= Phone.pixel(x + dx, y + dy) == Device.colors[6];
            }
        }
        assertTrue(dust);
    }
}
