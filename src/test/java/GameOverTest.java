/*
 * Covers losing the last life: a low score goes from game over straight to the table and then the
 * main menu. A ranking score takes a five-slot name entry saved to the tsbase record, and rankOf
 * and addScore are checked at both ends of the table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Losing the last life, the high-score name entry and the table, through the running MIDlet.
 */
public class GameOverTest {
    private static GameCanvas c;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        c = Game.canvas;
    }

    /**
     * Forces one life, the given score and zero health on every loop, then expects game over to
     * appear and then pass.
     */
    private static void loseTheLastLife(int score) throws Exception {
        Player p = Phone.newGame();
        Phone.onLoop(() -> {
            Player.lives = 1;
            p.score = (short) score;
            p.health = 0;
        });
        Phone.await(() -> c.state == c.stateGameOver);
        Phone.await(() -> c.state != c.stateGameOver);
    }

    @Test
    public void aScoreBelowTheTableGoesFromGameOverToTheTableThenTheMenuAndANewGameStartsAfresh() throws Exception {
        loseTheLastLife(10);
        assertEquals(c.stateScore, c.state);
        assertEquals(Game.getNamesText(), c.textBuffer);
        Phone.press(Phone.FIRE);
        assertArrayEquals(c.mainMenuItems, c.currentMenu);
        Player p = Phone.newGame();
        assertEquals(1, GameCanvas.currentLevel);
        assertEquals(3, Player.lives);
        // A new game after the lost one resets the level, lives, score and health.
        assertEquals(0, p.score);
        assertEquals(p.maxHp, p.health);
    }

    @Test
    public void aRankingScoreTakesANameThatTheTableKeeps() throws Exception {
        // Ranked before the game so the slot the new entry will take is known; names[4] is the
        // entry that will be pushed off.
        int rank = Game.rankOf((short) 300);
        String dropped = Game.names[4];
        loseTheLastLife(300);
        assertEquals(c.stateNames, c.state);
        // Starts with 1 in slot 0. The presses below, with FIRE moving on one slot, leave slot 0
        // at 2, slot 3 at 36 and the rest at 0, which saves as the name asserted after SOFT_RIGHT.
        GameCanvas.nameChars = new byte[] {1, 0, 0, 0, 0};
        Phone.press(Phone.UP);
        assertEquals(2, GameCanvas.nameChars[0]);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        assertEquals("down from '_' wraps to '9'", 36, GameCanvas.nameChars[2]);
        Phone.press(GameCanvas.KEY_NUM2);
        assertEquals("up from '9' wraps to '_'", 0, GameCanvas.nameChars[2]);
        Phone.press(Phone.FIRE);
        Phone.press(GameCanvas.KEY_NUM8);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(GameCanvas.KEY_NUM4);
        assertEquals("left from the first slot wraps to the last", 4, GameCanvas.optionCursor);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(c.stateScore, c.state);
        assertEquals("B  9 ", Game.names[rank]);
        assertEquals(300, Game.scores[rank]);
        assertFalse(Game.getNamesText().contains(dropped));
        assertEquals(Game.getNamesText(), c.textBuffer);
        // The record holds the five entries in order, each a short score followed by a UTF name.
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("tsbase", false).getRecord(1)));
        for (int i = 0; i < 5; i++) {
            assertEquals(Game.scores[i], record.readShort());
            assertEquals(Game.names[i], record.readUTF());
        }
    }

    @Test
    public void rankOfAndAddScoreAtTheEdgesOfTheTable() throws Exception {
        Phone.onLoop(() -> {
            short last = Game.scores[4];
            // A tie with the last score takes its rank. One less ranks -1, so addScore then leaves
            // the table unchanged.
            assertEquals("an equal score takes that rank", 4, Game.rankOf(last));
            assertEquals(-1, Game.rankOf((short) (last - 1)));
            assertEquals(0, Game.rankOf((short) 9999));
            String table = Game.getNamesText();
            Game.addScore((short) (last - 1), "LOSER");
            assertEquals(table, Game.getNamesText());
            Game.addScore(last, "EDGE ");
            assertEquals("EDGE ", Game.names[4]);
            // A top score goes first and pushes the last entry off.
            Game.addScore((short) 9999, "TOP  ");
            assertEquals("TOP  ", Game.names[0]);
            assertFalse("the last entry drops off", Game.getNamesText().contains("EDGE "));
        });
    }
}
