package J2ME;

import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game, hosted by GameCanvas. keyReleased is never fed key releases: the world
 * uses it to hand BattleScreen its loading steps.
 */
public interface Screen
{
    void keyPressed(int keyCode);

    void keyReleased(int keyCode);

    void update();

    void paint(Graphics g);

    void releaseAll();
}
