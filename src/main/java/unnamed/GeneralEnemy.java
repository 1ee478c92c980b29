/*
 * An enemy type in this package that adds nothing to Combatant and inherits all of its behaviour.
 */
package unnamed;

import J2ME.Combatant;

final class GeneralEnemy extends Combatant
{
}
