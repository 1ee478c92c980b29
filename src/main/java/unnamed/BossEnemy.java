/*
 * Adds no members, so every field and method comes from Combatant.
 */
package unnamed;

import J2ME.Combatant;

final class BossEnemy extends Combatant
{
}
