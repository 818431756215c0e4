/*
 * JUnit tests that drive the enemy kinds through the real tick loop and check states, HP,
 * animations and removal. Before each test Play.start runs. Each test holds the GameScreen class
 * lock, the same lock tick and draw take, so the game thread cannot advance the scene between the
 * test's own steps. Units come from level-line text, built the way spawn parses "index=value"
 * pairs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class EnemyTest
{

    /**
     * Starts with a space and has no class or argument, so it is appended after "Fighter 0" or
     * "Fighter 1"; pairs added after it override its values because spawn assigns them in order.
     */
    private static final String FIGHTER = " 0=1 2=8 6=1 14=0 15=60 16=2 24=45 25=20 18=100 19=80 22=24 23=20 42=5 ";
    private static final String MONSTER = "Monster 0 0=1 2=8 6=2 14=0 15=80 16=2 17=-1 24=40 25=15 18=120 19=90 20=70 21=40 22=26 23=20 41=8 ";
    private static final String TOWER = "TowerUnit 0 0=1 2=8 6=3 14=0 15=100 16=1 24=50 25=25 18=100 19=80 22=26 23=20 41=8 ";

    @Before
    public void start() throws Exception
    {
        Play.start();
    }

    @Test
    public void fightersWanderChaseAndStrikeTheHero() throws Exception
    {
        synchronized (GameScreen.class)
        {
            Hero hero = Play.hero(100, 216);
            // "14=1" overrides the row's 14=0, so this fighter starts facing right.
            GameUnit fighter = Play.unit("Fighter 1" + FIGHTER + "14=1 8=200 9=216");
            Play.states(fighter, 5, 1);
            Play.steps(5);
            assertTrue(fighter.stats[8] != 200 || fighter.stats[9] != 216);

            hero = Play.hero(100, 216);
            fighter = Play.unit("Fighter 0" + FIGHTER + "26=100 8=160 9=216");
            Play.states(fighter, 5, 9);
            // The hero stands at x 100 and the fighter at 160, so directionTo gives 0, left.
            assertEquals(0, fighter.stats[14]);
            Play.states(fighter, 40, 5);
            assertEquals(1, fighter.variant);
            assertEquals(33, fighter.stats[7]);
            Play.states(hero, 10, 6);
            // Expects the 90 starting HP less 45 - 33, the same attack-minus-defence form that
            // calcDamage uses.
            assertEquals(90 - (45 - 33), hero.params[4]);

            Play.hero(100, 216);
            fighter = Play.unit("Fighter 0" + FIGHTER + "41=100 8=160 9=216");
            Play.states(fighter, 5, 9, 11);
        }
    }

    @Test
    public void fightersBlockPushTheHeroBackAndCounter() throws Exception
    {
        synchronized (GameScreen.class)
        {
            Hero hero = Play.hero(100, 216);
            GameUnit fighter = Play.unit("Fighter 0" + FIGHTER + "40=100 28=100 39=100 8=118 9=216");
            Play.tap('5');
            Play.states(hero, 10, 12);
            Play.states(fighter, 1, 7);
            // The same 60 that the row gives index 15 remains after the hero's strike.
            assertEquals(60, fighter.params[4]);
            Play.states(fighter, 20, 5);
            assertEquals(0, fighter.variant);
        }
    }

    @Test
    public void knockedDownFightersLieAndGetUp() throws Exception
    {
        synchronized (GameScreen.class)
        {
            Play.hero(100, 216);
            GameUnit fighter = Play.unit("Fighter 0" + FIGHTER + "39=100 8=118 9=216");
            fighter.setAction((short) 6);
            Play.tap('5');
            Play.steps(3);
            assertEquals(36, fighter.params[4]);
            assertEquals(2, fighter.phase);
            Play.states(fighter, 40, 14, 10, 0);
        }
    }

    @Test
    public void theMonsterChargesDashesStrikesBlocksAndGetsUp() throws Exception
    {
        synchronized (GameScreen.class)
        {
            Hero hero = Play.hero(100, 216);
            GameUnit monster = Play.unit(MONSTER + "8=300 9=216");
            Play.states(monster, 5, 1);
            monster.moveTo((short) 200, (short) 216);
            Play.states(monster, 60, 12, 13, 5);
            Play.states(hero, 10, 6);
            assertEquals(90 - (40 - 33), hero.params[4]);

            hero = Play.hero(100, 216);
            monster = Play.unit(MONSTER + "40=100 28=100 39=100 8=118 9=216");
            Play.tap('5');
            Play.states(hero, 10, 12);
            Play.states(monster, 1, 7);
            Play.states(monster, 20, 5);

            Play.hero(100, 216);
            monster = Play.unit(MONSTER + "39=100 8=118 9=216");
            monster.setAction((short) 6);
            Play.tap('5');
            Play.steps(3);
            assertEquals(2, monster.phase);
            Play.states(monster, 40, 11, 10, 0);
        }
    }

    @Test
    public void theTowerClosesInStrikesHeavilyBlocksByWhereTheHeroStandsAndLiesDown() throws Exception
    {
        synchronized (GameScreen.class)
        {
            Hero hero = Play.hero(100, 216);
            GameUnit tower = Play.unit(TOWER + "26=100 8=160 9=216");
            Play.states(tower, 5, 9);
            Play.states(tower, 60, 5);
            assertEquals(21, tower.stats[7]);
            Play.states(hero, 20, 6);
            // vibrate sets shakeTicks, so a count above zero shows that the heavy strike shook the
            // screen.
            assertTrue(GameScreen.shakeTicks > 0);

            Play.hero(100, 216);
            tower = Play.unit(TOWER + "40=100 22=0 8=118 9=216");
            Play.tap('5');
            Play.states(tower, 10, 7);
            // Facing left toward the hero at 100, the tower keeps its full 100.
            assertEquals(100, tower.params[4]);
            Play.hero(100, 216);
            tower = Play.unit(TOWER + "40=2 22=0 14=1 8=118 9=216");
            Play.tap('5');
            Play.steps(3);
            // With 14=1 it faces right, away from the hero, and loses 44 - 25.
            assertEquals(100 - (44 - 25), tower.params[4]);

            Play.hero(100, 216);
            tower = Play.unit(TOWER + "22=0 8=118 9=216");
            tower.setAction((short) 6);
            Play.tap('5');
            Play.steps(3);
            assertEquals(1, tower.phase);
            Play.states(tower, 40, 10, 0);
        }
    }

    @Test
    public void thePassiveFighterStandsInItsRowsAnimation() throws Exception
    {
        synchronized (GameScreen.class)
        {
            Play.hero(100, 216);
            GameUnit passive = Play.unit("PassiveFighter 0 0=1 6=1 7=30 8=118 9=216");
            Play.tap('5');
            Play.steps(30);
            // A strike neither moves this unit, changes its animation nor takes it out of state 0.
            assertEquals(118, passive.stats[8]);
            assertEquals(30, passive.stats[7]);
            assertEquals(0, passive.stats[3]);
        }
    }

    @Test
    public void deadEnemiesDropTheirEffectLeaveAndGiveExperience() throws Exception
    {
        String[] rows = {"Fighter 0" + FIGHTER, "Fighter 1" + FIGHTER, MONSTER, TOWER};
        for (int i = 0; i < rows.length; i++)
        {
            // The lock is taken per row, so the game thread may run between the four cases.
            synchronized (GameScreen.class)
            {
                Hero hero = Play.hero(100, 216);
                GameUnit enemy = Play.unit(rows[i] + "39=100 22=0 15=1 32=20 29=100 30=7 31=0 8=118 9=216");
                Play.tap('5');
                Play.states(enemy, 10, 8);
                Effect effect = null;
                for (int j = 0; j < 40 && effect == null; j++)
                {
                    Play.steps(1);
                    for (int k = 0; k < GameScreen.units.length; k++)
                    {
                        if (GameScreen.units[k] instanceof Effect)
                        {
                            effect = (Effect) GameScreen.units[k];
                        }
                    }
                }
                assertNotNull(rows[i], effect);
                // The effect sits one pixel inside the tile holding the enemy's x: x 118 gives 118
                // / 16 * 16 + 1 = 113.
                assertEquals(enemy.stats[8] / 16 * 16 + 1, effect.stats[8]);
                // y 216 lies in tile row 216 / 16 = 13, which gives 209.
                assertEquals(13 * 16 + 1, effect.stats[9]);
                assertTrue(enemy.hasFlag(16));
                // params[10] is the EXP shown in the status line; the 20 matches the row's 32=20.
                assertEquals(20, hero.params[10]);
                Play.steps(20);
                // After 20 more steps the effect's slot has been cleared.
                assertFalse(java.util.Arrays.asList(GameScreen.units).contains(effect));
            }
        }
    }
}
