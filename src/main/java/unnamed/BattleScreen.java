/*
 * Runs one turn-based battle on a 240×320 canvas, keeping hero numbers (HP, MP, stats, status
 * counters, sprites, the card list) in main.data and only the battle's own UI and turn state here.
 * Loading steps arrive one at a time through keyReleased and must reach 84 before 90, since 84
 * builds the enemies and hero sprites that 90 positions. A hero turn runs from the command menu
 * (state 0) through a target or list state into state 5 or 9, after which finishHero or
 * nextAliveHero hands over to the next hero or to the enemy turn in state 6. In state 6 heroTurn
 * names the hero being hit and enemyTarget the enemy acting. A win goes through states 10 and 13
 * and leaves with main.switchTo(2); a wiped party goes through states 14 and 15 to exit or to load
 * a save.
 */
package unnamed;

import java.util.Vector;

import J2ME.Combatant;
import J2ME.Screen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle screen for up to three heroes against one to three enemies. update() runs timers and menu
 * slides. paint() draws and also drives most of the turn logic: enemy attacks, skill animations
 * and the timing of damage. keyPressed() handles input for each state, and keyReleased() serves as
 * the loading-step dispatcher. States 0, 5, 6, 10, 11 and 15 are used as bare literals, so
 * renumbering states must change those too.
 */
public final class BattleScreen implements Screen
{
    /**
     * Named states: 1 picks an enemy for a plain attack, 2 and 3 are the slide-in skill and card
     * panels, 4 shows the flee result, 7 and 12 pick an ally, 8 picks an enemy for a skill, 9
     * plays a skill, 13 pays out level-ups, 14 waits for the wipe fade and 17 is the save-slot
     * menu.
     */
    private static final int   STATE_SELECT          = 1;
    private static final int   STATE_SKILL_MENU      = 2;
    private static final int   STATE_CARD_LIST       = 3;
    private static final int   STATE_FLEE            = 4;
    private static final int   STATE_CARD_TARGET     = 7;
    private static final int   STATE_SKILL_TARGET    = 8;
    private static final int   STATE_SKILL_ANIMATION = 9;
    private static final int   STATE_SKILL_ALLY      = 12;
    private static final int   STATE_LEVEL_UP        = 13;
    private static final int   STATE_PARTY_WIPE      = 14;
    private static final int   STATE_SAVE_MENU       = 17;
    /**
     * Owner of the shared battle data in main.data and of the mode flags storyMode and fromSave;
     * hero HP, MP, stats, statuses and cards are read and written through it.
     */
    private GameWorld           main;
    /**
     * Indexed by hero index from data.heroIndex, not by party slot; feeds the HUD name line and
     * the level-up tip.
     */
    private String[]           heroNames        = new String[] { "余天琪", "唐玲珑", "秦梦瑶" };
    /**
     * Indexed by messageIndex: 0 after a successful flee roll, 1 after a failed one, 2 when
     * fromSave bars fleeing.
     */
    private String[]           escapeMessages   = new String[] { "逃跑成功", "逃跑失败", "不能逃跑" };
    private int                messageIndex;
    /**
     * Unnamed values: 0 command menu, 5 plain attack, 6 enemy turn, 10 reward scroll, 11 no
     * handling, 15 load-or-exit prompt after a wipe. Every change goes through setState, which
     * also rewinds phase when entering 0.
     */
    private int                state            = 0;
    /**
     * Sized at loading step 84 only while null; slots 0..enemyCount-1 are live, and an enemy with
     * hp <= 0 counts as down in every check.
     */
    private Combatant[]        enemies;
    private Image              background;
    private Image[]            heroFaces;
    private Image              arrowImage;
    private Image[]            numberImages;
    private Image              missImage;
    /**
     * Set by applyDamage on a critical hit; drawFlash then runs the corner burst for 10 frames,
     * counted in flashFrame, and clears it.
     */
    private boolean            critFlash;
    private SpriteAnim         flashAnim;
    private int                flashFrame;
    /**
     * Arrow bob in px, 14 steps rising to -12 and back down; advanceBob cycles bobIndex through it
     * once per update while a target state is open.
     */
    private int[]              bobOffsets       = { -1, -1, -4, -4, -8, -8, -12, -12, -8, -8, -4, -4, -1, -1 };
    private int                bobIndex;
    /**
     * Highlighted command 0..4: 0 opens enemy selection for a plain attack, 1 the skill panel, 2
     * the card list, 3 sets guard pose 3, 4 tries to flee. Story mode presets it from update.
     */
    private int                commandIndex;
    /**
     * Used as the strip's y, not x: it rises from 320 to menuTargetX at 10 px per update and sinks
     * back to 320 before the chosen command runs.
     */
    private int                menuSlideX;
    /**
     * Left edge of the command strip, 68 after resetBattle.
     */
    private int                menuX;
    /**
     * Resting y of the command strip and the top of its clip window, 210 after resetBattle.
     */
    private int                menuTargetX;
    /**
     * Command strip phase: 0 rising, 1 waiting for confirm, 2 sinking; the command in commandIndex
     * runs when phase 2 reaches 320.
     */
    private int                phase;
    /**
     * Set by a card with effect 18 or 19; the first hero that updateHero finds in the down pose 6
     * consumes it and returns to pose 0.
     */
    private boolean            skipWait;
    /**
     * Set when hero 1 confirms skill 0 in the ally state; then the chosen ally must have HP, and
     * MP is paid at that confirm. finishHero clears it.
     */
    private boolean            needsLivingTarget;
    /**
     * Lives for one paint after the enemy round ends; the hero loop then puts every living hero
     * back into pose 0, which ends a guard.
     */
    private boolean            afterTurn;
    /**
     * True once a new hero round begins after the enemies act; story-mode update waits for it
     * before showing the next tip, and states 5 and 9 clear it.
     */
    private boolean            turnReady;
    /**
     * Vertical shift of the background, wobbled by update while pauseTicks runs.
     */
    private int                bgOffset;
    /**
     * Step of the skill animation in state 9: 0 shows the skill title, 1 the charge-up, 2 the
     * effect itself; reset to 0 when a skill is confirmed.
     */
    private byte               subState;
    /**
     * Frame counter shared by the title box, the charge-up, the heal timers and the 30-frame pause
     * after an enemy hit; each user puts it back to 0 when done.
     */
    private int                counter;
    private SpriteAnim         juqiAnim;
    /**
     * Party slot 0..partySize-1 of the acting hero; in state 6 it names the slot being attacked
     * instead. data.heroIndex maps it to the hero index that stats and sprites use.
     */
    private int                heroTurn;
    /**
     * Enemy slot under the cursor during hero turns, and the enemy taking its action during the
     * enemy turn.
     */
    private int                enemyTarget;
    /**
     * Party slot picked in the ally states 7 and 12.
     */
    private int                targetHero;
    /**
     * Row n-1 holds slot positions for n members. heroYs rows are also used for enemies by
     * enemyCount, so two enemies stand at y 120 and 210.
     */
    private int[][]            heroXs           = { { 40 }, { 40, 40 }, { 40, 80, 40 } };
    private int[][]            heroYs           = { { 160 }, { 120, 210 }, { 120, 160, 210 } };
    /**
     * x of the enemy column; plain attacks and melee skills move the hero 60 or 110 px to its
     * left.
     */
    private int                centerX          = 200;
    private int                fleeChance;
    private boolean            fled;
    /**
     * Summed per enemy at loading step 84: [0] experience, [1] gold, [2] points, paid by
     * finishHero and shown by drawRewards.
     */
    private int[]              rewards          = new int[3];
    /**
     * Frames the flee message has been up; after 41 the battle ends or the enemies act.
     */
    private int                waitTicks;
    private int                enemyCount;
    /**
     * Pose per hero index, mapped by updateHero onto sprite sequences 0..7: 1, 2 and 4 drop back
     * to 0 on their last frame, 3 holds and halves enemy damage, 5 plays once into 6, and 6 holds
     * until skipWait.
     */
    private int[]              heroStates;
    /**
     * Set by updateHero when pose 2 reaches its last frame; the plain attack in paint ends on the
     * next frame once it sees this.
     */
    private boolean            attackFinished;
    /**
     * 0 for single-target actions, 1 for skills that hit every living enemy; applyDamage branches
     * on it.
     */
    private int                attackMode;
    /**
     * Last record built by addFloatingText, laid out as {frame, value, type, x, y}.
     */
    private int[]              textRecord;
    /**
     * Numbers and miss marks on screen; type 0 is damage to an enemy, 1 damage to a hero, 2 a
     * rising recovery number.
     */
    private Vector             floatingTexts    = new Vector();
    /**
     * Panel frame images, loaded lazily in paint and dropped whenever the panel is left.
     */
    private Image[]            panelImages;
    /**
     * Per hero index, 12 skill labels (three per skill) and 8 skill icons (two per skill), loaded
     * by loadSkillImages and dropped by releaseSkillImages.
     */
    private Image[]            skill0Images;
    private Image[]            skill0Icons;
    private Image[]            skill1Images;
    private Image[]            skill2Images;
    private Image[]            skill1Icons;
    private Image[]            skill2Icons;
    private Image              lvImage;
    /**
     * Portraits shown on the skill panel for the acting hero.
     */
    private Image[]            heroPortraits;
    private Image[]            menuIcons;
    /**
     * Panel left edge, 35 from loading step 84.
     */
    private int                panelX;
    /**
     * Panel top: -214 hides it and 53 is the shown position; slidePanel moves it 80 px per update.
     */
    private int                panelY;
    private Image[]            menuImages;
    private Image[]            actImages;
    private Image[]            iconImages;
    private Image[]            rttImages;
    private Image[]            fontImages;
    private Image              slashImage;
    private Image[]            hpBarImages;
    /**
     * Cleared again when state 14 turns into 15 after the fade has ended.
     */
    private boolean            wipeStarted;
    /**
     * 0 sliding in, 1 shown, 2 sliding out; slidePanel sets it back to 0 after a slide-out, and
     * nextAliveHero resets it for each new hero.
     */
    private byte               panelState;
    /**
     * Bob offsets for the list scroll arrows. drawCardList adds both tables to y, indexed by
     * bobPhase[0] and bobPhase[1].
     */
    private int[]              cursorDx         = { 1, 1, 2, 2, 3, 3, 4, 4, 3, 3, 2, 2, 1, 1 };
    private int[]              cursorDy         = { -1, -1, -2, -2, -3, -3, -4, -4, -3, -3, -2, -2, -1, -1 };
    private int[]              altBobDx         = { 1, 1, 2, 2, 3, 3, 4, 4, 3, 3, 2, 2, 1, 1 };
    private int[]              altBobDy         = { -1, -1, -2, -2, -3, -3, -4, -4, -3, -3, -2, -2, -1, -1 };
    /**
     * Only entries 0 and 1 advance, in slidePanel, each wrapping after 14 steps to index the two
     * arrow tables.
     */
    private int[]              bobPhase         = { 0, 0, 0, 0 };
    private int                modeFlag;
    /**
     * First visible row per list: [0] the card list with five rows shown, [1] the skill list with
     * three.
     */
    private int[]              scrollOffsets    = { 0, 0, 0, 0 };
    /**
     * Cursor row per list: [0] card, [1] skill 0..3; finishHero resets [1] so each hero opens the
     * skill list at the top.
     */
    private int[]              selection        = { 0, 0, 0, 0 };
    /**
     * Help text per skill, indexed by selection[1]; one array per hero index, drawn scrolling
     * under the skill list.
     */
    private String[]           skill0Desc       = new String[] { "单体攻击技能，消耗MP25，造成180%单体伤害",
            "群体攻击技能，消耗MP30，造成160%群体伤害", "三回合内二倍单体攻击力", "群体攻击技能，消耗MP50，造成230%群体伤害" };
    private String[]           skill1Desc       = new String[] { "恢复单体80%生命值，消耗MP20", "将寒冰真气注入弓箭中，消耗MP35，造成250%单体伤害",
            "恢复群体80%生命值，消耗MP45", "群体攻击技能，造成消耗MP60，造成650%群体伤害" };
    private String[]           skill2Desc       = new String[] { "单体攻击技能，消耗MP15，造成150%单体伤害", "恢复单体异常状态，消耗MP25",
            "群体攻击技能，消耗MP35,造成180%群体伤害", "群体攻击技能，消耗MP50，造成300%群体伤害" };
    /**
     * x of the scrolling help text; it moves 2 px left per frame and goes back to panelX + 100
     * after each skill-menu key.
     */
    private int                textX;
    /**
     * Height of the card description window; prepareDescription derives its line limit from it.
     */
    private int                listHeight       = 55;
    /**
     * Wrapped description of the selected card, built by TextWrapper with '~' passed as the break
     * marker.
     */
    private Vector             descLines;
    /**
     * y of the first description line, moved by update while the text scrolls.
     */
    private int                descY;
    private Image[]            yaoImages;
    private int                textWidth        = 100;
    private int                maxLines;
    private boolean            descOverflow;
    /**
     * Set by useCard when the copy used was the last one; a second use is refused with tip 0 until
     * nextAliveHero or a cancel clears it.
     */
    private boolean            lastCardInUse;
    private int                panelWidth       = 120;
    private int                panelHeight      = 40;
    /**
     * Centered box: (240 - 120) >> 1 = 60 and (320 - 40) >> 1 = 140, because subtraction binds
     * tighter than the shift.
     */
    private int                panelLeft        = 240 - panelWidth >> 1;
    private int                panelTop         = 320 - panelHeight >> 1;
    /**
     * Top of the three reward lines; state 10 raises it 3 px per update from 106 to 25.
     */
    private int                rewardY          = 106;
    /**
     * Ring drawn under the slot named by heroTurn in states 0 and 6.
     */
    private SpriteAnim         huanAnim;
    /**
     * Current position of each of the five projectiles, reset to the top-left corner when
     * drawSkillFlash starts a cast.
     */
    private int[][]            projectilePos    = { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
    /**
     * Landing point per projectile; each flight step adds target / duration, so x advances 168 /
     * 15 = 11 per frame and ends at 165 after 15 frames.
     */
    private int[][]            projectileTargets = { { 168, 157 }, { 215, 206 }, { 195, 150 }, { 174, 241 }, { 164, 198 } };
    /**
     * Per projectile: 0 idle, 1..15 in flight, 16..24 bursting, 25 done until the fifth one resets
     * all.
     */
    private int[]              skillPhase       = new int[5];
    /**
     * Flight length for the projectile skills. drawSkillFlash and drawStrikeSkill divide by it, so it
     * must stay above zero. The burst after landing lasts until duration + 10.
     */
    private int                duration         = 15;
    /**
     * Per strike: x, y and the sequence step 0..2 that drawStrikeSkill derives from its timer.
     */
    private int[][]            strikePos        = new int[3][3];
    private int[][]            strikeTargets    = new int[3][2];
    /**
     * Per strike, the same timeline as skillPhase: 0 idle, 1..15 flying, 16..24 bursting.
     */
    private int[]              strikeTimers     = new int[3];
    /**
     * Hit spark drawn over a hero in pose 4; loading step 84 also gives each enemy its own copy.
     */
    private SpriteAnim         xiaoguoAnim;
    /**
     * Counts updates in state 0; on passing 30 it resets and status 0 drains 1 HP from each
     * affected hero.
     */
    private int                tickCount;
    private int                attackerIndex;
    private int                pendingMpCost;
    /**
     * Card chosen in the card list; useCard reads its id and count.
     */
    private HeroCard           heroCard;
    /**
     * Table entry for heroCard: kind picks the targeting path, while effect, hpPct and mpPct drive
     * the checks and numbers in useCard.
     */
    private SkillData          skillData;
    /**
     * 0 targets one ally, 1 the whole party; any other non-negative kind also goes through ally
     * targeting.
     */
    private int                skillKind;
    private int                blinkTicks;
    private boolean            darkenAll;
    /**
     * Updates spent with the rewards at the top in state 10; the level-up state starts after 21.
     */
    private int                holdCount;
    /**
     * levelUp stays true while level-ups are being paid; levelUpStart asks handleLevelUp to fetch
     * the next one from data.buildLevelUp.
     */
    private boolean            levelUp;
    private boolean            levelUpStart;
    /**
     * [0] the hero index that gained a level, negative when none is left, [1] the new level.
     */
    private int[]              levelUpInfo;
    /**
     * Shake amplitude in px per tick.
     */
    private int                scrollStep       = 5;
    /**
     * Remaining shake ticks; projectile and strike bursts set 16 when it is 0.
     */
    private int                pauseTicks;
    /**
     * Skill effect sprites, loaded by loadEffects and freed by releaseEffects.
     */
    private SpriteAnim[]       effects;
    /**
     * Per hero index, remaining plain attacks that add a second stat 2 to the damage; hero 0's
     * skill 2 sets 3 on the chosen ally.
     */
    private int[]              extraHits        = { 0, 0, 0 };
    /**
     * Four jittered copies drawn on top by the skill 3 of hero 0 and of hero 2.
     */
    private SpriteAnim[]       extraEffects;
    private SpriteAnim[]       strikeEffects;
    /**
     * Horizontal scroll of drawGridSkill, 0 up to 245 in steps of 5.
     */
    private int                skillScroll;
    /**
     * Phase into waveOffsets, shifted by the row number so neighbouring rows rise at different
     * times.
     */
    private int                skillScrollIndex;
    /**
     * Vertical wave for drawGridSkill. One use indexes it modulo 6 and the other wraps at length -
     * 1, so its length must stay 6 unless both change.
     */
    private int[]              waveOffsets      = { 2, 4, 6, 4, 2, 0 };
    /**
     * Set once the acting enemy's hit has landed; the enemy turn then waits 30 frames before
     * moving on.
     */
    private boolean            actionDone;
    /**
     * Scale for hitPath: a step of {4, 8} puts a number 16 px to the side and 56 px up.
     */
    private int                hopX             = 4;
    private int                hopY             = 7;
    /**
     * One frame counter for miss marks, shared by every miss record rather than kept per record.
     */
    private int                missFrame;
    /**
     * (x, y) steps of a damage number's hop; a record is removed once its frame reaches 13.
     */
    private int[][]            hitPath          = { { 1, 2 }, { 2, 4 }, { 3, 6 }, { 4, 8 }, { 4, 6 }, { 5, 4 }, { 6, 2 },
            { 7, 0 }, { 8, 3 }, { 9, 0 }, { 10, 2 }, { 11, 0 }, { 12, 1 }, { 13, 0 } };
    /**
     * Rise in px per frame for recovery numbers, which use the first 10 entries, and miss marks,
     * which use all 11.
     */
    private int[]              floatOffsets     = { 1, 10, 25, 45, 65, 75, 75, 75, 75, 75, 75 };
    /**
     * Story-mode tutorial step 0..3, advanced in update; each step shows one tip and presets
     * commandIndex.
     */
    private int                sequenceStep;
    
    /**
     * Only stores the owner; images, sprites and enemies come later through the loading steps in
     * keyReleased.
     */
    public BattleScreen(final GameWorld main) {
        this.main = main;
    }
    
    /**
     * Wraps the selected card's text and decides whether it must scroll. With listHeight 55 and a
     * 12 px font, maxLines is 55 / 12 - 1 = 3, so a four-line text sets descOverflow and starts at
     * panelY + 150.
     */
    private void prepareDescription() {
        SkillData skillData = null;
        if (this.main.data.heroes != null && this.main.data.heroes.size() != 0) {
            final HeroCard heroCard = (HeroCard)this.main.data.heroes.elementAt(this.selection[0]);
            // SkillData is cached under an Integer key built from the card id. drawCardList and
            // keyPressed build the key the same way, and all three must agree.
            skillData = (SkillData)UiUtil.itemTable.get(Integer.valueOf("" + heroCard.id));
        }
        // With no card or no table entry, descLines and descOverflow keep the values from the
        // previous call.
        if (skillData != null) {
            this.descLines = TextWrapper.wrap(skillData.text, UiUtil.font, this.textWidth, "~");
            this.maxLines = this.listHeight / UiUtil.fontHeight - 1;
            if (this.descLines.size() > this.maxLines) {
                this.descOverflow = true;
                this.descY = this.panelY + 150;
                return;
            }
            this.descOverflow = false;
        }
    }
    
    /**
     * Only entering 0 touches phase, which makes the command strip rise again for the hero now
     * acting.
     */
    private void setState(final int state) {
        this.state = state;
        if (state == 0) {
            this.phase = 0;
        }
    }
    
    /**
     * Returns turn, cursors, panel and command strip to their starting values; run when a battle
     * is built and again when one ends.
     */
    private void resetBattle() {
        this.commandIndex = 0;
        this.heroTurn = 0;
        this.enemyTarget = 0;
        this.targetHero = 0;
        this.panelState = 0;
        this.textX = this.panelX + 100;
        this.lastCardInUse = false;
        this.rewardY = 106;
        this.menuX = 68;
        this.menuSlideX = 320;
        this.menuTargetX = 210;
        this.phase = 0;
        // Each of the three heroes enters with at least 1 HP, whatever the previous battle left.
        for (int i = 0; i < 3; ++i) {
            if (this.main.data.stats[i][0] <= 0) {
                this.main.data.stats[i][0] = 1;
            }
        }
    }
    
    /**
     * Needs the sprites from loading step 84; slots whose heroIndex is negative are skipped.
     */
    private void initPositions() {
        for (int i = 0; i < this.main.data.partySize; ++i) {
            final int heroIndex;
            if ((heroIndex = this.main.data.heroIndex(i)) >= 0) {
                this.main.data.heroSprites[heroIndex].setPosition(this.heroXs[this.main.data.partySize - 1][i], this.heroYs[this.main.data.partySize - 1][i]);
            }
        }
        // Enemies all share the x of centerX and take y from the row for enemyCount, e.g. 120, 160
        // and 210 for three.
        for (int j = 0; j < this.enemyCount; ++j) {
            this.enemies[j].x = this.centerX;
            this.enemies[j].y = this.heroYs[this.enemyCount - 1][j];
        }
    }
    
    /**
     * Values outside 0..7 leave the stored pose unchanged.
     */
    private void setHeroState(final int index, final int heroState) {
        switch (heroState) {
            case 0: {
                this.heroStates[index] = 0;
                break;
            }
            case 1: {
                this.heroStates[index] = 1;
                break;
            }
            case 2: {
                this.heroStates[index] = 2;
                break;
            }
            case 3: {
                this.heroStates[index] = 3;
                break;
            }
            case 4: {
                this.heroStates[index] = 4;
                break;
            }
            case 5: {
                this.heroStates[index] = 5;
                break;
            }
            case 6: {
                this.heroStates[index] = 6;
                break;
            }
            case 7: {
                this.heroStates[index] = 7;
                break;
            }
        }
    }
    
    /**
     * Called once per paint for each member: maps the pose to a sprite sequence and advances the
     * one-shot poses. A hero at 0 HP is forced into pose 5 unless already in 6.
     */
    private void updateHero(final int heroIndex) {
        if (this.main.data.stats[heroIndex][0] <= 0 && this.heroStates[heroIndex] != 6) {
            this.heroStates[heroIndex] = 5;
        }
        switch (this.heroStates[heroIndex]) {
            case 0: {
                this.main.data.heroSprites[heroIndex].setSequence(0);
                break;
            }
            case 1: {
                this.main.data.heroSprites[heroIndex].setSequence(1);
                if (this.isAnimFinished(heroIndex)) {
                    this.heroStates[heroIndex] = 0;
                    break;
                }
                break;
            }
            case 2: {
                this.main.data.heroSprites[heroIndex].setSequence(2);
                if (this.isAnimFinished(heroIndex)) {
                    this.heroStates[heroIndex] = 0;
                    // Only pose 2 reports completion; the plain attack in paint waits for this
                    // flag to end the turn.
                    this.attackFinished = true;
                    break;
                }
                break;
            }
            case 3: {
                this.main.data.heroSprites[heroIndex].setSequence(3);
                break;
            }
            case 4: {
                this.main.data.heroSprites[heroIndex].setSequence(4);
                if (this.isAnimFinished(heroIndex)) {
                    this.heroStates[heroIndex] = 0;
                    break;
                }
                break;
            }
            case 5: {
                this.main.data.heroSprites[heroIndex].setSequence(5);
                if (this.isAnimFinished(heroIndex)) {
                    this.heroStates[heroIndex] = 6;
                    break;
                }
                break;
            }
            case 6: {
                this.main.data.heroSprites[heroIndex].setSequence(6);
                // skipWait stands up only the first downed hero reached in this paint, because it
                // is cleared at once.
                if (this.skipWait) {
                    this.heroStates[heroIndex] = 0;
                    this.skipWait = false;
                    break;
                }
                break;
            }
            case 7: {
                this.main.data.heroSprites[heroIndex].setSequence(7);
                break;
            }
        }
    }
    
    /**
     * True on the last frame of the current sequence, so a caller checking each paint sees it once
     * per pass through that frame.
     */
    private boolean isAnimFinished(final int index) {
        if (this.main.data.heroSprites[index].currentFrame() == this.main.data.heroSprites[index].frameCount() - 1) {
            return true;
        }
        return false;
    }
    
    /**
     * Advances the parts that do not draw: status drain, shake, tutorial tips, the command strip,
     * panel slides, arrow bobs and the reward scroll. Plain attacks, skills and enemy turns
     * advance in paint instead.
     */
    @Override
    public final void update() {
        if (this.state == 0) {
            ++this.tickCount;
            // Drain fires once every 31 updates while in state 0; a hero at 1 HP drops to 0 on the
            // next drain.
            if (this.tickCount > 30) {
                this.tickCount = 0;
                // status effect 0 drains one HP per tick cycle
                for (int i = 0; i < 3; ++i) {
                    // Status 0 is not counted down here; drawHeal with mode 1 clears it.
                    if (this.main.data.statusEffects[i][0] > 0) {
                        if (this.main.data.stats[i][0] > 0) {
                            --this.main.data.stats[i][0];
                        }
                        else if (this.allHeroesDead()) {
                            // wipeStarted stops the fade and the switch to state 14 from starting
                            // twice, because paint also checks for a party wipe.
                            if (!this.wipeStarted) {
                                this.wipeStarted = true;
                                Game.instance.startFade(1);
                                this.setState(STATE_PARTY_WIPE);
                            }
                        }
                        else if (i == this.main.data.heroIndex(this.heroTurn)) {
                            this.nextAliveHero();
                        }
                    }
                }
            }
        }
        // The shake alternates -5 and +5 by parity; from 16, ticks 15 down to 0 give eight of
        // each, so bgOffset ends where it started.
        if (this.pauseTicks > 0) {
            --this.pauseTicks;
            this.bgOffset = (this.pauseTicks % 2 == 0) ? this.bgOffset + this.scrollStep : this.bgOffset - this.scrollStep;
        }
        // Tutorial: each step waits for its condition, shows a tip and presets commandIndex, since
        // story-mode keys can only confirm.
        if (this.main.storyMode) {
            switch (this.sequenceStep) {
                case 0: {
                    if (this.main.heroReady) {
                        Game.instance.showTip(18);
                        ++this.sequenceStep;
                    }
                    break;
                }
                case 1: {
                    // Reads enemies[0] and later enemies[1], which exist because story mode sets
                    // enemyCount to 3.
                    if (this.enemies[0].hp <= 0 && this.turnReady) {
                        this.commandIndex = 1;
                        Game.instance.showTip(19);
                        this.turnReady = false;
                        ++this.sequenceStep;
                    }
                    break;
                }
                case 2: {
                    if (this.enemies[1].hp <= 0 && this.turnReady) {
                        this.commandIndex = 3;
                        Game.instance.showTip(20);
                        this.turnReady = false;
                        ++this.sequenceStep;
                    }
                    break;
                }
                case 3: {
                    if (this.turnReady) {
                        this.commandIndex = 2;
                        Game.instance.showTip(21);
                        ++this.sequenceStep;
                    }
                    break;
                }
            }
        }
        switch (this.state) {
            case 0: {
                // Phase 0: the strip rises 10 px per update, 11 updates from 320 to 210.
                if (this.phase == 0) {
                    this.menuSlideX -= 10;
                    if (this.menuSlideX <= this.menuTargetX) {
                        this.menuSlideX = this.menuTargetX;
                        this.phase = 1;
                        return;
                    }
                    break;
                }
                // Phase 2: the strip sinks back to 320, and only then does the chosen command run.
                if (this.phase == 2) {
                    this.menuSlideX += 10;
                    if (this.menuSlideX >= 320) {
                        this.menuSlideX = 320;
                        switch (this.commandIndex) {
                            case 0: {
                                this.setState(STATE_SELECT);
                                return;
                            }
                            case 1: {
                                this.setState(STATE_SKILL_MENU);
                                return;
                            }
                            case 2: {
                                this.prepareDescription();
                                this.setState(STATE_CARD_LIST);
                                return;
                            }
                            case 3: {
                                // Guard: pose 3 halves the next enemy hit and is cleared through
                                // afterTurn when the hero round restarts.
                                this.setHeroState(this.main.data.heroIndex(this.heroTurn), 3);
                                this.nextAliveHero();
                                return;
                            }
                            case 4: {
                                this.setState(STATE_FLEE);
                                // Fleeing is barred in fromSave battles; message 2 is shown
                                // without a roll.
                                if (this.main.fromSave) {
                                    this.messageIndex = 2;
                                    return;
                                }
                                // fleeChance is set to 50 at loading step 84, and the roll is
                                // compared against it as a percentage.
                                if (UiUtil.randomExcluding(-1, 100) < this.fleeChance) {
                                    this.fled = true;
                                    this.messageIndex = 0;
                                    return;
                                }
                                this.fled = false;
                                this.messageIndex = 1;
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                }
                break;
            }
            // Target states only animate the arrow here.
            case STATE_SELECT: {
                this.advanceBob();
                return;
            }
            case STATE_SKILL_MENU: {
                this.slidePanel();
                return;
            }
            case STATE_CARD_LIST: {
                // Long descriptions scroll 1 px per update until the last line passes panelY +
                // 133, then restart at panelY + 190; five 12 px lines wrap once descY reaches
                // panelY + 73.
                if (this.descOverflow) {
                    if (this.descY <= this.panelY + 133 - this.descLines.size() * UiUtil.fontHeight) {
                        this.descY = this.panelY + 190;
                    }
                    else {
                        --this.descY;
                    }
                }
                else {
                    this.descY = this.panelY + 132;
                }
                this.slidePanel();
                return;
            }
            case STATE_FLEE: {
                return;
            }
            case STATE_CARD_TARGET:
            case STATE_SKILL_TARGET: {
                this.advanceBob();
                return;
            }
            case STATE_SKILL_ANIMATION: {
                return;
            }
            // The reward text rises 3 px per update for 27 updates (106 to 25), holds for 21 more,
            // then the level-up state begins.
            case 10: {
                this.rewardY -= 3;
                if (this.rewardY <= 25) {
                    this.rewardY = 25;
                    if (++this.holdCount > 20) {
                        this.holdCount = 0;
                        this.setState(STATE_LEVEL_UP);
                        // levelUpStart makes handleLevelUp fetch the first level-up on the next
                        // paint.
                        if (!this.levelUp) {
                            this.levelUp = true;
                            this.levelUpStart = true;
                            return;
                        }
                    }
                }
                break;
            }
            case 11: {
                return;
            }
            case STATE_SKILL_ALLY: {
                this.advanceBob();
                break;
            }
        }
    }
    
    /**
     * Cycles bobIndex 0..13, wrapping after the last entry.
     */
    private void advanceBob() {
        if (this.bobIndex < this.bobOffsets.length - 1) {
            ++this.bobIndex;
            return;
        }
        this.bobIndex = 0;
    }
    
    /**
     * Runs each update in states 2 and 3. Sliding in takes four updates (-214, -134, -54, 26, then
     * 106 clamped to 53). Sliding out drops 80 px per update to -267, and the next update sets
     * -214, frees the panel images and returns to the command menu.
     */
    private void slidePanel() {
        if (this.bobPhase[0] < this.cursorDx.length - 1) {
            ++this.bobPhase[0];
        }
        else {
            this.bobPhase[0] = 0;
        }
        if (this.bobPhase[1] < this.cursorDy.length - 1) {
            ++this.bobPhase[1];
        }
        else {
            this.bobPhase[1] = 0;
        }
        if (this.panelState == 0) {
            this.panelY += 80;
            if (this.panelY >= 53) {
                this.panelY = 53;
                this.panelState = 1;
            }
        }
        else if (this.panelState == 2) {
            if (this.panelY > -214) {
                this.panelY -= 80;
                return;
            }
            this.panelY = -214;
            this.panelState = 0;
            this.releaseSkillImages();
            this.releasePanelImages();
            this.releaseYao();
            this.setState(0);
        }
    }
    
    /**
     * Handles one key per call. Confirm is -5 or 53 in every state, -7 cancels, and -1/50 and
     * -2/56 step up and down, with -3, -4, 52 and 54 added where a cursor also moves sideways.
     */
    @Override
    public final void keyPressed(final int keyCode) {
        // While a tip is up, confirm only closes it and other keys do nothing; state 13 is exempt
        // so confirm can fetch the next level-up tip.
        if (this.state != STATE_LEVEL_UP && Game.instance.tipShowing) {
            if (keyCode == -5 || keyCode == 53) {
                Game.instance.tipShowing = false;
            }
            return;
        }
        // In story mode only confirm gets through, so the command preset by the tutorial is the
        // one that runs.
        if (this.main.storyMode && keyCode != -5 && keyCode != 53) {
            return;
        }
        switch (this.state) {
            case 0: {
                switch (keyCode) {
                    case -5:
                    case 53: {
                        if (this.phase == 1) {
                            this.phase = 2;
                        }
                        break;
                    }
                    case -4:
                    case -2:
                    case 54:
                    case 56: {
                        // Next and previous wrap across the five commands, 4 to 0 and 0 to 4.
                        if (this.commandIndex < 4) {
                            ++this.commandIndex;
                        }
                        else {
                            this.commandIndex = 0;
                        }
                        break;
                    }
                    case -3:
                    case -1:
                    case 50:
                    case 52: {
                        if (this.commandIndex > 0) {
                            --this.commandIndex;
                        }
                        else {
                            this.commandIndex = 4;
                        }
                        break;
                    }
                }
                break;
            }
            case STATE_SELECT: {
                switch (keyCode) {
                    case -7: {
                        this.enemyTarget = 0;
                        this.setState(0);
                        break;
                    }
                    case -6: {
                        break;
                    }
                    case -5:
                    case 53: {
                        // Plain attack; attackFinished is cleared so a completion left from
                        // earlier cannot end it at once.
                        this.setState(5);
                        this.attackFinished = false;
                        break;
                    }
                    case -4:
                    case -2:
                    case 54:
                    case 56: {
                        if (this.enemyTarget < this.enemyCount - 1) {
                            ++this.enemyTarget;
                        }
                        else {
                            this.enemyTarget = 0;
                        }
                        // Skips downed enemies; the loop ends only because at least one enemy is
                        // alive while this state is open.
                        while (this.enemies[this.enemyTarget].hp <= 0) {
                            if (this.enemyTarget < this.enemyCount - 1) {
                                ++this.enemyTarget;
                            }
                            else {
                                this.enemyTarget = 0;
                            }
                        }
                        break;
                    }
                    case -3:
                    case -1:
                    case 50:
                    case 52: {
                        if (this.enemyTarget > 0) {
                            --this.enemyTarget;
                        }
                        else {
                            this.enemyTarget = this.enemyCount - 1;
                        }
                        while (this.enemies[this.enemyTarget].hp <= 0) {
                            if (this.enemyTarget > 0) {
                                --this.enemyTarget;
                            }
                            else {
                                this.enemyTarget = this.enemyCount - 1;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case STATE_SKILL_MENU: {
                switch (keyCode) {
                    case -7: {
                        // Starts the panel's slide-out; slidePanel returns to state 0 once the
                        // panel is off screen.
                        this.panelState = 2;
                        this.selection[1] = 0;
                        this.scrollOffsets[1] = 0;
                        this.modeFlag = 0;
                        this.phase = 0;
                        break;
                    }
                    case -5:
                    case 53: {
                        final int heroIndex = this.main.data.heroIndex(this.heroTurn);
                        // Status 2 blocks every skill with tip 52.
                        if (this.main.data.statusEffects[heroIndex][2] > 0) {
                            Game.instance.showTip(52);
                            break;
                        }
                        // Only a skill level of exactly 1 can be used; other levels give tip 6,
                        // and too little MP gives tip 2.
                        if (this.main.data.skillLevels[heroIndex][this.selection[1]] == 1) {
                            if (this.main.data.stats[heroIndex][1] >= this.main.data.skillCosts[heroIndex][this.selection[1]]) {
                                // Puts the enemy cursor on the first living enemy before any
                                // target state opens.
                                this.selectAliveEnemy();
                                // Routing by hero index and skill: state 8 picks an enemy, 12
                                // picks an ally and 9 plays at once. attackMode 1 marks the skills
                                // that hit every living enemy: hero 0 skills 1 and 3, hero 1
                                // skills 2 and 3, hero 2 skills 2 and 3.
                                if (heroIndex == 0) {
                                    if (this.selection[1] == 0) {
                                        this.setState(STATE_SKILL_TARGET);
                                        this.attackMode = 0;
                                    }
                                    else if (this.selection[1] != 1) {
                                        if (this.selection[1] == 2) {
                                            this.setState(STATE_SKILL_ANIMATION);
                                            this.attackMode = 0;
                                        }
                                        else {
                                            this.setState(STATE_SKILL_ANIMATION);
                                            this.attackMode = 1;
                                        }
                                    }
                                    else {
                                        this.setState(STATE_SKILL_ANIMATION);
                                        this.attackMode = 1;
                                    }
                                }
                                else if (heroIndex == 1) {
                                    if (this.selection[1] == 0) {
                                        this.setState(STATE_SKILL_ALLY);
                                        this.attackMode = 0;
                                    }
                                    else if (this.selection[1] == 1) {
                                        this.setState(STATE_SKILL_TARGET);
                                        this.attackMode = 0;
                                    }
                                    else if (this.selection[1] == 2 || this.selection[1] == 3) {
                                        this.setState(STATE_SKILL_ANIMATION);
                                        this.attackMode = 1;
                                    }
                                }
                                else if (heroIndex == 2) {
                                    if (this.selection[1] == 0) {
                                        this.setState(STATE_SKILL_TARGET);
                                        this.attackMode = 0;
                                    }
                                    else if (this.selection[1] == 1) {
                                        this.setState(STATE_SKILL_ALLY);
                                        this.attackMode = 0;
                                    }
                                    else {
                                        this.setState(STATE_SKILL_ANIMATION);
                                        this.attackMode = 1;
                                    }
                                }
                                if (!Game.instance.tipShowing) {
                                    this.subState = 0;
                                    // State 12 skills pay their MP at confirm in that state
                                    // instead. pendingMpCost records the MP paid here so
                                    // cancelling in state 8 can refund it.
                                    if (this.state != STATE_SKILL_ALLY) {
                                        this.attackerIndex = heroIndex;
                                        this.pendingMpCost = this.main.data.skillCosts[heroIndex][this.selection[1]];
                                        this.main.data.stats[heroIndex][1] -= this.pendingMpCost;
                                    }
                                    // MP cannot go below 0 here, whatever the cost.
                                    if (this.main.data.stats[heroIndex][1] <= 0) {
                                        this.main.data.stats[heroIndex][1] = 0;
                                    }
                                    // The panel is left without a slide-out; its images are freed
                                    // now and reloaded by paint if state 2 comes back.
                                    this.releaseSkillImages();
                                }
                                break;
                            }
                            Game.instance.showTip(2);
                            break;
                        }
                        Game.instance.showTip(6);
                        break;
                    }
                    case -2:
                    case 56: {
                        // Four skills with three rows visible: moving onto row 3 scrolls the list
                        // by one.
                        if (this.selection[1] < 3) {
                            ++this.selection[1];
                            if (this.selection[1] > 2) {
                                ++this.scrollOffsets[1];
                            }
                        }
                        break;
                    }
                    case -1:
                    case 50: {
                        // Moving up removes the scroll while any remains, so going from row 3 to 2
                        // shows rows 0..2 again.
                        if (this.selection[1] > 0) {
                            --this.selection[1];
                            if (this.scrollOffsets[1] > 0) {
                                --this.scrollOffsets[1];
                            }
                        }
                        break;
                    }
                }
                // Any key restarts the help text at the panel's right side.
                this.textX = this.panelX + 100;
                break;
            }
            case STATE_CARD_LIST: {
                switch (keyCode) {
                    case -7: {
                        this.panelState = 2;
                        this.selection[0] = 0;
                        this.scrollOffsets[0] = 0;
                        break;
                    }
                    case -5:
                    case 53: {
                        if (this.main.data.heroes != null && this.main.data.heroes.size() != 0) {
                            this.heroCard = (HeroCard)this.main.data.heroes.elementAt(this.selection[0]);
                            // Looked up with the same Integer key that prepareDescription and
                            // drawCardList build.
                            this.skillData = (SkillData)UiUtil.itemTable.get(Integer.valueOf("" + this.heroCard.id));
                            this.skillKind = this.skillData.kind;
                            this.releasePanelImages();
                            this.releaseYao();
                            // Every non-negative kind except 1 goes through ally targeting in
                            // state 7; kind 1 acts on the whole party at once unless the last copy
                            // was already used this turn.
                            if (this.skillKind > 5) {
                                this.setState(STATE_CARD_TARGET);
                                break;
                            }
                            if (this.skillKind > 1) {
                                this.setState(STATE_CARD_TARGET);
                                break;
                            }
                            if (this.skillKind == 0) {
                                this.setState(STATE_CARD_TARGET);
                                break;
                            }
                            if (this.skillKind == 1) {
                                if (this.lastCardInUse) {
                                    Game.instance.showTip(0);
                                    break;
                                }
                                this.useCard();
                            }
                        }
                        break;
                    }
                    case -2:
                    case 56: {
                        // Five rows visible: moving onto row 5 scrolls the list by one.
                        if (this.selection[0] < this.main.data.heroes.size() - 1) {
                            ++this.selection[0];
                            if (this.selection[0] > 4) {
                                ++this.scrollOffsets[0];
                            }
                        }
                        break;
                    }
                    case -1:
                    case 50: {
                        if (this.selection[0] > 0) {
                            --this.selection[0];
                            if (this.scrollOffsets[0] > 0) {
                                --this.scrollOffsets[0];
                            }
                        }
                        break;
                    }
                }
                // Rewraps the description after every key so it matches the current row.
                this.prepareDescription();
                break;
            }
            case STATE_CARD_TARGET: {
                switch (keyCode) {
                    case -7: {
                        // Cancel goes to the command menu, not back to the card list.
                        this.setState(0);
                        this.lastCardInUse = false;
                        this.targetHero = 0;
                        break;
                    }
                    case -6:
                    case -4:
                    case -3:
                    case 52:
                    case 54: {
                        break;
                    }
                    case -5:
                    case 53: {
                        // A last copy already used this turn cannot be confirmed again.
                        if (this.lastCardInUse) {
                            Game.instance.showTip(0);
                            break;
                        }
                        this.useCard();
                        break;
                    }
                    case -2:
                    case 56: {
                        // The ally cursor wraps over slots 0..partySize-1. Fallen allies can be
                        // selected and are turned away in useCard.
                        if (this.targetHero < this.main.data.partySize - 1) {
                            ++this.targetHero;
                        }
                        else {
                            this.targetHero = 0;
                        }
                        break;
                    }
                    case -1:
                    case 50: {
                        if (this.targetHero > 0) {
                            --this.targetHero;
                        }
                        else {
                            this.targetHero = this.main.data.partySize - 1;
                        }
                        break;
                    }
                }
                break;
            }
            case STATE_SKILL_TARGET: {
                this.handleSkillTargetKey(keyCode);
                break;
            }
            case STATE_SKILL_ALLY: {
                switch (keyCode) {
                    case -7: {
                        this.setState(STATE_SKILL_MENU);
                        this.targetHero = 0;
                        break;
                    }
                    case -6: {
                        break;
                    }
                    case -5:
                    case 53: {
                        final int heroIndex = this.main.data.heroIndex(this.heroTurn);
                        // Hero 1's skill 0 must land on a living ally; other state 12 skills
                        // confirm without that check.
                        if (heroIndex == 1 && this.selection[1] == 0) {
                            this.needsLivingTarget = true;
                        }
                        if (this.needsLivingTarget) {
                            // On success MP is paid here, since the skill menu leaves state 12
                            // skills unpaid; a target without HP gives tip 16 and the state stays
                            // open.
                            if (this.main.data.stats[this.targetHero][0] > 0) {
                                this.main.data.stats[heroIndex][1] -= this.main.data.skillCosts[this.heroTurn][this.selection[1]];
                                if (this.main.data.stats[heroIndex][1] <= 0) {
                                    this.main.data.stats[heroIndex][1] = 0;
                                }
                                this.setState(STATE_SKILL_ANIMATION);
                                break;
                            }
                            Game.instance.showTip(16);
                            break;
                        }
                        this.setState(STATE_SKILL_ANIMATION);
                        break;
                    }
                    case -4:
                    case -2:
                    case 54:
                    case 56: {
                        if (this.targetHero < this.main.data.partySize - 1) {
                            ++this.targetHero;
                        }
                        else {
                            this.targetHero = 0;
                        }
                        break;
                    }
                    case -3:
                    case -1:
                    case 50:
                    case 52: {
                        if (this.targetHero > 0) {
                            --this.targetHero;
                        }
                        else {
                            this.targetHero = this.main.data.partySize - 1;
                        }
                        break;
                    }
                }
                break;
            }
            case STATE_LEVEL_UP: {
                // Confirm asks for the next level-up only after the current one has been fetched,
                // that is while levelUpStart is false.
                if (!this.levelUpStart && this.levelUp && (keyCode == -5 || keyCode == 53)) {
                    this.levelUpStart = true;
                }
                break;
            }
            // Prompt after a wipe: -6 opens the save menu, -7 leaves the battle.
            case 15: {
                if (keyCode == -6) {
                    this.setState(STATE_SAVE_MENU);
                    Game.instance.loadSaveImages();
                    break;
                }
                if (keyCode == -7) {
                    this.exitBattle();
                }
                break;
            }
            case STATE_SAVE_MENU: {
                switch (keyCode) {
                    case -7: {
                        this.exitBattle();
                        Game.instance.unloadSaveImages();
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        // A slot whose first saveDates entry is 0 counts as empty and gives tip
                        // 14.
                        if (Game.instance.saveDates[Game.instance.selectedSlot][0] != 0) {
                            SaveData.loaded = true;
                            Game.instance.world = null;
                            // The world is dropped and screen 7 shown with SaveData.loaded set, so
                            // the load itself happens outside this screen.
                            Game.instance.showScreen(7);
                            this.main.data.inBattle = false;
                            this.resetBattle();
                            return;
                        }
                        SaveData.loaded = false;
                        Game.instance.showTip(14);
                        return;
                    }
                    case -4:
                    case -2:
                    case 54:
                    case 56: {
                        // Three save slots, wrapping 2 to 0 and 0 to 2.
                        if (Game.instance.selectedSlot < 2) {
                            ++Game.instance.selectedSlot;
                        }
                        else {
                            Game.instance.selectedSlot = 0;
                        }
                        return;
                    }
                    case -3:
                    case -1:
                    case 50:
                    case 52: {
                        if (Game.instance.selectedSlot > 0) {
                            --Game.instance.selectedSlot;
                        }
                        else {
                            Game.instance.selectedSlot = 2;
                        }
                        return;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Enemy cursor for single-target skills. Cancel returns to the command menu rather than the
     * skill panel and refunds the MP the skill menu took.
     */
    private void handleSkillTargetKey(final int keyCode) {
        switch (keyCode) {
            case -7: {
                // refund the MP spent on the cancelled skill
                if (this.pendingMpCost > 0) {
                    this.main.data.stats[this.attackerIndex][1] += this.pendingMpCost;
                    this.pendingMpCost = 0;
                }
                this.enemyTarget = 0;
                this.setState(0);
                break;
            }
            case -6: {
                return;
            }
            case -5:
            case 53: {
                // Once the animation starts the paid MP stays spent.
                this.setState(STATE_SKILL_ANIMATION);
                return;
            }
            case -4:
            case -2:
            case 54:
            case 56: {
                if (this.enemyTarget < this.enemyCount - 1) {
                    ++this.enemyTarget;
                }
                else {
                    this.enemyTarget = 0;
                }
                // As in state 1, stepping over downed enemies relies on at least one being alive.
                while (this.enemies[this.enemyTarget].hp <= 0) {
                    if (this.enemyTarget < this.enemyCount - 1) {
                        ++this.enemyTarget;
                    }
                    else {
                        this.enemyTarget = 0;
                    }
                }
                break;
            }
            case -3:
            case -1:
            case 50:
            case 52: {
                if (this.enemyTarget > 0) {
                    --this.enemyTarget;
                }
                else {
                    this.enemyTarget = this.enemyCount - 1;
                }
                while (this.enemies[this.enemyTarget].hp <= 0) {
                    if (this.enemyTarget > 0) {
                        --this.enemyTarget;
                    }
                    else {
                        this.enemyTarget = this.enemyCount - 1;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Checks and applies the card in heroCard to targetHero, or to the party for kind 1, then ends
     * the turn. A refused card returns to the command menu with a tip and is not consumed.
     */
    private void useCard() {
        if (this.main.data.heroes != null && this.main.data.heroes.size() != 0 && this.main.data.canUseItem(this.heroCard.id, 1, 0)) {
            // Marked before use: with count 1 this use empties the stack, so a second confirm this
            // turn is refused.
            if (this.heroCard.count == 1) {
                this.lastCardInUse = true;
            }
            // Effects 18 and 19 test the target by hpPct; 14..17 need the status they remove; 0..7
            // need a living target.
            if (this.skillData.effect != 18 && this.skillData.effect != 19) {
                if (this.skillData.effect >= 14 && this.skillData.effect <= 17) {
                    if (this.skillData.effect == 14 && this.main.data.statusEffects[this.targetHero][0] == 0) {
                        Game.instance.showTip(11);
                        this.setState(0);
                        return;
                    }
                    if (this.skillData.effect == 15 && this.main.data.statusEffects[this.targetHero][1] == 0) {
                        this.setState(0);
                        Game.instance.showTip(11);
                        return;
                    }
                    if (this.skillData.effect == 16 && this.main.data.statusEffects[this.targetHero][2] == 0) {
                        this.setState(0);
                        Game.instance.showTip(11);
                        return;
                    }
                    if (this.skillData.effect == 17 && this.main.data.statusEffects[this.targetHero][0] == 0 && this.main.data.statusEffects[this.targetHero][1] == 0 && this.main.data.statusEffects[this.targetHero][2] == 0) {
                        this.setState(0);
                        Game.instance.showTip(11);
                        return;
                    }
                }
                else if (this.skillData.effect >= 0 && this.skillData.effect <= 7 && this.main.data.stats[this.main.data.heroIndex(this.targetHero)][0] <= 0) {
                    this.setState(0);
                    Game.instance.showTip(9);
                    return;
                }
            }
            else if ((this.skillData.hpPct > 100 && this.main.data.stats[this.main.data.heroIndex(this.targetHero)][0] > 0) || (this.skillData.hpPct < 100 && this.main.data.stats[this.main.data.heroIndex(this.targetHero)][0] <= 0)) {
                this.setState(0);
                Game.instance.showTip(9);
                return;
            }
            // Consumption and the stat change are done by data; this method only adds the floating
            // numbers.
            this.main.data.consumeItem(this.heroCard.id, 1, 0);
            this.main.data.setTarget(this.heroCard.id, this.targetHero, 0);
            if (this.skillKind == 0) {
                final int heroIndex = this.main.data.heroIndex(this.targetHero);
                final int centerX = this.main.data.heroSprites[heroIndex].centerX();
                final int centerY = this.main.data.heroSprites[heroIndex].centerY();
                final int height = this.main.data.heroSprites[heroIndex].height();
                // Numbers are percentages of the maximum, e.g. max HP 600 at hpPct 30 shows 180;
                // the HP number floats 30 px above the MP number.
                if (this.skillData.hpPct > 0 && this.skillData.mpPct > 0) {
                    this.addFloatingText(this.main.data.maxStats[heroIndex][0] * this.skillData.hpPct / 100, 2, centerX, centerY - height - 30);
                    this.addFloatingText(this.main.data.maxStats[heroIndex][1] * this.skillData.mpPct / 100, 2, centerX, centerY - height);
                }
                else if (this.skillData.hpPct > 0) {
                    this.addFloatingText(this.main.data.maxStats[heroIndex][0] * this.skillData.hpPct / 100, 2, centerX, centerY - height - 30);
                }
                else if (this.skillData.mpPct > 0) {
                    this.addFloatingText(this.main.data.maxStats[heroIndex][1] * this.skillData.mpPct / 100, 2, centerX, centerY - height);
                }
                // These effects also stand a downed hero back up through skipWait.
                if (this.skillData.effect == 18 || this.skillData.effect == 19) {
                    this.skipWait = true;
                }
            }
            else if (this.skillKind == 1) {
                // Whole-party cards show numbers only over members with HP left.
                for (int i = 0; i < this.main.data.partySize; ++i) {
                    if (this.main.data.stats[i][0] > 0) {
                        final int heroIndex = this.main.data.heroIndex(i);
                        final int centerX = this.main.data.heroSprites[heroIndex].centerX();
                        final int centerY = this.main.data.heroSprites[heroIndex].centerY();
                        final int height = this.main.data.heroSprites[heroIndex].height();
                        if (this.skillData.hpPct > 0 && this.skillData.mpPct > 0) {
                            this.addFloatingText(this.main.data.maxStats[heroIndex][0] * this.skillData.hpPct / 100, 2, centerX, centerY - height - 30);
                            this.addFloatingText(this.main.data.maxStats[heroIndex][1] * this.skillData.mpPct / 100, 2, centerX, centerY - height);
                        }
                        else if (this.skillData.hpPct > 0) {
                            this.addFloatingText(this.main.data.maxStats[heroIndex][0] * this.skillData.hpPct / 100, 2, centerX, centerY - height - 30);
                        }
                        else if (this.skillData.mpPct > 0) {
                            this.addFloatingText(this.main.data.maxStats[heroIndex][1] * this.skillData.mpPct / 100, 2, centerX, centerY - height);
                        }
                    }
                }
            }
            // Using a card ends the hero's turn.
            this.nextAliveHero();
            // When the last copy was used the list shrank, so the cursor steps back onto the new
            // last row.
            if (this.selection[0] > this.main.data.heroes.size() - 1 && this.selection[0] > 0) {
                --this.selection[0];
            }
        }
    }
    
    /**
     * Draws the frame and runs the frame-timed parts of each turn, in order: background, enemies,
     * enemy turn, heroes, the acting hero's action, state overlays, HUD, floating numbers, crit
     * flash, then the level-up, wipe and save screens, with the fade last so it covers everything.
     */
    @Override
    public final void paint(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(this.background, 0, -60 + this.bgOffset, 20);
        // drawGridSkill sets this flag to black out the background while its effect runs.
        if (this.darkenAll) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        // The ring marks heroTurn: the acting hero in state 0 and the hero under attack in state
        // 6.
        if (this.state == 0 || this.state == 6) {
            this.huanAnim.setPosition(this.heroXs[this.main.data.partySize - 1][this.heroTurn] + 5, this.heroYs[this.main.data.partySize - 1][this.heroTurn] + 10);
            this.huanAnim.setSequence(0);
            this.huanAnim.draw(graphics);
            this.huanAnim.nextFrame();
        }
        for (int i = 0; i < this.enemyCount; ++i) {
            this.enemies[i].draw(graphics);
            // The HP bar is 35 px at full HP, cut to size by the clip width; 67 of 135 HP gives 35
            // * 67 / 135 = 17 px.
            if (this.enemies[i].hp > 0) {
                graphics.drawImage(this.hpBarImages[0], this.enemies[i].centerX() - 20, this.enemies[i].centerY() - 60, 20);
                graphics.setClip(this.enemies[i].centerX() - 19, this.enemies[i].centerY() - 59, this.enemies[i].hp * 35 / this.enemies[i].maxHp, 2);
                graphics.drawImage(this.hpBarImages[1], this.enemies[i].centerX() - 19, this.enemies[i].centerY() - 59, 20);
                graphics.setClip(0, 0, 240, 320);
                UiUtil.drawNumber(graphics, this.numberImages[1], this.enemies[i].hp, this.enemies[i].centerX() - 9, this.enemies[i].centerY() - 69, 5, 7, 0, true);
                graphics.drawImage(this.slashImage, this.enemies[i].centerX() - 4, this.enemies[i].centerY() - 63, 36);
                UiUtil.drawNumber(graphics, this.numberImages[1], this.enemies[i].maxHp, this.enemies[i].centerX() + 3, this.enemies[i].centerY() - 69, 5, 7, 0, false);
            }
        }
        // Enemy turn. The hit resolves on the paint where the enemy reports hitReady; until then a
        // normal attacker walks to 60 px right of the target hero, and a charging attacker
        // (attackMode 1) plays action 6 first and then walks in.
        enemyTurn: {
            if (this.state == 6) {
                if (!this.actionDone) {
                    if (this.enemies[this.enemyTarget].hitReady) {
                        this.enemies[this.enemyTarget].hitReady = false;
                        // The attacker snaps back to its own slot before the damage is shown.
                        this.enemies[this.enemyTarget].setX(this.centerX);
                        this.enemies[this.enemyTarget].setY(this.heroYs[this.enemyCount - 1][this.enemyTarget]);
                        final int roll = UiUtil.randomExcluding(-1, 100);
                        int damage = 0;
                        if (this.state == 6 && this.enemies[this.enemyTarget].attackMode == 0) {
                            this.enemies[this.enemyTarget].attackStep = 0;
                            // Hit = attack plus a random share of 30% or more: if
                            // randomExcluding(1, 30) returned 10, attack 45 gives 45 + 45 * 40 /
                            // 100 = 63; against stat 3 of 25 that is 38, or 19 while guarding.
                            final int hit = this.enemies[this.enemyTarget].attack + this.enemies[this.enemyTarget].attack * (UiUtil.randomExcluding(1, 30) + 30) / 100;
                            if (this.heroStates[this.main.data.heroIndex(this.heroTurn)] == 3) {
                                damage = (hit - this.main.data.stats[this.main.data.heroIndex(this.heroTurn)][3]) / 2;
                            }
                            else {
                                damage = hit - this.main.data.stats[this.main.data.heroIndex(this.heroTurn)][3];
                            }
                            // At least 1 before the charge doubling, so a charged minimum hit does
                            // 2.
                            if (damage <= 0) {
                                damage = 1;
                            }
                            if (this.enemies[this.enemyTarget].charged > 0) {
                                damage <<= 1;
                            }
                        }
                        // Stat 5 of the target works as its dodge against the same roll; a dodge
                        // shows a miss and skips the hurt pose.
                        if (roll < this.main.data.stats[this.main.data.heroIndex(this.heroTurn)][5]) {
                            damage = 0;
                        }
                        else {
                            if (this.heroStates[this.main.data.heroIndex(this.heroTurn)] != 3) {
                                this.setHeroState(this.main.data.heroIndex(this.heroTurn), 4);
                            }
                            if (this.main.data.stats[this.main.data.heroIndex(this.heroTurn)][0] > 0) {
                                this.main.data.stats[this.main.data.heroIndex(this.heroTurn)][0] -= damage;
                            }
                        }
                        this.addFloatingText(damage, 1, this.main.data.heroSprites[this.main.data.heroIndex(this.heroTurn)].centerX(), this.main.data.heroSprites[this.main.data.heroIndex(this.heroTurn)].centerY() - this.main.data.heroSprites[this.main.data.heroIndex(this.heroTurn)].height());
                        this.actionDone = true;
                        this.counter = 0;
                        // Enemy kinds 1, 2 and 3 may set status 0, 2 or 1 on the hero hit; kind 3
                        // sets status 1 to 2, which costs that hero its next two turns.
                        if (this.enemies[this.enemyTarget].kind == 1) {
                            if (UiUtil.randomExcluding(-1, 100) < 20) {
                                this.main.data.statusEffects[this.main.data.heroIndex(this.heroTurn)][0] = 1;
                            }
                        }
                        else if (this.enemies[this.enemyTarget].kind == 2) {
                            if (UiUtil.randomExcluding(-1, 100) < 20) {
                                this.main.data.statusEffects[this.main.data.heroIndex(this.heroTurn)][2] = 1;
                            }
                        }
                        else if (this.enemies[this.enemyTarget].kind == 3 && UiUtil.randomExcluding(-1, 100) < 15) {
                            this.main.data.statusEffects[this.main.data.heroIndex(this.heroTurn)][1] = 2;
                        }
                    }
                    else if (this.enemies[this.enemyTarget].attackMode == 0) {
                        // Normal attack: the enemy stands 60 px right of the target's slot and
                        // plays action 1 until hitReady is raised.
                        this.enemies[this.enemyTarget].setX(this.heroXs[this.main.data.partySize - 1][this.heroTurn] + 60);
                        this.enemies[this.enemyTarget].setY(this.heroYs[this.main.data.partySize - 1][this.heroTurn]);
                        this.enemies[this.enemyTarget].setAction(1);
                    }
                    else if (this.enemies[this.enemyTarget].attackMode == 1) {
                        this.enemies[this.enemyTarget].setAction(6);
                        this.enemies[this.enemyTarget].update();
                        if (this.enemies[this.enemyTarget].isActionDone()) {
                            this.enemies[this.enemyTarget].attackMode = 0;
                        }
                    }
                }
                if (this.actionDone) {
                    ++this.counter;
                    // After 30 frames the next living enemy acts; when none is left the hero round
                    // restarts from the first living hero with command 0 highlighted.
                    if (this.counter >= 30) {
                        this.actionDone = false;
                        if (!this.allHeroesDead()) {
                            // Moves at least one slot and skips downed enemies; the labeled break
                            // leaves the whole enemy block once past the last enemy.
                            do {
                                ++this.enemyTarget;
                                if (this.enemyTarget > this.enemyCount - 1) {
                                    this.commandIndex = 0;
                                    this.selectAliveEnemy();
                                    this.selectNextHero(true);
                                    this.setState(0);
                                    this.afterTurn = true;
                                    this.turnReady = true;
                                    break enemyTurn;
                                }
                            } while (this.enemies[this.enemyTarget].hp <= 0);
                            // pickEnemyTurn also draws a new random hero to attack.
                            this.pickEnemyTurn();
                            this.selectNextHero(false);
                            this.turnReady = false;
                        }
                        else if (!this.wipeStarted) {
                            this.wipeStarted = true;
                            Game.instance.startFade(1);
                            this.setState(STATE_PARTY_WIPE);
                        }
                    }
                }
            }
        }
        for (int j = 0; j < this.main.data.partySize; ++j) {
            final int heroIndex;
            if ((heroIndex = this.main.data.heroIndex(j)) >= 0) {
                // afterTurn lasts one paint: every living hero goes back to pose 0, which ends any
                // guard.
                if (this.afterTurn && this.main.data.stats[heroIndex][0] > 0) {
                    this.setHeroState(heroIndex, 0);
                }
                this.updateHero(heroIndex);
                this.main.data.heroSprites[heroIndex].draw(graphics);
                this.main.data.heroSprites[heroIndex].nextFrame();
                // Pose 4 (just hit) draws the spark 30 px above the hero's center.
                if (this.heroStates[heroIndex] == 4) {
                    this.xiaoguoAnim.setPosition(this.main.data.heroSprites[heroIndex].centerX(), this.main.data.heroSprites[heroIndex].centerY() - 30);
                    this.xiaoguoAnim.draw(graphics);
                    this.xiaoguoAnim.nextFrame();
                }
            }
        }
        this.afterTurn = false;
        final int heroIndex = this.main.data.heroIndex(this.heroTurn);
        // Status 1 costs the hero its turn in state 0: the counter drops by 1, a 1 floats up and
        // the turn passes, so a value of 2 skips two turns.
        if (this.state == 0 && this.main.data.statusEffects[heroIndex][1] > 0) {
            --this.main.data.statusEffects[heroIndex][1];
            this.addFloatingText(1, 2, this.main.data.heroSprites[heroIndex].centerX(), this.main.data.heroSprites[heroIndex].centerY() - this.main.data.heroSprites[heroIndex].height() - 30);
            this.nextAliveHero();
        }
        // Plain attack. The hero moves to the target, plays sequence 2 and deals damage on frame
        // 8, but only if it was already in state 2 on the previous frame. The turn ends once
        // updateHero reports the last frame through attackFinished.
        if (this.state == 5) {
            this.turnReady = false;
            if (this.attackFinished) {
                this.attackFinished = false;
                this.finishHero(heroIndex);
            }
            else {
                if (heroIndex == 1) {
                    // Hero 1 stands 110 px left of the enemy column (x 90 with centerX 200), the
                    // others 60 px (x 140).
                    this.main.data.heroSprites[heroIndex].setPosition(this.centerX - 110, this.heroYs[this.enemyCount - 1][this.enemyTarget]);
                }
                else {
                    this.main.data.heroSprites[heroIndex].setPosition(this.centerX - 60, this.heroYs[this.enemyCount - 1][this.enemyTarget]);
                }
                final int previousState = this.heroStates[heroIndex];
                this.setHeroState(heroIndex, 2);
                if (previousState == 2 && this.main.data.heroSprites[heroIndex].currentFrame() == 8) {
                    this.applyDamage();
                }
            }
        }
        else if (this.state == STATE_SKILL_ANIMATION) {
            this.turnReady = false;
            switch (this.subState) {
                case 0: {
                    // subState 0: the skill's title image, variant 2 of its row, sits in the
                    // centered box for 20 frames.
                    UiUtil.drawTileFrame(this.panelLeft, this.panelTop, this.panelWidth, this.panelHeight, graphics);
                    switch (heroIndex) {
                        case 0: {
                            this.loadSkillImages(0);
                            graphics.drawImage(this.skill0Images[2 + this.selection[1] * 3], this.panelLeft + (this.panelWidth >> 1), this.panelTop + (this.panelHeight >> 1), 3);
                            break;
                        }
                        case 1: {
                            this.loadSkillImages(1);
                            graphics.drawImage(this.skill1Images[2 + this.selection[1] * 3], this.panelLeft + (this.panelWidth >> 1), this.panelTop + (this.panelHeight >> 1), 3);
                            break;
                        }
                        case 2: {
                            this.loadSkillImages(2);
                            graphics.drawImage(this.skill2Images[2 + this.selection[1] * 3], this.panelLeft + (this.panelWidth >> 1), this.panelTop + (this.panelHeight >> 1), 3);
                            break;
                        }
                    }
                    if (++this.counter >= 20) {
                        this.counter = 0;
                        this.subState = 1;
                    }
                    break;
                }
                case 1: {
                    // subState 1: charge-up pose 1 with the aura at the hero's slot for 20 frames.
                    this.setHeroState(heroIndex, 1);
                    this.juqiAnim.drawAt(graphics, this.heroXs[this.main.data.partySize - 1][this.heroTurn] + 10, this.heroYs[this.main.data.partySize - 1][this.heroTurn] - 10);
                    this.juqiAnim.nextFrame();
                    if (++this.counter >= 20) {
                        this.counter = 0;
                        this.subState = 2;
                    }
                    break;
                }
                case 2: {
                    // attackMode 0 covers single-target and support skills; attackMode 1 skills
                    // are handled after this block.
                    if (this.attackMode == 0) {
                        switch (heroIndex) {
                            case 0: {
                                switch (this.selection[1]) {
                                    case 0: {
                                        // Hero 0 skill 0: the effect shows from sprite frame 11,
                                        // damage lands on frame 13, and the turn ends on the last
                                        // frame.
                                        this.main.data.heroSprites[heroIndex].setPosition(this.centerX - 60, this.heroYs[this.enemyCount - 1][this.enemyTarget]);
                                        this.loadEffects(0, 0);
                                        this.setHeroState(0, 2);
                                        if (this.main.data.heroSprites[0].currentFrame() >= 11) {
                                            this.effects[0].setSequence(0);
                                            this.effects[0].setPosition(this.centerX, this.heroYs[this.enemyCount - 1][this.enemyTarget]);
                                            this.effects[0].draw(graphics);
                                        }
                                        if (this.main.data.heroSprites[0].currentFrame() == 13) {
                                            this.applyDamage();
                                        }
                                        if (this.isAnimFinished(0)) {
                                            this.finishHero(0);
                                            this.releaseEffects();
                                        }
                                        // releaseEffects may have just run, so effects is checked
                                        // before advancing it.
                                        if (this.effects != null) {
                                            this.effects[0].nextFrame();
                                        }
                                        break;
                                    }
                                    case 2: {
                                        // Hero 0 skill 2: when hero 0's current sequence ends, the
                                        // hero in slot targetHero gets three boosted plain attacks
                                        // through extraHits.
                                        this.loadEffects(0, 2);
                                        this.effects[0].setSequence(0);
                                        this.effects[0].setPosition(this.heroXs[this.main.data.partySize - 1][this.targetHero], this.heroYs[this.main.data.partySize - 1][this.targetHero] - 60);
                                        this.effects[0].draw(graphics);
                                        this.effects[0].nextFrame();
                                        this.effects[1].setSequence(0);
                                        this.effects[1].setPosition(this.heroXs[this.main.data.partySize - 1][this.targetHero], this.heroYs[this.main.data.partySize - 1][this.targetHero] - 30);
                                        this.effects[1].draw(graphics);
                                        this.effects[1].nextFrame();
                                        if (this.isAnimFinished(0)) {
                                            final int targetIndex = this.main.data.heroIndex(this.targetHero);
                                            this.extraHits[targetIndex] = 3;
                                            this.finishHero(0);
                                            this.releaseEffects();
                                        }
                                        if (this.effects != null) {
                                            this.effects[0].nextFrame();
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            case 1: {
                                switch (this.selection[1]) {
                                    case 0: {
                                        // Hero 1 skill 0 restores 80% of the target's max HP
                                        // through drawHeal mode 0.
                                        this.drawHeal(graphics, 0);
                                        break;
                                    }
                                    case 1: {
                                        this.drawStrikeSkill(graphics);
                                        break;
                                    }
                                }
                                break;
                            }
                            case 2: {
                                switch (this.selection[1]) {
                                    case 0: {
                                        this.main.data.heroSprites[heroIndex].setPosition(this.centerX - 60, this.heroYs[this.enemyCount - 1][this.enemyTarget]);
                                        this.loadEffects(2, 0);
                                        this.setHeroState(this.main.data.heroIndex(this.heroTurn), 2);
                                        if (this.main.data.heroSprites[this.main.data.heroIndex(this.heroTurn)].currentFrame() >= 11) {
                                            this.effects[0].setSequence(0);
                                            this.effects[0].setPosition(this.centerX, this.heroYs[this.enemyCount - 1][this.enemyTarget]);
                                            this.effects[0].draw(graphics);
                                        }
                                        if (this.main.data.heroSprites[this.main.data.heroIndex(this.heroTurn)].currentFrame() == 13) {
                                            this.applyDamage();
                                        }
                                        if (this.isAnimFinished(this.main.data.heroIndex(this.heroTurn))) {
                                            this.finishHero(this.main.data.heroIndex(this.heroTurn));
                                            this.releaseEffects();
                                        }
                                        if (this.effects != null) {
                                            this.effects[0].nextFrame();
                                        }
                                        break;
                                    }
                                    case 1: {
                                        // Hero 2 skill 1 clears all three statuses of the target
                                        // through drawHeal mode 1.
                                        this.drawHeal(graphics, 1);
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                    // attackMode 1 skills: each applyDamage call here hits every living enemy.
                    switch (heroIndex) {
                        case 0: {
                            switch (this.selection[1]) {
                                case 1: {
                                    this.updateHero(0);
                                    // Hero 0 skill 1: three projectile hits at 6 / 10 of stat 2
                                    // each, so stat 2 of 100 takes 60 three times from every
                                    // living enemy.
                                    this.drawSkillFlash(graphics);
                                    break;
                                }
                                case 3: {
                                    // The copies exist only from the second frame, because they
                                    // are cloned from effects[0] after drawSkillFlash first loads
                                    // it.
                                    if (this.extraEffects != null) {
                                        this.extraEffects[0].drawAt(graphics, 120 + UiUtil.randomExcluding(-1, 2) * 30, 106 + UiUtil.randomExcluding(-1, 2) * 30);
                                        this.extraEffects[1].drawAt(graphics, 170 - UiUtil.randomExcluding(-1, 2) * 20, 146);
                                        this.extraEffects[2].drawAt(graphics, 110 + UiUtil.randomExcluding(-1, 2) * 50, 186 - UiUtil.randomExcluding(-1, 2) * 30);
                                        this.extraEffects[3].drawAt(graphics, 190, 226 - UiUtil.randomExcluding(-1, 2) * 30);
                                        this.extraEffects[0].nextFrame();
                                        this.extraEffects[1].nextFrame();
                                        this.extraEffects[2].nextFrame();
                                        this.extraEffects[3].nextFrame();
                                    }
                                    this.drawSkillFlash(graphics);
                                    // After the cast ends releaseEffects has set both arrays to
                                    // null, so the copies are not rebuilt.
                                    if (this.extraEffects == null && this.effects != null) {
                                        this.extraEffects = new SpriteAnim[4];
                                        this.extraEffects[0] = new SpriteAnim(this.effects[0]);
                                        this.extraEffects[0].setSequence(0);
                                        this.extraEffects[1] = new SpriteAnim(this.extraEffects[0]);
                                        this.extraEffects[2] = new SpriteAnim(this.extraEffects[0]);
                                        this.extraEffects[3] = new SpriteAnim(this.extraEffects[0]);
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 1: {
                            switch (this.selection[1]) {
                                case 2: {
                                    this.loadEffects(1, 0);
                                    // Hero 1 skill 2: the effect plays over every living member
                                    // for 20 frames, then each gets 80% of its max HP, 480 for
                                    // 600.
                                    for (int k = 0; k < this.main.data.partySize; ++k) {
                                        final int memberIndex;
                                        if ((memberIndex = this.main.data.heroIndex(k)) >= 0 && this.main.data.stats[memberIndex][0] > 0) {
                                            this.effects[0].setSequence(0);
                                            this.effects[0].setPosition(this.heroXs[this.main.data.partySize - 1][k], this.heroYs[this.main.data.partySize - 1][k] - 30);
                                            this.effects[0].draw(graphics);
                                        }
                                    }
                                    this.effects[0].nextFrame();
                                    if (++this.counter >= 20) {
                                        this.counter = 0;
                                        for (int k = 0; k < this.main.data.partySize; ++k) {
                                            final int memberIndex;
                                            if ((memberIndex = this.main.data.heroIndex(k)) >= 0 && this.main.data.stats[memberIndex][0] > 0) {
                                                final int centerX = this.main.data.heroSprites[memberIndex].centerX();
                                                final int centerY = this.main.data.heroSprites[memberIndex].centerY();
                                                final int height = this.main.data.heroSprites[memberIndex].height();
                                                this.addFloatingText(this.main.data.maxStats[memberIndex][0] * 80 / 100, 2, centerX, centerY - height - 30);
                                                this.main.data.dealDamage(0, memberIndex, this.main.data.maxStats[memberIndex][0] * 80 / 100, true, 1);
                                            }
                                        }
                                        this.updateHero(0);
                                        this.releaseEffects();
                                        this.nextAliveHero();
                                    }
                                    break;
                                }
                                case 3: {
                                    // Hero 1 skill 3: two strike hits at 65 / 10 of stat 2 each,
                                    // plus three trailing copies per strike and a triple burst at
                                    // the enemy column.
                                    this.drawStrikeSkill(graphics);
                                    for (int i = 0; i < 3; ++i) {
                                        // drawStrikeSkill resets the timers when it frees
                                        // strikeEffects, so these conditions are false once the
                                        // copies are gone.
                                        if (this.strikeTimers[i] > 0 && this.strikeTimers[i] < this.duration + 1) {
                                            this.strikeEffects[i].setPosition(this.strikePos[i][0] - 10, this.strikePos[i][1] + 30);
                                            this.strikeEffects[i].draw(graphics);
                                            this.strikeEffects[i].setPosition(this.strikePos[i][0] + 20, this.strikePos[i][1] + 60);
                                            this.strikeEffects[i].draw(graphics);
                                            this.strikeEffects[i].setPosition(this.strikePos[i][0] - 30, this.strikePos[i][1] + 90);
                                            this.strikeEffects[i].draw(graphics);
                                        }
                                        if (this.strikeTimers[i] > this.duration && this.strikeTimers[i] < this.duration + 10) {
                                            this.effects[0].setPosition(this.centerX - 10, this.heroYs[this.enemyCount - 1][this.enemyTarget] + 30);
                                            this.effects[0].draw(graphics);
                                            this.effects[0].setPosition(this.centerX + 20, this.heroYs[this.enemyCount - 1][this.enemyTarget] + 60);
                                            this.effects[0].draw(graphics);
                                            this.effects[0].setPosition(this.centerX - 30, this.heroYs[this.enemyCount - 1][this.enemyTarget] + 90);
                                            this.effects[0].draw(graphics);
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 2: {
                            switch (this.selection[1]) {
                                case 2: {
                                    // Hero 2 skill 2: one grid sweep dealing 18 / 10 of stat 2 to
                                    // every living enemy.
                                    this.drawGridSkill(graphics);
                                    break;
                                }
                                case 3: {
                                    if (this.extraEffects != null) {
                                        this.extraEffects[0].drawAt(graphics, 120 + UiUtil.randomExcluding(-1, 2) * 30, 106 + UiUtil.randomExcluding(-1, 2) * 30);
                                        this.extraEffects[1].drawAt(graphics, 170 - UiUtil.randomExcluding(-1, 2) * 20, 146);
                                        this.extraEffects[2].drawAt(graphics, 110 + UiUtil.randomExcluding(-1, 2) * 50, 186 - UiUtil.randomExcluding(-1, 2) * 30);
                                        this.extraEffects[3].drawAt(graphics, 190, 226 - UiUtil.randomExcluding(-1, 2) * 30);
                                        this.extraEffects[0].nextFrame();
                                        this.extraEffects[1].nextFrame();
                                        this.extraEffects[2].nextFrame();
                                        this.extraEffects[3].nextFrame();
                                    }
                                    // Hero 2 skill 3: the same sweep at 3 × stat 2, with four
                                    // separately loaded sprites jittering on top from the second
                                    // frame.
                                    this.drawGridSkill(graphics);
                                    if (this.extraEffects == null && this.effects != null) {
                                        this.extraEffects = new SpriteAnim[4];
                                        this.extraEffects[0] = new SpriteAnim("/spx/skill_p0.sprite", "/spx/skill_p0.png");
                                        this.extraEffects[1] = new SpriteAnim(this.extraEffects[0]);
                                        this.extraEffects[2] = new SpriteAnim(this.extraEffects[0]);
                                        this.extraEffects[3] = new SpriteAnim(this.extraEffects[0]);
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }
        switch (this.state) {
            case 0: {
                // The clip top is menuTargetX, so while menuSlideX rises the strip shows only from
                // y 210 down.
                graphics.setClip(this.menuX, this.menuTargetX, 104, 43);
                graphics.drawImage(this.actImages[1], this.menuX, this.menuSlideX, 20);
                // Icons sit 20 px apart; the highlighted one uses icon i, the others icon i + 5,
                // and the command's label is actImages[commandIndex + 5].
                for (int i = 0; i < 5; ++i) {
                    if (this.commandIndex == i) {
                        // In story mode the highlighted icon switches between icon i and icon i +
                        // 5 every 8 frames.
                        if (this.main.storyMode && ++this.blinkTicks % 16 >= 8) {
                            graphics.drawImage(this.iconImages[i + 5], this.menuX + 4 + i * 20, this.menuSlideX + 5, 20);
                        }
                        else {
                            graphics.drawImage(this.iconImages[i], this.menuX + 4 + i * 20, this.menuSlideX + 5, 20);
                        }
                        graphics.drawImage(this.actImages[this.commandIndex + 5], this.menuX + 50, this.menuSlideX + 24, 17);
                    }
                    else {
                        graphics.drawImage(this.iconImages[i + 5], this.menuX + 4 + i * 20, this.menuSlideX + 5, 20);
                    }
                }
                graphics.setClip(0, 0, 240, 320);
                break;
            }
            case STATE_SELECT:
            case STATE_SKILL_TARGET: {
                // The arrow bobs up to 12 px above a point 80 px over the enemy's slot; anchor 3
                // centers it there.
                graphics.drawImage(this.arrowImage, this.centerX, this.heroYs[this.enemyCount - 1][this.enemyTarget] - 80 + this.bobOffsets[this.bobIndex], 3);
                break;
            }
            case STATE_SKILL_MENU:
            case STATE_CARD_LIST: {
                // Panel images are reloaded here after each release, so the panel can be left and
                // reopened.
                this.loadPanelImages();
                graphics.drawImage(this.panelImages[0], this.panelX, this.panelY, 20);
                graphics.drawImage(this.panelImages[1], this.panelX + 28, this.panelY + 25, 20);
                graphics.drawImage(this.panelImages[2], this.panelX, this.panelY + 25, 20);
                if (this.state == STATE_SKILL_MENU) {
                    // (25 - width) >> 1 centers the tab image in a 25 px column.
                    graphics.drawImage(this.menuImages[2], this.panelX + (25 - this.menuImages[2].getWidth() >> 1), this.panelY + 25 + (66 - this.menuImages[2].getHeight() >> 1), 20);
                    this.drawPanelBars(graphics, 2, 18, 30, 45, 110, 2);
                    graphics.setColor(10050131);
                    graphics.fillRect(this.panelX + 81, this.panelY + 45, 2, 18);
                    graphics.drawImage(this.heroPortraits[this.main.data.heroIndex(this.heroTurn)], this.panelX + 30, this.panelY + 32, 20);
                    graphics.drawImage(this.menuImages[0], this.panelX + 82, this.panelY + 32, 20);
                    UiUtil.drawNumber(graphics, this.numberImages[1], this.main.data.points, this.panelX + 82 + 30, this.panelY + 32 + 6, 5, 7, 0, false);
                    graphics.drawImage(this.menuImages[1], this.panelX + 42, this.panelY + 48, 20);
                    this.drawPanelBars(graphics, 1, 1, 29, 157, 110, 1);
                    switch (this.main.data.heroIndex(this.heroTurn)) {
                        case 0: {
                            this.loadSkillImages(0);
                            graphics.setClip(this.panelX + 27, this.panelY + 63, 106, 124);
                            this.drawSelectBar(graphics, 52, 64, 82, 14, 30, 1);
                            for (int row = this.scrollOffsets[1]; row < this.scrollOffsets[1] + 3; ++row) {
                                final int skillLevel = this.main.data.skillLevels[this.main.data.heroIndex(this.heroTurn)][row];
                                final int reqMet = (this.main.data.levels[0] >= this.main.data.skillLevelReqs[0][row]) ? 1 : 0;
                                // Label index is row * 3 + reqMet + a level term: row 1 with its
                                // requirement met at skill level 1 uses 3 + 1 + 1 = 5, and level 2
                                // maps to the same term as level 1.
                                graphics.drawImage(this.skill0Images[row * 3 + reqMet + ((skillLevel < 2) ? skillLevel : (skillLevel - 1))], this.panelX + 52, this.panelY + 65 + (row - this.scrollOffsets[1]) * 30, 20);
                                graphics.drawImage(this.skill0Icons[(row << 1) + reqMet], this.panelX + 33, this.panelY + 65 + (row - this.scrollOffsets[1]) * 30, 20);
                                graphics.drawImage(this.lvImage, this.panelX + 33, this.panelY + 82 + (row - this.scrollOffsets[1]) * 30, 20);
                                UiUtil.drawNumber(graphics, this.numberImages[1], this.main.data.skillLevelReqs[0][row], this.panelX + 43, this.panelY + 82 + (row - this.scrollOffsets[1]) * 30, 5, 7, 0, false);
                                // Level 0 shows the value from skillTargets beside menu image 0;
                                // level 1 shows menu image 4.
                                if (skillLevel < 1) {
                                    graphics.drawImage(this.menuImages[0], this.panelX + 52, this.panelY + 80 + (row - this.scrollOffsets[1]) * 30, 20);
                                    UiUtil.drawNumber(graphics, this.numberImages[1], this.main.data.skillTargets[this.main.data.heroIndex(this.heroTurn)][row], this.panelX + 82, this.panelY + 87 + (row - this.scrollOffsets[1]) * 30, 5, 7, 0, false);
                                }
                                else if (skillLevel == 1) {
                                    graphics.drawImage(this.menuImages[4], this.panelX + 52, this.panelY + 80 + (row - this.scrollOffsets[1]) * 30, 20);
                                }
                            }
                            if (this.main.data.skillLevels[this.main.data.heroIndex(this.heroTurn)][this.selection[1]] <= 2) {
                                graphics.setClip(this.panelX + 30, this.panelY + 155, 106, 30);
                                graphics.setColor(16777215);
                                graphics.drawString(this.skill0Desc[this.selection[1]], this.textX, this.panelY + 164, 20);
                                // The text restarts at panelX + 145 once its right edge passes
                                // panelX + 27; a 300 px string with panelX 35 restarts when textX
                                // reaches -238.
                                if (this.textX <= this.panelX + 27 - UiUtil.font.stringWidth(this.skill0Desc[this.selection[1]])) {
                                    this.textX = this.panelX + 145;
                                }
                                else {
                                    this.textX -= 2;
                                }
                                graphics.setClip(0, 0, 240, 320);
                            }
                            graphics.setClip(0, 0, 240, 320);
                            break;
                        }
                        case 1: {
                            this.loadSkillImages(1);
                            graphics.setClip(this.panelX + 27, this.panelY + 63, 106, 124);
                            this.drawSelectBar(graphics, 52, 64, 82, 14, 30, 1);
                            for (int row = this.scrollOffsets[1]; row < this.scrollOffsets[1] + 3; ++row) {
                                final int skillLevel = this.main.data.skillLevels[this.main.data.heroIndex(this.heroTurn)][row];
                                final int reqMet = (this.main.data.levels[1] >= this.main.data.skillLevelReqs[1][row]) ? 1 : 0;
                                graphics.drawImage(this.skill1Images[row * 3 + reqMet + ((skillLevel < 2) ? skillLevel : (skillLevel - 1))], this.panelX + 52, this.panelY + 65 + (row - this.scrollOffsets[1]) * 30, 20);
                                graphics.drawImage(this.skill1Icons[(row << 1) + reqMet], this.panelX + 33, this.panelY + 65 + (row - this.scrollOffsets[1]) * 30, 20);
                                graphics.drawImage(this.lvImage, this.panelX + 33, this.panelY + 82 + (row - this.scrollOffsets[1]) * 30, 20);
                                UiUtil.drawNumber(graphics, this.numberImages[1], this.main.data.skillLevelReqs[1][row], this.panelX + 43, this.panelY + 82 + (row - this.scrollOffsets[1]) * 30, 5, 7, 0, false);
                                if (skillLevel < 1) {
                                    graphics.drawImage(this.menuImages[0], this.panelX + 52, this.panelY + 80 + (row - this.scrollOffsets[1]) * 30, 20);
                                    UiUtil.drawNumber(graphics, this.numberImages[1], this.main.data.skillTargets[this.main.data.heroIndex(this.heroTurn)][row], this.panelX + 82, this.panelY + 87 + (row - this.scrollOffsets[1]) * 30, 5, 7, 0, false);
                                }
                                else if (skillLevel == 1) {
                                    graphics.drawImage(this.menuImages[4], this.panelX + 52, this.panelY + 80 + (row - this.scrollOffsets[1]) * 30, 20);
                                }
                            }
                            if (this.main.data.skillLevels[this.main.data.heroIndex(this.heroTurn)][this.selection[1]] <= 2) {
                                graphics.setClip(this.panelX + 30, this.panelY + 155, 106, 30);
                                graphics.setColor(16777215);
                                graphics.drawString(this.skill1Desc[this.selection[1]], this.textX, this.panelY + 164, 20);
                                if (this.textX <= this.panelX + 27 - UiUtil.font.stringWidth(this.skill1Desc[this.selection[1]])) {
                                    this.textX = this.panelX + 145;
                                }
                                else {
                                    this.textX -= 2;
                                }
                                graphics.setClip(0, 0, 240, 320);
                            }
                            graphics.setClip(0, 0, 240, 320);
                            break;
                        }
                        case 2: {
                            this.loadSkillImages(2);
                            graphics.setClip(this.panelX + 27, this.panelY + 63, 106, 124);
                            this.drawSelectBar(graphics, 52, 64, 82, 14, 30, 1);
                            for (int row = this.scrollOffsets[1]; row < this.scrollOffsets[1] + 3; ++row) {
                                final int skillLevel = this.main.data.skillLevels[this.main.data.heroIndex(this.heroTurn)][row];
                                final int reqMet = (this.main.data.levels[2] >= this.main.data.skillLevelReqs[2][row]) ? 1 : 0;
                                graphics.drawImage(this.skill2Images[row * 3 + reqMet + ((skillLevel < 2) ? skillLevel : (skillLevel - 1))], this.panelX + 52, this.panelY + 65 + (row - this.scrollOffsets[1]) * 30, 20);
                                graphics.drawImage(this.skill2Icons[(row << 1) + reqMet], this.panelX + 33, this.panelY + 65 + (row - this.scrollOffsets[1]) * 30, 20);
                                graphics.drawImage(this.lvImage, this.panelX + 33, this.panelY + 82 + (row - this.scrollOffsets[1]) * 30, 20);
                                UiUtil.drawNumber(graphics, this.numberImages[1], this.main.data.skillLevelReqs[2][row], this.panelX + 43, this.panelY + 82 + (row - this.scrollOffsets[1]) * 30, 5, 7, 0, false);
                                if (skillLevel < 1) {
                                    graphics.drawImage(this.menuImages[0], this.panelX + 52, this.panelY + 80 + (row - this.scrollOffsets[1]) * 30, 20);
                                    UiUtil.drawNumber(graphics, this.numberImages[1], this.main.data.skillTargets[this.main.data.heroIndex(this.heroTurn)][row], this.panelX + 82, this.panelY + 87 + (row - this.scrollOffsets[1]) * 30, 5, 7, 0, false);
                                }
                                else if (skillLevel == 1) {
                                    graphics.drawImage(this.menuImages[4], this.panelX + 52, this.panelY + 80 + (row - this.scrollOffsets[1]) * 30, 20);
                                }
                            }
                            if (this.main.data.skillLevels[this.main.data.heroIndex(this.heroTurn)][this.selection[1]] <= 2) {
                                graphics.setClip(this.panelX + 30, this.panelY + 155, 106, 30);
                                graphics.setColor(16777215);
                                graphics.drawString(this.skill2Desc[this.selection[1]], this.textX, this.panelY + 164, 20);
                                if (this.textX <= this.panelX + 27 - UiUtil.font.stringWidth(this.skill2Desc[this.selection[1]])) {
                                    this.textX = this.panelX + 145;
                                }
                                else {
                                    this.textX -= 2;
                                }
                                graphics.setClip(0, 0, 240, 320);
                            }
                            graphics.setClip(0, 0, 240, 320);
                            break;
                        }
                    }
                    break;
                }
                // The card list loads its 33 images on first draw and drops them when the panel
                // leaves or a card is chosen.
                if (this.state == STATE_CARD_LIST) {
                    graphics.drawImage(this.menuImages[3], this.panelX + (25 - this.menuImages[3].getWidth() >> 1), this.panelY + 25 + (66 - this.menuImages[3].getHeight() >> 1), 20);
                    this.loadYao();
                    this.drawCardList(graphics);
                }
                break;
            }
            case STATE_FLEE: {
                UiUtil.drawTileFrame(this.panelLeft, this.panelTop, this.panelWidth, this.panelHeight, graphics);
                // Colour 255 (blue) when fleeing is barred, 65280 (green) on success, white on
                // failure.
                if (this.main.fromSave) {
                    graphics.setColor(255);
                    graphics.drawString(this.escapeMessages[this.messageIndex], this.panelLeft + this.panelWidth / 2, this.panelTop + (this.panelHeight - UiUtil.fontHeight >> 1), 17);
                }
                else if (this.fled) {
                    graphics.setColor(65280);
                    graphics.drawString(this.escapeMessages[this.messageIndex], this.panelLeft + this.panelWidth / 2, this.panelTop + (this.panelHeight - UiUtil.fontHeight >> 1), 17);
                }
                else {
                    graphics.setColor(16777215);
                    graphics.drawString(this.escapeMessages[this.messageIndex], this.panelLeft + this.panelWidth / 2, this.panelTop + (this.panelHeight - UiUtil.fontHeight >> 1), 17);
                }
                // After 41 frames a successful flee leaves through switchTo(2); otherwise the
                // enemies act.
                if (++this.waitTicks > 40) {
                    this.waitTicks = 0;
                    if (this.fled) {
                        this.main.switchTo(2);
                        this.main.data.inBattle = false;
                        this.resetBattle();
                        break;
                    }
                    this.pickEnemyTurn();
                }
                break;
            }
            case STATE_CARD_TARGET:
            case STATE_SKILL_ALLY: {
                // Same bobbing arrow as the enemy states, placed over the ally's slot.
                graphics.drawImage(this.arrowImage, this.heroXs[this.main.data.partySize - 1][this.targetHero], this.heroYs[this.main.data.partySize - 1][this.targetHero] - 80 + this.bobOffsets[this.bobIndex], 3);
                break;
            }
            case 10: {
                this.drawRewards(graphics);
                break;
            }
        }
        this.drawHud(graphics);
        this.drawFloatingTexts(graphics);
        this.drawFlash(graphics);
        // handleLevelUp runs every paint in state 13; state 14 turns into 15 only once wipeStarted
        // is set and the fade has finished.
        if (this.state == STATE_LEVEL_UP) {
            this.handleLevelUp();
        }
        else if (this.state == STATE_PARTY_WIPE && this.wipeStarted && !Game.instance.fading) {
            this.setState(15);
            this.wipeStarted = false;
        }
        if (this.state == 15) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            // When hasSaveData(1) is false the prompt is skipped and the battle exits straight
            // away.
            if (Game.instance.hasSaveData(1)) {
                graphics.setColor(16777215);
                graphics.drawString("是否读取存档?", 120, 160, 17);
                // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, placing the answers for -6
                // and -7 in the bottom corners.
                graphics.drawString("是", 0, 320, 36);
                graphics.drawString("否", 240, 320, 40);
            }
            else {
                this.exitBattle();
            }
        }
        else if (this.state == STATE_SAVE_MENU) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            Game.instance.drawSaveMenu(graphics, false);
        }
        Game.instance.drawFade(graphics);
    }
    
    /**
     * Leaves for screen 3 and lets main finish the battle; reached from the wipe prompt or save
     * menu.
     */
    private void exitBattle() {
        Game.instance.showScreen(3);
        this.main.data.inBattle = false;
        this.resetBattle();
        this.main.finish();
    }
    
    /**
     * Ends the acting hero's turn and returns its sprite to a slot. If heroIndex lies
     * past the row for the current party size, the last slot is used. For example, with a party of
     * 2, index 2 goes to slot 1 at (40,210). If every enemy is down, rewards are paid (experience
     * doubled when unlocked is set, nothing in story mode) and state 10 starts. Otherwise the next
     * hero acts.
     */
    private void finishHero(final int heroIndex) {
        this.main.data.heroSprites[heroIndex].setPosition(this.heroXs[this.main.data.partySize - 1][(heroIndex > this.heroXs[this.main.data.partySize - 1].length - 1) ? (this.heroXs[this.main.data.partySize - 1].length - 1) : heroIndex], this.heroYs[this.main.data.partySize - 1][(heroIndex > this.heroXs[this.main.data.partySize - 1].length - 1) ? (this.heroXs[this.main.data.partySize - 1].length - 1) : heroIndex]);
        // Skill cursor and scroll go back to the top for the next hero.
        this.selection[1] = 0;
        this.scrollOffsets[1] = 0;
        this.needsLivingTarget = false;
        if (this.allEnemiesDead()) {
            if (!this.main.storyMode) {
                // Three kind-0 enemies give 60 experience, or 120 when unlocked is set.
                this.main.data.setExp(Game.instance.unlocked ? (2 * this.rewards[0]) : this.rewards[0]);
                this.main.data.addGold(this.rewards[1]);
                this.main.data.points += this.rewards[2];
            }
            this.setState(10);
            return;
        }
        this.nextAliveHero();
    }
    
    /**
     * Pays out level-ups one tip at a time: buildLevelUp(true) is called again after each confirm,
     * and a negative hero index means none is left, so the battle closes.
     */
    private void handleLevelUp() {
        if (this.levelUp) {
            if (this.levelUpStart) {
                this.levelUpStart = false;
                this.levelUpInfo = this.main.data.buildLevelUp(true);
            }
            if (this.levelUpInfo[0] >= 0) {
                // Tip 12 is rewritten with the hero's name and old and new level, so a new level 5
                // reads 4 and 5.
                Game.instance.tips[12] = new StringBuffer().append(this.heroNames[this.levelUpInfo[0]]).append("从").append(this.levelUpInfo[1] - 1).append("级升至").append(this.levelUpInfo[1]).append("级!").toString();
                Game.instance.showTip(12);
                return;
            }
            Game.instance.tipShowing = false;
            this.levelUp = false;
            // Closing the tutorial opens story 38 and sets hero 0's stats 0 to 3 to 600, 50, 60
            // and 25, replacing the 300 and 30 that loading step 84 gave stats 2 and 3.
            if (this.main.storyMode) {
                this.main.sceneChanged = true;
                this.main.storyMode = false;
                this.main.openStory(38);
                this.main.data.stats[0][0] = 600;
                this.main.data.stats[0][1] = 50;
                this.main.data.stats[0][2] = 60;
                this.main.data.stats[0][3] = 25;
            }
            else if (this.main.fromSave) {
                // A won fromSave battle advances main.stage by one and clears fromSave.
                this.main.fromSave = false;
                this.main.sceneChanged = true;
                ++this.main.stage;
            }
            this.main.switchTo(2);
            this.main.data.inBattle = false;
            this.resetBattle();
        }
    }
    
    /**
     * Loads effect sprites only while effects is null, keyed by the caller's (hero, skill).
     * releaseEffects must run between skills, or the next skill reuses the previous sprites. (2,
     * 1) loads nothing.
     */
    private void loadEffects(final int hero, final int skill) {
        if (this.effects == null) {
            switch (hero) {
                case 0: {
                    switch (skill) {
                        case 0: {
                            this.effects = new SpriteAnim[1];
                            this.effects[0] = new SpriteAnim("/spx/skill_p0.sprite", "/spx/skill_p0.png");
                            break;
                        }
                        case 1: {
                            this.effects = new SpriteAnim[2];
                            this.effects[0] = new SpriteAnim("/spx/skill_p0.sprite", "/spx/skill_p0.png");
                            this.effects[1] = new SpriteAnim(this.effects[0]);
                            break;
                        }
                        case 2: {
                            this.effects = new SpriteAnim[2];
                            this.effects[0] = new SpriteAnim("/spx/skill_p2.sprite", "/spx/skill_p2.png");
                            this.effects[1] = new SpriteAnim("/spx/skill_p1.sprite", "/spx/skill_p1.png");
                            break;
                        }
                    }
                    break;
                }
                case 1: {
                    switch (skill) {
                        case 0: {
                            this.effects = new SpriteAnim[1];
                            this.effects[0] = new SpriteAnim("/spx/skill_p1.sprite", "/spx/skill_p1.png");
                            break;
                        }
                        case 1: {
                            this.effects = new SpriteAnim[1];
                            this.effects[0] = new SpriteAnim("/spx/skill_p1.sprite", "/spx/skill_p1.png");
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    switch (skill) {
                        case 0: {
                            this.effects = new SpriteAnim[1];
                            this.effects[0] = new SpriteAnim("/spx/skill_p3.sprite", "/spx/skill_p3.png");
                            break;
                        }
                        case 1: {
                            break;
                        }
                        case 2: {
                            this.effects = new SpriteAnim[1];
                            this.effects[0] = new SpriteAnim("/spx/skill_p4.sprite", "/spx/skill_p4.png");
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Five projectiles, each launched about 5 frames after the previous one, fly from the top-left
     * toward projectileTargets and burst there for 9 frames. The first three deal damage on landing, and
     * the end of the fifth finishes hero 0's turn. Each burst starts a 16-tick shake if none is
     * running.
     */
    private void drawSkillFlash(final Graphics graphics) {
        this.loadEffects(0, 1);
        // skillPhase[0] == 0 marks a fresh cast; every position restarts at (0, 0) so each flight
        // starts in the top-left corner.
        if (this.skillPhase[0] == 0) {
            this.skillPhase[0] = 1;
            this.projectilePos = new int[5][2];
        }
        for (int i = 0; i < 5; ++i) {
            if (this.skillPhase[i] > 0 && this.skillPhase[i] < this.duration + 1) {
                ++this.skillPhase[i];
                this.effects[0].setSequence(1);
                this.effects[0].setPosition(this.projectilePos[i][0], this.projectilePos[i][1]);
                this.projectilePos[i][0] += this.projectileTargets[i][0] / this.duration;
                this.projectilePos[i][1] += this.projectileTargets[i][1] / this.duration;
                this.effects[0].draw(graphics);
                if (this.skillPhase[i] > 5 && i < 4 && this.skillPhase[i + 1] == 0) {
                    this.skillPhase[i + 1] = 1;
                }
                // Damage lands on the frame a projectile reaches phase 16, once each for
                // projectiles 0..2.
                if (i < 3 && this.skillPhase[i] >= this.duration + 1) {
                    this.applyDamage();
                }
            }
            else if (this.skillPhase[i] > this.duration && this.skillPhase[i] < this.duration + 10) {
                this.effects[1].setSequence(2);
                this.effects[1].setPosition(this.projectileTargets[i][0], this.projectileTargets[i][1]);
                this.effects[1].draw(graphics);
                ++this.skillPhase[i];
                // Only the fifth projectile's burst end resets all phases, so the cast finishes
                // with it.
                if (this.skillPhase[i] >= this.duration + 10 && i == 4) {
                    for (int j = 0; j < 5; ++j) {
                        this.skillPhase[j] = 0;
                    }
                    this.finishHero(0);
                    this.releaseEffects();
                }
                if (this.pauseTicks == 0) {
                    this.pauseTicks = 16;
                }
            }
        }
        if (this.effects != null) {
            this.effects[0].nextFrame();
            this.effects[1].nextFrame();
        }
    }
    
    /**
     * Single-target support that takes effect after 20 frames. With mode = 1 it clears all three
     * statuses on targetHero. With mode = 0 it restores 80% of max HP (600 gives 480) and shows the
     * amount.
     */
    private void drawHeal(final Graphics graphics, final int mode) {
        this.loadEffects(1, 0);
        this.effects[0].setSequence(0);
        this.effects[0].setPosition(this.heroXs[this.main.data.partySize - 1][this.targetHero], this.heroYs[this.main.data.partySize - 1][this.targetHero] - 30);
        this.effects[0].draw(graphics);
        this.effects[0].nextFrame();
        if (++this.counter >= 20) {
            this.counter = 0;
            final int heroIndex = this.main.data.heroIndex(this.targetHero);
            if (mode == 1) {
                this.main.data.statusEffects[heroIndex][0] = 0;
                this.main.data.statusEffects[heroIndex][1] = 0;
                this.main.data.statusEffects[heroIndex][2] = 0;
            }
            else {
                final int centerX = this.main.data.heroSprites[heroIndex].centerX();
                final int centerY = this.main.data.heroSprites[heroIndex].centerY();
                final int height = this.main.data.heroSprites[heroIndex].height();
                this.addFloatingText(this.main.data.maxStats[heroIndex][0] * 80 / 100, 2, centerX, centerY - height - 30);
                this.main.data.dealDamage(0, this.main.data.heroIndex(this.targetHero), this.main.data.maxStats[heroIndex][0] * 80 / 100, true, 1);
            }
            // The counter is already back at 0 when the turn passes, ready for the next user.
            this.updateHero(0);
            this.releaseEffects();
            this.nextAliveHero();
        }
    }
    
    /**
     * Three strikes flying toward the points in strikeTargets. The sequence follows progress: (timer *
     * 2) / 15 is 0 for timers 2..7, 1 for 8..14 and 2 for 15..16, giving sequences 1..3. The first
     * two strikes deal damage, and the end of the third finishes the turn.
     */
    private void drawStrikeSkill(final Graphics graphics) {
        this.loadEffects(1, 1);
        // Targets are fixed at cast time around the chosen enemy's slot, 20 px to either side and
        // one 20 px higher.
        if (this.strikeTimers[0] == 0) {
            this.strikeTimers[0] = 1;
            this.strikeTargets[0][0] = this.centerX - 20;
            this.strikeTargets[0][1] = this.heroYs[this.enemyCount - 1][this.enemyTarget];
            this.strikeTargets[1][0] = this.centerX + 20;
            this.strikeTargets[1][1] = this.heroYs[this.enemyCount - 1][this.enemyTarget] - 20;
            this.strikeTargets[2][0] = this.centerX;
            this.strikeTargets[2][1] = this.heroYs[this.enemyCount - 1][this.enemyTarget];
            this.strikePos = new int[3][3];
            this.strikeEffects = new SpriteAnim[3];
            for (int i = 0; i < 3; ++i) {
                // Each strike gets its own copy of effects[0] so the three can show different
                // frames.
                this.strikeEffects[i] = new SpriteAnim(this.effects[0]);
            }
        }
        for (int j = 0; j < 3; ++j) {
            if (this.strikeTimers[j] > 0 && this.strikeTimers[j] < this.duration + 1) {
                ++this.strikeTimers[j];
                this.strikeEffects[j].setSequence(this.strikePos[j][2] + 1);
                this.strikeEffects[j].setPosition(this.strikePos[j][0], this.strikePos[j][1]);
                this.strikePos[j][0] += this.strikeTargets[j][0] / this.duration;
                this.strikePos[j][1] += this.strikeTargets[j][1] / this.duration;
                this.strikeEffects[j].draw(graphics);
                this.strikeEffects[j].nextFrame();
                if (this.strikeTimers[j] > 5 && j < 2 && this.strikeTimers[j + 1] == 0) {
                    this.strikeTimers[j + 1] = 1;
                }
                this.strikePos[j][2] = (this.strikeTimers[j] << 1) / this.duration;
                // Strikes 0 and 1 deal damage on the frame their timer reaches 16; strike 2 only
                // bursts.
                if (j < 2 && this.strikeTimers[j] >= this.duration + 1) {
                    this.applyDamage();
                }
            }
            else if (this.strikeTimers[j] > this.duration && this.strikeTimers[j] < this.duration + 10) {
                this.effects[0].setSequence(4);
                this.effects[0].setPosition(this.centerX, this.heroYs[this.enemyCount - 1][this.enemyTarget]);
                this.effects[0].draw(graphics);
                ++this.strikeTimers[j];
                // When strike 2's burst ends all timers and copies are cleared, so the next cast
                // starts fresh.
                if (this.strikeTimers[j] >= this.duration + 10 && j == 2) {
                    for (int k = 0; k < 3; ++k) {
                        this.strikeTimers[k] = 0;
                        if (this.strikeEffects != null) {
                            this.strikeEffects[k].release();
                        }
                    }
                    this.strikeEffects = null;
                    this.finishHero(this.main.data.heroIndex(this.heroTurn));
                    this.releaseEffects();
                }
                if (this.pauseTicks == 0) {
                    this.pauseTicks = 16;
                }
            }
        }
        if (this.effects != null) {
            this.effects[0].nextFrame();
        }
    }
    
    /**
     * Scrolls a staggered grid of 8 rows by 15 columns of effect sprites to the right over a
     * blacked-out background; rows are 40 px apart and columns 60 px, odd rows shifted 30 px and
     * every row lifted by waveOffsets. Damage lands when skillScroll equals 160 exactly, the 32nd
     * frame, so the step of 5 must keep dividing 160; the sweep ends at 245 after 49 frames.
     */
    private void drawGridSkill(final Graphics graphics) {
        this.darkenAll = true;
        this.loadEffects(2, 2);
        for (int i = 0; i < 8; ++i) {
            for (int j = -10; j < 5; ++j) {
                this.effects[0].drawAt(graphics, this.skillScroll + j * 60 + 30 * (i % 2), i * 40 + 20 + this.waveOffsets[(this.skillScrollIndex + i) % 6]);
            }
        }
        ++this.skillScrollIndex;
        if (this.skillScrollIndex > this.waveOffsets.length - 1) {
            this.skillScrollIndex = 0;
        }
        this.skillScroll += 5;
        if (this.skillScroll == 160) {
            this.applyDamage();
        }
        if (this.skillScroll > 240) {
            // Scroll and blackout are reset before the turn is handed over.
            this.skillScroll = 0;
            this.darkenAll = false;
            this.finishHero(this.main.data.heroIndex(this.heroTurn));
            this.releaseEffects();
        }
        if (this.effects != null) {
            this.effects[0].nextFrame();
        }
    }
    
    /**
     * Moves heroTurn to the next living slot and reopens the command menu. Past the last slot the
     * enemy round starts: a random living hero becomes the target and the first living enemy acts.
     */
    private void nextAliveHero() {
        while (true) {
            ++this.heroTurn;
            if (this.heroTurn > this.main.data.partySize - 1) {
                // all heroes have acted, the enemies take their turn
                this.selectNextHero(false);
                this.selectAliveEnemy();
                this.pickEnemyTurn();
                this.panelState = 0;
                return;
            }
            // Fallen slots are skipped; clearing lastCardInUse lets the next hero use a last copy.
            if (this.main.data.stats[this.main.data.heroIndex(this.heroTurn)][0] > 0) {
                this.setState(0);
                this.panelState = 0;
                this.lastCardInUse = false;
                this.selectAliveEnemy();
                return;
            }
        }
    }
    
    /**
     * Chooses how enemyTarget attacks: a roll below skillChance makes it charge first (attackMode
     * 1, charged 1, doubling its damage), otherwise it walks up and strikes. Of the kinds built at
     * step 84 only kind 3 has a nonzero skillChance, 30.
     */
    private void pickEnemyTurn() {
        if (UiUtil.randomExcluding(-1, 100) < this.enemies[this.enemyTarget].skillChance) {
            this.setState(6);
            this.enemies[this.enemyTarget].attackMode = 1;
            this.enemies[this.enemyTarget].charged = 1;
        }
        else {
            this.setState(6);
            this.enemies[this.enemyTarget].attackMode = 0;
            this.enemies[this.enemyTarget].attackStep = 0;
            this.enemies[this.enemyTarget].charged = 0;
        }
        this.selectNextHero(false);
    }
    
    /**
     * Queues a number or miss mark for drawFloatingTexts, which animates and removes it; a new
     * array is built each call because the Vector keeps the reference.
     */
    private void addFloatingText(final int value, final int type, final int x, final int y) {
        this.textRecord = new int[5];
        this.textRecord[0] = 0;
        this.textRecord[1] = value;
        this.textRecord[2] = type;
        this.textRecord[3] = x;
        this.textRecord[4] = y;
        this.floatingTexts.addElement(this.textRecord);
    }
    
    /**
     * Deals the acting hero's damage to enemyTarget, or to every living enemy when attackMode is
     * 1. One roll serves both dodge and crit: for a plain attack against dodge 10 with stat 4 at
     * 25, rolls below 10 miss and 10..24 crit.
     */
    private void applyDamage() {
        final int roll = UiUtil.randomExcluding(-1, 100);
        int damage = 0;
        final int heroIndex = this.main.data.heroIndex(this.heroTurn);
        // Plain attack: stat 2, doubled while extraHits lasts, so stat 2 of 85 deals 170 for three
        // attacks.
        if (this.state == 5) {
            // Plain attacks are single-target, so attackMode is forced to 0.
            this.attackMode = 0;
            damage = this.main.data.stats[heroIndex][2];
            if (this.extraHits[heroIndex] > 0) {
                --this.extraHits[heroIndex];
                damage += this.main.data.stats[heroIndex][2];
            }
            if (damage <= 0) {
                damage = 1;
            }
        }
        else if (this.state == STATE_SKILL_ANIMATION) {
            // Per-hit multipliers on stat 2 by hero index and skill, e.g. 85 * 18 / 10 = 153 for
            // hero 0's skill 0; story mode fixes that skill at 150.
            if (this.attackMode == 0) {
                switch (heroIndex) {
                    case 0: {
                        switch (this.selection[1]) {
                            case 0: {
                                if (this.main.storyMode) {
                                    damage = 150;
                                    break;
                                }
                                damage = this.main.data.stats[heroIndex][2] * 18 / 10;
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        switch (this.selection[1]) {
                            case 1: {
                                damage = this.main.data.stats[heroIndex][2] * 10 / 10;
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        switch (this.selection[1]) {
                            case 0: {
                                damage = this.main.data.stats[heroIndex][2] * 15 / 10;
                                break;
                            }
                        }
                        break;
                    }
                }
            }
            else {
                // Multipliers for attackMode 1 skills, which may call here several times per cast
                // (three projectiles, two strikes).
                switch (heroIndex) {
                    case 0: {
                        switch (this.selection[1]) {
                            case 1: {
                                damage = this.main.data.stats[heroIndex][2] * 6 / 10;
                                break;
                            }
                            case 3: {
                                damage = this.main.data.stats[heroIndex][2] * 23 / 10;
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        switch (this.selection[1]) {
                            case 3: {
                                damage = this.main.data.stats[heroIndex][2] * 65 / 10;
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        switch (this.selection[1]) {
                            case 2: {
                                damage = this.main.data.stats[heroIndex][2] * 18 / 10;
                                break;
                            }
                            case 3: {
                                damage = this.main.data.stats[heroIndex][2] * 3;
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }
        if (this.attackMode == 0) {
            // Skills cannot be dodged; crit tests stat 4 against the same roll.
            if (this.state != STATE_SKILL_ANIMATION && roll < this.enemies[this.enemyTarget].dodge) {
                damage = 0;
            }
            else if (roll < this.main.data.stats[heroIndex][4]) {
                // A crit plays no hurt action and always subtracts, with no hp > 0 test.
                this.critFlash = true;
                damage <<= 1;
                this.enemies[this.enemyTarget].hp -= damage;
            }
            else {
                this.enemies[this.enemyTarget].setAction(3);
                if (this.enemies[this.enemyTarget].hp > 0) {
                    this.enemies[this.enemyTarget].hp -= damage;
                }
            }
            // A damage of 0 is drawn as a miss mark by drawFloatingTexts.
            this.addFloatingText(damage, 0, this.enemies[this.enemyTarget].x - 20, this.enemies[this.enemyTarget].y - this.enemies[this.enemyTarget].sprite.height());
            return;
        }
        // attackMode 1 hits every living enemy using the same single roll; a crit doubles it once.
        if (roll < this.main.data.stats[heroIndex][4]) {
            damage <<= 1;
        }
        for (int j = 0; j < this.enemyCount; ++j) {
            if (this.enemies[j].hp > 0) {
                if (roll < this.main.data.stats[heroIndex][4]) {
                    this.critFlash = true;
                    this.enemies[j].hp -= damage;
                }
                else {
                    this.enemies[j].setAction(3);
                    if (this.enemies[j].hp > 0) {
                        this.enemies[j].hp -= damage;
                    }
                }
                this.addFloatingText(damage, 0, this.enemies[j].x - 20, this.enemies[j].y - this.enemies[j].sprite.height());
            }
        }
    }
    
    /**
     * Corner burst over 10 frames: the four corner sequences sit 20 px outside the screen for
     * frames 0..4 and on the corners for 5..9, then critFlash clears.
     */
    private void drawFlash(final Graphics graphics) {
        if (this.critFlash) {
            if (this.flashFrame < 5) {
                this.flashAnim.setSequence(0);
                this.flashAnim.setX(-20);
                this.flashAnim.setY(-20);
                this.flashAnim.draw(graphics);
                this.flashAnim.setSequence(1);
                this.flashAnim.setX(260);
                this.flashAnim.setY(-20);
                this.flashAnim.draw(graphics);
                this.flashAnim.setSequence(2);
                this.flashAnim.setX(-20);
                this.flashAnim.setY(340);
                this.flashAnim.draw(graphics);
                this.flashAnim.setSequence(3);
                this.flashAnim.setX(260);
                this.flashAnim.setY(340);
                this.flashAnim.draw(graphics);
            }
            else {
                this.flashAnim.setSequence(0);
                this.flashAnim.setX(0);
                this.flashAnim.setY(0);
                this.flashAnim.draw(graphics);
                this.flashAnim.setSequence(1);
                this.flashAnim.setX(240);
                this.flashAnim.setY(0);
                this.flashAnim.draw(graphics);
                this.flashAnim.setSequence(2);
                this.flashAnim.setX(0);
                this.flashAnim.setY(320);
                this.flashAnim.draw(graphics);
                this.flashAnim.setSequence(3);
                this.flashAnim.setX(240);
                this.flashAnim.setY(320);
                this.flashAnim.draw(graphics);
            }
            ++this.flashFrame;
            this.flashAnim.nextFrame();
            if (this.flashFrame == 10) {
                this.critFlash = false;
                this.flashFrame = 0;
            }
        }
    }
    
    /**
     * Draws count bars, height tall and spacing apart, starting at (x, y) inside the panel. The
     * width is always 110 px.
     */
    private void drawPanelBars(final Graphics graphics, final int count, final int spacing, final int x, final int y, final int width, final int height) {
        graphics.setColor(10050131);
        for (int i = 0; i < count; ++i) {
            graphics.fillRect(this.panelX + x, this.panelY + y + i * spacing, 110, height);
        }
    }
    
    /**
     * Highlight bar. cursor picks the cursor it follows: 0 card rows, 1 skill rows, 2 skill columns, 3
     * main.data.menuCursor columns.
     */
    private void drawSelectBar(final Graphics graphics, final int x, final int y, final int width, final int height, final int step, final int cursor) {
        graphics.setColor(10050131);
        switch (cursor) {
            case 0: {
                graphics.fillRect(this.panelX + x, this.panelY + y + (this.selection[0] - this.scrollOffsets[0]) * step, width, height);
                break;
            }
            case 1: {
                graphics.fillRect(this.panelX + x, this.panelY + y + (this.selection[1] - this.scrollOffsets[1]) * step, width, height);
                break;
            }
            case 2: {
                graphics.fillRect(this.panelX + x + (this.selection[1] - this.scrollOffsets[1]) * step, this.panelY + y, width, height);
                break;
            }
            case 3: {
                graphics.fillRect(this.panelX + x + this.main.data.menuCursor * step, this.panelY + y, width, height);
                break;
            }
        }
    }
    
    /**
     * Card list: five rows 16 px apart from scrollOffsets[0], each with card image, icon (yao
     * index 24 + iconIndex) and count, then coins, the two bobbing scroll arrows and the
     * description. Card ids and 24 + iconIndex index yaoImages directly, so both must stay below
     * 33.
     */
    private void drawCardList(final Graphics graphics) {
        this.drawPanelBars(graphics, 6, 16, 30, 50, 110, 1);
        this.drawSelectBar(graphics, 30, 51, 110, 16, 16, 0);
        graphics.setClip(this.panelX + 30, this.panelY + 42, 106, 68);
        for (int i = this.scrollOffsets[0]; i < this.scrollOffsets[0] + 5; ++i) {
            if (i < this.main.data.heroes.size()) {
                final HeroCard heroCard = (HeroCard)this.main.data.heroes.elementAt(i);
                final SkillData skillData = (SkillData)UiUtil.itemTable.get(Integer.valueOf("" + heroCard.id));
                graphics.drawImage(this.yaoImages[heroCard.id], this.panelX + 27 + (115 - this.yaoImages[heroCard.id].getWidth() >> 1), this.panelY + 52 + (i - this.scrollOffsets[0] << 4), 20);
                graphics.drawImage(this.yaoImages[24 + skillData.iconIndex], this.panelX + 40, this.panelY + 52 + (i - this.scrollOffsets[0] << 4), 20);
                UiUtil.drawNumber(graphics, this.numberImages[1], heroCard.count, this.panelX + 27 + 100, this.panelY + 52 + (i - this.scrollOffsets[0] << 4) + 6, 5, 7, 0, false);
                // Shows a single 5 × 7 cell of the glyph strip, the one 50 px in (the eleventh),
                // just before the count.
                graphics.setClip(this.panelX + 27 + 94, this.panelY + 52 + (i - this.scrollOffsets[0] << 4) + 8, 5, 7);
                graphics.drawImage(this.numberImages[1], this.panelX + 27 + 94 - 50, this.panelY + 52 + (i - this.scrollOffsets[0] << 4) + 8, 20);
                graphics.setClip(0, 0, 240, 320);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        UiUtil.drawNumber(graphics, this.numberImages[1], this.main.data.coins, this.panelX + 27 + 95, this.panelY + 40, 5, 7, 0, true);
        graphics.drawImage(this.menuImages[5], this.panelX + 27 + 100, this.panelY + 35, 20);
        graphics.drawImage(this.menuIcons[0], this.panelX + 30, this.panelY + 50 + this.cursorDx[this.bobPhase[0]], 20);
        graphics.drawImage(this.menuIcons[1], this.panelX + 30, this.panelY + 120 + this.cursorDy[this.bobPhase[1]], 20);
        if (this.main.data.heroes.size() != 0) {
            this.drawDescription(graphics);
        }
    }
    
    /**
     * Draws descLines from descY, one font height apart, clipped to the 106 × listHeight window
     * that update scrolls through.
     */
    private void drawDescription(final Graphics graphics) {
        graphics.setClip(this.panelX + 27, this.panelY + 133, 106, this.listHeight);
        graphics.setColor(16777215);
        if (this.descLines != null && this.descLines.size() != 0) {
            for (int i = 0; i < this.descLines.size(); ++i) {
                graphics.drawString((String)this.descLines.elementAt(i), this.panelX + 32, this.descY + i * UiUtil.fontHeight, 20);
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }
    
    /**
     * True when enemyCount is 0 or every enemy has hp <= 0.
     */
    private boolean allEnemiesDead() {
        for (int i = 0; i < this.enemyCount; ++i) {
            if (this.enemies[i].hp > 0) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Checks members through heroIndex; true when none has HP above 0.
     */
    private boolean allHeroesDead() {
        for (int i = 0; i < this.main.data.partySize; ++i) {
            final int heroIndex = this.main.data.heroIndex(i);
            if (this.main.data.stats[heroIndex][0] > 0) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * With fromFirst true the search starts at slot 0, otherwise at a random slot. It then steps
     * forward with wrap to the first living hero, so at least one hero must be alive or the loop
     * never ends.
     */
    private void selectNextHero(final boolean fromFirst) {
        if (fromFirst) {
            this.heroTurn = 0;
        }
        else {
            this.heroTurn = UiUtil.randomExcluding(-1, this.main.data.partySize);
        }
        while (this.main.data.stats[this.main.data.heroIndex(this.heroTurn)][0] <= 0) {
            ++this.heroTurn;
            if (this.heroTurn > this.main.data.partySize - 1) {
                this.heroTurn = 0;
            }
        }
    }
    
    /**
     * First living enemy counting from slot 0; at least one enemy must be alive or the loop never
     * ends.
     */
    private void selectAliveEnemy() {
        this.enemyTarget = 0;
        while (this.enemies[this.enemyTarget].hp <= 0) {
            ++this.enemyTarget;
            if (this.enemyTarget > this.enemyCount - 1) {
                this.enemyTarget = 0;
            }
        }
    }
    
    /**
     * Three reward lines, 15 px apart, starting at rewardY. Element 0 is 40 in every heroXs row,
     * so the lines always start at x = 50.
     */
    private void drawRewards(final Graphics graphics) {
        for (int i = 0; i < this.fontImages.length; ++i) {
            graphics.drawImage(this.fontImages[i], this.heroXs[this.main.data.heroIndex(this.heroTurn)][0] + 10, i * 15 + this.rewardY, 20);
            UiUtil.drawNumber(graphics, this.numberImages[1], this.rewards[i], this.heroXs[this.main.data.heroIndex(this.heroTurn)][0] + 10 + 5 + this.fontImages[i].getWidth(), i * 15 + this.rewardY + 5, 5, 7, 0, false);
        }
    }
    
    /**
     * Draws the frame images, the name line and one 79 px column per member with HP and MP bars,
     * numbers, level, face and status icons. It also floors negative HP and MP in data to 0 while
     * drawing.
     */
    private void drawHud(final Graphics graphics) {
        graphics.drawImage(this.actImages[0], 0, 237, 20);
        graphics.drawImage(this.actImages[3], 218, 0, 20);
        graphics.drawImage(this.actImages[4], 0, 0, 20);
        graphics.drawImage(this.actImages[2], 51, 0, 20);
        switch (this.state) {
            case 0:
            case STATE_CARD_TARGET: {
                graphics.setColor(16777215);
                // States 0 and 7 show the acting hero's name, enemy-facing states the enemy's;
                // anchor 33 is BOTTOM|HCENTER.
                graphics.drawString(this.heroNames[this.main.data.heroIndex(this.heroTurn)], 121, 20, 33);
                break;
            }
            case STATE_SELECT:
            case 6:
            case STATE_SKILL_TARGET: {
                graphics.setColor(16777215);
                graphics.drawString(this.enemies[this.enemyTarget].name, 121, 20, 33);
                break;
            }
        }
        for (int i = 0; i < this.main.data.partySize; ++i) {
            final int heroIndex;
            if ((heroIndex = this.main.data.heroIndex(i)) >= 0) {
                graphics.drawImage(this.actImages[heroIndex + 10], 40 + i * 79, 298, 33);
                graphics.setColor(16756224);
                graphics.setClip(4 + i * 79, 300, 74, 7);
                // Bars are 74 px at full value, so 300 of 600 HP gives 37 px; the clip keeps a
                // value above the maximum inside the frame.
                graphics.fillRect(4 + i * 79, 300, this.main.data.stats[heroIndex][0] * 74 / this.main.data.maxStats[heroIndex][0], 7);
                graphics.setColor(24831);
                graphics.setClip(4 + i * 79, 310, 74, 7);
                graphics.fillRect(4 + i * 79, 310, this.main.data.stats[heroIndex][1] * 74 / this.main.data.maxStats[heroIndex][1], 7);
                if (this.main.data.stats[heroIndex][0] <= 0) {
                    this.main.data.stats[heroIndex][0] = 0;
                }
                UiUtil.drawNumber(graphics, this.numberImages[1], this.main.data.stats[heroIndex][0], 30 + i * 80, 300, 5, 7, 0, true);
                graphics.drawImage(this.slashImage, 35 + i * 80, 307, 36);
                UiUtil.drawNumber(graphics, this.numberImages[1], this.main.data.maxStats[heroIndex][0], 42 + i * 80, 300, 5, 7, 0, false);
                if (this.main.data.stats[heroIndex][1] <= 0) {
                    this.main.data.stats[heroIndex][1] = 0;
                }
                UiUtil.drawNumber(graphics, this.numberImages[1], this.main.data.stats[heroIndex][1], 30 + i * 80, 310, 5, 7, 0, true);
                graphics.drawImage(this.slashImage, 35 + i * 80, 317, 36);
                UiUtil.drawNumber(graphics, this.numberImages[1], this.main.data.maxStats[heroIndex][1], 42 + i * 80, 310, 5, 7, 0, false);
                graphics.drawImage(this.lvImage, 6 + i * 79, 262, 20);
                UiUtil.drawNumber(graphics, this.numberImages[1], this.main.data.levels[heroIndex], 16 + i * 79, 262, 5, 7, 0, false);
                graphics.drawImage(this.heroFaces[heroIndex], 78 + i * 79, 298, 40);
                int iconCount = 0;
                // Status icons stack leftward 13 px per active status.
                for (int j = 0; j < 3; ++j) {
                    if (this.main.data.statusEffects[heroIndex][j] > 0) {
                        graphics.drawImage(this.rttImages[j], 78 + i * 79 - iconCount * 13, 273, 40);
                        ++iconCount;
                    }
                }
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }
    
    /**
     * Advances each record by one frame. Type 2 rises through floatOffsets. A value of 0 of the
     * other types shows the miss image, timed by the shared missFrame. Everything else moves along
     * hitPath, rightward for type 0 (1 - 0 = +1) and leftward for type 1 (1 - 2 = -1).
     */
    private void drawFloatingTexts(final Graphics graphics) {
        for (int i = 0; i < this.floatingTexts.size(); ++i) {
            final int[] array;
            if ((array = (int[])this.floatingTexts.elementAt(i))[2] == 2) {
                // Recovery numbers live 10 frames: drawn with offsets 0..9 and removed when the
                // frame reaches 10.
                UiUtil.drawNumber(graphics, this.numberImages[0], array[1], array[3], array[4] - this.floatOffsets[array[0]], 17, 23, 0, false);
                ++array[0];
                if (array[0] >= this.floatOffsets.length - 1) {
                    this.floatingTexts.removeElementAt(i);
                }
                else {
                    this.floatingTexts.setElementAt(array, i);
                }
            }
            else if (array[1] == 0) {
                // A miss mark uses all 11 offsets and resets the shared missFrame when removed.
                graphics.drawImage(this.missImage, array[3], array[4] - this.floatOffsets[this.missFrame], 3);
                ++this.missFrame;
                if (this.missFrame == this.floatOffsets.length) {
                    this.floatingTexts.removeElementAt(i);
                    this.missFrame = 0;
                }
            }
            else {
                // Step 3 is {4, 8}: the number sits 16 px to the side and 56 px above where it was
                // queued.
                final int x = array[3] + this.hopX * this.hitPath[array[0]][0] * (1 - (array[2] << 1));
                final int y = array[4] - this.hopY * this.hitPath[array[0]][1];
                UiUtil.drawNumber(graphics, this.numberImages[0], array[1], x, y, 17, 23, 0, false);
                ++array[0];
                if (array[0] >= this.hitPath.length - 1) {
                    this.floatingTexts.removeElementAt(i);
                }
                else {
                    this.floatingTexts.setElementAt(array, i);
                }
            }
        }
    }
    
    // one step of the battle loading sequence
    @Override
    public final void keyReleased(final int step) {
        // Steps 32 to 90 in sixes do the work and other values are ignored: 32 prepares data and
        // mode 1, 36 to 54 load battle images in four groups, 60 to 78 the menu and HUD images in
        // four groups, 84 builds the battle and 90 places the sprites.
        switch (step) {
            case 32: {
                this.main.data.prepare();
                this.main.setMode(1);
                return;
            }
            case 36: {
                this.loadBattleImages(0);
                return;
            }
            case 42: {
                this.loadBattleImages(1);
                return;
            }
            case 48: {
                this.loadBattleImages(2);
                return;
            }
            case 54: {
                this.loadBattleImages(3);
                return;
            }
            case 60: {
                this.loadActImages(0);
                return;
            }
            case 66: {
                this.loadActImages(1);
                return;
            }
            case 72: {
                this.loadActImages(2);
                return;
            }
            case 78: {
                this.loadActImages(3);
                return;
            }
            case 84: {
                // Fresh battle: panel hidden, every status cleared, turn state reset and hero
                // poses back to 0.
                this.panelX = 35;
                this.panelY = -214;
                this.main.data.statusEffects = new int[3][3];
                this.resetBattle();
                this.heroStates = new int[3];
                for (int i = 0; i < this.main.data.partySize; ++i) {
                    final int heroIndex;
                    if ((heroIndex = this.main.data.heroIndex(i)) >= 0) {
                        // Each member gets a newly loaded sprite named pAct_ plus its hero index.
                        this.main.data.heroSprites[heroIndex] = new SpriteAnim("/spx/pAct_" + heroIndex + ".sprite", "/spx/pAct_" + heroIndex + ".png");
                        if (this.main.data.stats[heroIndex][0] == 0 && (this.allEnemiesDead() || !this.main.data.inBattle) && !this.skipWait) {
                            this.main.data.stats[heroIndex][0] = 1;
                        }
                        this.main.data.heroSprites[heroIndex].setSequence(0);
                    }
                }
                // Tutorial battle: hero 0 gets stat 2 300 and stat 3 30; handleLevelUp sets them
                // to 60 and 25 afterwards.
                if (this.main.storyMode) {
                    this.main.data.stats[0][2] = 300;
                    this.main.data.stats[0][3] = 30;
                }
                this.fleeChance = 50;
                // Enemy count: 3 in story mode, fixed counts for listed stages when fromSave,
                // otherwise random with a smaller draw for a party of one.
                if (this.main.storyMode) {
                    this.enemyCount = 3;
                }
                else if (this.main.fromSave && this.main.stage == 54) {
                    this.enemyCount = 2;
                }
                else if (this.main.fromSave && this.main.stage == 76) {
                    this.enemyCount = 2;
                }
                else if (this.main.fromSave && this.main.stage == 98) {
                    this.enemyCount = 3;
                }
                else if (this.main.fromSave && this.main.stage == 128) {
                    this.enemyCount = 3;
                }
                else if (this.main.fromSave && this.main.stage == 135) {
                    this.enemyCount = 2;
                }
                else if (this.main.fromSave && this.main.stage == 138) {
                    this.enemyCount = 1;
                }
                else if (this.main.fromSave && this.main.stage == 143) {
                    this.enemyCount = 2;
                }
                else if (this.main.fromSave && this.main.stage == 163) {
                    this.enemyCount = 2;
                }
                else if (this.main.fromSave && this.main.stage == 167) {
                    this.enemyCount = 1;
                }
                else if (this.main.data.partySize <= 1) {
                    this.enemyCount = UiUtil.randomExcluding(-1, 2) + 1;
                }
                else {
                    this.enemyCount = UiUtil.randomExcluding(-1, 3) + 1;
                }
                // The array is sized only when null; releaseAll clears it, and it has to before a
                // battle that needs more slots than the last.
                if (this.enemies == null) {
                    this.enemies = new Combatant[this.enemyCount];
                }
                this.rewards[0] = 0;
                this.rewards[1] = 0;
                this.rewards[2] = 0;
                for (int j = 0; j < this.enemyCount; ++j) {
                    int kind;
                    // Kind 0 in story mode and for saved stages 54, 76 and 128; fixed kinds for
                    // the other saved stages, with stage 98 putting kind 1 in slot 1; otherwise
                    // progress.level above 10 is tested before stage above 98.
                    if (!this.main.storyMode && (!this.main.fromSave || this.main.stage != 54) && (!this.main.fromSave || this.main.stage != 76)
                            && (!this.main.fromSave || this.main.stage != 128)) {
                        if (this.main.fromSave && this.main.stage == 135) {
                            kind = 2;
                        }
                        else if (this.main.fromSave && this.main.stage == 138) {
                            kind = 4;
                        }
                        else if (this.main.fromSave && this.main.stage == 143) {
                            kind = 3;
                        }
                        else if (this.main.fromSave && this.main.stage == 163) {
                            kind = 3;
                        }
                        else if (this.main.fromSave && this.main.stage == 167) {
                            kind = 4;
                        }
                        else if (this.main.fromSave && this.main.stage == 98) {
                            if (j == 1) {
                                kind = 1;
                            }
                            else {
                                kind = 0;
                            }
                        }
                        else if (this.main.progress.level > 10) {
                            if (this.main.stage > 144) {
                                kind = UiUtil.randomExcluding(-1, 2) + 2;
                            }
                            else {
                                kind = 2;
                            }
                        }
                        else if (this.main.stage > 98) {
                            kind = UiUtil.randomExcluding(-1, 2);
                        }
                        else {
                            kind = 0;
                        }
                    }
                    else {
                        kind = 0;
                    }
                    switch (kind) {
                        // Stats and rewards per kind; rewards add up across enemies, so three
                        // kind-0 enemies pay 60 experience, 240 gold and 15 points.
                        case 0: {
                            this.enemies[j] = new RobberEnemy();
                            this.enemies[j].hp = 135;
                            this.enemies[j].maxHp = 135;
                            this.enemies[j].attack = 45;
                            this.enemies[j].defense = 0;
                            if (this.main.storyMode) {
                                this.enemies[j].dodge = 0;
                            }
                            else {
                                this.enemies[j].dodge = 5;
                            }
                            this.enemies[j].skillChance = 0;
                            this.enemies[j].name = "强盗";
                            this.rewards[0] += 20;
                            this.rewards[1] += 80;
                            this.rewards[2] += 5;
                            break;
                        }
                        case 1: {
                            this.enemies[j] = new BanditEnemy();
                            this.enemies[j].hp = 500;
                            this.enemies[j].maxHp = 500;
                            this.enemies[j].attack = 70;
                            this.enemies[j].defense = 0;
                            if (this.main.storyMode) {
                                this.enemies[j].dodge = 0;
                            }
                            else {
                                this.enemies[j].dodge = 10;
                            }
                            this.enemies[j].skillChance = 0;
                            // Stage 98 gives this kind a different name.
                            if (this.main.stage == 98) {
                                this.enemies[j].name = "崇二虎";
                            }
                            else {
                                this.enemies[j].name = "土匪";
                            }
                            this.rewards[0] += 95;
                            this.rewards[1] += 150;
                            this.rewards[2] += 15;
                            break;
                        }
                        case 2: {
                            this.enemies[j] = new SoldierEnemy();
                            this.enemies[j].hp = 800;
                            this.enemies[j].maxHp = 800;
                            this.enemies[j].attack = 90;
                            this.enemies[j].defense = 0;
                            if (this.main.storyMode) {
                                this.enemies[j].dodge = 0;
                            }
                            else {
                                this.enemies[j].dodge = 10;
                            }
                            this.enemies[j].skillChance = 0;
                            this.enemies[j].name = "金兵";
                            this.rewards[0] += 135;
                            this.rewards[1] += 200;
                            this.rewards[2] += 22;
                            break;
                        }
                        case 3: {
                            this.enemies[j] = new GeneralEnemy();
                            this.enemies[j].hp = 1500;
                            this.enemies[j].maxHp = 1500;
                            this.enemies[j].attack = 125;
                            this.enemies[j].defense = 0;
                            if (this.main.storyMode) {
                                this.enemies[j].dodge = 0;
                            }
                            else {
                                this.enemies[j].dodge = 10;
                            }
                            this.enemies[j].skillChance = 30;
                            this.enemies[j].name = "金兵将军";
                            this.rewards[0] += 160;
                            this.rewards[1] += 280;
                            this.rewards[2] += 30;
                            break;
                        }
                        case 4: {
                            this.enemies[j] = new BossEnemy();
                            if (this.main.stage == 167) {
                                this.enemies[j].hp = 8000;
                                this.enemies[j].maxHp = 8000;
                                this.enemies[j].attack = 235;
                                this.rewards[0] += 555;
                                this.rewards[1] += 5555;
                                this.rewards[2] += 55;
                            }
                            else {
                                this.enemies[j].hp = 3000;
                                this.enemies[j].maxHp = 3000;
                                this.enemies[j].attack = 185;
                                this.rewards[0] += 300;
                                this.rewards[1] += 3000;
                                this.rewards[2] += 100;
                            }
                            this.enemies[j].defense = 0;
                            if (this.main.storyMode) {
                                this.enemies[j].dodge = 0;
                            }
                            else {
                                this.enemies[j].dodge = 15;
                            }
                            this.enemies[j].skillChance = 0;
                            this.enemies[j].name = "拓拨雷";
                            break;
                        }
                    }
                    this.enemies[j].kind = kind;
                    // Sprite files are picked by kind, enemy_ plus the kind number.
                    this.enemies[j].sprite = new SpriteAnim("/spx/enemy_" + kind + ".sprite", "/spx/enemy_" + kind + ".png");
                    // One spark sprite is loaded once and each enemy gets its own copy.
                    if (this.xiaoguoAnim == null) {
                        this.xiaoguoAnim = new SpriteAnim("/spx/xiaoguo.sprite", "/spx/xiaoguo.png");
                    }
                    this.enemies[j].effect = new SpriteAnim(this.xiaoguoAnim);
                    // Acts on enemyTarget, which resetBattle set to 0, so enemy 0 receives action
                    // 0 on each pass.
                    this.enemies[this.enemyTarget].setAction(0);
                }
                return;
            }
            case 90: {
                // Places sprites once step 84 has built them and fixed enemyCount.
                this.initPositions();
                break;
            }
        }
    }
    
    /**
     * Drops the three panel images; loadPanelImages reloads them on the next panel draw.
     */
    private void releasePanelImages() {
        if (this.panelImages != null) {
            this.panelImages[0] = null;
            this.panelImages[1] = null;
            this.panelImages[2] = null;
            this.panelImages = null;
        }
    }
    
    /**
     * Drops the card images; loadYao reloads all 33 the next time the card list is drawn.
     */
    private void releaseYao() {
        if (this.yaoImages != null) {
            for (int i = 0; i < this.yaoImages.length; ++i) {
                if (this.yaoImages[i] != null) {
                    this.yaoImages[i] = null;
                }
            }
            this.yaoImages = null;
        }
    }
    
    /**
     * Loads all 33 card images once per opening of the card list.
     */
    private void loadYao() {
        try {
            if (this.yaoImages == null) {
                this.yaoImages = new Image[33];
                for (int i = 0; i < this.yaoImages.length; ++i) {
                    this.yaoImages[i] = Image.createImage("/yao/" + i + ".png");
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Also drops the panel images, so leaving the skill panel frees both sets together.
     */
    private void releaseSkillImages() {
        this.releasePanelImages();
        if (this.skill0Images != null) {
            for (int i = 0; i < this.skill0Images.length; ++i) {
                if (this.skill0Images[i] != null) {
                    this.skill0Images[i] = null;
                }
            }
            this.skill0Images = null;
        }
        if (this.skill1Images != null) {
            for (int j = 0; j < this.skill1Images.length; ++j) {
                if (this.skill1Images[j] != null) {
                    this.skill1Images[j] = null;
                }
            }
            this.skill1Images = null;
        }
        if (this.skill2Images != null) {
            for (int k = 0; k < this.skill2Images.length; ++k) {
                if (this.skill2Images[k] != null) {
                    this.skill2Images[k] = null;
                }
            }
            this.skill2Images = null;
        }
        if (this.skill0Icons != null) {
            for (int l = 0; l < this.skill0Icons.length; ++l) {
                if (this.skill0Icons[l] != null) {
                    this.skill0Icons[l] = null;
                }
            }
            this.skill0Icons = null;
        }
        if (this.skill1Icons != null) {
            for (int n = 0; n < this.skill1Icons.length; ++n) {
                if (this.skill1Icons[n] != null) {
                    this.skill1Icons[n] = null;
                }
            }
            this.skill1Icons = null;
        }
        if (this.skill2Icons != null) {
            for (int i = 0; i < this.skill2Icons.length; ++i) {
                if (this.skill2Icons[i] != null) {
                    this.skill2Icons[i] = null;
                }
            }
            this.skill2Icons = null;
        }
    }
    
    /**
     * Loads 12 labels and 8 icons for one hero index only; each set loads once until
     * releaseSkillImages drops it.
     */
    private void loadSkillImages(final int heroIndex) {
        try {
            if (heroIndex == 0) {
                if (this.skill0Images == null) {
                    this.skill0Images = new Image[12];
                    for (int i = 0; i < this.skill0Images.length; ++i) {
                        this.skill0Images[i] = Image.createImage("/jineng/0_" + i + ".png");
                    }
                }
                if (this.skill0Icons == null) {
                    this.skill0Icons = new Image[8];
                    for (int j = 0; j < this.skill0Icons.length; ++j) {
                        this.skill0Icons[j] = Image.createImage("/jineng/icon0_" + j + ".png");
                    }
                }
            }
            if (heroIndex == 1) {
                if (this.skill1Images == null) {
                    this.skill1Images = new Image[12];
                    for (int i = 0; i < this.skill1Images.length; ++i) {
                        this.skill1Images[i] = Image.createImage("/jineng/1_" + i + ".png");
                    }
                }
                if (this.skill1Icons == null) {
                    this.skill1Icons = new Image[8];
                    for (int j = 0; j < this.skill1Icons.length; ++j) {
                        this.skill1Icons[j] = Image.createImage("/jineng/icon1_" + j + ".png");
                    }
                }
            }
            if (heroIndex == 2) {
                if (this.skill2Images == null) {
                    this.skill2Images = new Image[12];
                    for (int k = 0; k < this.skill2Images.length; ++k) {
                        this.skill2Images[k] = Image.createImage("/jineng/2_" + k + ".png");
                    }
                }
                if (this.skill2Icons == null) {
                    this.skill2Icons = new Image[8];
                    for (int l = 0; l < this.skill2Icons.length; ++l) {
                        this.skill2Icons[l] = Image.createImage("/jineng/icon2_" + l + ".png");
                    }
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Loaded only while null, so each panel opening after a release reloads all three.
     */
    private void loadPanelImages() {
        try {
            if (this.panelImages == null) {
                this.panelImages = new Image[3];
                this.panelImages[0] = Image.createImage("/gameMenu/4_2.png");
                this.panelImages[1] = Image.createImage("/gameMenu/4_3.png");
                this.panelImages[2] = Image.createImage("/gameMenu/4_0.png");
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Group 0 background and arrow, 1 number strips and miss mark, 2 crit flash sprite, 3 enemy HP
     * bar; each item loads only while null, so repeated steps reuse what is there.
     */
    private void loadBattleImages(final int group) {
        try {
            if (group == 0) {
                if (this.background == null) {
                    this.background = Image.createImage("/map/act/actbg_0.png");
                }
                if (this.arrowImage == null) {
                    this.arrowImage = Image.createImage("/map/act/jiantou.png");
                }
            }
            if (group == 1) {
                if (this.numberImages == null) {
                    this.numberImages = new Image[2];
                    this.numberImages[0] = Image.createImage("/map/act/num_0.png");
                    this.numberImages[1] = Image.createImage("/map/act/num_1.png");
                }
                if (this.missImage == null) {
                    this.missImage = Image.createImage("/map/act/miss.png");
                }
            }
            if (group == 2 && this.flashAnim == null) {
                this.flashAnim = new SpriteAnim("/spx/baoji.sprite", "/spx/baoji.png");
            }
            if (group == 3 && this.hpBarImages == null) {
                this.hpBarImages = new Image[2];
                this.hpBarImages[0] = Image.createImage("/map/act/xuetiao_0.png");
                this.hpBarImages[1] = Image.createImage("/map/act/xuetiao_1.png");
            }
        }
        catch (Exception ex) {
            System.out.println("加载战斗场景图");
            ex.printStackTrace();
        }
    }
    
    /**
     * Group 0 skill-panel portraits, list arrows and panel tabs; 1 reward labels and the turn
     * ring; 2 charge aura, HUD frames, command icons and status icons; 3 slash, faces and level
     * mark.
     */
    private void loadActImages(final int group) {
        try {
            if (group == 0) {
                if (this.heroPortraits == null) {
                    this.heroPortraits = new Image[3];
                    this.heroPortraits[0] = Image.createImage("/juese/0.png");
                    this.heroPortraits[1] = Image.createImage("/juese/1.png");
                    this.heroPortraits[2] = Image.createImage("/juese/2.png");
                }
                if (this.menuIcons == null) {
                    this.menuIcons = new Image[4];
                    this.menuIcons[0] = Image.createImage("/gameMenu/4_4.png");
                    this.menuIcons[1] = Image.createImage("/gameMenu/4_5.png");
                    this.menuIcons[2] = Image.createImage("/gameMenu/4_6.png");
                    this.menuIcons[3] = Image.createImage("/gameMenu/4_7.png");
                }
                if (this.menuImages == null) {
                    this.menuImages = new Image[6];
                    for (int i = 0; i < this.menuImages.length; ++i) {
                        this.menuImages[i] = Image.createImage("/map/act/menu_" + i + ".png");
                    }
                }
            }
            if (group == 1) {
                if (this.fontImages == null) {
                    this.fontImages = new Image[3];
                    this.fontImages[0] = Image.createImage("/map/act/font_0.png");
                    this.fontImages[1] = Image.createImage("/map/act/font_1.png");
                    this.fontImages[2] = Image.createImage("/map/act/font_2.png");
                }
                if (this.huanAnim == null) {
                    this.huanAnim = new SpriteAnim("/spx/huan.sprite", "/spx/huan.png");
                }
            }
            if (group == 2) {
                if (this.juqiAnim == null) {
                    this.juqiAnim = new SpriteAnim("/spx/juqi.sprite", "/spx/juqi.png");
                }
                if (this.actImages == null) {
                    this.actImages = new Image[13];
                    for (int j = 0; j < this.actImages.length; ++j) {
                        this.actImages[j] = Image.createImage("/map/act/act_" + j + ".png");
                    }
                }
                if (this.iconImages == null) {
                    this.iconImages = new Image[10];
                    for (int k = 0; k < this.iconImages.length; ++k) {
                        this.iconImages[k] = Image.createImage("/map/act/icon_" + k + ".png");
                    }
                }
                if (this.rttImages == null) {
                    this.rttImages = new Image[3];
                    for (int l = 0; l < this.rttImages.length; ++l) {
                        this.rttImages[l] = Image.createImage("/map/act/rtt" + l + ".png");
                    }
                }
            }
            if (group == 3) {
                if (this.slashImage == null) {
                    this.slashImage = Image.createImage("/map/act/xiegang.png");
                }
                if (this.heroFaces == null) {
                    this.heroFaces = new Image[3];
                    this.heroFaces[0] = Image.createImage("/juese/0.png");
                    this.heroFaces[1] = Image.createImage("/juese/1.png");
                    this.heroFaces[2] = Image.createImage("/juese/2.png");
                }
                if (this.lvImage == null) {
                    this.lvImage = Image.createImage("/num/lv.png");
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Frees what the loading steps and panels created, including the hero sprites in data and the
     * enemy array, so the next step 84 starts from null.
     */
    @Override
    public final void releaseAll() {
        this.enemies = null;
        for (int i = 0; i < this.main.data.heroSprites.length; ++i) {
            if (this.main.data.heroSprites[i] != null) {
                this.main.data.heroSprites[i].release();
                this.main.data.heroSprites[i] = null;
            }
        }
        if (this.huanAnim != null) {
            this.huanAnim.release();
            this.huanAnim = null;
        }
        if (this.juqiAnim != null) {
            this.juqiAnim.release();
            this.juqiAnim = null;
        }
        if (this.slashImage != null) {
            this.slashImage = null;
        }
        if (this.heroFaces != null) {
            this.heroFaces[0] = null;
            this.heroFaces[1] = null;
            this.heroFaces[2] = null;
            this.heroFaces = null;
        }
        if (this.background != null) {
            this.background = null;
        }
        if (this.arrowImage != null) {
            this.arrowImage = null;
        }
        if (this.numberImages != null) {
            this.numberImages[0] = null;
            this.numberImages[1] = null;
            this.numberImages = null;
        }
        if (this.missImage != null) {
            this.missImage = null;
        }
        if (this.flashAnim != null) {
            this.flashAnim = null;
        }
        if (this.heroPortraits != null) {
            this.heroPortraits[0] = null;
            this.heroPortraits[1] = null;
            this.heroPortraits[2] = null;
        }
        if (this.menuIcons != null) {
            this.menuIcons[0] = null;
            this.menuIcons[1] = null;
            this.menuIcons[2] = null;
            this.menuIcons[3] = null;
            this.menuIcons = null;
        }
        if (this.menuImages != null) {
            for (int j = 0; j < this.menuImages.length; ++j) {
                if (this.menuImages[j] != null) {
                    this.menuImages[j] = null;
                }
            }
            this.menuImages = null;
        }
        this.releaseYao();
        if (this.fontImages != null) {
            this.fontImages[0] = null;
            this.fontImages[1] = null;
            this.fontImages[2] = null;
            this.fontImages = null;
        }
        if (this.actImages != null) {
            for (int k = 0; k < this.actImages.length; ++k) {
                if (this.actImages[k] != null) {
                    this.actImages[k] = null;
                }
            }
            this.actImages = null;
        }
        if (this.iconImages != null) {
            for (int l = 0; l < this.iconImages.length; ++l) {
                if (this.iconImages[l] != null) {
                    this.iconImages[l] = null;
                }
            }
            this.iconImages = null;
        }
        this.releaseSkillImages();
        if (this.lvImage != null) {
            this.lvImage = null;
        }
        if (this.hpBarImages != null) {
            this.hpBarImages[0] = null;
            this.hpBarImages[1] = null;
            this.hpBarImages = null;
        }
        if (this.xiaoguoAnim != null) {
            this.xiaoguoAnim.release();
            this.xiaoguoAnim = null;
        }
        System.gc();
    }
    
    /**
     * Drops extraEffects as well, so the skill 3 copies are rebuilt on the next cast.
     */
    private void releaseEffects() {
        if (this.effects != null) {
            for (int i = 0; i < this.effects.length; ++i) {
                this.effects[i].release();
                this.effects[i] = null;
            }
            this.effects = null;
        }
        if (this.extraEffects != null) {
            for (int j = 0; j < this.extraEffects.length; ++j) {
                this.extraEffects[j].release();
                this.extraEffects[j] = null;
            }
            this.extraEffects = null;
        }
    }
    
}
