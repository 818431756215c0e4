import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest
{

    @Test
    public void theMidletShowsTheLevelAndItsLoopRuns() throws Exception
    {
        Play.start();
        assertSame(CMIDlet.screen, Display.getDisplay(CMIDlet.instance).getCurrent());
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
        int tick = ((Hero) GameScreen.player).tick;
        Thread.sleep(500);
        assertTrue(((Hero) GameScreen.player).tick > tick + 3);
    }
}
