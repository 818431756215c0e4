import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class StartTest
{

    /** the displayable shown, once the display has set the one expected */
    private static Displayable current(Displayable expected) throws Exception
    {
        for (int i = 0; i < 100 && Display.getDisplay(CMIDlet.instance).getCurrent() != expected; i++)
        {
            Thread.sleep(20);
        }
        return Display.getDisplay(CMIDlet.instance).getCurrent();
    }

    @Test
    public void theMidletShowsTheLevelAndItsLoopRuns() throws Exception
    {
        Play.start();
        assertSame(CMIDlet.screen, current(CMIDlet.screen));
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
        for (int i = 0; i < 100 && ((Hero) GameScreen.player).tick <= tick + 3; i++)
        {
            Thread.sleep(20);
        }
        assertTrue(((Hero) GameScreen.player).tick > tick + 3);

        CMIDlet.instance.pauseApp();
        Form other = new Form("");
        Display.getDisplay(CMIDlet.instance).setCurrent(other);
        assertSame(other, current(other));
        CMIDlet.instance.startApp();
        assertSame(CMIDlet.screen, current(CMIDlet.screen));
        SpriteSheet sheet = GameUnit.sheets[0].sheet;
        CMIDlet.instance.destroyApp(true);
        assertNull(GameUnit.sheets[0]);
        tick = ((Hero) GameScreen.player).tick;
        Thread.sleep(200);
        assertEquals(tick, ((Hero) GameScreen.player).tick);
        try
        {
            sheet.getOffsetX(0);
            fail();
        }
        catch (NullPointerException e)
        {
        }
    }
}
