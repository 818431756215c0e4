/*
 * Checks the non-hero units of a level: how CombatActions of each mode wander, slide, stand, chase
 * or fly, how Triggers open or break when the hero attacks, how CursorTargets become the active
 * target, and how an Effect animates and removes itself. Each test builds a scene with Play.hero
 * and Play.unit under the GameScreen class lock, advances it with Play.steps, and inspects the
 * units' stats and frames or the GameScreen.units slots.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class PropTest
{

    @Before
    public void start() throws Exception
    {
        Play.start();
    }

    private static GameUnit action(int mode, int x, int y)
    {
        // Every action shares the same pairs and differs only in mode and position.
        return Play.unit("CombatAction " + mode + " 0=2 6=4 15=1 8=" + x + " 9=" + y);
    }

    private static int effects()
    {
        // Hit effects are spawned by the game, not the test, so they are found by scanning the
        // slots for Effect objects.
        int count = 0;
        for (int i = 0; i < GameScreen.units.length; i++)
        {
            if (GameScreen.units[i] instanceof Effect)
            {
                count++;
            }
        }
        return count;
    }

    @Test
    public void combatActionsMoveByTheirModes() throws Exception
    {
        synchronized (GameScreen.class)
        {
            Play.hero(40, 40);
            GameUnit wanderer = action(0, 100, 216);
            GameUnit sideways = action(2, 200, 216);
            // Modes 1, 3 and 6 are expected to stay put but animate.
            GameUnit[] standing = {action(1, 250, 216), action(3, 280, 216), action(6, 310, 216)};
            boolean turned = false;
            boolean wandered = false;
            boolean slid = false;
            int[] frames = new int[3];
            // Over 400 steps the flags record whether mode 0 ever faced 2 or more and left its
            // spot, and whether mode 2 left x 200; mode 2 must keep y 216 at every step.
            for (int i = 0; i < 400; i++)
            {
                Play.steps(1);
                turned |= wanderer.stats[14] >= 2;
                wandered |= wanderer.stats[8] != 100 || wanderer.stats[9] != 216;
                slid |= sideways.stats[8] != 200;
                assertEquals(216, sideways.stats[9]);
                for (int j = 0; j < 3; j++)
                {
                    // Each shown frame sets bit 1 << frame, so 3 means frames 0 and 1 appeared and
                    // no others.
                    frames[j] |= 1 << standing[j].frame[0];
                }
            }
            assertTrue(turned && wandered && slid);
            for (int j = 0; j < 3; j++)
            {
                assertEquals(250 + 30 * j, standing[j].stats[8]);
                assertEquals(3, frames[j]);
            }

            Hero hero = Play.hero(100, 216);
            // A mode 4 action 60 to the right closes to within 30 of the hero and reaches state 2,
            // then holds its x for 20 steps and through the hero's attack.
            GameUnit chaser = action(4, 160, 216);
            for (int i = 0; i < 100 && !chaser.hasState(2); i++)
            {
                Play.steps(1);
            }
            assertEquals(2, chaser.stats[3]);
            assertTrue(chaser.stats[8] - 100 <= 30);
            int x = chaser.stats[8];
            Play.steps(20);
            assertEquals(x, chaser.stats[8]);
            Play.tap('5');
            Play.steps(10);
            assertEquals(x, chaser.stats[8]);
            assertEquals(2, chaser.stats[3]);

            hero = Play.hero(300, 100);
            // A mode 5 action ignores a hero 140 away, turns to 1 within two steps once he stands
            // beside it, then moves one right and one up per step and leaves the scene within 110
            // more steps.
            GameUnit flier = action(5, 160, 100);
            Play.steps(20);
            assertEquals(160, flier.stats[8]);
            hero.moveTo((short) 158, (short) 100);
            Play.steps(2);
            assertEquals(1, flier.stats[14]);
            x = flier.stats[8];
            int y = flier.stats[9];
            Play.steps(1);
            assertEquals(x + 1, flier.stats[8]);
            assertEquals(y - 1, flier.stats[9]);
            Play.steps(110);
            assertFalse(Arrays.asList(GameScreen.units).contains(flier));
        }
    }

    @Test
    public void chestsOpenWhenFacedAndBreakablesBreakWhenStruck() throws Exception
    {
        synchronized (GameScreen.class)
        {
            Hero hero = Play.hero(100, 216);
            GameUnit chest = Play.unit("Trigger 0 0=2 6=5 15=100 16=7 8=112 9=216");
            // Facing 0, away from the chest 12 to the right, the attack leaves it shut in state 0.
            hero.setDirection((short) 0);
            Play.press('5');
            Play.steps(3);
            assertEquals(0, chest.stats[3]);
            Play.release();
            Play.steps(20);
            // Facing 1 the attack spawns one effect, and within 100 steps the chest reaches state
            // 2 with stats[7] at 1.
            hero.setDirection((short) 1);
            Play.press('5');
            Play.steps(2);
            Play.release();
            assertEquals(1, effects());
            Play.steps(100);
            assertEquals(2, chest.stats[3]);
            assertEquals(1, chest.stats[7]);

            Play.hero(100, 216);
            // A mode 1 Trigger 18 to the right breaks after one hit: it leaves the scene and one
            // effect remains.
            GameUnit crate = Play.unit("Trigger 1 0=1 2=8 6=5 15=100 16=7 8=118 9=216");
            Play.tap('5');
            Play.steps(5);
            assertEquals(1, effects());
            assertFalse(Arrays.asList(GameScreen.units).contains(crate));
        }
    }

    @Test
    public void markersBecomeTheActiveTargetWhenTheHeroStepsIn() throws Exception
    {
        synchronized (GameScreen.class)
        {
            Hero hero = Play.hero(100, 216);
            // A mode 0 marker under the hero never becomes active.
            Play.unit("CursorTarget 0 6=6 1=8 8=100 9=216");
            Play.steps(5);
            assertNull(GameScreen.activeTarget);
            // The mode 1 marker under the hero becomes active in one step, with info from
            // targetInfo of its 1= value, 9.
            CursorTarget first = (CursorTarget) Play.unit("CursorTarget 1 6=6 1=9 8=100 9=216");
            CursorTarget second = (CursorTarget) Play.unit("CursorTarget 1 6=6 1=10 8=160 9=216");
            Play.steps(1);
            assertSame(first, GameScreen.activeTarget);
            assertEquals(GameScreen.targetInfo(9), GameScreen.activeTargetInfo);

            // The hero is killed by hand and moved onto the second marker with '4' held; entering
            // it makes it active with targetInfo(10), sets the first to -1, clears the keys and
            // returns him to state 0 with flag 128 cleared and hp 90.
            hero.calcDamage(1000, 0);
            hero.setAction((short) 8);
            hero.moveTo((short) 160, (short) 216);
            Play.press('4');
            Play.steps(1);
            assertSame(second, GameScreen.activeTarget);
            assertEquals("Well", GameScreen.targetInfo(9));
            assertEquals(GameScreen.targetInfo(10), GameScreen.activeTargetInfo);
            assertEquals(-1, first.selectionState);
            assertEquals(0, GameScreen.pressedKeys);
            assertEquals(0, hero.info[3]);
            assertFalse(hero.hasFlag(128));
            assertEquals(90, hero.params[4]);
        }
    }

    @Test
    public void effectsPlayOnceAndLeave() throws Exception
    {
        synchronized (GameScreen.class)
        {
            Play.hero(100, 216);
            Effect effect = Effect.create(7, 0);
            effect.moveTo((short) 50, (short) 60);
            int seen = 0;
            // Frames are gathered as bits while the effect still fills a slot; 7 means frames 0, 1
            // and 2 were shown.
            for (int i = 0; i < 30 && Arrays.asList(GameScreen.units).contains(effect); i++)
            {
                Play.steps(1);
                seen |= 1 << effect.frame[0];
            }
            assertEquals(7, seen);
            // The effect keeps the y it was moved to and is gone within 30 steps.
            assertEquals(60, effect.stats[9]);
            assertFalse(Arrays.asList(GameScreen.units).contains(effect));
        }
    }
}
