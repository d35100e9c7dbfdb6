/*
 * Checks the rules that levels and play rest on, against the running MIDlet's data. The tests load
 * levels straight through Game.loadLevel and call the game's spawn, tile and damage methods
 * directly. Setup runs once per class, so the tests share one GameCanvas in play; each test loads
 * the level it needs before checking anything. Calls that change game data run on the event thread
 * through Phone.onLoop, so no frame runs halfway through a change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that levels and play rest on, on the running MIDlet's data.
 */
public class RulesTest {
    private static GameCanvas c;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        c = Game.canvas;
        // Nothing is saved yet in this JVM's record stores: Continue starts a new game.
        Phone.select(3);
        Phone.await(() -> c.state == c.stateGame);
    }

    private static void load(int level) throws Exception {
        boolean[] loaded = new boolean[1];
        // The lambda can't assign a local variable, so the result comes back through a one-element
        // array.
        Phone.onLoop(() -> loaded[0] = Game.loadLevel(c, (byte) level));
        assertTrue("level " + level, loaded[0]);
    }

    /**
     * Linear scan of the first count entries, with both kind bounds inclusive.
     */
    private static boolean has(Actor[] list, int count, int minKind, int maxKind) {
        for (int i = 0; i < count; i++) {
            if ((list[i].kind >= minKind) && (list[i].kind <= maxKind)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void continueWithNothingSavedStartedANewGame() {
        assertEquals(1, GameCanvas.currentLevel);
        assertEquals(3, Player.lives);
    }

    @Test
    public void everyLevelLoadsFightersItemsAndTalkersIntoTheirOwnArrays() throws Exception {
        for (int level = 1; level <= 11; level++) {
            load(level);
            for (int i = 0; i < Game.enemyCount; i++) {
                int k = Game.enemies[i].kind;
                // Enemies may only be kinds up to 12, 31 to 33 or 43; any other kind fails with
                // its number in the message.
                assertTrue("enemy kind " + k, (k <= 12) || ((k >= 31) && (k <= 33)) || (k == 43));
            }
            for (int i = 0; i < Game.trapCount; i++) {
                assertTrue((Game.traps[i].kind >= 13) && (Game.traps[i].kind <= 18));
            }
            boolean exit = false;
            for (int i = 0; i < Game.humanCount; i++) {
                int k = Game.humans[i].kind;
                assertTrue("human kind " + k, ((k >= 19) && (k <= 22)) || (k == 42));
                // The test treats a human with flags equal to 127 as the level's exit.
                exit |= Game.humans[i].flags == 127;
            }
            assertTrue("level " + level + " has an exit", exit);
            boolean bossLevel = (level == 3) || (level == 7) || (level == 11);
            // Kinds 10 to 12 must appear on levels 3, 7 and 11 and on no other level.
            assertEquals("level " + level, bossLevel, has(Game.enemies, Game.enemyCount, 10, 12));
        }
        // The loop ends with level 11 loaded, so this checks that kind 12 appears on the last
        // level.
        assertTrue(has(Game.enemies, Game.enemyCount, 12, 12));
    }

    @Test
    public void spawnAppendsThenReusesTheFirstFreeSlotAndRefusesAFullGroup() throws Exception {
        load(1);
        Phone.onLoop(() -> {
            int count = Game.trapCount;
            // Kind 13 lands in traps. The first spawn returns the old count as its slot. For
            // example, with 3 traps it returns 3 and trapCount becomes 4.
            assertEquals(count, Game.spawnActor((byte) 1, (byte) 13, (byte) 2, 50, 200, (byte) 0, (byte) 0, (short) 0, (short) 0, (short) 0));
            assertEquals(count + 1, Game.trapCount);
            Game.traps[1].alive = false;
            // Once slot 1 is marked not alive, the next spawn must reuse it rather than append.
            assertEquals(1, Game.spawnActor((byte) 1, (byte) 14, (byte) 2, 50, 200, (byte) 0, (byte) 0, (short) 0, (short) 0, (short) 0));
            assertEquals(14, Game.traps[1].kind);
            assertTrue(Game.traps[1].alive);
            while (Game.trapCount < Game.traps.length) {
                Game.spawnActor((byte) 1, (byte) 13, (byte) 2, 50, 200, (byte) 0, (byte) 0, (short) 0, (short) 0, (short) 0);
            }
            // With every trap slot taken, spawnActor returns -1.
            assertEquals(-1, Game.spawnActor((byte) 1, (byte) 13, (byte) 2, 50, 200, (byte) 0, (byte) 0, (short) 0, (short) 0, (short) 0));
        });
    }

    @Test
    public void tilesBlockHurtAndStopWalkers() throws Exception {
        load(1);
        short w = 16, h = 30;
        assertTrue(Game.isPassable(100, 200, w, h, (byte) 2, (byte) 1));
        assertFalse("the wall", Game.isPassable(21, 200, w, h, (byte) 2, (byte) -1));
        assertFalse("the floor", Game.isPassable(100, 200, w, h, (byte) 0, (byte) 2));
        // The pit lets the box through, but isOpen reports it as no ground for walking.
        assertTrue("the pit", Game.isPassable(462, 200, w, h, (byte) 0, (byte) 2));
        assertFalse("walkers turn at the pit", Game.isOpen(462, 200, w, h));
        assertTrue(Game.isOpen(100, 200, w, h));
        Phone.onLoop(() -> {
            // The cell under the box's middle lies at x 115 + 8 = 123. It is emptied only for this
            // check and restored in finally, so later tests see the original map even when the
            // assertion fails.
            int cell = Game.tileIndex(115 + (w >> 1), 200);
            byte tile = Game.tiles[cell];
            Game.tiles[cell] = -1;
            try {
                assertFalse("an empty cell under the middle", Game.isOpen(115, 200, w, h));
            } finally {
                Game.tiles[cell] = tile;
            }
        });
        assertTrue(Game.isHazard(385, 200, w, h));
        assertFalse(Game.isHazard(100, 200, w, h));
    }

    @Test
    public void aKillScoresLeavesTheColumnAndItsItemWhileNoDamageActorsStay() throws Exception {
        load(2);
        Phone.onLoop(() -> {
            // Score is zeroed first so that only these kills count.
            GameCanvas.player.score = 0;
            for (int i = 0; i < Game.enemyCount; i++) {
                Actor a = Game.enemies[i];
                if ((a.kind == 2) || (a.kind == 31)) {
                    c.damageSprite(a, i, (short) 1000);
                    // Kind 2 must die from 1000 damage, while kind 31 must stay alive.
                    assertEquals(a.kind == 31, a.alive);
                }
            }
            // The score must equal the points of the first kind-2 enemy.
            assertEquals(Phone.find(Game.enemies, Game.enemyCount, 2).points, GameCanvas.player.score);
            // After the kill, the kind-13 trap and the kind-24 projectile must still be visible.
            assertTrue(Phone.find(Game.traps, Game.trapCount, 13).visible);
            assertTrue(Phone.find(Game.projectiles, Game.projectileCount, 24).visible);
        });
    }
}
