/*
 * Plays level 1 from a new game. It covers walking, jumping, crouching and walls, a fall from a
 * ledge to the floor at y 200, whip kills and their points, walker turns and fighter strikes, and
 * the health, blade and ammo items along with the blade and sling. It also covers a talker's line,
 * a checkpoint at x 580, hazards and pits, and the exit summary that leads to level 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Level 1 through the running MIDlet: moving, fighting, items, talk, checkpoint, losing a life and
 * the exit.
 */
public class LevelOneTest {
    private static GameCanvas c;
    private static Player p;

    @Before
    public void newGame() throws Exception {
        Phone.start();
        c = Game.canvas;
        p = Phone.newGame();
    }

    @Test
    public void newGameStartsLevelOneAtItsStartWithTheCameraOnThePlayer() throws Exception {
        assertEquals(1, GameCanvas.currentLevel);
        assertEquals(3, Player.lives);
        assertEquals(p.maxHp, p.health);
        assertTrue(p.visible);
        Phone.find(Game.enemies, Game.enemyCount, 3);
        Phone.find(Game.traps, Game.trapCount, 16);
        Phone.find(Game.humans, Game.humanCount, 20);
        Phone.holdUntil(Phone.RIGHT, () -> GameCanvas.viewX > 0);
    }

    @Test
    public void theArrowsWalkJumpAndCrouchAndWallsStopThePlayer() throws Exception {
        Phone.place(100, 200);
        Phone.holdUntil(Phone.RIGHT, () -> p.posX > 110);
        assertEquals(1, p.facing);
        Phone.holdUntil(Phone.LEFT, () -> p.posX < 30);
        assertEquals(-1, p.facing);
        Phone.holdUntil(Phone.LEFT, () -> p.posX <= 20);
        Phone.hold(Phone.LEFT, 200);
        // Column 0 is a wall, so the player stops at x 20 however long left is held.
        assertEquals("the wall of column 0 stops the player", 20, p.posX);
        Phone.holdUntil(Phone.UP, () -> p.posY < 200);
        // A straight jump lands back on the floor row at 200.
        Phone.await(() -> p.grounded && (p.posY == 200));
        Phone.holdUntil(GameCanvas.KEY_NUM3, () -> !p.grounded);
        Phone.await(() -> p.grounded);
        // Key 3 is a leap to the right, carrying the player past x 40 from the wall.
        assertTrue("key 3 jumps to the right", p.posX > 40);
        Phone.onLoop(() -> Game.canvas.keyPressed(Phone.DOWN));
        Phone.await(() -> p.pose == 15);
        // Crouching in pose 15 makes the player shorter than 30 px, and releasing DOWN returns to
        // pose 0.
        assertTrue(p.height < 30);
        Phone.onLoop(() -> Game.canvas.keyReleased(Phone.DOWN));
        Phone.await(() -> p.pose == 0);
    }

    @Test
    public void thePlayerFallsOffALedgeAndLandsOnTheFloor() throws Exception {
        Phone.place(605, 180);
        Phone.holdUntil(Phone.RIGHT, () -> !p.grounded);
        Phone.await(() -> p.grounded);
        assertEquals(200, p.posY);
    }

    @Test
    public void theWhipKillsAnEnemyThatLeavesTheColumnAndItsPoints() throws Exception {
        Actor enemy = Phone.find(Game.enemies, Game.enemyCount, 1);
        // Throws the whip from 50 px to the left, up to 10 times, until the enemy dies.
        for (int i = 0; (i < 10) && enemy.alive; i++) {
            Phone.place(enemy.posX - 50, 200);
            Phone.holdUntil(GameCanvas.KEY_NUM0, () -> p.controlsLocked);
            Phone.await(() -> !p.controlsLocked);
        }
        assertFalse(enemy.alive);
        // The score rises by exactly the enemy's points, and a kind 24 column is left with a bar
        // as tall as the enemy.
        assertEquals(enemy.points, p.score);
        Actor column = Phone.find(Game.projectiles, Game.projectileCount, 24);
        assertEquals(enemy.height, column.barHeight);
    }

    @Test
    public void walkersTurnAndFightersStrikeWhenClose() throws Exception {
        Actor walker = Phone.find(Game.enemies, Game.enemyCount, 3);
        Phone.place(300, 200);
        Phone.await(() -> walker.dir == -1);
        // The kind 3 walker turns at 60 px, using set 1 facing left and set 0 facing right. The
        // kind 1 fighter strikes with set 4 or above when 10 px away.
        assertEquals("it faces left at its 60 px turn", 1, walker.animSet);
        Phone.await(() -> walker.dir == 1);
        assertEquals(0, walker.animSet);
        Actor fighter = Phone.find(Game.enemies, Game.enemyCount, 1);
        Phone.place(fighter.posX - 10, 200);
        Phone.await(() -> (p.health < p.maxHp) && (fighter.animSet >= 4));
    }

    @Test
    public void itemsGiveTheirEffectAndTheBladeAndSlingFight() throws Exception {
        Phone.place(110, 200);
        // Health is set to 50 before FIRE on the item at x 110 fills it to maxHp.
        Phone.onLoop(() -> p.health = 50);
        Phone.press(Phone.FIRE);
        assertEquals(p.maxHp, p.health);
        assertFalse(Phone.find(Game.traps, Game.trapCount, 13).alive);
        Phone.place(190, 200);
        Phone.press(Phone.FIRE);
        Actor blade = Phone.find(Game.traps, Game.trapCount, 16);
        // The blade item stays alive with dead set, and weaponLevel rises to 1.
        assertTrue("a used blade keeps its base", blade.dead && blade.alive);
        assertEquals(1, p.weaponLevel);
        Phone.place(540, 200);
        Phone.press(Phone.FIRE);
        // The item at x 540 gives 10 ammo.
        assertEquals(10, Player.ammo);
        Phone.press(GameCanvas.KEY_NUM7);
        // Key 7 cycles the weapons; with weaponLevel 1 it reaches the blade, mode 1.
        assertEquals(1, p.mode);
        Phone.holdUntil(Phone.FIRE, () -> p.pose == 16);
        // The strike passes frame 30 and ends in pose 9 once its set runs out.
        Phone.await(() -> p.frame == 30);
        Phone.await(() -> p.pose == 9);
        Phone.press(GameCanvas.KEY_NUM7);
        assertEquals(3, p.mode);
        // A sling shot spends one stone and launches the ghost with behavior 4.
        Phone.holdUntil(Phone.FIRE, () -> (Player.ammo == 9) && p.ghost.visible && (p.ghost.behavior == 4));
    }

    @Test
    public void fireBesideATalkerShowsItsLineAndClosesIt() throws Exception {
        Phone.place(70, 200);
        Phone.press(Phone.FIRE);
        // The talker at x 70 shows string 29. A second FIRE closes it and clears moveDir.
        assertEquals(Game.getString((short) 29), c.textBuffer);
        assertTrue(p.touching);
        Phone.press(Phone.FIRE);
        Phone.await(() -> p.moveDir == -1);
        int x = p.posX;
        Thread.sleep(100);
        assertEquals("the world does not move while the text shows", x, p.posX);
    }

    @Test
    public void aCheckpointMovesTheRespawnAndALostLifeRespawnsThere() throws Exception {
        Phone.place(560, 200);
        // Walking right from 560 reaches the checkpoint, which moves respawnX to 580.
        Phone.holdUntil(Phone.RIGHT, () -> p.respawnX == 580);
        Phone.onLoop(() -> p.health = 0);
        Phone.await(() -> (p.pose == 8) && p.inputLocked);
        Phone.await(() -> Player.lives == 2);
        // After the dying countdown, one life is gone and the player reappears at the checkpoint
        // with full health.
        assertEquals(580, p.posX);
        assertEquals(p.maxHp, p.health);
    }

    @Test
    public void hazardsAndPitsTakeALife() throws Exception {
        Phone.place(340, 200);
        // A hazard to the right of 340 and a pit to the right of 440 each start the death and cost
        // a life.
        Phone.holdUntil(Phone.RIGHT, () -> p.inputLocked);
        Phone.await(() -> Player.lives == 2);
        Phone.place(440, 200);
        Phone.holdUntil(Phone.RIGHT, () -> p.inputLocked);
        Phone.await(() -> Player.lives == 1);
    }

    @Test
    public void fireAtTheExitShowsTheSummaryThenLevelTwo() throws Exception {
        Phone.place(860, 200);
        // The summary shows in the pause state before level 2 loads, and the game stays paused
        // until key 5 is pressed.
        Phone.press(Phone.FIRE, () -> assertFalse("the summary is painted before the next level loads", c.loadDone));
        assertEquals(c.statePause, c.state);
        Phone.await(() -> GameCanvas.currentLevel == 2);
        assertEquals(c.statePause, c.state);
        assertEquals(116, p.score);
        Phone.press(GameCanvas.KEY_NUM5);
        Phone.await(() -> c.state == c.stateGame);
        // Level 2 has a talker of kind 22.
        assertNotNull(Phone.find(Game.humans, Game.humanCount, 22));
    }
}
