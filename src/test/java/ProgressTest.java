/*
 * Drives the running MIDlet through Phone to check level exits, the level order around the secret,
 * the record saved at each level start and the in-game menu. Phone.start boots the emulator only
 * once per JVM, so all tests share one GameCanvas whose state carries over between them. Each test
 * therefore sets its own ground through Phone.continueAt, which resets the player, saves a level
 * and resumes it from the menu. Fire at a spot is how these tests pick things up and use exits.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * Exits, the order of levels, saved progress and the in-game menu through the running MIDlet.
 */
public class ProgressTest {
    private static GameCanvas c;

    @Before
    public void start() throws Exception {
        Phone.start();
        c = Game.canvas;
    }

    private static void takeItemAt(int x) throws Exception {
        Phone.place(x, 200);
        Phone.press(Phone.FIRE);
    }

    /**
     * The level is captured before the press so the wait can tell when the next level has loaded.
     * Fire on an open exit must switch to the pause state at once. DOWN then leaves it, and the
     * helper returns only once play is back in stateGame.
     */
    private static void exitAt(int x) throws Exception {
        int level = GameCanvas.currentLevel;
        Phone.place(x, 200);
        Phone.press(Phone.FIRE);
        assertEquals(c.statePause, c.state);
        Phone.await(() -> GameCanvas.currentLevel != level);
        Phone.press(Phone.DOWN);
        Phone.await(() -> c.state == c.stateGame);
    }

    private static void killTheBoss() throws Exception {
        // Runs on the event thread so no frame sees the enemies half damaged. It hits every enemy
        // of kind 10 or more, which includes the kinds 10 to 12 that RulesTest finds only on boss
        // levels.
        Phone.onLoop(() -> {
            for (int i = 0; i < Game.enemyCount; i++) {
                if (Game.enemies[i].kind >= 10) {
                    c.damageSprite(Game.enemies[i], i, (short) 1000);
                }
            }
        });
    }

    @Test
    public void aBossLevelsExitOpensOnlyOnceTheBossDies() throws Exception {
        Phone.continueAt(3);
        Phone.place(560, 200);
        // With the boss alive, fire at the exit must leave play running instead of pausing.
        Phone.press(Phone.FIRE);
        assertEquals(c.stateGame, c.state);
        killTheBoss();
        exitAt(560);
        assertEquals("without the secret, 3 goes to 5", 5, GameCanvas.currentLevel);
    }

    @Test
    public void theSecretLeadsToTheBonusLevelWhereFiveTokensGiveALife() throws Exception {
        Player p = Phone.continueAt(3);
        // Taking the item at x 150 is the secret; it shows up as continueCount becoming 1.
        takeItemAt(150);
        assertEquals(1, p.continueCount);
        killTheBoss();
        exitAt(560);
        assertEquals(4, GameCanvas.currentLevel);
        assertTrue("the bonus notice blinks", c.flashTimer > 0);
        // Five pickups at x 80, 120, 160, 200 and 240, each counted in tickCounter.
        for (int x = 80; x <= 240; x += 40) {
            takeItemAt(x);
        }
        assertEquals(5, p.tickCounter);
        exitAt(350);
        assertEquals(4, Player.lives);
        assertEquals(5, GameCanvas.currentLevel);
    }

    @Test
    public void eachLevelStartSavesAndContinueResumesIt() throws Exception {
        Player p = Phone.continueAt(1);
        // The values are set and fire is pressed in one event-thread call, so the exit saves
        // exactly these values.
        Phone.place(860, 200);
        Phone.onLoop(() -> {
            Player.lives = 2;
            Player.ammo = 7;
            Player.weapon = 2;
            p.health = 120;
            c.keyPressed(Phone.FIRE);
        });
        Phone.await(() -> GameCanvas.currentLevel == 2);
        Phone.press(Phone.DOWN);
        // Record 1 of "gamedata" starts with the level as a byte, then health as a short.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("gamedata", false).getRecord(1)));
        assertEquals(2, saved.readByte());
        assertEquals(120, saved.readShort());
        // The live values are spoiled so that Continue can only bring them back by reading the
        // record.
        Phone.onLoop(() -> {
            Player.lives = 1;
            Player.ammo = 0;
            p.health = 10;
        });
        Phone.select(3);
        Phone.await(() -> (c.state == c.stateGame) && (p.health == 120));
        assertEquals(2, GameCanvas.currentLevel);
        assertEquals(2, Player.lives);
        assertEquals(7, Player.ammo);
        assertEquals(3, p.mode);
    }

    @Test
    public void theSoftKeyOpensTheMenuWithResumeFirstAndResumeGoesOn() throws Exception {
        Player p = Phone.continueAt(1);
        // Lets about 300 ms of play pass so the menu has a play time to show.
        Thread.sleep(300);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(c.stateMenu, c.state);
        assertArrayEquals(c.optionsMenuItems, c.currentMenu);
        assertEquals(0, c.menuCursor);
        long played = p.elapsedMillis;
        assertTrue("the menu holds the play time so far", (played >= 300) && (played < 60000));
        Phone.select(11);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertArrayEquals("Back returns to the menu it came from", c.optionsMenuItems, c.currentMenu);
        Phone.select(2);
        assertEquals(c.stateGame, c.state);
        // After Resume, elapsedMillis must again be at least the play time held while in the menu.
        assertTrue(System.currentTimeMillis() - p.elapsedMillis >= played);
        // Suspending the MIDlet must also open the menu.
        Phone.onLoop(() -> Game.instance.pauseApp());
        assertEquals(c.stateMenu, c.state);
    }
}
