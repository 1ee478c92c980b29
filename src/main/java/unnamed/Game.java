/*
 * Runs the game's top level: it owns the canvas, the record store and the cached screen objects,
 * and draws shared overlays such as tip boxes, the save menu, screen fades, story text and a
 * six-entry menu that opens a PaymentScreen. The constructor must run first. It creates the canvas
 * and starts its thread, sets Game.instance, and prepares the "wulin" record store with sentinel
 * records. It then loads save dates and counters, and those loads read the records through
 * Game.instance. showScreen swaps screens, creating each one lazily, caching it and dropping the
 * ones the target no longer needs. Save dates are kept in record 1, and the menu counters with
 * their limits in record 5, each stored as DataOutputStream ints.
 */
package unnamed;

import J2ME.GameCanvas;
import J2ME.MyMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class Game
{
    /**
     * Set in the constructor before any saved data is read; loadSaveDates and saveGame reach the
     * records through it, so it must be non-null before they run.
     */
    public static Game instance = null;

    private MainMenuScreen mainMenuScreen;
    private ItemScreen      itemScreen;
    private ShopScreen      shopScreen;
    private CharacterScreen characterScreen;
    /**
     * addValue reads world.data to grant rewards and skips every reward while this is null.
     */
    GameWorld world;
    private HelpScreen      helpScreen;
    public GameCanvas       canvas;
    private Display         display;
    MyMIDlet                midlet;
    
    public SettingsManager  settings;
    public RecordManager     records;

    /**
     * showScreen sets this to 0 when it shows the CharacterScreen and to 5 when it shows the
     * HelpScreen; no other case changes it.
     */
    public int sceneId;

    public String[] helpTexts;
    /**
     * Origin of the save menu; every position in drawSaveMenu is an offset from baseX and baseY.
     */
    private static int baseX = 20;
    private static int baseY = 50;
    
    public boolean active = true; //是否活动

    /**
     * Border pieces for the tip box, loaded by the first drawTip that shows a tip and dropped once
     * no tip shows: 0–3 are corners, 4 the vertical edge tile, 5 the horizontal edge tile.
     */
    private Image[] frameImages;

    public boolean tipShowing;
    /**
     * Wrapped lines of tips[tipIndex], cached across frames; lastTipIndex starts at -1, so the
     * first tip drawn always forces a wrap.
     */
    private Vector tipLines;
    private int tipHeight;
    private int tipIndex;
    private int lastTipIndex = -1;
    
    /**
     * Addressed by index through showTip, and callers pass raw numbers, so entries must keep their
     * positions; confirmMenuItem uses index 60, the last one.
     */
    public String[] tips = {
            "该道具已用完！",
            "此人不能穿该装备！",
            "MP不足！",
            "物品已达到上限！",
            "等级未到达要求！",
            "金钱不足！",
            "未习的该技能！",
            "无装备！",
            "宝箱已经打开！",
            "该道具不能对该角色使用！",
            "非战斗场景不能使用！",
            "状态良好,无须使用！",
            "",
            "保存成功",
            "无存档",
            "功能暂未开放",
            "该技能不能对该角色使用！",
            "超过最大携带数量",
            "请按下５键或确认键攻击敌人",
            "请按下５键或确认键选择技能攻击敌人",
            "请按下５键或确认键进入防御状态",
            "请按下５键或确认键确认所要使用的物品",
            "获得止血草X５",
            "山泉水X５",
            "获得铁剑X１",
            "获得布衣X１",
            "200文钱",
            "请点击右软键进入装备选项后装备铁剑和布衣道具",
            "接受任务:追赶山贼",
            "接受任务:消灭山贼头领",
            "接受任务:搜索黑虎寨的每个房间",
            "接受任务:赶回清华镇",
            "唐玲珑离开队伍",
            "这边好像不是山贼逃走的方向。",
            "不要浪费时间了，快点找到山贼头领。",
            "还是别到处乱跑了,赶紧在黑虎寨里在找找.",
            "任务:追赶山贼完成!",
            "任务:消灭山贼头领完成!",
            "任务:搜索黑虎寨完成!",
            "修炼值不足!",
            "秦梦瑶加入队伍,接受任务:前往秦家庄",
            "这边好像不是前往秦家庄的方向。",
            "接受任务:前往华稷山调查女童失踪事件。",
            "庄里最大的宅子就是我家，我们快去吧!",
            "这边好像不是前往华稷山的方向。",
            "接受任务:返回秦家庄见师伯。",
            "赶紧去秦家找师父!",
            "接受任务:前往临安府追查线索！",
            "接受任务:前往旅店打探消息！",
            "接受任务:前往朱仙镇打探消息！",
            "接受任务:搜索地下古刹的每个地方！",
            "道具成功使用!",
            "封技状态不能使用技能,请使用解除物品!",
            "任务:赶回清华镇完成!",
            "任务:前往秦家庄完成!",
            "任务:前往华稷山完成!",
            "任务:返回秦家庄完成!",
            "任务:前往临安府完成!",
            "任务:前往酒馆完成!",
            "任务:前往诛仙镇完成!",
            "已开启！"
            };

    /**
     * One row per save slot holding year, month (1–12) and day; drawSaveMenu treats a year of 0 as
     * an empty slot.
     */
    public int[][] saveDates = new int[3][3];
    private Image saveIcon;
    private Image[] saveSlotImages;
    private Image arrowImage;
    private Image[] sideImages;
    public int selectedSlot;

    /**
     * While true, drawFade covers the screen and advances the fade; startFade sets it and drawFade
     * clears it when a fade ends.
     */
    boolean fading;
    /**
     * A single 240-pixel row of ARGB values, all equal to fadeColor, which drawFade repeats for
     * every screen row.
     */
    private int[] fadeBuffer;
    /**
     * Progress of the current fade, counted from 0 in steps of 3; the value 30 triggers the end or
     * the switch of direction.
     */
    private int fadeStep;
    private int fadeCounter;
    int transitionType;
    /**
     * ARGB fill; only its top byte, the alpha, changes during a fade.
     */
    private int fadeColor;
    public boolean dark;
    
    private String[] storyTexts;
    private int storyIndex;
    private int storyY;
    /**
     * One RGB triple per wrapped story line, faded independently as the line moves through the
     * screen.
     */
    private int[][] storyColors;
    private Vector storyLines;
    private int frameCounter;
    public boolean storyDone;
    private boolean storyScrolling;
    private int waitCounter;

    /**
     * skillValues holds two halves of skillCount entries: 0–7 are counters raised by addValue,
     * 8–15 the matching limits.
     */
    int skillCount;
    public int[] skillValues;
    /**
     * Highlighted entry of menuItems; it also indexes the counter and limit halves of skillValues.
     */
    int menuIndex;
    private String[] menuItems;
    
    /**
     * Becomes true when counter 2 reaches its limit, either in addValue or when loadSkills reads
     * record 5.
     */
    public boolean unlocked;
    
    public Game(MyMIDlet midlet)
    {
        fadeColor = 0;
        storyTexts = new String[]
        {
                "公元960年，赵匡胤在陈桥兵变，建立了北宋王朝，结束了自唐末而形成的四分五裂的的局面，使中国又归于统一，百姓过上了和平的生活。　在五代十国的后晋时期，曾把北方的燕云十六州割与契丹族所建立的辽国。为了收复燕云十六州，北宋与辽国进行了长期的战争。最终未能收回燕云十六州。就在宋朝和辽国战争期间，此时北方的女真族完颜阿古打统一了女真族，并开始发展壮大，新的乱世即将来临……",
                "公元1128年，金太祖完颜阿骨打第四子金兀术再次率领金军南下，一举攻破北宋首都汴京并俘虏了宋徽宗、宋钦宗二帝。随后更是在汴京周围的村镇大肆杀戮掠夺，一时之间哀怨之声四起……",
                "三年过去了……", 
                "一个时辰过后…",
                "经过一番磨难，余天琪他们终于阻止了阿修罗地狱的现世。在余天琪和秦梦瑶心中一直有一个俏丽的身影让他们缅怀……",
        };
        // Eight counters plus eight limits make 16 ints, which addValue writes as 64 bytes to
        // record 5.
        skillCount = 8;
        skillValues = new int[skillCount << 1];
        menuItems = new String[] {"大富翁", "提升等级", "双倍经验", "无尘套装", "八卦套装", "玄冥套装"};

        this.midlet = midlet;
        if (display == null)
        {
            display = midlet.m_display;
        }
        // The canvas is built once, made the current displayable, and its Runnable is started on
        // its own thread, so drawing runs apart from this constructor.
        if (canvas == null)
        {
            canvas = new GameCanvas();
            display.setCurrent(canvas);
            new Thread(canvas).start();
        }
        if (SettingsManager.instance == null)
        {
            SettingsManager.instance = new SettingsManager();
        }
        settings = SettingsManager.instance;
        // Must come before loadSaveDates, which reads the records through Game.instance rather
        // than through this.
        Game.instance = this;

        // An existing store is reused as it is, keeping earlier saves.
        if (recordExists("wulin"))
        {
            records = new RecordManager("wulin");
        }
        else
        {
            try
            {
                // Removes any leftover store; the exception is ignored because a missing store is
                // the expected case, so the new store starts empty.
                RecordStore.deleteRecordStore("wulin");
            }
            catch (RecordStoreException e)
            {
            }
            records = new RecordManager("wulin");
            if (records != null)
            {
                // "111" marks an empty record
                for (int i = 0; i < 5; i++)
                {
                    byte[] emptyData = "111".getBytes();
                    records.addRecord(emptyData, 0, emptyData.length);
                }
            }
        }

        // The records must be in place before loadSaveDates and loadSkills read records 1 and 5.
        loadSaveDates();
        UiUtil.init();
        showScreen(0);

        if (helpTexts == null)
        {
            // The "~" inside these texts is the same separator this class passes to
            // TextWrapper.wrap for tips and story lines.
            helpTexts = new String[8];
        }
        helpTexts[0] = "方向键上（或数字键2）：人物向上移动/菜单指令向上移动；~方向键下（或数字键8）：人物向下移动/菜单指令向下移动；~方向键左（或数字键4）：人物向左移动/菜单指令向左移动；~方向键右（或数字键6）：人物向右移动/菜单指令向右移动；~左软键（或数字键5）：确定键~右软键：取消/返回";
        helpTexts[1] = "游戏中点击左软键可以调出菜单，选择角色状态菜单查看角色当前生命值，内力值，攻击力，防御力以及当前等级和金钱数。";
        helpTexts[2] = "游戏中点击左软键可以调出菜单，选择装备菜单可以查看或更换当前武器装备。可以通过宝箱或在城镇的商铺处购买武器。";
        helpTexts[3] = "游戏中点击左软键可以调出菜单，选择道具菜单后可进行道具的使用和丢弃操作。可以通过宝箱或在城镇的商铺处购买道具。";
        helpTexts[4] = "游戏中点击左软键调出菜单后，选择修炼菜单可进入。玩家需要达到相应的等级并有足够的修炼值才能习得相应的技能。在每次战斗中，可以获得不等的修炼值。";
        helpTexts[5] = "游戏中点击左软键调出菜单，选择任务信息菜单，可以查看当前主线任务的信息。";
        helpTexts[6] = "游戏中角色拥有各种不同的属性，~生命值表示角色的体力，当生命值为0时，角色死亡。~内力值是角色发动技能时所需，当内力值较少时，将不能发动相应的技能。~攻击力表示角色对敌人攻击时的伤害值。~防御力可以替角色承担相应的伤害，防御力越高，角色受到的伤害越低。~暴击率表示角色在攻击时一定几率下会对敌人造成双倍伤害。~回避率表示角色可以在一定几率会回避掉敌人的攻击。";
        helpTexts[7] = "在战斗过程中，玩家可以在一个角色的选项中选择逃跑。会有一定的几率逃跑成功，但是在剧情战斗中，不能选择逃跑选项。";

        // initSkills sets the default limits first; loadSkills then overwrites all 16 values,
        // limits included, when record 5 holds data.
        initSkills();
        loadSkills();
    }

    /**
     * Shows screen nextScene: 0, 1, 2, 3, 7 and 9 each select a screen, while 5 and unknown ids
     * leave the current screen in place.
     */
    public final void showScreen(int nextScene)
    {
        switch (nextScene)
        {
        case 0:
            if (mainMenuScreen == null) {mainMenuScreen = new MainMenuScreen();}
            canvas.setScreen(mainMenuScreen);
            return;

        case 1:
            // The main menu is released when the ItemScreen opens, so the next showScreen(0)
            // builds a new one.
            mainMenuScreen = null;
            if (itemScreen == null) {itemScreen = new ItemScreen();}
            canvas.setScreen(itemScreen);
            return;

        case 2:
            if (shopScreen == null) {shopScreen = new ShopScreen();}
            canvas.setScreen(shopScreen);
            return;

        // Moving to the CharacterScreen drops the cached shop and disposes the world with argument
        // 1, so a later showScreen(7) builds a fresh GameWorld; init runs even when the screen is
        // cached.
        case 3:
            if (shopScreen != null)
            {
                shopScreen = null;
            }
            if (world != null)
            {
                world.dispose(1);
                world = null;
            }
            if (characterScreen == null) {characterScreen = new CharacterScreen();}
            characterScreen.init();
            canvas.setScreen(characterScreen);
            sceneId = 0;
            return;

        case 7:
            // The CharacterScreen is disposed before the world is shown, so returning to it goes
            // through case 3 and a new instance.
            if (characterScreen != null)
            {
                characterScreen.dispose();
                characterScreen = null;
            }
            if (world == null) {world = new GameWorld();}
            canvas.setScreen(world);
            break;

        case 9:
            sceneId = 5;
            if (characterScreen != null)
            {
                characterScreen.dispose();
                characterScreen = null;
            }
            if (helpScreen == null) {helpScreen = new HelpScreen();}
            canvas.setScreen(helpScreen);
            return;

        case 5:
        default:
            break;
        }
    }
    
    /**
     * Opens with createIfNecessary false, so a missing store throws RecordStoreNotFoundException
     * and yields false. Any other failure is counted as an existing store, and the finally block
     * closes whatever handle was opened.
     */
    private static boolean recordExists(String fileName)
    {
        RecordStore db = null;
        try{db = RecordStore.openRecordStore(fileName, false);return true;}
        catch (RecordStoreNotFoundException e){return false;}catch (Exception ex){return true;}
        finally{
            try {if(db != null){db.closeRecordStore();db = null;}} catch (Exception e){}
        }
    }
    /**
     * Decodes the record with the platform default encoding and compares it with the sentinel
     * "111" written by the constructor; any other content counts as saved.
     */
    public final boolean hasSaveData(int slot)
    {
        byte[] saveData = records.getRecord(slot);
        String datastr = new String(saveData, 0, saveData.length);
        if (datastr.equals("111"))
        {
            return false;
        }
        return true;
    }

    public final void showTip(int tipNum)
    {
        // tipLines is cleared so the next drawTip rewraps the text even when the same index is
        // shown again.
        tipIndex = tipNum;
        tipShowing = true;
        tipLines = null;
    }

    /**
     * While a tip shows, confirm (-5 or 53) dismisses it and every key is swallowed. True when the
     * key was swallowed.
     */
    public final boolean swallowKey(int keyCode)
    {
        if (tipShowing && (keyCode == -5 || keyCode == 53))
        {
            tipShowing = false;
            return true;
        }
        return tipShowing;
    }

    /**
     * Draws the pending tip as a framed box centred on the 320-pixel-high screen, or frees the
     * frame images when no tip is showing; it must be called every frame to pick up changes from
     * showTip and swallowKey.
     */
    public final void drawTip(Graphics g)//提示框
    {        
        if (tipShowing)
        {
            // A different index from the last one drawn throws away the cached lines.
            if(lastTipIndex==tipIndex)
            {
            
            }
            else
            {
                lastTipIndex = tipIndex;
                tipLines = null; 
            }
            if (tipLines == null)
            {
                tipLines = TextWrapper.wrap(tips[tipIndex], UiUtil.font, 200, "~");
                // Example: two wrapped lines with a font height of 16 give a height of 2*16+10 =
                // 42.
                tipHeight = tipLines.size() * UiUtil.fontHeight + 10;
            }

            int x = 0;
            // Centres the box on y 160, half the screen height; with a height of 42 the top sits
            // at 139.
            int y = 160 - tipHeight / 2;
            int height = tipHeight;
            int width = 240;
            if (frameImages == null )
            {
                try
                {
                    frameImages = new Image[6];
                    for (int l = 0; l < 6; l++)
                    {
                        frameImages[l] = Image.createImage("/kuang/kuang_" + (l + 1) + ".png");
                    }
                }
                catch (Exception exception)
                {
                    System.out.println("加载提示框出错!");
                    exception.printStackTrace();
                }
            }
            g.setColor(0x41B6A5);
            g.fillRect(x, y, width, height);

            // Horizontal edges are tiled every 10 pixels, so a width of 240 takes 24 tiles; anchor
            // 20 is TOP|LEFT and 36 is BOTTOM|LEFT, which puts the lower edge just above y +
            // height.
            for (int l = 0; l < width / 10; l++)
            {
                g.drawImage(frameImages[5], x + l * 10, y, 20);
                g.drawImage(frameImages[5], x + l * 10, y + height, 36);
            }
            for (int l = 0; l < height / 10; l++)
            {
                g.drawImage(frameImages[4], x, y + l * 10, 20);
                // Anchor 24 is TOP|RIGHT, so the right edge tiles end at x + width + 1.
                g.drawImage(frameImages[4], x + width + 1, y + l * 10, 24);
            }
            // Corners are drawn after the edges so they cover the tile ends; 40 is BOTTOM|RIGHT.
            g.drawImage(frameImages[0], x, y, 20);
            g.drawImage(frameImages[1], x + width, y, 24);
            g.drawImage(frameImages[2], x, y + height, 36);
            g.drawImage(frameImages[3], x + width, y + height, 40);

            g.setColor(0xFFEF3E);
            for (int l = 0; l < tipLines.size(); l++)
            {
            // Wrapped text is left-aligned at x 20, while a single line is centred on x 120, the
            // middle of the 240-pixel width.
            if(tipLines.size()>1)
            {
                g.drawString((String)tipLines.elementAt(l), 20, 160 - tipHeight / 2 + l * UiUtil.fontHeight + 5, Graphics.LEFT | Graphics.TOP);
            }
            else
            {
                g.drawString((String)tipLines.elementAt(l), 120, 160 - tipHeight / 2 + l * UiUtil.fontHeight + 5, Graphics.HCENTER | Graphics.TOP);
            }
            }
            
        }
        else
        {
                // With no tip showing, the images are dropped so they can be collected; the next
                // tip reloads them.
                if (frameImages != null)
                {
                    for (int i = 0; i < frameImages.length; i++)
                    {
                        if (frameImages[i] != null)
                        {
                            frameImages[i] = null;
                        }
                    }
                    frameImages = null;
                }
        }
    }
    /**
     * Stamps today's date into row slotIndex of saveDates and stores the whole table in record 1;
     * errors are only printed, so the caller gets no signal of failure.
     */
    public final void saveGame(int slotIndex)
    {
        Calendar now = Calendar.getInstance();
        ByteArrayOutputStream byteOut = null;
        DataOutputStream dataOut = null;
        try
        {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);

            int year = now.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so one is added to store 1–12.
            int month = now.get(Calendar.MONTH) + 1;
            int day = now.get(Calendar.DATE);

            saveDates[slotIndex][0] = year;
            saveDates[slotIndex][1] = month;
            saveDates[slotIndex][2] = day;

            // All three rows are written every time, so record 1 always holds 9 ints, 36 bytes,
            // whatever the slot.
            for (int i = 0; i < 3; i++)
            {
                for (int j = 0; j < 3; j++)
                {
                    dataOut.writeInt(saveDates[i][j]);
                }
            }

            byte[] data = byteOut.toByteArray();
            // Replacing record 1 overwrites the "111" sentinel, so hasSaveData(1) becomes true
            // from now on.
            Game.instance.records.setRecord(1, data, 0, data.length);

            dataOut.close();
            byteOut.close();

            // Rereads the table from the record just written, so saveDates matches what is stored.
            loadSaveDates();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Fills saveDates from record 1 when it holds dates; any read error is printed and leaves the
     * table as it was.
     */
    private void loadSaveDates()
    {
        try
        {
            byte[] data = Game.instance.records.getRecord(1);
            if (Game.instance.hasSaveData(1))
            {
                ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
                DataInputStream dataIn = new DataInputStream(byteIn);

                for (int i = 0; i < 3; i++)
                {
                    for (int j = 0; j < 3; j++)
                    {
                        saveDates[i][j] = dataIn.readInt();
                    }
                }

                dataIn.close();
                byteIn.close();
            }
            else
            {
                // With the sentinel still present, only slot 0's year is cleared, which is enough
                // for drawSaveMenu to show that slot as empty.
                saveDates[0][0] = 0;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Draws two save slots, their dates or an empty marker, a cursor and the side images;
     * loadSaveImages must have run first, since Graphics.drawImage throws NullPointerException for
     * a null image.
     */
    public final void drawSaveMenu(Graphics g, boolean returnOption)
    {
        int offsetX = baseX;
        int offsetY = baseY;
        
        UiUtil.drawLargeFrame(offsetX + 5, offsetY + 30, 190, 170, g);
        UiUtil.drawMediumFrame(offsetX + 48, offsetY + 30 - 34, 96, 36, g);

        g.drawImage(saveIcon, offsetX + 61 + 35, offsetY + 30 - 24 + 8, Graphics.VCENTER | Graphics.HCENTER);
            
        
        // Slots are 70 pixels apart; for slot 1 the frame's top is at 50 + 30 + 15 + 70 = 165.
        for (int i = 0; i < 2; i++)
        {
            UiUtil.drawSmallFrame(offsetX + 15, offsetY + 30 + 15 + i * 70, 170, 60, g, 0);       
            g.drawImage(saveSlotImages[i], offsetX + 15 + 85, offsetY + 30 + 26 + i * 70, Graphics.VCENTER | Graphics.HCENTER);

            g.setColor(0x00FF60);
            // A non-zero year marks a saved slot: image 4 plus the date as year/month/day;
            // otherwise image 3 is drawn in its place.
            if (saveDates[i][0] != 0)
            {
                g.drawImage(saveSlotImages[4], offsetX + 55, offsetY + 30 + 50 + i * 70, Graphics.LEFT | Graphics.TOP);
                g.drawString(saveDates[i][0] + "/" + saveDates[i][1] + "/" + saveDates[i][2] + "", offsetX + 90, offsetY + 30 + 46 + UiUtil.fontHeight + i * 70, Graphics.BOTTOM | Graphics.LEFT);
            }
            else
            {

                g.drawImage(saveSlotImages[3], offsetX + 15 + 85, offsetY + 30 + 26 + 30 + i * 70, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        
        // The cursor is placed from selectedSlot, so only 0 and 1 land on a drawn slot.
        g.drawImage(arrowImage, offsetX + 85 - 10, offsetY + 30 + 26 + selectedSlot * 70, Graphics.VCENTER | Graphics.HCENTER);
        
        // sideImages[0] is always shown at the bottom-right corner; sideImages[1] only when
        // returnOption is true.
        g.drawImage(sideImages[0], 240, 320,  Graphics.BOTTOM | Graphics.RIGHT); 
        if (returnOption)
        {
            g.drawImage(sideImages[1], 0, 320,  Graphics.BOTTOM | Graphics.LEFT); 
        }
        
    }

    /**
     * Each group is loaded only while it is null, so repeated calls cost nothing once loaded; one
     * failed load aborts the rest of this call and is only printed.
     */
    public final void loadSaveImages()
    {
        try
        {
            if (saveIcon == null)
            {
                saveIcon = Image.createImage("/menu/save.png");
            }

            if (saveSlotImages == null)
            {
                saveSlotImages = new Image[6];
                for (int i = 0; i < 6; i++)
                {
                    saveSlotImages[i] = Image.createImage("/menu/save_" + i + ".png");
                }
            }

            if (arrowImage == null)
            {
                arrowImage = Image.createImage("/menu/jiatou.png");
            }
            
            if(sideImages==null)
            {
                sideImages = new Image[2];
                
                sideImages[0]= Image.createImage("/menu/zuoyou_1.png");
                sideImages[1] = Image.createImage("/menu/zuoyou_2.png");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Drops every save-menu image reference so they can be collected; loadSaveImages rebuilds them
     * before the menu is drawn again.
     */
    public final void unloadSaveImages()
    {
        if (saveIcon != null)
        {
            saveIcon = null;
        }

        if (saveSlotImages != null)
        {
            for (int i = 0; i < 6; i++)
            {
                if (saveSlotImages[i] != null)
                {
                    saveSlotImages[i] = null;
                }
            }
            saveSlotImages = null;
        }

        if (arrowImage != null)
        {
            arrowImage = null;
        }
        
        if (sideImages != null)
        {
            sideImages[0] = null;
            sideImages[1] = null;
            sideImages = null;
        }
    }
    

    /**
     * Type 0 starts opaque black and clears it, type 1 starts clear and darkens to black, and type
     * 2 darkens and then chains into type 0; other values keep the previous colour and counters.
     */
    public final void startFade(int type)
    {
        transitionType = type;
        fading = true;

        fadeBuffer = new int[240];

        if (transitionType == 0)
        {
            fadeColor = 0xFF000000; 
            fadeStep = 0;
            // A fadeCounter of 1 sends drawFade down the lightening branch, 0 down the darkening
            // one.
            fadeCounter = 1;
            dark = false;
        }
        else if (transitionType == 1)
        {
            fadeColor = 0x00000000; 
            fadeStep = 0;
            fadeCounter = 0;
            dark = true;
        }
        else if (transitionType == 2)
        {
            fadeColor = 0x00000000; 
            fadeStep = 0;
            fadeCounter = 0;
            dark = true;
        }

        for (int i = 0; i < 240; i++)
        {
            fadeBuffer[i] = fadeColor;
        }
    }

    /**
     * Paints the current fade colour over the whole screen, then advances it one step; called each
     * frame while fading is true.
     */
    public final void drawFade(Graphics g)
    {
        if (!fading) return;

        if (fadeBuffer != null)
        {
            for (int i = 0; i < 320; i++)
            {
                // The same 240-pixel row is drawn for all 320 rows, and processAlpha true blends
                // it over what is below.
                g.drawRGB(fadeBuffer, 0, 240, 0, i, 240, 1, true);
            }
        }

        if (fadeStep < 31)
        {
            if (fadeCounter == 0)
            {
                // Adding 0x0F000000 raises the alpha byte by 15; from 0 the steps at fadeStep 0,
                // 3, …, 27 reach 0x96 before step 30 forces full black.
                fadeColor += 0x0F000000;             
                if (fadeStep == 30)
                {
                    fadeColor = 0xFF000000; 
                    if (transitionType == 1) 
                    {
                        fading = false;
                        fadeStep = 0;
                        fadeCounter = 0;
                        fadeBuffer = null;
                    }
                    // Restarting as type 0 resets fadeStep and sets fadeCounter to 1, so the next
                    // frames clear the screen from full black.
                    if (transitionType == 2)
                    {
                        startFade(0);
                    }
                }
            }
            else 
            {
                // Subtracting lowers the alpha by 15 per step; from 0xFF ten steps leave 0x69
                // before step 30 sets it fully clear and ends the fade.
                fadeColor -= 0x0F000000;    
                if (fadeStep == 30) 
                {
                    fadeColor = 0x00000000; 
                    fading = false;
                    fadeStep = 0;
                    fadeCounter = 0;
                    fadeBuffer = null;
                }
            }            

            fadeStep += 3;      
            // Steps run 0, 3, …, 30, then 33, which is clamped to 31.
            if (fadeStep > 31) fadeStep = 31; 

            // After a fade ends the buffer is null, so the refill is skipped.
            if (fadeBuffer != null)
            {
                for (int i = 0; i < 240; i++)
                {
                    fadeBuffer[i] = fadeColor;
                }
            }
        }
        else if (fadeStep == 31)
        {
            if (fadeCounter < 30)
            {
                fadeCounter += 5;     
            }
            else
            {
                fadeStep = 0;
            }
        }
    }

    /**
     * Selects story text storyId; scrolling stories move up the screen, while others show briefly
     * and end. storyDone turns true when finished.
     */
    public final void startStory(int storyId, boolean isScrolling)
    {
        storyIndex = storyId;
        storyScrolling = isScrolling;
        storyDone = false;
        storyLines = null;
        // The first line starts at y 240, below the band where lines brighten.
        storyY = 240;
    }

    public final void drawStory(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);

        // The first frame after startStory only wraps the text and creates black colours; nothing
        // is drawn until the next frame.
        if (storyLines == null)
        {
            storyLines = TextWrapper.wrap(storyTexts[storyIndex], UiUtil.font, 180, "~");
            storyColors = new int[storyLines.size()][3];
        }
        else
        {
            if (storyScrolling)
            {
                for (int j = 0; j < storyLines.size(); j++)
                {
                    // Lines between y 80 and 260 brighten toward red 0xF2, green 0xB6, blue 0x44
                    // in steps of 5, 4 and 2; lines at or above 80 fade back toward black.
                    if (storyY + j * UiUtil.fontHeight <= 260 && storyY + j * UiUtil.fontHeight > 80)
                    {
                        if (storyColors[j][0] < 0xF2) storyColors[j][0] += 5; 
                        if (storyColors[j][1] < 0xB6) storyColors[j][1] += 4;        
                        if (storyColors[j][2] < 0x44) storyColors[j][2] += 2;        
                    }
                    else if (storyY + j * UiUtil.fontHeight <= 80)
                    {
                        if (storyColors[j][0] > 0) storyColors[j][0] -= 5;
                        if (storyColors[j][1] > 0) storyColors[j][1] -= 4;    
                        if (storyColors[j][2] > 0) storyColors[j][2] -= 2;    
                    }

                    g.setColor(storyColors[j][0], storyColors[j][1], storyColors[j][2]);
                    g.drawString((String)storyLines.elementAt(j), 30, storyY + j * UiUtil.fontHeight, Graphics.LEFT | Graphics.TOP);
                }

                // Scrolling goes on until the last line passes y 80. Example: five lines with a
                // font height of 16 end once storyY reaches 0, after 120 frames at 2 pixels each.
                if (storyY > 80 - storyLines.size() * UiUtil.fontHeight)
                {
                    storyY -= 2;
                }
                else
                {
                    storyDone = true;
                    storyLines = null;
                    storyY = 240;
                }
            }
            else
            {
                waitCounter++;

                // A non-scrolling story stays on screen for 30 frames, after which waitCounter is
                // reset for the next one.
                if (waitCounter <= 30)
                {
                    g.setColor(0xFFFFFF);
                    for (int j = 0; j < storyLines.size(); j++)
                    {
                        g.drawString((String)storyLines.elementAt(j), 120, 160, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                else
                {
                    waitCounter = 0;
                    storyDone = true;
                    storyLines = null;
                }
            }
        }

        // Only story 0 shows the skip label, blinking on for 8 frames and off for 8.
        if (storyIndex == 0)
        {
            frameCounter++;
            if (frameCounter % 16 < 8)
            {
                g.setClip(0, 0, 240, 320);
                g.setColor(0xFFFFFF);
                g.drawString("跳过", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }
    
    /**
     * Draws menuItems in a box eight rows tall, each row fontHeight + 2, with the highlighted
     * entry in red.
     */
    public final void drawMenu(Graphics g)
    {
        
        // Brings an out-of-range index back to 0 before it is used.
        if(menuIndex>menuItems.length-1)
        {
            menuIndex=0;
        }
        
        int x = 60;
        int y = 70;
        
        g.setColor(40,125,106);
        g.fillRect(x, y, 120, (UiUtil.fontHeight+2)<<3);
        
        g.setColor(211,108,6);
        
        g.drawRect(x, y, 120, (UiUtil.fontHeight+2)<<3);
        g.setColor(134,53,0);
        g.drawRect(x+1, y+1, 120-2, ((UiUtil.fontHeight+2)<<3)-2);
        g.setColor(233,226,38);
        // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, placing both labels just above the
        // box's lower edge.
        g.drawString("确定", x+3, y+((UiUtil.fontHeight+2)<<3)-3, 36);
        g.drawString("返回", 60+120-3, y+((UiUtil.fontHeight+2)<<3)-3, 40);

        for (int i = 0; i < menuItems.length; i++)
        {
            if (menuIndex == i)
            {
                g.setColor(0xFF0000);
            }
            else
            {
                g.setColor(0xFFFFFF); 
            }
            // Rows start at y 78, 8 pixels below the box top, and step by fontHeight + 2.
            g.drawString(menuItems[i], 120, 78 + i * (UiUtil.fontHeight + 2), Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Wraps from the first entry to the last.
     */
    public final void moveUp()
    {
        if (menuIndex > 0)
        {
            menuIndex--;
        }
        else
        {
            menuIndex = menuItems.length - 1;
        }
    }

    /**
     * Wraps from the last entry back to the first.
     */
    public final void moveDown()
    {
        if (menuIndex < menuItems.length - 1)
        {
            menuIndex++;
        }
        else
        {
            menuIndex = 0; 
        }
    }
    
    /**
     * True while the highlighted counter is below its limit; with the default limit of 2, a
     * counter of 1 gives true and 2 gives false.
     */
    public final boolean hasCapacity()
    {
        if (skillValues[menuIndex] < skillValues[skillCount + menuIndex]) 
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public final void confirmMenuItem()
    {
        // Entries 0 and 1 reset a full counter to 0 so they can be chosen again; the others refuse
        // with tip 60 once full.
        if(menuIndex==0 || menuIndex==1)
        {
            if(!hasCapacity())
            {
                skillValues[menuIndex]=0;
            }
        }
        else
        {
            if(!hasCapacity())
            {
                showTip(60);
                return;
            }
        }

        // A new PaymentScreen is made on each confirm and replaces the current screen.
        PaymentScreen buyScreen = new PaymentScreen();
        canvas.setScreen(buyScreen);
    }

    /**
     * Adds value to the highlighted counter, hands out that entry's reward when the counter
     * reaches its limit, and stores all counters in record 5. Example: with limit 2, the first
     * addValue(1) gives 1 and no reward, the second gives 2 and the reward.
     */
    public final void addValue(int value)
    {   
        skillValues[menuIndex] += value;

        // With no world, the counter is still raised and saved but nothing is granted.
        if (world != null && !hasCapacity())
        {
            switch (menuIndex)
            {
                case 0:
                    world.data.addGold(8000);
                    break;
                case 1:
                    world.data.levelUp();
                    break;
                case 2:
                    unlocked = true;
                    break;
                case 3:
                    world.data.addItem(28, 1, -28);
                    world.data.addItem(43, 1, -43);
                    world.data.addItem(52, 1, -52);
                    break;
                case 4:
                    world.data.addItem(33, 1, -33);
                    world.data.addItem(48, 1, -48);
                    world.data.addItem(52, 1, -52);
                    break;
                case 5:
                    world.data.addItem(38, 1, -38);
                    world.data.addItem(48, 1, -48);
                    world.data.addItem(52, 1, -52);
                    break;
                // Counters 6 and 7 have limits but no menu entry and no reward.
                case 6:
                case 7:
                default:
                    break;
            }
        }
        
        ByteArrayOutputStream byteOut = null;
        DataOutputStream dataOut = null;
        try
        {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);

            // All 16 ints, limits included, are written, so record 5 always holds 64 bytes.
            for (int i = 0; i < this.skillValues.length; i++)
            {
                dataOut.writeInt(this.skillValues[i]);
            }

            byte[] data = byteOut.toByteArray();
            this.records.setRecord(5, data, 0, data.length);

            dataOut.close();
            byteOut.close();
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Restores counters and limits from record 5 unless it still holds the "111" sentinel; errors
     * are only printed and leave the defaults from initSkills.
     */
    private void loadSkills()
    {
        ByteArrayInputStream byteIn = null;
        DataInputStream dataIn = null;
        try
        {
            if (hasSaveData(5))
            {
                byte[] data = records.getRecord(5);


                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);

                for (int i = 0; i < this.skillValues.length; i++)
                {
                    this.skillValues[i] = dataIn.readInt();
                    // Counter 0 is forced back to 0 after loading, so it never starts full.
                    skillValues[0] = 0;
                    
                    // A saved counter 2 at or above its limit restores unlocked without calling
                    // addValue.
                    if (skillValues[2] >= skillValues[skillCount + 2])
                    {
                        unlocked = true;
                    }
                }

                dataIn.close();
                byteIn.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Sets every limit to 2 and the last limit, index 15, to 4; the counters keep Java's default
     * of 0.
     */
    private void initSkills()
    {
        for (int i = 0; i < skillCount; i++)
        {
            skillValues[i + skillCount] = 2;
        }

        skillValues[skillCount - 1 + skillCount] = 4;
    }
}
