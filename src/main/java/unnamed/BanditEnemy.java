/*
 * An empty subclass of Combatant that behaves exactly as Combatant does.
 */
package unnamed;

import J2ME.Combatant;

final class BanditEnemy extends Combatant
{
}
