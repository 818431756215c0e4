/*
 * Drives a headless Hero through the real game loop and checks walking, attacks and combos, the
 * mana skill, levelling, regeneration, and being struck, killed or pushed back by Fighters. Each
 * test rebuilds the scene with Play.hero, advances ticks by hand with Play.steps or Play.states
 * while holding the GameScreen class lock, and reads results from the units' arrays. Play.start in
 * the setup runs before any lock is taken, as its own comment requires.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class HeroTest
{

    @Before
    public void start() throws Exception
    {
        Play.start();
    }

    /** a fighter that never blocks, at x, y facing left */
    private static GameUnit fighter(int x, int y, int hp, int experience)
    {
        // The caller's x, y, hp and experience go in as the last pairs, so each test can place the
        // enemy and set how hard it is to kill.
        return Play.unit("Fighter 1 0=1 2=8 6=1 14=0 16=2 24=45 25=20 39=20 18=100 19=80 22=24 23=20 42=5 8=" + x + " 9=" + y
                + " 15=" + hp + " 32=" + experience);
    }

    @Test
    public void keysWalkTheHeroByHisSpeedUntilAWall() throws Exception
    {
        // Play.hero expects this lock to be held, and every stepped assertion below runs inside
        // it.
        synchronized (GameScreen.class)
        {
            Hero hero = Play.hero(100, 100);
            // -4 gives mask 8, as '6' does in SheetTest's key table; five steps take the hero from
            // x 100 to 112.
            Play.press(-4);
            Play.steps(5);
            assertEquals(112, hero.info[8]);
            // With no key held he stays at 112.
            Play.release();
            Play.steps(3);
            assertEquals(112, hero.info[8]);
            // '2' gives mask 1: the facing in info[14] becomes 2 and y drops from 100 to 94.
            Play.press('2');
            Play.steps(3);
            assertEquals(2, hero.info[14]);
            assertEquals(94, hero.info[9]);
            // -3 gives mask 4, as '4' does; 40 steps walk him left until x stops at 16, facing 0.
            Play.press(-3);
            Play.steps(40);
            assertEquals(0, hero.info[14]);
            assertEquals(16, hero.info[8]);
        }
    }

    @Test
    public void theAttackStrikesTheEnemyInFrontAndTheComboFollows() throws Exception
    {
        synchronized (GameScreen.class)
        {
            Hero hero = Play.hero(100, 100);
            GameUnit front = fighter(118, 100, 60, 0);
            GameUnit behind = fighter(82, 100, 60, 0);
            // One tap starts state 5; front, 18 to the right, loses 24 hp (60 to 36) while behind,
            // 18 to the left, keeps 60, so only the facing side is struck.
            Play.tap('5');
            assertEquals(5, hero.info[3]);
            Play.states(front, 10, 6);
            assertEquals(36, front.params[4]);
            assertEquals(60, behind.params[4]);
            // The follow-up tap is given only once the attack's motion reaches frame 3; it leads
            // to state 9 and a second 24 hp hit, 36 to 12.
            while (hero.motion[0] < 3)
            {
                Play.steps(1);
            }
            Play.tap(-5);
            Play.states(hero, 10, 9);
            Play.states(front, 10, 6);
            assertEquals(12, front.params[4]);
        }
    }

    @Test
    public void theSkillTakesManaAndDashesWithOneAndAHalfTimesTheAttack() throws Exception
    {
        synchronized (GameScreen.class)
        {
            Hero hero = Play.hero(100, 100);
            GameUnit enemy = fighter(150, 100, 200, 0);
            // The skill tap puts the hero in state 10 and leaves 12 mana.
            Play.tap('9');
            assertEquals(10, hero.info[3]);
            assertEquals(12, hero.params[6]);
            Play.states(enemy, 20, 6);
            // Worked: 44 * 3 / 2 = 66, less 20 is 46, so 200 hp falls to 154.
            assertEquals(200 - (44 * 3 / 2 - 20), enemy.params[4]);
            // Once back in state 0 the dash has carried him 40, from 100 to 140.
            Play.states(hero, 30, 0);
            assertEquals(140, hero.info[8]);
            // With only 9 mana the held key neither starts the skill nor spends mana.
            hero.params[6] = 9;
            Play.press('9');
            Play.steps(2);
            assertEquals(0, hero.info[3]);
            assertEquals(9, hero.params[6]);
        }
    }

    @Test
    public void killsGiveExperienceAndLevels() throws Exception
    {
        synchronized (GameScreen.class)
        {
            Hero hero = Play.hero(100, 100);
            // An enemy with 1 hp and 60 experience dies to one hit.
            GameUnit enemy = fighter(118, 100, 1, 60);
            Play.tap('5');
            Play.states(enemy, 10, 8);
            Play.steps(30);
            assertFalse(java.util.Arrays.asList(GameScreen.units).contains(enemy));
            // The 60 experience lifts the hero to level 2, with full hp at the new maximum of 130
            // and the level-up text shown.
            assertEquals(2, hero.params[0]);
            assertEquals("升至2级", hero.text);
            assertEquals(5, hero.params[10]);
            assertEquals(130, hero.params[5]);
            assertEquals(130, hero.params[4]);
            assertEquals(48, hero.params[8]);
            assertEquals(36, hero.params[9]);

            // at the top level more experience raises neither the level nor the maxima
            hero.setLevel((short) 45, false);
            int maxHp = hero.params[5];
            // Filling params[10] from params[24] and calling checkLevelUp directly tests the cap
            // without another kill.
            hero.params[10] = hero.params[24];
            hero.checkLevelUp();
            assertEquals(45, hero.params[0]);
            assertEquals(maxHp, hero.params[5]);
        }
    }

    @Test
    public void hpAndManaGrowEveryFourteenTicksUpToTheirMaxima() throws Exception
    {
        synchronized (GameScreen.class)
        {
            Hero hero = Play.hero(100, 100);
            // Regeneration fires on the 14th step: 13 steps leave hp at 10, one more gives 13 hp
            // and 1 mana.
            hero.params[4] = 10;
            hero.params[6] = 0;
            Play.steps(13);
            assertEquals(10, hero.params[4]);
            Play.steps(1);
            assertEquals(13, hero.params[4]);
            assertEquals(1, hero.params[6]);
            // Near the caps, 89 hp rises only to 90 and 22 mana stays put, so these are the
            // maxima.
            hero.params[4] = 89;
            hero.params[6] = 22;
            Play.steps(14);
            assertEquals(90, hero.params[4]);
            assertEquals(22, hero.params[6]);
        }
    }

    @Test
    public void enemyStrikesHurtAndKillTheHeroAndBlocksPushHimBack() throws Exception
    {
        synchronized (GameScreen.class)
        {
            Hero hero = Play.hero(100, 100);
            Play.unit("Fighter 1 0=1 2=8 6=1 14=0 15=60 16=2 24=45 18=100 19=80 22=24 23=20 8=118 9=100");
            Play.states(hero, 30, 6);
            // Worked: 45 - 33 = 12, so 90 hp falls to 78.
            assertEquals(90 - (45 - 33), hero.params[4]);
            // With 5 hp the next strike kills: state 8 is reached and flag 128 is set.
            hero.params[4] = 5;
            Play.states(hero, 30, 8);
            assertTrue(hero.hasFlag(128));
            int x = hero.info[8];
            // While dead, a held '6' moves him nowhere and state 8 holds.
            Play.press('6');
            Play.steps(10);
            assertEquals(x, hero.info[8]);
            assertEquals(8, hero.info[3]);

            hero = Play.hero(100, 100);
            // Against this fighter the hero's attack throws him into state 12 facing 0 and back
            // below x 100; he faces 1 again once state 0 returns.
            Play.unit("Fighter 1 0=1 2=8 6=1 14=0 15=60 40=100 8=118 9=100");
            Play.tap('5');
            Play.states(hero, 10, 12);
            assertEquals(0, hero.info[14]);
            Play.steps(3);
            assertTrue(hero.info[8] < 100);
            Play.states(hero, 20, 0);
            assertEquals(1, hero.info[14]);
        }
    }
}
