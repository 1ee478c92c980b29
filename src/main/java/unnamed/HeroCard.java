package unnamed;

/**
 * One entry of the party's bag: an item id and how many of it are carried.
 */
public final class HeroCard
{
    public int id;
    public int count;

    public HeroCard(int id, int count)
    {
        this.id = id;
        this.count = count;
    }
}
