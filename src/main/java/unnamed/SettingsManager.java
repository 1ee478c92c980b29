package unnamed;

/**
 * The game's settings holder; Game creates the one instance and keeps it.
 */
public final class SettingsManager
{
    public static SettingsManager instance;
}
