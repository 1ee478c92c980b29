package unnamed;

import java.util.Vector;

/**
 * The party: stats, levels, experience, statuses, skills, the bag and the purse. Heroes 0, 1 and 2
 * are 余天琪, 唐玲珑 and 秦梦瑶, and all three are in the party, so slot n holds hero n.
 */
public final class PlayerData
{
    /** How many of one item the bag can carry. */
    public static final int MAX_COUNT = 99;

    /** The bag: HeroCard entries of item ids below 24. */
    public Vector heroes = new Vector();
    /** Equipment, ids 24 and up, kept apart from the bag. */
    public Vector equipment = new Vector();
    /** Per hero: hp, mp, attack, defence, crit %, evade %. */
    public int[][] stats = { { 600, 50, 60, 25, 10, 5 }, { 480, 80, 50, 20, 10, 10 }, { 520, 70, 55, 22, 15, 5 } };
    /** Per hero: maximum hp and mp. */
    public int[][] maxStats = { { 600, 50 }, { 480, 80 }, { 520, 70 } };
    public int[] levels = { 1, 1, 1 };
    public int[] experience = new int[3];
    public int[][] statusEffects = new int[3][3];
    public SpriteAnim[] heroSprites = new SpriteAnim[3];
    /** 1 where a skill is learned: every skill is, from the start. */
    public int[][] skillLevels = { { 1, 1, 1, 1 }, { 1, 1, 1, 1 }, { 1, 1, 1, 1 } };
    /** MP costs, as the skill texts of BattleScreen give them. */
    public int[][] skillCosts = { { 25, 30, 40, 50 }, { 20, 35, 45, 60 }, { 15, 25, 35, 50 } };
    public int[][] skillLevelReqs = { { 1, 3, 5, 8 }, { 1, 3, 5, 8 }, { 1, 3, 5, 8 } };
    /** Training points a skill needs to be learned. */
    public int[][] skillTargets = { { 0, 30, 60, 100 }, { 0, 30, 60, 100 }, { 0, 30, 60, 100 } };
    public int partySize = 3;
    public int coins = 200;
    public int points;
    public int menuCursor;
    public boolean inBattle;
    /** Level-ups not yet shown, each {hero, newLevel}. */
    private Vector levelUps = new Vector();

    public PlayerData()
    {
        addItem(0, 5, 0);
        addItem(1, 5, 0);
    }

    /** The hero in a party slot, or -1 for an empty slot. */
    public int heroIndex(int slot)
    {
        return slot < partySize ? slot : -1;
    }

    private HeroCard findCard(int id)
    {
        for (int i = 0; i < heroes.size(); i++)
        {
            HeroCard card = (HeroCard)heroes.elementAt(i);
            if (card.id == id)
            {
                return card;
            }
        }
        return null;
    }

    /** type 0 is the bag, the only list items are used from. */
    public boolean canUseItem(int id, int n, int type)
    {
        HeroCard card = findCard(id);
        return card != null && card.count >= n;
    }

    public void consumeItem(int id, int n, int type)
    {
        HeroCard card = findCard(id);
        card.count -= n;
        if (card.count <= 0)
        {
            heroes.removeElement(card);
        }
    }

    /**
     * Adds n of an item; ids 24 and up go to the equipment list. False, adding nothing, when the
     * bag would carry more than MAX_COUNT of it.
     */
    public boolean addItem(int id, int n, int type)
    {
        if (id >= 24)
        {
            equipment.addElement(new HeroCard(id, n));
            return true;
        }
        HeroCard card = findCard(id);
        if (card == null)
        {
            heroes.addElement(new HeroCard(id, n));
        }
        else if (card.count + n > MAX_COUNT)
        {
            return false;
        }
        else
        {
            card.count += n;
        }
        return true;
    }

    /**
     * Applies item id: kind 0 to the hero in slot, kind 1 to every living party member.
     */
    public void setTarget(int id, int slot, int type)
    {
        SkillData item = (SkillData)UiUtil.itemTable.get(new Integer(id));
        if (item.kind == 0)
        {
            applyItem(item, heroIndex(slot));
            return;
        }
        for (int i = 0; i < partySize; i++)
        {
            if (stats[heroIndex(i)][0] > 0)
            {
                applyItem(item, heroIndex(i));
            }
        }
    }

    /**
     * Cures the statuses of effects 14-17; any other effect restores hpPct and mpPct of the
     * maximum, and from 0 HP that is a revive.
     */
    private void applyItem(SkillData item, int hero)
    {
        if (item.effect >= 14 && item.effect <= 17)
        {
            for (int i = 0; i < 3; i++)
            {
                if (item.effect == 17 || item.effect == 14 + i)
                {
                    statusEffects[hero][i] = 0;
                }
            }
            return;
        }
        if (stats[hero][0] < 0)
        {
            stats[hero][0] = 0;
        }
        dealDamage(0, hero, maxStats[hero][0] * item.hpPct / 100, true, 1);
        dealDamage(1, hero, maxStats[hero][1] * item.mpPct / 100, true, 1);
    }

    /**
     * Takes amount from (or with heal, adds it to) the hero's hp (type 0) or mp (type 1), kept
     * between 0 and the maximum. Callers pass mode 1: amount is in points.
     */
    public void dealDamage(int type, int hero, int amount, boolean heal, int mode)
    {
        int value = stats[hero][type] + (heal ? amount : -amount);
        stats[hero][type] = Math.max(0, Math.min(value, maxStats[hero][type]));
    }

    /** Experience for the next level. */
    private int nextLevelExp(int hero)
    {
        return levels[hero] * 100;
    }

    /**
     * Gives exp to every living party member; each level gained is queued for buildLevelUp.
     */
    public void setExp(int exp)
    {
        for (int i = 0; i < partySize; i++)
        {
            int hero = heroIndex(i);
            if (stats[hero][0] <= 0)
            {
                continue;
            }
            experience[hero] += exp;
            while (experience[hero] >= nextLevelExp(hero))
            {
                experience[hero] -= nextLevelExp(hero);
                raiseLevel(hero);
                levelUps.addElement(new int[] { hero, levels[hero] });
            }
        }
    }

    /**
     * The next queued level-up {hero, newLevel}, taken from the queue when remove is set, or
     * {-1, 0} when none is left.
     */
    public int[] buildLevelUp(boolean remove)
    {
        if (levelUps.size() == 0)
        {
            return new int[] { -1, 0 };
        }
        int[] entry = (int[])levelUps.elementAt(0);
        if (remove)
        {
            levelUps.removeElementAt(0);
        }
        return entry;
    }

    public void addGold(int n)
    {
        coins += n;
    }

    /** The start of a battle. */
    public void prepare()
    {
        inBattle = true;
    }

    /** Every party member one level up. */
    public void levelUp()
    {
        for (int i = 0; i < partySize; i++)
        {
            raiseLevel(heroIndex(i));
        }
    }

    /** One level: maximum hp +60 and mp +10, attack +6, defence +3, hp and mp refilled. */
    private void raiseLevel(int hero)
    {
        levels[hero]++;
        maxStats[hero][0] += 60;
        maxStats[hero][1] += 10;
        stats[hero][0] = maxStats[hero][0];
        stats[hero][1] = maxStats[hero][1];
        stats[hero][2] += 6;
        stats[hero][3] += 3;
    }
}
