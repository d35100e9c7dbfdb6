/*
 * Checks the menu screens of a started MIDlet: cursor wrap with the arrows and keys 2 and 8, paged
 * help, the about page, and the high-score table with its record. It also checks the options
 * toggles and that only a settings byte of 1 loads as on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuScreensTest {
    private static GameCanvas c;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        c = Game.canvas;
    }

    /**
     * Reads the canvas field textScroll, the end of the text shown on the current page.
     */
    private static int textScroll() {
        return Phone.field("textScroll");
    }

    @Test
    public void upAndDownWrapAtBothEnds() throws Exception {
        Phone.toMenu();
        // Moves to the first item first, so UP there must wrap to the last item and DOWN must come
        // back to 0.
        while (c.menuCursor != 0) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.UP);
        assertEquals(c.currentMenu.length - 1, c.menuCursor);
        Phone.press(Phone.DOWN);
        assertEquals(0, c.menuCursor);
        // Key 8 acts as DOWN and key 2 as UP.
        Phone.press(GameCanvas.KEY_NUM8);
        assertEquals(1, c.menuCursor);
        Phone.press(GameCanvas.KEY_NUM2);
        assertEquals(0, c.menuCursor);
    }

    @Test
    public void helpPagesAndGoesBack() throws Exception {
        Phone.select(6);
        assertEquals(c.stateMessage, c.state);
        assertEquals(Game.getString((short) 28), c.textBuffer);
        Phone.await(() -> textScroll() > 0);
        int firstPageEnd = textScroll();
        assertTrue("the help text has more than one page", firstPageEnd < c.textBuffer.length());
        // DOWN turns to the next page, which starts where the first page ends. Key 6 then pages on
        // until the cursor wraps to 0.
        Phone.press(Phone.DOWN);
        assertEquals(firstPageEnd, Phone.field("textCursor"));
        for (int i = 0; (i < 20) && (Phone.field("textCursor") != 0); i++) {
            Phone.press(GameCanvas.KEY_NUM6);
            Thread.sleep(50);
        }
        assertEquals("the last page wraps to the first", 0, Phone.field("textCursor"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(c.stateMenu, c.state);
    }

    @Test
    public void aboutShowsTheVersionAndItsLinesOnOnePage() throws Exception {
        Phone.select(5);
        String text = c.textBuffer;
        // String 41 is followed directly by the version, and strings 25, 27 and 26 appear in that
        // order. The whole text fits on one page, so textScroll reaches its length.
        assertTrue(text, text.contains(Game.getString((short) 41) + Phone.VERSION));
        assertTrue(text.indexOf(Game.getString((short) 25)) < text.indexOf(Game.getString((short) 27)));
        assertTrue(text.indexOf(Game.getString((short) 27)) < text.indexOf(Game.getString((short) 26)));
        Phone.await(() -> textScroll() > 0);
        assertEquals(text.length(), textScroll());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(c.stateMenu, c.state);
    }

    @Test
    public void highScoresShowTheDefaultTableInTwoColumns() throws Exception {
        Phone.select(4);
        assertEquals(c.stateScore, c.state);
        // Names fill textBuffer and scores fill statusText, one per line with a trailing newline
        // each. The tsbase record starts with the first score as a short, then its name as UTF.
        assertEquals("ZEPHY\nQUORN\nVELTO\nMORVO\nTULKA\n", c.textBuffer);
        assertEquals("500\n387\n274\n161\n48\n", c.statusText);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("tsbase", false).getRecord(1)));
        assertEquals(500, record.readShort());
        assertEquals("ZEPHY", record.readUTF());
        Phone.press(Phone.FIRE);
        assertEquals(c.stateMenu, c.state);
    }

    @Test
    public void optionsToggleSoundAndMusicAndBackReturnsToTheMainMenu() throws Exception {
        boolean sound = Game.soundEnabled, music = Game.musicEnabled;
        Phone.select(11);
        assertArrayEquals(c.toggleMenuItems, c.currentMenu);
        // Item 0 toggles sound, item 1 toggles music, and item 2 returns to the main menu with
        // menuFlag 0.
        Phone.press(Phone.FIRE);
        assertEquals(!sound, Game.soundEnabled);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(!music, Game.musicEnabled);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertArrayEquals(c.mainMenuItems, c.currentMenu);
        assertEquals(0, c.menuFlag);
    }

    @Test
    public void settingsLoadOnlyAOneAsOn() throws Exception {
        RecordStore store = RecordStore.openRecordStore("gamesettings", true);
        // Byte 0 is sound and byte 1 is music; 2 loads as off, and 1 loads as on.
        byte[] record = {2, 1};
        // Record 1 is added if the store is empty, and overwritten otherwise.
        if (store.getNumRecords() == 0) {
            store.addRecord(record, 0, 2);
        } else {
            store.setRecord(1, record, 0, 2);
        }
        store.closeRecordStore();
        Game.loadSettings();
        assertFalse(Game.soundEnabled);
        assertTrue(Game.musicEnabled);
    }
}
