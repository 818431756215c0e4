/*
 * Runs the MIDlet's whole life: the screen is shown with the level's full unit roster and a
 * running loop, pausing stops the ticks, resuming shows the screen and unpauses, and destroying
 * frees the sheets and stops the loop. Emulator threads act on their own, so each change is
 * awaited with Play.until.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class StartTest
{

    @Test
    public void theMidletShowsTheLevelAndItsLoopRuns() throws Exception
    {
        Play.start();
        assertTrue(Play.until(() -> Display.getDisplay(CMIDlet.instance).getCurrent() == CMIDlet.screen));
        // Class names are joined in slot order between single spaces, so both the kinds and the
        // order of the level's units are checked.
        String scene = " ";
        for (int i = 0; i < GameScreen.units.length; i++)
        {
            if (GameScreen.units[i] != null)
            {
                scene += GameScreen.units[i].getClass().getName() + " ";
            }
        }
        assertEquals(" Hero Fighter Fighter Monster TowerUnit CombatAction CombatAction CombatAction CombatAction CombatAction"
                + " CombatAction CombatAction Trigger Trigger CursorTarget CursorTarget CursorTarget PassiveFighter ", scene);
        int start = ((Hero) GameScreen.player).tick;
        assertTrue(Play.until(() -> ((Hero) GameScreen.player).tick > start + 3));

        // After pauseApp and another displayable, the tick read under the lock must not change
        // over 200 ms.
        CMIDlet.instance.pauseApp();
        Form other = new Form("");
        Display.getDisplay(CMIDlet.instance).setCurrent(other);
        assertTrue(Play.until(() -> Display.getDisplay(CMIDlet.instance).getCurrent() == other));
        assertTrue(Play.until(() -> GameScreen.isPaused()));
        int tick;
        synchronized (GameScreen.class)
        {
            tick = ((Hero) GameScreen.player).tick;
        }
        Thread.sleep(200);
        assertEquals(tick, ((Hero) GameScreen.player).tick);
        CMIDlet.instance.startApp();
        assertTrue(Play.until(() -> Display.getDisplay(CMIDlet.instance).getCurrent() == CMIDlet.screen));
        assertTrue(Play.until(() -> !GameScreen.isPaused()));
        // The sheet is kept before destroyApp clears sheets[0], so its NullPointerException
        // afterwards shows it was released.
        SpriteSheet sheet = GameUnit.sheets[0].sheet;
        CMIDlet.instance.destroyApp(true);
        assertNull(GameUnit.sheets[0]);
        tick = ((Hero) GameScreen.player).tick;
        Thread.sleep(200);
        assertEquals(tick, ((Hero) GameScreen.player).tick);
        try
        {
            sheet.getBoxWidth(0);
            fail();
        }
        catch (NullPointerException e)
        {
        }
    }
}
