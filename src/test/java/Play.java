import static org.junit.Assert.assertEquals;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts the real MIDlet headless in the test's JVM and drives its screen. */
final class Play
{

    /** call it before taking the GameScreen lock: it waits for the loop's first tick */
    static void start() throws Exception
    {
        // Only the first call launches the emulator; later tests in the same JVM reuse the running
        // MIDlet because CMIDlet.screen stays set.
        if (CMIDlet.screen == null)
        {
            Headless.main(new String[] {"--usesystemclassloader", "CMIDlet"});
        }
        // Waiting for a nonzero tick means the game loop has run at least once before a test takes
        // the lock and steps by hand.
        while (GameScreen.player == null || ((Hero) GameScreen.player).tick == 0)
        {
            Thread.sleep(20);
        }
    }

    /** waits up to two seconds for what the emulator's threads do */
    static boolean until(BooleanSupplier condition) throws Exception
    {
        // At most 100 polls of 20 ms, about two seconds; the final check counts a condition that
        // turns true during the last sleep.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** empties the scene but for a new hero at x, y facing right; call it holding the GameScreen lock */
    static Hero hero(int x, int y)
    {
        for (int i = 0; i < GameScreen.units.length; i++)
        {
            GameScreen.units[i] = null;
        }
        GameScreen.activeTarget = null;
        GameScreen.pressedKeys = 0;
        // Keys 8 and 9 carry the x and y that tests later read back from stats[8] and stats[9].
        return (Hero) unit("Hero 0 6=0 14=1 15=3 8=" + x + " 9=" + y);
    }

    /** a unit of a level line without its "unit" word */
    static GameUnit unit(String line)
    {
        return GameScreen.spawn(("unit " + line).split(" "));
    }

    static void steps(int count)
    {
        for (int i = 0; i < count; i++)
        {
            GameScreen.tick();
        }
    }

    static void press(int keyCode)
    {
        CMIDlet.screen.keyPressed(keyCode);
    }

    static void release()
    {
        // The key code passed is 0; the tests rely on a release leaving pressedKeys at 0.
        CMIDlet.screen.keyReleased(0);
    }

    /** a key pressed for one step */
    static void tap(int keyCode)
    {
        press(keyCode);
        steps(1);
        // Releasing after the step keeps the key down for exactly one tick.
        release();
    }

    /** steps until the unit reaches each state in turn, at most limit steps for each */
    static void states(GameUnit unit, int limit, int... states)
    {
        for (int i = 0; i < states.length; i++)
        {
            // A state the unit already holds costs no step; the assertion reads the reached state
            // from stats[3].
            for (int j = 0; j < limit && !unit.hasState(states[i]); j++)
            {
                steps(1);
            }
            assertEquals(states[i], unit.stats[3]);
        }
    }
}
