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
     * Runs r on the emulator's event thread, between two frames, waits for it and throws what it
     * threw.
     */
    public static void onLoop(Runnable r) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] thrown = new Throwable[1];
        Game.display.callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                thrown[0] = t;
            } finally {
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread did not run the call");
        }
        if (thrown[0] instanceof Error) {
            throw (Error) thrown[0];
        } else if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
    }

    public static void press(int key) throws InterruptedException {
        press(key, () -> { });
    }

    /**
     * Presses key, then runs then in the same call on the event thread, before the next frame.
     */
    public static void press(int key, Runnable then) throws InterruptedException {
        onLoop(() -> {
            Game.canvas.keyPressed(key);
            Game.canvas.keyReleased(key);
            then.run();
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

    /**
     * Holds key down until the condition holds.
     */
    public static void holdUntil(int key, BooleanSupplier condition) throws InterruptedException {
        onLoop(() -> Game.canvas.keyPressed(key));
        try {
            await(condition);
        } finally {
            onLoop(() -> Game.canvas.keyReleased(key));
        }
    }

    /**
     * Waits until condition holds, then until the frame that made it hold is done.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting, in state " + Game.canvas.state + " on level " + GameCanvas.currentLevel);
            }
            Thread.sleep(10);
        }
        onLoop(() -> { });
    }

    /**
     * From any screen to the menu, as a person would get there.
     */
    public static void toMenu() throws InterruptedException {
        GameCanvas c = Game.canvas;
        for (int i = 0; c.state != c.stateMenu; i++) {
            if (i > 2000) {
                throw new AssertionError("no way to the menu from state " + c.state);
            }
            if (c.state == c.stateNames) {
                press(SOFT_RIGHT);
            } else if ((c.state == c.stateGame) && !GameCanvas.player.inputLocked && (c.autoScrollState == 0)) {
                press(SOFT_LEFT);
            } else if ((c.state == c.stateIntro) || (c.state == c.stateMessage) || (c.state == c.stateScore)
                    || (c.state == c.statePause) || (c.state == c.stateEnding)) {
                press(FIRE);
                press(DOWN);
            }
            Thread.sleep(10);
        }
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
     * New game from the menu, waiting for level 1's first frame.
     */
    public static Player newGame() throws InterruptedException {
        select(1);
        await(() -> Game.canvas.state == Game.canvas.stateGame);
        return GameCanvas.player;
    }

    /**
     * Saves a fresh player's progress at level and resumes it with Continue from the menu.
     */
    public static Player continueAt(int level) throws Exception {
        start();
        onLoop(() -> {
            GameCanvas.player.reset();
            try {
                Game.saveProgress(GameCanvas.player, (byte) level);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        select(3);
        await(() -> (Game.canvas.state == Game.canvas.stateGame) && (GameCanvas.currentLevel == level));
        return GameCanvas.player;
    }

    /**
     * Puts the player at x, feet at y, between two frames.
     */
    public static void place(int x, int y) throws InterruptedException {
        onLoop(() -> {
            GameCanvas.player.placeAt((short) x, (short) y);
            GameCanvas.viewX = Math.max(0, Math.min(x - GameCanvas.cameraOffsetX, Game.levelWidth - GameCanvas.screenWidth));
        });
        Thread.sleep(100);
    }

    /**
     * The first actor of kind in list.
     */
    public static Actor find(Actor[] list, int count, int kind) {
        for (int i = 0; i < count; i++) {
            if (list[i].kind == kind) {
                return list[i];
            }
        }
        throw new AssertionError("no actor of kind " + kind);
    }

    /**
     * A private field of GameCanvas, read as the screen reads it.
     */
    public static int field(String name) {
        return ((Number) value(name)).intValue();
    }

    public static boolean flag(String name) {
        return (Boolean) value(name);
    }

    private static Object value(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(Game.canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
