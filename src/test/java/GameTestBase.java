import java.util.Map;
import java.util.concurrent.CountDownLatch;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;

/**
 * Starts cMIDlet in MicroEmulator's headless starter once per JVM (Surefire forks a fresh JVM per
 * test class) and drives the Game frame by frame from the test thread.
 */
public abstract class GameTestBase {
    /** The off-screen 128 x 160 image that frame() paints into. */
    static Image screen;

    @BeforeClass
    public static void startMIDlet() throws Exception {
        // The static game survives between classes in the same JVM, so the emulator is started
        // only once.
        if (cMIDlet.game != null) {
            return;
        }
        // --propertiesjad makes getAppProperty answer from the jar's manifest attributes.
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                "--resizableDevice", "128", "160", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "cMIDlet"});
        // Game.run() repaints through the emulator's event thread. Once the Game is shown, that
        // thread is blocked for good: the loop then waits in serviceRepaints() and never paints,
        // so frames run only when a test calls frame().
        for (int i = 0; i < 100 && !cMIDlet.game.isShown(); i++) {
            Thread.sleep(20);
        }
        // The latch makes sure the event thread is inside the runnable, and so blocked, before
        // setup goes on.
        final CountDownLatch entered = new CountDownLatch(1);
        Display.getDisplay(cMIDlet.instance).callSerially(new Runnable() {
            public void run() {
                entered.countDown();
                try {
                    // Nothing counts this latch down, so the event thread stays blocked for the
                    // rest of the JVM.
                    new CountDownLatch(1).await();
                } catch (InterruptedException e) {
                }
            }
        });
        entered.await();
        Thread.sleep(50); // lets a loop woken by the last paint reach its next wait
        // Waits up to 2 seconds for the game loop to park.
        for (int i = 0; i < 100 && !loopWaiting(); i++) {
            Thread.sleep(20);
        }
        screen = Image.createImage(128, 160);
    }

    static boolean loopWaiting() {
        // Finds the thread running Game.run and reports whether it is waiting. Without such a
        // thread the answer is false.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement f : e.getValue()) {
                if (f.getClassName().equals("Game") && f.getMethodName().equals("run")) {
                    return e.getKey().getState() == Thread.State.WAITING;
                }
            }
        }
        return false;
    }

    static void press(int keyCode) {
        cMIDlet.game.keyPressed(keyCode);
    }

    static void release(int keyCode) {
        cMIDlet.game.keyReleased(keyCode);
    }

    /** Runs one frame: Game.paint on the off-screen image (the game paces it to about 55 ms). */
    static void frame() {
        // paint runs one game frame on the test thread.
        cMIDlet.game.paint(screen.getGraphics());
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Presses and releases a key with a frame after each, as a player's short tap. */
    static void tap(int keyCode) {
        press(keyCode);
        // A frame between press and release lets the game see the key held down.
        frame();
        release(keyCode);
        frame();
    }

    /** Runs frames until the game reaches the state, at most max frames. */
    static void untilState(int state, int max) {
        for (int i = 0; i < max && Game.gameState != state; i++) {
            frame();
        }
        // Fails if the state was not reached within max frames.
        org.junit.Assert.assertEquals(state, Game.gameState);
    }

    /** Boot to the sound prompt, answer "sound off", and reach the main menu (state 20). */
    static void bootToMenu() {
        untilState(1006, 80);
        // Key -2 moves the prompt's cursor to "sound off", and the tap on -5 below confirms it.
        press(-2);
        frame();
        release(-2);
        tap(-5);
        untilState(20, 3);
    }
}
