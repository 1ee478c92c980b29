package unnamed;

/**
 * An item's definition. kind 0 acts on one ally, 1 on the whole party. effect 0-7 restores
 * hpPct / mpPct of the maximum, 14, 15 and 16 cure status 0, 1 and 2, 17 cures all, 18 and 19
 * revive.
 */
public final class SkillData
{
    public String text;
    public int kind;
    public int effect;
    public int hpPct;
    public int mpPct;
    public int iconIndex;

    public SkillData(String text, int kind, int effect, int hpPct, int mpPct, int iconIndex)
    {
        this.text = text;
        this.kind = kind;
        this.effect = effect;
        this.hpPct = hpPct;
        this.mpPct = mpPct;
        this.iconIndex = iconIndex;
    }
}
