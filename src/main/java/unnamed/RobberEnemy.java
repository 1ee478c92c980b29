/*
 * A Combatant subclass that declares no fields or methods of its own.
 */
package unnamed;

import J2ME.Combatant;

final class RobberEnemy extends Combatant
{
}
