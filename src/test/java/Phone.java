import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in this JVM, in MicroEmulator's headless mode, and drives it with keys
 * as the phone sends them.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final String VERSION = "1.0.0";
    private static boolean started;

    private Phone() {
    }

    /**
     * Starts the MIDlet with the jar's MIDlet-Version and waits until the intro asks for a key.
     */
    public static synchronized void start() throws Exception {
        if (!started) {
            File jad = File.createTempFile("game", ".jad");
            jad.deleteOnExit();
            FileOutputStream out = new FileOutputStream(jad);
            out.write(("MIDlet-1: Game,,Game\nMIDlet-Name: Game\nMIDlet-Version: " + VERSION + "\n").getBytes("UTF-8"));
            out.close();
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "Game"});
            started = true;
            await(() -> (Game.canvas != null) && (Game.canvas.introStage == 3));
        }
    }

    /**
     * Runs r on the emulator's event thread, between two frames, and waits for it.
     */
    public static void onLoop(Runnable r) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Game.display.callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread did not run the call");
        }
    }

    public static void press(int key) throws InterruptedException {
        onLoop(() -> {
            Game.canvas.keyPressed(key);
            Game.canvas.keyReleased(key);
        });
    }

    /**
     * Holds key down for ms milliseconds of play.
     */
    public static void hold(int key, long ms) throws InterruptedException {
        onLoop(() -> Game.canvas.keyPressed(key));
        Thread.sleep(ms);
        onLoop(() -> Game.canvas.keyReleased(key));
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
        }
    }

    /**
     * From the intro or a message or score screen back to the menu.
     */
    public static void toMenu() throws InterruptedException {
        if (Game.canvas.state == Game.canvas.stateIntro) {
            press(Game.canvas.KEY_NUM9);
        }
        if ((Game.canvas.state == Game.canvas.stateMessage) || (Game.canvas.state == Game.canvas.stateScore)) {
            press(FIRE);
        }
        await(() -> Game.canvas.state == Game.canvas.stateMenu);
    }

    /**
     * Moves the menu's cursor down to entry id and presses fire on it.
     */
    public static void select(int id) throws InterruptedException {
        toMenu();
        for (int i = 0; (i < Game.canvas.currentMenu.length) && (Game.canvas.currentMenu[Game.canvas.menuCursor] != id); i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * A private field of GameCanvas, read as the screen reads it.
     */
    public static int field(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(Game.canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
