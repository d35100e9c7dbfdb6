/*
 * Runs level 11 to each of its endings: killing the kind 12 boss gives the won text 39, and losing
 * the last life beside it gives the lost text 40. Each ending must reach game over and then the
 * names or score screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The endings of level 11 through the running MIDlet.
 */
public class EndingTest {
    private static GameCanvas c;
    private static Player p;

    @Before
    public void levelEleven() throws Exception {
        p = Phone.continueAt(11);
        c = Game.canvas;
    }

    /**
     * Expects the ending state and a visible teller of kind 30 that has walked to within half its
     * width of the player. It also expects string text in textBuffer, then up to 10 alternating
     * presses that must end in game over without loadDone already being true.
     */
    private static void readTheEndingToGameOver(int text) throws Exception {
        Phone.await(() -> c.state == c.stateEnding);
        Actor teller = Phone.find(Game.humans, Game.humanCount, 30);
        assertTrue(teller.visible);
        assertEquals(Game.getString((short) text), c.textBuffer);
        Phone.await(() -> Phone.flag("textShowing"));
        assertTrue("the ending actor walked up to the player", GameCanvas.overlapsWithin(teller, p, (short) (teller.width >> 1)));
        for (int i = 0; (i < 10) && (c.state == c.stateEnding); i++) {
            Phone.press((i % 2 == 0) ? GameCanvas.KEY_NUM0 : Phone.SOFT_LEFT,
                    () -> assertTrue("game over is painted before the scores", (c.state != c.stateGameOver) || !c.loadDone));
        }
        assertEquals(c.stateGameOver, c.state);
        Phone.await(() -> (c.state == c.stateNames) || (c.state == c.stateScore));
    }

    @Test
    public void killingTheBossStartsTheWonEnding() throws Exception {
        Phone.place(300, 200);
        Phone.onLoop(() -> {
            for (int i = 0; i < Game.enemyCount; i++) {
                if (Game.enemies[i].kind == 12) {
                    // Deals 1000 damage to each kind 12 enemy on every loop.
                    c.damageSprite(Game.enemies[i], i, (short) 1000);
                }
            }
        });
        readTheEndingToGameOver(39);
        assertTrue(GameCanvas.levelComplete);
    }

    @Test
    public void losingTheLastLifeStartsTheLostEndingWithTheBossBeside() throws Exception {
        Actor boss = Phone.find(Game.enemies, Game.enemyCount, 12);
        Phone.place(boss.posX - 60, 200);
        Phone.onLoop(() -> {
            // Forced on every loop so that the next death is the last.
            Player.lives = 1;
            p.health = 0;
        });
        readTheEndingToGameOver(40);
        assertTrue(GameCanvas.overlapsWithin(boss, p, (short) 40));
    }
}
