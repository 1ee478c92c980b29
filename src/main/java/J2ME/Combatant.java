package J2ME;

import javax.microedition.lcdui.Graphics;

import unnamed.SpriteAnim;

/**
 * An enemy in battle. The action is the sprite sequence it plays: 0 idle, 1 strike, 3 hurt, 6
 * charge. A strike ends by raising hitReady, and a strike or a hurt then goes back to idle.
 */
public class Combatant
{
    public int hp;
    public int maxHp;
    public int attack;
    public int defense;
    public int dodge;
    public int skillChance;
    public int kind;
    public int x;
    public int y;
    public int attackMode;
    public int attackStep;
    public int charged;
    public String name;
    public SpriteAnim sprite;
    public SpriteAnim effect;
    public boolean hitReady;
    private int action;

    public void setX(int x)
    {
        this.x = x;
    }

    public void setY(int y)
    {
        this.y = y;
    }

    public int centerX()
    {
        return x;
    }

    public int centerY()
    {
        return y;
    }

    /**
     * Starts sequence n from its first frame. Asking again for the running action changes nothing,
     * since callers ask for it on every frame.
     */
    public void setAction(int n)
    {
        if (action != n)
        {
            action = n;
            sprite.setSequence(n);
        }
    }

    public void update()
    {
        sprite.nextFrame();
    }

    public boolean isActionDone()
    {
        return sprite.currentFrame() == sprite.frameCount() - 1;
    }

    public void draw(Graphics g)
    {
        if (hp <= 0)
        {
            return;
        }
        sprite.setSequence(action);
        sprite.drawAt(g, x, y);
        if (action == 3)
        {
            effect.drawAt(g, x, y);
            effect.nextFrame();
        }
        if ((action == 1 || action == 3) && isActionDone())
        {
            if (action == 1)
            {
                hitReady = true;
            }
            setAction(0);
        }
        else
        {
            sprite.nextFrame();
        }
    }
}
