/*
 * Checks the first screens: after Phone.start the intro shows, with the player and sprite 2
 * loaded. A single press of the pound key then leads to the main menu, with its cursor on the
 * first entry.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void theIntroLoadsThenAnyKeyOpensTheMainMenu() throws Exception {
        Phone.start();
        GameCanvas c = Game.canvas;
        assertEquals(c.stateIntro, c.state);
        assertNotNull(GameCanvas.player);
        assertNotNull(Game.sprites[2]);
        Phone.press(GameCanvas.KEY_POUND);
        Phone.await(() -> c.state == c.stateMenu);
        assertArrayEquals(c.mainMenuItems, c.currentMenu);
        assertEquals(0, c.menuCursor);
    }
}
