package unnamed;

import J2ME.Screen;
import javax.microedition.lcdui.Graphics;

/**
 * The world, screen 7: story texts (mode 0), battles (mode 1) and the field (mode 2). A new game
 * plays stories 0, 1 and 2, then the tutorial battle; a loaded one starts on the field.
 */
public final class GameWorld implements Screen
{
    /** The stages whose battles BattleScreen scripts. */
    private static final int[] SCRIPTED_STAGES = { 54, 76, 98, 128, 135, 138, 143, 163, 167 };
    private static final String[] MENU_ITEMS = { "物品", "商店", "保存", "商城", "返回" };

    public PlayerData data = new PlayerData();
    public SaveData progress = new SaveData();
    public int stage;
    public boolean storyMode;
    public boolean heroReady;
    public boolean fromSave;
    public boolean sceneChanged;
    BattleScreen battle;
    int mode;
    private int story;
    /** The next battle loading step, or -1 while no battle loads. */
    int loadStep = -1;
    /** The party marker's tile on the field. */
    int column;
    int row = 6;
    /** The field menu's cursor, or -1 while it is closed. */
    int menu = -1;
    /** What the open menu shows: 0 its list, 1 the save slots, 2 the purchase menu. */
    int subMenu;

    public GameWorld()
    {
        if (SaveData.loaded)
        {
            SaveData.loaded = false;
            progress.load(this, Game.instance.selectedSlot);
            mode = 2;
        }
        else
        {
            Game.instance.startStory(0, true);
        }
    }

    public void setMode(int n)
    {
        mode = n;
    }

    /**
     * Leaves the battle for mode n; the battle is released on the next update, after it has
     * finished drawing its last frame.
     */
    public void switchTo(int n)
    {
        mode = n;
        heroReady = false;
    }

    /** The story goes on from step n. */
    public void openStory(int n)
    {
        stage = n;
    }

    /** A lost battle ended this world. */
    public void finish()
    {
        heroReady = false;
        storyMode = false;
        fromSave = false;
    }

    /** Game leaves the world: frees the battle. */
    public void dispose(int n)
    {
        releaseAll();
    }

    public void releaseAll()
    {
        if (battle != null)
        {
            battle.releaseAll();
            battle = null;
        }
    }

    /** Loads a battle over the next frames, through the loading steps of BattleScreen. */
    void startBattle()
    {
        battle = new BattleScreen(this);
        loadStep = 0;
        heroReady = false;
    }

    public void update()
    {
        if (loadStep >= 0)
        {
            battle.keyReleased(loadStep);
            if (loadStep == 90)
            {
                loadStep = -1;
                heroReady = true;
            }
            else
            {
                loadStep++;
            }
            return;
        }
        if (mode == 1)
        {
            battle.update();
            return;
        }
        releaseAll();
        if (mode == 0)
        {
            if (Game.instance.storyDone)
            {
                nextStory();
            }
            return;
        }
        if (sceneChanged)
        {
            sceneChanged = false;
            progress.level++;
            if (stage > 167)
            {
                playStory(4);
                return;
            }
            for (int i = 0; i < SCRIPTED_STAGES.length; i++)
            {
                if (SCRIPTED_STAGES[i] == stage)
                {
                    fromSave = true;
                    startBattle();
                }
            }
        }
    }

    private void playStory(int n)
    {
        mode = 0;
        story = n;
        Game.instance.startStory(n, n != 2);
    }

    /** Stories 0, 1 and 2 lead to the tutorial battle; story 4, the ending, to screen 3. */
    private void nextStory()
    {
        if (story == 4)
        {
            Game.instance.showScreen(3);
        }
        else if (story < 2)
        {
            playStory(story + 1);
        }
        else
        {
            storyMode = true;
            startBattle();
        }
    }

    public void keyPressed(int keyCode)
    {
        if (loadStep >= 0)
        {
            return;
        }
        if (mode == 1)
        {
            battle.keyPressed(keyCode);
            return;
        }
        if (mode == 0)
        {
            // The right soft key, under the blinking "跳过", skips the first text.
            if (story == 0 && keyCode == -7)
            {
                playStory(1);
            }
            return;
        }
        if (Game.instance.swallowKey(keyCode))
        {
            return;
        }
        boolean confirm = keyCode == -5 || keyCode == 53 || keyCode == -6;
        boolean up = keyCode == -1 || keyCode == 50;
        boolean down = keyCode == -2 || keyCode == 56;
        if (menu < 0)
        {
            if (keyCode == -6)
            {
                menu = 0;
                subMenu = 0;
            }
            else
            {
                walk(keyCode);
            }
        }
        else if (subMenu == 1)
        {
            Game.instance.selectedSlot = UiUtil.moveCursor(keyCode, Game.instance.selectedSlot, 3);
            if (keyCode == -7)
            {
                Game.instance.unloadSaveImages();
                subMenu = 0;
            }
            else if (confirm)
            {
                Game.instance.saveGame(Game.instance.selectedSlot);
                progress.save(this, Game.instance.selectedSlot);
                Game.instance.showTip(13);
            }
        }
        else if (subMenu == 2)
        {
            if (keyCode == -7)
            {
                subMenu = 0;
            }
            else if (up)
            {
                Game.instance.moveUp();
            }
            else if (down)
            {
                Game.instance.moveDown();
            }
            else if (confirm)
            {
                Game.instance.confirmMenuItem();
            }
        }
        else if (keyCode == -7)
        {
            menu = -1;
        }
        else if (confirm)
        {
            chooseMenuItem();
        }
        else
        {
            menu = UiUtil.moveCursor(keyCode, menu, MENU_ITEMS.length);
        }
    }

    private void chooseMenuItem()
    {
        switch (menu)
        {
        case 0:
            menu = -1;
            Game.instance.showScreen(1);
            break;
        case 1:
            menu = -1;
            Game.instance.showScreen(2);
            break;
        case 2:
            Game.instance.loadSaveImages();
            subMenu = 1;
            break;
        case 3:
            subMenu = 2;
            break;
        default:
            Game.instance.showScreen(3);
            break;
        }
    }

    /**
     * One tile per arrow or 2/4/6/8 key. Walking off the right edge enters the next scene, and
     * about one step in ten meets enemies.
     */
    private void walk(int keyCode)
    {
        int columns = 240 / UiUtil.tileWidth;
        int rows = 320 / UiUtil.tileHeight;
        int oldColumn = column;
        int oldRow = row;
        switch (keyCode)
        {
        case -1:
        case 50:
            row = Math.max(row - 1, 0);
            break;
        case -2:
        case 56:
            row = Math.min(row + 1, rows - 1);
            break;
        case -3:
        case 52:
            column = Math.max(column - 1, 0);
            break;
        case -4:
        case 54:
            if (++column == columns)
            {
                column = 0;
                ++stage;
                sceneChanged = true;
                return;
            }
            break;
        default:
            return;
        }
        if ((column != oldColumn || row != oldRow) && UiUtil.randomExcluding(-1, 10) == 0)
        {
            startBattle();
        }
    }

    public void keyReleased(int keyCode)
    {
    }

    public void paint(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        if (loadStep >= 0)
        {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xFFFFFF);
            g.drawString("载入中...", 120, 140, Graphics.HCENTER | Graphics.TOP);
            g.drawRect(20, 170, 200, 8);
            g.fillRect(20, 170, loadStep * 200 / 90, 8);
            return;
        }
        if (mode == 1)
        {
            battle.paint(g);
            return;
        }
        if (mode == 0)
        {
            Game.instance.drawStory(g);
            return;
        }
        g.setColor(0x2E6B30);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFEF3E);
        g.fillRect(column * UiUtil.tileWidth + 4, row * UiUtil.tileHeight + 4, UiUtil.tileWidth - 8, UiUtil.tileHeight - 8);
        g.setColor(0xFFFFFF);
        g.drawString("场景 " + stage, 5, 5, Graphics.LEFT | Graphics.TOP);
        g.drawString("菜单", 0, 320, Graphics.LEFT | Graphics.BOTTOM);
        if (menu < 0)
        {
            return;
        }
        if (subMenu == 1)
        {
            Game.instance.drawSaveMenu(g, true);
        }
        else if (subMenu == 2)
        {
            Game.instance.drawMenu(g);
        }
        else
        {
            UiUtil.drawTileFrame(80, 90, 80, (MENU_ITEMS.length + 1) * (UiUtil.fontHeight + 2), g);
            UiUtil.drawMenu(g, MENU_ITEMS, menu, 90 + UiUtil.fontHeight / 2);
        }
    }
}
