/*
 * Toggles sound in the options, goes back and exits. The canvas must stop, the settings record
 * must hold sound 0 and music 1, and loading that record turns sound off.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitSavesTheSettingsThatTheNextStartLoads() throws Exception {
        Phone.start();
        Phone.select(11);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.select(7);
        assertFalse(GameCanvas.ready);
        assertArrayEquals(new byte[] {0, 1}, RecordStore.openRecordStore("gamesettings", false).getRecord(1));
        Game.soundEnabled = true;
        Game.loadSettings();
        assertFalse(Game.soundEnabled);
    }
}
