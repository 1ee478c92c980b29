package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameTestSupport.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import J2ME.Combatant;

public class BattleTest
{
    @After
    public void seedAgain()
    {
        UiUtil.random = new java.util.Random(1);
    }

    /** No crits, no evasion, no dodge, and enemies that outlast any test. */
    private static void steady(PlayerData data, BattleScreen battle) throws Exception
    {
        for (int h = 0; h < 3; h++)
        {
            data.stats[h][4] = 0;
            data.stats[h][5] = 0;
        }
        for (Combatant enemy : enemies(battle))
        {
            enemy.dodge = 0;
            enemy.hp = enemy.maxHp = 100000;
        }
    }

    @Test
    public void newGamePlaysTheStoriesAndTheTutorial() throws Exception
    {
        Game game = game();
        SaveData.loaded = false;
        game.world = null;
        game.showScreen(7);
        GameWorld world = game.world;
        until(() -> game.storyDone, 1000);
        press(RIGHT_SOFT);
        until(() -> world.storyMode && world.heroReady, 1000);
        Vector tips = new Vector();
        until(() -> {
            try
            {
                if (game.tipShowing && !tips.contains(get(game, "tipIndex")))
                {
                    tips.addElement(get(game, "tipIndex"));
                }
                press(CONFIRM);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
            return world.mode == 2;
        }, 3000);
        assertEquals("[18, 19, 20, 21]", tips.toString());
        frames(1);
        assertFalse(world.storyMode);
        assertEquals(38, world.stage);
        assertEquals(1, world.progress.level);
        assertNull(world.battle);
        int[] expected = { 600, 50, 60, 25 };
        for (int i = 0; i < 4; i++)
        {
            assertEquals(expected[i], world.data.stats[0][i]);
        }
    }

    @Test
    public void plainAttackTakesTheHeroAttackFromTheEnemy() throws Exception
    {
        GameWorld world = fieldWorld();
        BattleScreen battle = battle(world);
        steady(world.data, battle);
        Combatant enemy = enemies(battle)[0];
        command(battle, 0);
        assertEquals(1, state(battle));
        press(CONFIRM);
        until(() -> enemy.hp < enemy.maxHp, 30);
        assertEquals(enemy.maxHp - world.data.stats[0][2], enemy.hp);
        until(() -> intField(battle, "heroTurn") == 1, 40);
    }

    /** Sets the skill cursor to slot and confirms, then confirms the target a skill asks for. */
    private static void castSkill(BattleScreen battle, int slot) throws Exception
    {
        command(battle, 1);
        int[] selection = (int[])get(battle, "selection");
        while (selection[1] != slot)
        {
            press(selection[1] < slot ? DOWN : UP);
        }
        press(CONFIRM);
        if (state(battle) == 8 || state(battle) == 12)
        {
            press(CONFIRM);
        }
        assertEquals(9, state(battle));
        until(() -> state(battle) != 9, 300);
        until(() -> state(battle) == 0 && intField(battle, "phase") == 1, 400);
    }

    @Test
    public void eachHeroCastsItsFourSkills() throws Exception
    {
        GameWorld world = fieldWorld();
        PlayerData data = world.data;
        BattleScreen battle = battle(world);
        steady(data, battle);
        roll(50);
        Combatant[] enemies = enemies(battle);
        // Enemy damage per skill, in tenths of the caster's attack, times the hits it lands;
        // -1 for the skills that do not hit.
        int[][] tenths = { { 18, 6 * 3, -1, 23 * 3 }, { -1, 10 * 2, -1, 65 * 2 }, { 15, -1, 18, 30 } };
        boolean[][] area = { { false, true, false, true }, { false, false, false, true }, { false, false, true, true } };
        for (int hero = 0; hero < 3; hero++)
        {
            for (int slot = 0; slot < 4; slot++)
            {
                for (int h = 0; h < 3; h++)
                {
                    data.maxStats[h][0] = 1000;
                    data.stats[h][0] = 100;
                    data.stats[h][1] = data.maxStats[h][1] = 500;
                }
                data.statusEffects[0] = new int[] { 0, 0, hero == 2 && slot == 1 ? 1 : 0 };
                int[] before = new int[enemies.length];
                for (int e = 0; e < enemies.length; e++)
                {
                    before[e] = enemies[e].hp;
                }
                set(battle, "heroTurn", Integer.valueOf(hero));
                castSkill(battle, slot);
                String name = "hero " + hero + " skill " + slot;
                for (int e = 0; e < enemies.length; e++)
                {
                    int expected = tenths[hero][slot] < 0 || (e != 0 && !area[hero][slot]) ? 0 : data.stats[hero][2] * tenths[hero][slot] / 10;
                    assertEquals(name, expected, before[e] - enemies[e].hp);
                }
                if (!(hero == 2 && slot == 1))
                {
                    assertEquals(name, 500 - data.skillCosts[hero][slot], data.stats[hero][1]);
                }
                if (hero == 1 && slot == 0)
                {
                    assertEquals(900, data.stats[0][0]);
                    assertEquals(100, data.stats[1][0]);
                }
                if (hero == 1 && slot == 2)
                {
                    assertEquals(900, data.stats[0][0]);
                    assertEquals(900, data.stats[2][0]);
                }
                if (hero == 0 && slot == 2)
                {
                    assertEquals(3, ((int[])get(battle, "extraHits"))[0]);
                }
                assertEquals(name, 0, data.statusEffects[0][2]);
            }
        }
    }

    /** Hero 1 uses the bag's card at index on the ally under the cursor (hero 0). */
    private static void useItem(BattleScreen battle, int index) throws Exception
    {
        set(battle, "heroTurn", Integer.valueOf(1));
        command(battle, 2);
        int[] selection = (int[])get(battle, "selection");
        while (selection[0] != index)
        {
            press(selection[0] < index ? DOWN : UP);
        }
        press(CONFIRM);
        if (state(battle) == 7)
        {
            press(CONFIRM);
        }
    }

    @Test
    public void itemsRestoreTheirShareCureAndRevive() throws Exception
    {
        GameWorld world = fieldWorld();
        PlayerData data = world.data;
        BattleScreen battle = battle(world);
        steady(data, battle);
        data.addItem(4, 1, 0);
        data.addItem(8, 1, 0);
        data.stats[0][0] = 100;
        data.stats[0][1] = 5;
        // 止血草 and 山泉水 restore their share of the maximum, 解毒丹 cures status 0, and 还魂丹
        // raises fallen hero 0.
        useItem(battle, 0);
        assertEquals(100 + 600 * 30 / 100, data.stats[0][0]);
        useItem(battle, 1);
        assertEquals(5 + 50 * 30 / 100, data.stats[0][1]);
        data.statusEffects[0][0] = 1;
        useItem(battle, 2);
        assertEquals(0, data.statusEffects[0][0]);
        assertEquals(4, ((HeroCard)data.heroes.elementAt(0)).count);

        data.stats[0][0] = 0;
        useItem(battle, 2);
        assertEquals(600, data.stats[0][0]);
        assertFalse(data.canUseItem(8, 1, 0));
    }

    @Test
    public void itemsAreRefusedWhereTheyCannotAct() throws Exception
    {
        GameWorld world = fieldWorld();
        PlayerData data = world.data;
        BattleScreen battle = battle(world);
        steady(data, battle);
        Game game = Game.instance;
        data.addItem(4, 1, 0);
        // 止血草 on a fallen hero: tip 9; 解毒丹 on a hero without the status: tip 11.
        int[][] cases = { { 0, 9 }, { 2, 11 } };
        data.stats[0][0] = 0;
        for (int[] c : cases)
        {
            useItem(battle, c[0]);
            assertTrue(game.tipShowing);
            assertEquals(c[1], intField(game, "tipIndex"));
            press(CONFIRM);
        }
        assertEquals(0, data.stats[0][0]);
        assertEquals(5, ((HeroCard)data.heroes.elementAt(0)).count);
        assertTrue(data.canUseItem(4, 1, 0));
    }

    @Test
    public void guardHalvesAnEnemyStrike() throws Exception
    {
        GameWorld world = fieldWorld();
        PlayerData data = world.data;
        int[] taken = new int[2];
        for (int guard = 0; guard < 2; guard++)
        {
            roll(10);
            BattleScreen battle = battle(world);
            steady(data, battle);
            set(battle, "enemyCount", Integer.valueOf(1));
            for (int h = 0; h < 3; h++)
            {
                data.stats[h][0] = data.maxStats[h][0];
                command(battle, guard == 1 ? 3 : 0);
                if (guard == 0)
                {
                    press(CONFIRM);
                    until(() -> state(battle) != 5, 100);
                }
            }
            int hero = intField(battle, "heroTurn");
            until(() -> state(battle) == 0, 200);
            taken[guard] = data.maxStats[hero][0] - data.stats[hero][0];
            // Attack 45 with a roll of 10 strikes for 45 + 45 * 40 / 100 = 63, less the defence.
            assertEquals(guard == 0 ? 63 - data.stats[hero][3] : (63 - data.stats[hero][3]) / 2, taken[guard]);
            world.switchTo(2);
            frames(1);
        }
    }
}
