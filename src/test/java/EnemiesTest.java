/*
 * Checks level 2 in play: the switch pans the view to open a gate of kind 31 and back, and shots
 * and contact cost health. It also checks that a pursuer of kind 6 follows the player and that a
 * wall of kind 43 shows damage through its animation set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Level 2's enemies and switch through the running MIDlet.
 */
public class EnemiesTest {
    private static Player p;

    @Before
    public void levelTwo() throws Exception {
        p = Phone.continueAt(2);
    }

    @Test
    public void theSwitchPansToTheGatesOpensThemAndPansBack() throws Exception {
        Phone.place(380, 200);
        int viewX = GameCanvas.viewX;
        Phone.press(Phone.FIRE);
        assertTrue(Game.canvas.autoScrollState != 0);
        Actor gate = Phone.find(Game.enemies, Game.enemyCount, 31);
        Phone.await(() -> GameCanvas.viewX > viewX);
        Phone.await(() -> gate.animSet == 1);
        Phone.await(() -> Game.canvas.autoScrollState == 0);
        // After the pan, the view is back where it began, and the open gate ends 4 px tall.
        assertEquals(viewX, GameCanvas.viewX);
        Phone.await(() -> gate.height == 4);
    }

    @Test
    public void shotsHurtAndPushThePlayerBack() throws Exception {
        Phone.place(478, 200);
        Phone.await(() -> p.health < p.maxHp);
        // The hit also pushes the player left of where it was placed.
        Phone.await(() -> p.posX < 478);
    }

    @Test
    public void contactHurts() throws Exception {
        Actor walker = Phone.find(Game.enemies, Game.enemyCount, 5);
        Phone.place(walker.posX, 200);
        Phone.await(() -> p.health < p.maxHp);
    }

    @Test
    public void pursuersFollowThePlayer() throws Exception {
        Actor pursuer = Phone.find(Game.enemies, Game.enemyCount, 6);
        int x = pursuer.posX;
        Phone.place(x + 100, 200);
        Phone.await(() -> pursuer.posX > x + 30);
    }

    @Test
    public void theBreakableWallShowsItsDamage() throws Exception {
        Actor wall = Phone.find(Game.enemies, Game.enemyCount, 43);
        Phone.place(wall.posX - 50, 200);
        // Key 0 is held until a whip throw locks the controls.
        Phone.holdUntil(GameCanvas.KEY_NUM0, () -> p.controlsLocked);
        Phone.await(() -> wall.health < wall.maxHealth);
        Phone.await(() -> wall.animSet > 0);
    }
}
