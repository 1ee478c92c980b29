/*
 * Drives the game through the GameTestSupport helpers (game, fieldWorld, battle, press, until,
 * frames, get, set, intField) to check the new-game flow, battle commands, skills, items, enemy
 * turns, rewards, defeat, field movement and the ending. Tests fix chance outcomes by calling roll
 * before the step that draws, and steady removes crits and enemy dodge and gives the enemies huge
 * HP so nothing ends by accident. Private battle fields are read and written by name, so a renamed
 * field breaks these tests. Expected numbers are worked from the formulas they check.
 */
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
        // Reseeding with 1 after every test gives the next test the same starting sequence,
        // whatever the previous one drew.
        UiUtil.random = new java.util.Random(1);
    }

    /** No crits, no evasion, no dodge, and enemies that outlast any test. */
    private static void steady(PlayerData data, BattleScreen battle) throws Exception
    {
        // Three heroes are assumed; index 4 is the crit percentage, as the crit test below shows.
        for (int h = 0; h < 3; h++)
        {
            data.stats[h][4] = 0;
            data.stats[h][5] = 0;
        }
        for (Combatant enemy : enemies(battle))
        {
            enemy.dodge = 0;
            // 100000 HP keeps each enemy alive through the many hits of the skill test, and lets
            // area damage be counted down from a known total.
            enemy.hp = enemy.maxHp = 100000;
        }
    }

    @Test
    public void newGamePlaysTheStoriesAndTheTutorial() throws Exception
    {
        Game game = game();
        // Clearing loaded and the world makes showScreen(7) build a fresh GameWorld instead of
        // loading a slot.
        SaveData.loaded = false;
        game.world = null;
        game.showScreen(7);
        GameWorld world = game.world;
        until(() -> game.storyDone, 1000);
        press(RIGHT_SOFT);
        until(() -> world.storyMode && world.heroReady, 1000);
        Vector tips = new Vector();
        // Confirm is pressed until world.mode reaches 2; each distinct tipIndex is recorded the
        // first time it shows, so the list keeps the order in which tips appeared.
        confirmUntil(() -> {
            if (game.tipShowing && !tips.contains(Integer.valueOf(intField(game, "tipIndex"))))
            {
                tips.addElement(Integer.valueOf(intField(game, "tipIndex")));
            }
            return world.mode == 2;
        }, 3000);
        assertEquals("[18, 19, 20, 21]", tips.toString());
        frames(1);
        assertFalse(world.storyMode);
        // After the tutorial the world stands at stage 38, level 1, with no battle open, and hero
        // 0 starts with 600, 50, 60, 25 in stat indices 0 to 3.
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
        // Command 0 first goes to state 1, where the target is chosen.
        assertEquals(1, state(battle));
        press(CONFIRM);
        until(() -> enemy.hp < enemy.maxHp, 30);
        // With crits and dodge off, the enemy loses exactly hero 0's attack, stats[0][2]; nothing
        // is taken off for enemy defence.
        assertEquals(enemy.maxHp - world.data.stats[0][2], enemy.hp);
        until(() -> intField(battle, "heroTurn") == 1, 40);
    }

    /** Sets the skill cursor to slot and confirms, then confirms the target a skill asks for. */
    private static void castSkill(BattleScreen battle, int slot) throws Exception
    {
        command(battle, 1);
        int[] selection = (int[])get(battle, "selection");
        // selection is the battle's live array, so each press moves it one step toward slot until
        // it matches.
        while (selection[1] != slot)
        {
            press(selection[1] < slot ? DOWN : UP);
        }
        press(CONFIRM);
        // States 8 and 12 wait for a target; the second confirm takes the one under the cursor.
        if (state(battle) == 8 || state(battle) == 12)
        {
            press(CONFIRM);
        }
        // State 9 plays the skill; the test waits for it to end and then for state 0 with phase 1,
        // the next command input.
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
                    // Each cast starts from 100 of 1000 HP and 500 MP, so every skill can be
                    // afforded and any heal shows as a rise.
                    data.maxStats[h][0] = 1000;
                    data.stats[h][0] = 100;
                    data.stats[h][1] = data.maxStats[h][1] = 500;
                }
                // Only hero 2's slot 1 starts with status 2 on hero 0, and the check at the end of
                // the loop expects it cleared; for the other casts it simply stays 0.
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
                    // Skills with -1 leave every enemy untouched, and single-target skills hit
                    // only enemy 0; with attack 60, 23 * 3 becomes 60 * 69 / 10 = 414.
                    int expected = tenths[hero][slot] < 0 || (e != 0 && !area[hero][slot]) ? 0 : data.stats[hero][2] * tenths[hero][slot] / 10;
                    assertEquals(name, expected, before[e] - enemies[e].hp);
                }
                // MP drops by skillCosts for every cast except hero 2's slot 1.
                if (!(hero == 2 && slot == 1))
                {
                    assertEquals(name, 500 - data.skillCosts[hero][slot], data.stats[hero][1]);
                }
                // Hero 1's slot 0 raises only hero 0, from 100 to 900, while hero 1 stays at 100.
                if (hero == 1 && slot == 0)
                {
                    assertEquals(900, data.stats[0][0]);
                    assertEquals(100, data.stats[1][0]);
                }
                // Hero 1's slot 2 raises both hero 0 and hero 2 to 900.
                if (hero == 1 && slot == 2)
                {
                    assertEquals(900, data.stats[0][0]);
                    assertEquals(900, data.stats[2][0]);
                }
                if (hero == 0 && slot == 2)
                {
                    // Hero 0's slot 2 leaves 3 in extraHits[0].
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
        // Command 2 opens the bag, where selection[0] is the bag index.
        command(battle, 2);
        int[] selection = (int[])get(battle, "selection");
        while (selection[0] != index)
        {
            press(selection[0] < index ? DOWN : UP);
        }
        press(CONFIRM);
        // State 7 asks for an ally, and the second confirm takes the one under the cursor.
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
        // The HP item gives 30% of the 600 maximum: 100 + 180 = 280.
        assertEquals(100 + 600 * 30 / 100, data.stats[0][0]);
        useItem(battle, 1);
        // The MP item gives 30% of the 50 maximum: 5 + 15 = 20.
        assertEquals(5 + 50 * 30 / 100, data.stats[0][1]);
        data.statusEffects[0][0] = 1;
        useItem(battle, 2);
        assertEquals(0, data.statusEffects[0][0]);
        // The first bag card drops from 5 to 4 after one use.
        assertEquals(4, ((HeroCard)data.heroes.elementAt(0)).count);

        data.stats[0][0] = 0;
        // The revive is expected at the same bag index as the cure just used, so using a card must
        // remove it and move the later cards up.
        useItem(battle, 2);
        // Revival restores the full 600 HP.
        assertEquals(600, data.stats[0][0]);
        // With its single card spent, item 8 can no longer be used.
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
        // Hero 0 stays fallen for both cases.
        data.stats[0][0] = 0;
        for (int[] c : cases)
        {
            useItem(battle, c[0]);
            assertTrue(game.tipShowing);
            assertEquals(c[1], intField(game, "tipIndex"));
            // Confirm dismisses the tip before the next case.
            press(CONFIRM);
        }
        // A refusal uses nothing: HP stays 0 and the first card still counts 5.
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
            // Each battle starts from a roll of 10, so both passes meet the same strike.
            roll(10);
            BattleScreen battle = battle(world);
            steady(data, battle);
            set(battle, "enemyCount", Integer.valueOf(1));
            for (int h = 0; h < 3; h++)
            {
                data.stats[h][0] = data.maxStats[h][0];
                // In the guard pass every hero takes command 3; in the plain pass each hero
                // attacks, and the test waits for the attack state 5 to end.
                command(battle, guard == 1 ? 3 : 0);
                if (guard == 0)
                {
                    press(CONFIRM);
                    until(() -> state(battle) != 5, 100);
                }
            }
            // The loss is measured on the hero heroTurn names at this point.
            int hero = intField(battle, "heroTurn");
            until(() -> state(battle) == 0, 200);
            taken[guard] = data.maxStats[hero][0] - data.stats[hero][0];
            // Attack 45 with a roll of 10 strikes for 45 + 45 * 40 / 100 = 63, less the defence.
            assertEquals(guard == 0 ? 63 - data.stats[hero][3] : (63 - data.stats[hero][3]) / 2, taken[guard]);
            // switchTo(2) and one frame return to the field, so the next pass builds a new battle.
            world.switchTo(2);
            frames(1);
        }
    }

    @Test
    public void fleeSucceedsOnHalfTheRolls() throws Exception
    {
        GameWorld world = fieldWorld();
        // 60 fails and 10 escapes, on either side of the 50 threshold.
        int[] rolls = { 60, 10 };
        for (int r : rolls)
        {
            roll(r);
            BattleScreen battle = battle(world);
            steady(world.data, battle);
            command(battle, 4);
            // The message is picked as soon as command 4 is given.
            assertEquals(r < 50 ? "逃跑成功" : "逃跑失败", ((String[])get(battle, "escapeMessages"))[intField(battle, "messageIndex")]);
            // The wait ends when the battle leaves state 4 or the world leaves battle mode.
            until(() -> state(battle) != 4 || world.mode != 1, 60);
            // Fled: back on the field; caught: the enemies' turn.
            assertEquals(r < 50 ? 2 : 1, world.mode);
            if (r >= 50)
            {
                assertEquals(6, state(battle));
            }
            world.switchTo(2);
            frames(1);
        }
        // After both passes no battle is left and inBattle is cleared.
        assertNull(world.battle);
        assertFalse(world.data.inBattle);
    }

    @Test
    public void enemiesStrikeChargeAndLeaveStatuses() throws Exception
    {
        GameWorld world = fieldWorld();
        PlayerData data = world.data;
        // Stage 98: the middle enemy (kind 1) leaves status 0; 135: kind 2, status 2; 143: kind 3
        // charges, strikes twice as hard and leaves status 1 for two turns.
        int[][] stages = { { 98, 1, 0, 1 }, { 135, 2, 2, 1 }, { 143, 3, 1, 2 } };
        for (int[] s : stages)
        {
            roll(10);
            world.fromSave = true;
            world.stage = s[0];
            BattleScreen battle = battle(world);
            steady(data, battle);
            Combatant enemy = enemies(battle)[1];
            assertEquals(s[1], enemy.kind);
            // With enemy 0 dead and enemyTarget set to 1, the middle enemy is the one that acts.
            enemies(battle)[0].hp = 0;
            set(battle, "enemyTarget", Integer.valueOf(1));
            // Fresh statuses, so only this strike's status can show.
            data.statusEffects = new int[3][3];
            data.stats[1][0] = data.maxStats[1][0];
            set(battle, "heroTurn", Integer.valueOf(2));
            command(battle, 0);
            press(CONFIRM);
            until(() -> state(battle) == 6, 100);
            // When the enemy turn begins, only kind 3 is in attackMode 1.
            assertEquals(s[1] == 3 ? 1 : 0, enemy.attackMode);
            until(() -> data.stats[1][0] < data.maxStats[1][0], 100);
            // A roll of 10 picks hero 1 and strikes for attack * 140 / 100, less the defence.
            int strike = enemy.attack + enemy.attack * 40 / 100 - data.stats[1][3];
            assertEquals(s[1] == 3 ? strike * 2 : strike, data.maxStats[1][0] - data.stats[1][0]);
            assertEquals(s[3], data.statusEffects[1][s[2]]);
            world.switchTo(2);
            frames(1);
        }
    }

    /** Leaves one living enemy with 1 HP and has hero 0 strike it down. */
    private static void winBattle(BattleScreen battle) throws Exception
    {
        Combatant[] enemies = enemies(battle);
        for (int e = 0; e < enemies.length; e++)
        {
            // Enemy 0 keeps 1 HP, so any landed attack fells it, and the others are already down;
            // state 10 follows the win.
            enemies[e].hp = e == 0 ? 1 : 0;
        }
        set(battle, "heroTurn", Integer.valueOf(0));
        command(battle, 0);
        press(CONFIRM);
        until(() -> state(battle) == 10, 100);
    }

    @Test
    public void wonBattlePaysRewardsShowsEachLevelUpAndReturnsToTheField() throws Exception
    {
        Game game = game();
        for (int unlocked = 0; unlocked < 2; unlocked++)
        {
            // unlocked doubles the experience reward, as the expected exp shows.
            game.unlocked = unlocked == 1;
            GameWorld world = fieldWorld();
            PlayerData data = world.data;
            BattleScreen battle = battle(world);
            steady(data, battle);
            int[] rewards = (int[])get(battle, "rewards");
            // Heroes 0 and 1 sit 1 below the 100 needed at level 1, so any reward levels them, and
            // the remainder is 99 + exp - 100.
            data.experience = new int[] { 99, 99, 0 };
            // Hero 2 is fallen, so it gains nothing and stays at level 1.
            data.stats[2][0] = 0;
            int coins = data.coins;
            winBattle(battle);
            int exp = unlocked == 1 ? 2 * rewards[0] : rewards[0];
            assertEquals(coins + rewards[1], data.coins);
            // points must start at 0 here, since they equal the reward exactly.
            assertEquals(rewards[2], data.points);
            assertEquals(99 + exp - 100, data.experience[0]);
            // Fallen hero 2 gains nothing.
            assertEquals(0, data.experience[2]);
            assertEquals(2, data.levels[0]);
            assertEquals(1, data.levels[2]);

            Vector shown = new Vector();
            until(() -> game.tipShowing, 100);
            // tips[12] is rewritten for each level-up; its text is collected every time it changes
            // until the world leaves battle mode.
            while (world.mode == 1)
            {
                if (game.tipShowing && !shown.contains(game.tips[12]))
                {
                    shown.addElement(game.tips[12]);
                }
                press(CONFIRM);
                frames(1);
            }
            // Exactly two level-up lines, for heroes 0 and 1, in that order.
            assertEquals("[余天琪从1级升至2级!, 唐玲珑从1级升至2级!]", shown.toString());
            frames(1);
            assertEquals(2, world.mode);
            assertNull(world.battle);
        }
        // Restored so that later tests see unlocked off.
        game.unlocked = false;
    }

    /** Fells every hero but hero 1, and lets the enemies finish hero 1. */
    private static void loseBattle(GameWorld world, BattleScreen battle) throws Exception
    {
        steady(world.data, battle);
        // The first guard passes hero 0's turn; then only hero 1 is left standing, with 1 HP, and
        // a second guard hands the turn on.
        command(battle, 3);
        world.data.stats[0][0] = 0;
        world.data.stats[2][0] = 0;
        world.data.stats[1][0] = 1;
        command(battle, 3);
        // The wait ends on state 15 or when the game has already replaced this world.
        until(() -> state(battle) == 15 || Game.instance.world != world, 200);
    }

    @Test
    public void lostBattleWithoutASaveLeavesToTheCharacterScreen() throws Exception
    {
        Game game = game();
        // Record 1, which holds the save dates, is overwritten before the loss.
        game.records.setRecord(1, "111".getBytes(), 0, 3);
        GameWorld world = fieldWorld();
        loseBattle(world, battle(world));
        // The loss goes to CharacterScreen and clears game.world.
        assertTrue(current() instanceof CharacterScreen);
        assertNull(game.world);
        assertFalse(world.data.inBattle);
    }

    @Test
    public void lostBattleLoadsTheChosenSlotOrShowsTipFourteenForAnEmptyOne() throws Exception
    {
        Game game = game();
        GameWorld saved = fieldWorld();
        // Distinct values, so each can be told apart after loading.
        saved.stage = 45;
        saved.progress.level = 7;
        saved.data.coins = 1234;
        saved.data.levels[1] = 4;
        saved.data.stats[0][2] = 77;
        saved.data.maxStats[2][0] = 999;
        saved.data.addItem(5, 3, 0);
        // The field menu's 保存 in slot 0.
        press(LEFT_SOFT);
        while (saved.menu != 2)
        {
            press(DOWN);
        }
        press(CONFIRM);
        game.selectedSlot = 0;
        press(CONFIRM);
        assertEquals(13, intField(game, "tipIndex"));
        game.tipShowing = false;
        // Slot 1's date is zeroed so that slot counts as empty.
        game.saveDates[1][0] = 0;

        GameWorld world = fieldWorld();
        BattleScreen battle = battle(world);
        loseBattle(world, battle);
        press(LEFT_SOFT);
        // The left soft key after a loss opens state 17, the slot choice.
        assertEquals(17, state(battle));
        game.selectedSlot = 1;
        press(CONFIRM);
        assertEquals(14, intField(game, "tipIndex"));
        game.tipShowing = false;
        // UP moves selectedSlot from 1 to 0.
        press(UP);
        assertEquals(0, game.selectedSlot);
        press(CONFIRM);
        GameWorld loaded = game.world;
        // Loading builds a new GameWorld, makes it the current screen and returns it to field mode
        // 2.
        assertNotSame(world, loaded);
        assertSame(loaded, current());
        assertEquals(45, loaded.stage);
        assertEquals(7, loaded.progress.level);
        assertEquals(1234, loaded.data.coins);
        assertEquals(4, loaded.data.levels[1]);
        assertEquals(77, loaded.data.stats[0][2]);
        assertEquals(999, loaded.data.maxStats[2][0]);
        assertEquals(3, loaded.data.heroes.size());
        // The card added by addItem(5, 3, 0) comes back third, with its count of 3.
        assertEquals(5, ((HeroCard)loaded.data.heroes.elementAt(2)).id);
        assertEquals(3, ((HeroCard)loaded.data.heroes.elementAt(2)).count);
        assertEquals(2, loaded.mode);
    }

    @Test
    public void scriptedStageCannotBeFledAndMovesTheStageOn() throws Exception
    {
        // A roll of 11 meets no enemy while walking, as the field test shows.
        roll(11);
        GameWorld world = fieldWorld();
        world.stage = 53;
        world.column = 9;
        int level = world.progress.level;
        // From column 9, RIGHT leaves the stage: 53 becomes 54, level rises by 1, and stage 54
        // opens a scripted battle with fromSave set.
        press(RIGHT);
        frames(1);
        assertEquals(54, world.stage);
        assertEquals(level + 1, world.progress.level);
        assertTrue(world.fromSave);
        until(() -> world.heroReady, 100);
        BattleScreen battle = world.battle;
        until(() -> state(battle) == 0 && intField(battle, "phase") == 1, 30);
        assertEquals(2, intField(battle, "enemyCount"));
        steady(world.data, battle);
        command(battle, 4);
        // Fleeing a scripted battle shows message 2 and hands the turn to the enemies (state 6).
        assertEquals(2, intField(battle, "messageIndex"));
        until(() -> state(battle) == 6, 60);
        until(() -> state(battle) == 0 && intField(battle, "phase") == 1, 200);
        winBattle(battle);
        until(() -> world.mode == 2, 300);
        frames(1);
        // Winning moves on to stage 55, clears fromSave and raises the level again.
        assertEquals(55, world.stage);
        assertFalse(world.fromSave);
        assertEquals(level + 2, world.progress.level);
    }

    @Test
    public void plainAttackMissesOnTheDodgeRollAndDoublesOnTheCritRoll() throws Exception
    {
        GameWorld world = fieldWorld();
        BattleScreen battle = battle(world);
        steady(world.data, battle);
        // One roll of 10 serves every case.
        roll(10);
        Combatant enemy = enemies(battle)[0];
        // dodge, crit %, expected damage in attacks
        int[][] cases = { { 15, 50, 0 }, { 5, 50, 2 }, { 5, 5, 1 } };
        for (int[] c : cases)
        {
            enemy.dodge = c[0];
            world.data.stats[0][4] = c[1];
            int hp = enemy.hp;
            set(battle, "heroTurn", Integer.valueOf(0));
            command(battle, 0);
            press(CONFIRM);
            until(() -> state(battle) != 5, 100);
            assertEquals(c[2] * world.data.stats[0][2], hp - enemy.hp);
            // critFlash is set only for the doubled hit.
            assertEquals(c[2] == 2, ((Boolean)get(battle, "critFlash")).booleanValue());
        }
    }

    @Test
    public void areaCriticalHitsEachEnemyOnlyForItsOwnShare() throws Exception
    {
        GameWorld world = fieldWorld();
        // Stage 54 with fromSave gives at least two enemies.
        world.fromSave = true;
        world.stage = 54;
        BattleScreen battle = battle(world);
        steady(world.data, battle);
        // A roll of 5 falls under the crit chance of 50.
        roll(5);
        world.data.stats[0][4] = 50;
        world.data.stats[0][1] = 500;
        Combatant[] enemies = enemies(battle);
        set(battle, "heroTurn", Integer.valueOf(0));
        castSkill(battle, 1);
        // Three hits; one roll for all, and each enemy takes its share doubled once.
        int share = world.data.stats[0][2] * 6 / 10;
        assertEquals(100000 - 3 * 2 * share, enemies[0].hp);
        assertEquals(100000 - 3 * 2 * share, enemies[1].hp);
    }

    @Test
    public void statusesDrainSkipTurnsAndSealSkills() throws Exception
    {
        Game game = game();
        GameWorld world = fieldWorld();
        PlayerData data = world.data;
        BattleScreen battle = battle(world);
        steady(data, battle);
        data.statusEffects[0][0] = 1;
        int hp = data.stats[0][0];
        // 31 updates drain exactly 1 HP under status 0.
        for (int i = 0; i < 31; i++)
        {
            battle.update();
        }
        assertEquals(hp - 1, data.stats[0][0]);
        // A fallen hero that still carries the drain does not pass the acting hero's turn.
        data.statusEffects[0][0] = 0;
        data.statusEffects[1][0] = 1;
        int fallen = data.stats[1][0];
        data.stats[1][0] = 0;
        // After 31 updates the turn is still hero 0's and the battle stays in state 0.
        for (int i = 0; i < 31; i++)
        {
            battle.update();
        }
        assertEquals(0, intField(battle, "heroTurn"));
        assertEquals(0, state(battle));
        data.stats[1][0] = fallen;
        data.statusEffects[1][0] = 0;

        // Status 2 seals skills: choosing one raises tip 52 and leaves state 2.
        data.statusEffects[0][2] = 1;
        command(battle, 1);
        press(CONFIRM);
        assertEquals(52, intField(game, "tipIndex"));
        assertEquals(2, state(battle));
        // Confirm dismisses the tip and the right soft key backs out to command input.
        press(CONFIRM);
        press(RIGHT_SOFT);
        until(() -> state(battle) == 0 && intField(battle, "phase") == 1, 30);

        // Status 1 set to 2 turns drops to 1 in a frame and hands hero 0's turn to hero 1.
        data.statusEffects[0][1] = 2;
        frames(1);
        assertEquals(1, data.statusEffects[0][1]);
        assertEquals(1, intField(battle, "heroTurn"));
    }

    @Test
    public void fieldStepsOneTilePerKeyAndSometimesMeetsEnemies() throws Exception
    {
        roll(11);
        GameWorld world = fieldWorld();
        world.column = 3;
        // Each row holds a key, then the column and row expected after it; the number keys 6, 8
        // and 2 (codes 54, 56, 50) step right, down and up like the arrows.
        int[][] steps = { { 54, 4, 6 }, { 56, 4, 7 }, { LEFT, 3, 7 }, { 50, 3, 6 }, { UP, 3, 5 } };
        for (int[] step : steps)
        {
            press(step[0]);
            assertEquals(step[1], world.column);
            assertEquals(step[2], world.row);
        }
        assertNull(world.battle);
        // A roll of 10 on the next step starts a random battle (mode 1) with fromSave off.
        roll(10);
        press(DOWN);
        until(() -> world.heroReady, 100);
        assertEquals(1, world.mode);
        assertFalse(world.fromSave);
    }

    @Test
    public void winningStage167PlaysTheEndingAndLeavesToTheCharacterScreen() throws Exception
    {
        roll(11);
        GameWorld world = fieldWorld();
        // Stepping right from column 9 of stage 166 enters stage 167 and its boss.
        world.stage = 166;
        world.column = 9;
        press(RIGHT);
        frames(1);
        until(() -> world.heroReady, 100);
        BattleScreen battle = world.battle;
        until(() -> state(battle) == 0 && intField(battle, "phase") == 1, 30);
        assertTrue(enemies(battle)[0] instanceof BossEnemy);
        assertEquals(8000, enemies(battle)[0].maxHp);
        steady(world.data, battle);
        winBattle(battle);
        // After the win the stage becomes 168, the world goes to mode 0 with story 4, and the game
        // finally moves on to CharacterScreen.
        confirmUntil(() -> world.mode != 1, 300);
        frames(1);
        assertEquals(168, world.stage);
        assertEquals(0, world.mode);
        assertEquals(4, intField(Game.instance, "storyIndex"));
        until(() -> !(current() instanceof GameWorld), 2000);
        assertTrue(current() instanceof CharacterScreen);
    }
}
