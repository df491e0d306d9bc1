/*
 * Runs a full-screen MIDP rhythm game on one Canvas, where the screenState integer decides what
 * paint draws and how keyPressed reacts. The constructor starts a thread that calls repaint every
 * 50 ms. Each paint also acts as the game tick: it runs the splash and chart animation, moves and
 * judges falling notes, spawns new ones and ends songs. keyPressed and the pointer handlers only
 * record keys, held flags and state changes. setScreen lazily loads a screen's images before
 * switching to it, and the key handlers null them again on the way out. Music goes through static
 * SoundPlayer calls.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Serves as both the drawing surface and, through Runnable, the body of its own repaint thread, so
 * the key callbacks, the thread and paint all work on the instance fields below.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Small plain system font used for every text screen; assigned in the static initializer
     * before any instance exists.
     */
    private static Font smallFont;
    /**
     * Graphics handed to the latest paint call, kept static because drawNumber takes no Graphics
     * argument and draws into this one.
     */
    private static Graphics screenGraphics;
    /**
     * Set by a left-soft press on screen 12 and consumed by run on the repaint thread, which
     * clears it before issuing the platform request, so one press gives one request.
     */
    private boolean requestWebPage = false;
    /**
     * Set when sound is switched on from the sound screen, which starts track 8; closing the
     * in-game panel then calls playTrack(songIndex) instead of resumeMusic and clears the flag.
     */
    private boolean restartSong;
    /**
     * Current screen: 0 init, 1 main menu, 3 help, 4 sound, 5 about, 6 exit confirm, 7 gameplay, 8
     * song choice, 9 stage choice, 10 result, 11 splash, 12 web confirm, 14 return-to-menu
     * confirm, 999 paused. It is mostly changed through setScreen so that the screen's images are
     * loaded first.
     */
    private int screenState;
    /**
     * Once true, run leaves its loop and destroys the MIDlet; the exit confirmation screen sets
     * it.
     */
    private boolean stopped;
    private Thread thread;
    private static Image backIcon;
    private static Image confirmIcon;
    /**
     * Whether music plays; when false, a game ends on a wall-clock timer instead of on the
     * player's state.
     */
    private boolean soundOn;
    /**
     * Time in milliseconds when a stage was confirmed; the silent-mode end check measures whole
     * seconds from it.
     */
    private long lastTime;
    /**
     * Main menu selection, 0 to 5, wrapping at both ends; it also indexes menuItems for the single
     * entry picture drawn.
     */
    private int menuIndex;
    private Image menuBg;
    private Image[] menuItems;
    /**
     * Row highlighted in the in-game panel, 0 to 3 with wrap: row 0 resumes, 1 opens sound, 2
     * help, 3 the return-to-menu confirmation.
     */
    private int selectedRow;
    private Image panelBg;
    private Image[] panelItems;
    private Image panelCursor;
    /**
     * Image paths for the four panel rows, loaded into panelItems by the same index when the panel
     * opens.
     */
    private String[] panelImagePaths;
    /**
     * Stage 0 to 2 picked on the stage screen; it indexes laneX and noteOffsets and is part of
     * every gameplay image file name, so a change of stage needs those images reloaded.
     */
    int level;
    /**
     * Fixed pool of 30 falling notes; a slot is reused once it is null or its note is no longer
     * visible.
     */
    private Sprite[] notes;
    private Random random;
    private Image mapImage;
    private Image heroImage;
    private Image heroImage1;
    Image numImage;
    private Image noteImage0;
    private Image noteImage1;
    private Image buttonImage0;
    private Image buttonImage1;
    /**
     * True while the in-game panel covers gameplay; notes are then neither moved nor judged, and
     * the help, sound, about and confirmation screens return to 7 instead of 1 when it is set.
     */
    private boolean menuOpen;
    /**
     * Held flags swap each arrow button to its pressed image; keyPressed sets them one key at a
     * time, and any key or pointer release clears all four together.
     */
    private boolean upHeld;
    private boolean downHeld;
    private boolean leftHeld;
    private boolean rightHeld;
    /**
     * Counts gameplay frames; a note spawns on each frame where it is a multiple of 30, about
     * every 1.5 s at the 50 ms repaint rate.
     */
    private int tickCount;
    /**
     * Cycles 0 to 20, one step per gameplay frame; on stage 0 the hero picture switches between
     * its two images at the 10 mark.
     */
    private int blinkTimer;
    /**
     * Pool slot of the most recently spawned note; the end-of-song checks wait until that slot is
     * empty or invisible so the last note can still be played.
     */
    private static int currentNote;
    /**
     * Spawn x of each of the four lanes, one row per stage; stage 2 uses slightly different
     * spacing.
     */
    private int[][] laneX;
    /**
     * Hit windows are tested on y plus noteOffsets[level], and both ends of each window are
     * excluded: good 5 to 35, great 35 to 60, bad 60 to 85.
     */
    private int goodBottom;
    private int goodTop;
    private int greatBottom;
    private int greatTop;
    private int badBottom;
    private int badTop;
    /**
     * Per-stage amount added to a note's y before the window tests: 40 for stage 0, 20 for stage
     * 1, 16 for stage 2.
     */
    private int[] noteOffsets;
    private Image xgBg;
    private Image xgArrow;
    /**
     * Song 0 to 7 chosen on screen 8; it picks the preview images and the track played during the
     * game, while the menus use track 8 and the splash track 9.
     */
    private int songIndex;
    private Image quImage;
    private Image quScImage;
    /**
     * Stage cursor 0 to 2 on screen 9; copied into level on confirm.
     */
    private int mapCursor;
    private Image[] mapThumbs;
    private Image mapBg;
    private Image mapArrow;
    private Image xingImage;
    private Image ziImage;
    private Image fsNumImage;
    private Image ljNumImage;
    private Image resultBg;
    /**
     * Sum of hit points: 30 per good, 18 per great, 8 per bad.
     */
    private int score;
    /**
     * Hits since the last miss; any miss sets it back to 0, and the result screen shows the value
     * it has when the song ends.
     */
    private int combo;
    /**
     * Notes that rose past the top unhit; it sets the rating when the song ends.
     */
    private int missCount;
    /**
     * Result grade 0 to 2; the result screen draws rating + 1 stars.
     */
    private int rating;
    /**
     * Pixels subtracted from each star's x, pulling the row of stars closer together.
     */
    private int[] ratingOffsets;
    private Image soundPanelBg;
    private Image soundIcon;
    private Image soundScreenBg;
    private String[] helpText;
    /**
     * Page index shared by the help and about screens, reset to 0 whenever either one closes.
     */
    private int helpPage;
    private Image exitImage;
    private String[] aboutText;
    /**
     * Last key code received, or 999 when none is held; paint reads it every frame to judge notes
     * and to leave the pause screen.
     */
    private int pressedKey;
    /**
     * Screen to return to when the pause screen 999 is left.
     */
    private int savedState;
    /**
     * True when sound was accepted on the splash; the splash then waits for the intro track to
     * finish before showing the menu.
     */
    private boolean autoStart;
    /**
     * While true, the splash advances chartIndex by one row per frame.
     */
    private boolean scrolling;
    /**
     * On larger screens the game logo shows alone for about 20 frames before the sound question.
     */
    private boolean showLogo;
    /**
     * True until a soft key answers the sound question on the splash.
     */
    private boolean showSoundAsk;
    /**
     * Frame counter for the splash steps; on larger screens it is reset between phases.
     */
    private int frameCounter;
    private Image gameLogo;
    private Image soundAskImage;
    private Image bgImage;
    private Image[] logoImages;
    /**
     * Real canvas size, read in state 0; much of the other drawing uses fixed 240 by 320
     * coordinates instead.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * X centres of the three splash chart columns; state 0 recomputes them from the width, e.g.
     * 240 gives 48, 120 and 190.
     */
    private int[] columnX;
    /**
     * Vertical offsets used in chart rows; drawChart adds them to trackY + 83.
     */
    private int[] beatOffsets;
    /**
     * Codes for code-5 chart cells: 18 picks the gold image, 15 logo image 5, -2 the miss image,
     * and 0 draws nothing.
     */
    private int[] xOffsets;
    /**
     * Base y of the splash chart; state 0 sets it to half the height minus 80, which is 80 on a
     * 320-high screen.
     */
    private int trackY;
    /**
     * Stored as the seventh entry of most chart rows; the static block sets it to 40 before the
     * constructor reads it.
     */
    private static int noteDuration;
    /**
     * Splash animation with one row per frame. Each row starts with three (image code, offset)
     * pairs for the three columns, and -1 marks an empty column.
     */
    private int[][] chart;
    /**
     * Current chart row; static, and reset to 0 each time the splash hands over to the menu.
     */
    private static int chartIndex;
    private Image goldImage;
    private Image missImage;
    /**
     * True for 128-wide screens, which get a shorter logo sequence with no sound question and no
     * chart.
     */
    private boolean smallScreen;

    /**
     * Fills the fixed tables, builds the 34-row splash chart, switches to full screen and enters
     * state 0. It starts the repaint thread last, after every field that paint reads is set; the
     * first paint then does the size-dependent setup.
     */
    public GameCanvas() {
        this.soundOn = true;
        this.menuItems = new Image[6];
        this.panelItems = new Image[4];
        this.panelImagePaths = new String[]{"/xz11.png", "/xz2.png", "/xz3.png", "/xz_5.png"};
        this.notes = new Sprite[30];
        this.random = new Random();
        this.laneX = new int[][]{{14, 65, 120, 175}, {14, 65, 120, 175}, {20, 80, 130, 180}};
        this.goodBottom = 35;
        this.goodTop = 5;
        this.greatBottom = 60;
        this.greatTop = 35;
        this.badBottom = 85;
        this.badTop = 60;
        this.noteOffsets = new int[]{40, 20, 16};
        this.mapThumbs = new Image[3];
        // Starts at the top grade; resetGame sets it to 0 and the end of each song recomputes it.
        this.rating = 2;
        this.ratingOffsets = new int[]{0, 2, 5};
        this.helpText = new String[]{"帮助", "本款游戏为我公", "司精心打造的巅", "峰之作，操作感", "舒适，所有歌曲", "来源于音乐公司", "正版授权，音质", "一流。", "游戏中2/4/6/8", "(触屏机型无此按", "键)或上下左右键", "分别控制四个箭", "头，在最适当的", "时机点击会获得", "更高的评价。", "左软键：确定，", "右软件：返回，", "选歌界面4/6键", "(触屏机型无此按", "键)或左右键切", "换不同的音乐。"};
        this.helpPage = 0;
        // 31 lines paged 8 or 5 at a time; the page limits in paintAbout and keyPressed depend on
        // this length.
        this.aboutText = new String[]{"关于", "示例市晨光互动", "软件开发工作室", "为乐动魔声-节奏", "音符游戏的软件", "著作权人。示例", "市晨光互动软件", "开发工作室授权", "样本市蓝鲸数码", "传媒网络服务部", "在中国大陆从事", "本游戏的商业运", "营。样本市蓝鲸", "数码传媒网络服", "务部授权虚构电", "讯网络运营商示", "例省分部在中国", "大陆从事本游戏", "的商业运营。样", "本市蓝鲸数码传", "媒网络服务部同", "时负责处理本游", "戏运营的相关客", "户服务及技术支", "持。", "样本市蓝鲸数码", "传媒网络服务部", "客服电话：", "0000-00000000", "邮箱：supp", "ort@studio.example"};
        this.scrolling = true;
        this.showLogo = true;
        this.showSoundAsk = true;
        this.bgImage = null;
        this.columnX = new int[]{48, 120, 190};
        this.beatOffsets = new int[]{16, 14, 5, 1, -3, -2, 2};
        this.xOffsets = new int[]{18, 15, -2, 0};
        this.trackY = 72;
        // Each row holds left, middle and right (code, offset) pairs, then noteDuration or a fixed
        // number. Codes 0 to 4 name logo images, 5 marks a special cell chosen by its offset, and
        // -1 an empty column.
        int[][] chartRows = new int[34][];
        // Row 0 draws logo images 2, 0 and 1 across the three columns at offset 2, that is at
        // trackY + 85.
        chartRows[0] = new int[]{2, this.beatOffsets[6], 0, this.beatOffsets[6], 1, this.beatOffsets[6], 500};
        // Rows 1 to 3 repeat row 0 with offsets 5, 14 and 16, moving the three images down by 3,
        // then 9, then 2 pixels.
        chartRows[1] = new int[]{2, this.beatOffsets[2], 0, this.beatOffsets[2], 1, this.beatOffsets[2], GameCanvas.noteDuration};
        chartRows[2] = new int[]{2, this.beatOffsets[1], 0, this.beatOffsets[1], 1, this.beatOffsets[1], GameCanvas.noteDuration};
        chartRows[3] = new int[]{2, this.beatOffsets[0], 0, this.beatOffsets[0], 1, this.beatOffsets[0], GameCanvas.noteDuration, 2};
        // Row 4 is blank. Through row 11 the middle column is a code-5 cell stepping through
        // xOffsets 18, 15, -2, 0, that is gold, logo 5, miss, then nothing; a code-5 cell joins on
        // the right at row 10.
        chartRows[4] = new int[]{-1, this.xOffsets[0], -1, this.xOffsets[0], -1, this.xOffsets[0], GameCanvas.noteDuration};
        chartRows[5] = new int[]{-1, this.xOffsets[0], 5, this.xOffsets[0], -1, this.xOffsets[0], GameCanvas.noteDuration};
        chartRows[6] = new int[]{-1, this.xOffsets[0], 5, this.xOffsets[1], -1, this.xOffsets[0], GameCanvas.noteDuration};
        chartRows[7] = new int[]{-1, this.xOffsets[0], 5, this.xOffsets[2], -1, this.xOffsets[0], GameCanvas.noteDuration};
        chartRows[8] = new int[]{-1, this.xOffsets[0], 5, this.xOffsets[3], -1, this.xOffsets[0], GameCanvas.noteDuration};
        chartRows[9] = new int[]{-1, this.xOffsets[0], 5, this.xOffsets[0], -1, this.xOffsets[0], GameCanvas.noteDuration};
        chartRows[10] = new int[]{-1, this.xOffsets[0], 5, this.xOffsets[1], 5, this.xOffsets[0], GameCanvas.noteDuration, 1};
        chartRows[11] = new int[]{-1, this.xOffsets[0], 5, this.xOffsets[2], 5, this.xOffsets[1], GameCanvas.noteDuration};
        // Rows 12 to 17 make all three columns code-5 cells with staggered xOffsets indices, so
        // the gold, logo-5 and miss images pass across the columns.
        chartRows[12] = new int[]{5, this.xOffsets[0], 5, this.xOffsets[3], 5, this.xOffsets[2], GameCanvas.noteDuration};
        chartRows[13] = new int[]{5, this.xOffsets[1], 5, this.xOffsets[0], 5, this.xOffsets[3], GameCanvas.noteDuration};
        chartRows[14] = new int[]{5, this.xOffsets[2], 5, this.xOffsets[1], 5, this.xOffsets[0], GameCanvas.noteDuration};
        chartRows[15] = new int[]{5, this.xOffsets[3], 5, this.xOffsets[2], 5, this.xOffsets[1], GameCanvas.noteDuration};
        chartRows[16] = new int[]{5, this.xOffsets[0], 5, this.xOffsets[3], 5, this.xOffsets[2], GameCanvas.noteDuration};
        chartRows[17] = new int[]{5, this.xOffsets[1], 5, this.xOffsets[0], 5, this.xOffsets[3], GameCanvas.noteDuration};
        // Rows 18 to 23 bring code 2 back in the middle with beatOffsets 16, 14, 5, 1, -3, -2,
        // moving it up and settling near offset -2.
        chartRows[18] = new int[]{5, this.xOffsets[2], 2, this.beatOffsets[0], 5, this.xOffsets[0], GameCanvas.noteDuration};
        chartRows[19] = new int[]{5, this.xOffsets[3], 2, this.beatOffsets[1], 5, this.xOffsets[1], GameCanvas.noteDuration};
        chartRows[20] = new int[]{5, this.xOffsets[0], 2, this.beatOffsets[2], 5, this.xOffsets[2], GameCanvas.noteDuration};
        chartRows[21] = new int[]{5, this.xOffsets[1], 2, this.beatOffsets[3], 5, this.xOffsets[3], GameCanvas.noteDuration};
        chartRows[22] = new int[]{5, this.xOffsets[2], 2, this.beatOffsets[4], 5, this.xOffsets[0], GameCanvas.noteDuration};
        chartRows[23] = new int[]{5, this.xOffsets[3], 2, this.beatOffsets[5], 5, this.xOffsets[1], GameCanvas.noteDuration};
        // Rows 24 to 29 put code 3, which drawChart always places at columnX[0], in the left slot
        // stepping through beatOffsets, while the middle code 2 stays at offset 2.
        chartRows[24] = new int[]{3, this.beatOffsets[0], 2, this.beatOffsets[6], 5, this.xOffsets[2], GameCanvas.noteDuration};
        chartRows[25] = new int[]{3, this.beatOffsets[1], 2, this.beatOffsets[6], 5, this.xOffsets[3], GameCanvas.noteDuration};
        chartRows[26] = new int[]{3, this.beatOffsets[2], 2, this.beatOffsets[6], 5, this.xOffsets[0], GameCanvas.noteDuration};
        chartRows[27] = new int[]{3, this.beatOffsets[3], 2, this.beatOffsets[6], 5, this.xOffsets[1], GameCanvas.noteDuration};
        chartRows[28] = new int[]{3, this.beatOffsets[4], 2, this.beatOffsets[6], 5, this.xOffsets[2], GameCanvas.noteDuration};
        chartRows[29] = new int[]{3, this.beatOffsets[5], 2, this.beatOffsets[6], 5, this.xOffsets[3], GameCanvas.noteDuration};
        // Rows 30 to 33 put code 4 in the left slot, drawn at columnX[2], and code 3 in the right
        // slot, drawn at columnX[0], so slot order and drawn position cross over. The last row is
        // the frame the splash holds at the end.
        chartRows[30] = new int[]{4, this.beatOffsets[0], 2, this.beatOffsets[6], 3, this.beatOffsets[6], GameCanvas.noteDuration};
        chartRows[31] = new int[]{4, this.beatOffsets[1], 2, this.beatOffsets[6], 3, this.beatOffsets[6], GameCanvas.noteDuration};
        chartRows[32] = new int[]{4, this.beatOffsets[2], 2, this.beatOffsets[6], 3, this.beatOffsets[6], GameCanvas.noteDuration};
        chartRows[33] = new int[]{4, this.beatOffsets[6], 2, this.beatOffsets[6], 3, this.beatOffsets[6], 1000};
        this.chart = chartRows;
        this.goldImage = null;
        this.missImage = null;
        // Full-screen mode is set before the first paint so that getWidth and getHeight, read in
        // state 0, cover the whole display.
        this.setFullScreenMode(true);
        // setScreen has no loading case for 0, so this only records the state; paint performs the
        // setup.
        this.setScreen(0);
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Frees the in-game panel images; each is loaded again the next time the panel opens, because
     * every load there is null-checked.
     */
    private void clearPanel() {
        this.panelBg = null;
        this.panelCursor = null;
        for (int i = 0; i < this.panelItems.length; ++i) {
            this.panelItems[i] = null;
        }
    }

    /**
     * Clears everything tied to one game: images whose file names contain the stage number, so the
     * next stage loads its own, plus the score, combo, miss count and rating. The result screen
     * and the return-to-menu confirmation both call it.
     */
    private void resetGame() {
        this.mapImage = null;
        this.heroImage = null;
        this.heroImage1 = null;
        this.numImage = null;
        this.buttonImage0 = null;
        this.buttonImage1 = null;
        this.noteImage0 = null;
        this.noteImage1 = null;
        this.missCount = 0;
        this.score = 0;
        this.combo = 0;
        this.rating = 0;
        // Drops the static player reference held by SoundPlayer.
        SoundPlayer.player = null;
    }

    /**
     * Starts one falling note of the given kind in a lane at y 360, moving by (dx, dy) each frame;
     * gameplay passes (0, -3), so a note rises 3 px per frame.
     */
    private void spawnNote(final int dx, final int dy, final int kind, final int lane) {
        // Each kind's image is loaded once per game from a stage-specific file; resetGame clears
        // both so that a new stage reloads them.
        switch (kind) {
            case 0: {
                if (this.noteImage0 == null) {
                    this.noteImage0 = loadImage("/yf0_" + this.level + ".png");
                    break;
                }
                break;
            }
            case 1: {
                if (this.noteImage1 == null) {
                    this.noteImage1 = loadImage("/yf1_" + this.level + ".png");
                    break;
                }
                break;
            }
        }
        // Takes the first slot that is empty or whose note has been hit or missed. When all 30
        // hold visible notes the spawn is dropped and currentNote keeps its old value. A reused
        // slot loses any judgement popup it was still showing.
        for (int i = 0; i < this.notes.length; ++i) {
            if (this.notes[i] == null || !this.notes[i].visible) {
                this.notes[i] = new Sprite((kind == 0) ? this.noteImage0 : this.noteImage1, this.laneX[this.level][lane], 360, dx, dy, kind, lane);
                GameCanvas.currentNote = i;
                return;
            }
        }
    }

    /**
     * Frees the song-choice images after leaving screen 8.
     */
    private void clearXgImages() {
        this.xgBg = null;
        this.xgArrow = null;
        this.quImage = null;
        this.quScImage = null;
    }

    /**
     * Frees the stage-choice images and puts the cursor back on the first stage for the next
     * visit.
     */
    private void clearMapImages() {
        for (int i = 0; i < this.mapThumbs.length; ++i) {
            this.mapThumbs[i] = null;
        }
        this.mapBg = null;
        this.mapArrow = null;
        this.mapCursor = 0;
    }

    /**
     * Loads the stage-choice background, the three stage pictures and the arrow, each only if
     * still null; setScreen(9) calls it.
     */
    private void loadMapImages() {
        if (this.mapBg == null) {
            this.mapBg = loadImage("/map_xz_bg.png");
        }
        for (int i = 0; i < this.mapThumbs.length; ++i) {
            if (this.mapThumbs[i] == null) {
                this.mapThumbs[i] = loadImage("/map_xz_" + i + ".png");
            }
        }
        if (this.mapArrow == null) {
            this.mapArrow = loadImage("/xg_arrow.png");
        }
    }

    /**
     * Draws the stage list as three centred pictures 60 px apart starting at y 70, with arrows
     * beside the row under mapCursor.
     */
    private void paintMapSelect(final Graphics graphics) {
        graphics.drawImage(this.mapBg, 0, 0, 0);
        for (int i = 0; i < this.mapThumbs.length; ++i) {
            // Shift binds more loosely than minus, so 240 - w >> 1 is (240 - w) / 2, which centres
            // the picture on the 240-wide layout; e.g. a 200 px picture lands at x 20.
            graphics.drawImage(this.mapThumbs[i], 240 - this.mapThumbs[i].getWidth() >> 1, 70 + i * 60, 0);
        }
        // The arrow is drawn as is 10 px from the right edge; the next call draws the same image
        // mirrored (transform 2) 10 px from the left.
        graphics.drawImage(this.mapArrow, 240 - this.mapArrow.getWidth() - 10, 72 + this.mapCursor * 60, 0);
        drawRegion(this.mapArrow, graphics, 2, 10, 72 + this.mapCursor * 60);
        drawLeftIcon(graphics);
        drawRightIcon(graphics);
    }

    /**
     * Result screen: background, a centred caption, score and combo as digit strips right-aligned
     * at x 190, and rating + 1 stars.
     */
    private void paintResult(final Graphics graphics) {
        graphics.drawImage(this.resultBg, 0, 0, 0);
        graphics.drawImage(this.ziImage, 240 - this.ziImage.getWidth() >> 1, 320 - this.ziImage.getHeight() >> 1, 0);
        // Each digit strip holds ten equal frames, so one digit is width / 10 wide.
        drawNumber(this.fsNumImage, this.score, 190, 119, this.fsNumImage.getWidth() / 10, this.fsNumImage.getHeight(), 1);
        drawNumber(this.ljNumImage, this.combo, 190, 156, this.ljNumImage.getWidth() / 10, this.ljNumImage.getHeight(), 1);
        // i runs from 0 to rating, so rating 2 gives three stars. Star i sits at 121 + i *
        // starWidth - ratingOffsets[i]; with a 30 px star the third lands at 121 + 60 - 5 = 176.
        for (int i = 0; i <= this.rating; ++i) {
            graphics.drawImage(this.xingImage, 121 + i * this.xingImage.getWidth() - this.ratingOffsets[i], 192, 0);
        }
        drawLeftIcon(graphics);
    }

    private void paintHelp(final Graphics graphics) {
        graphics.setColor(208, 159, 110);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setFont(GameCanvas.smallFont);
        graphics.setColor(0);
        // Screens 128 px wide or less get five lines per page over pages 0 to 4; this limit must
        // match the wrap in keyPressed.
        if (this.getWidth() <= 128) {
            switch (this.helpPage) {
                case 0: {
                    for (int i = 0; i < 5; ++i) {
                        graphics.drawString(this.helpText[i], 120, 5 + i * 20, 17);
                    }
                    break;
                }
                case 1: {
                    for (int j = 5; j < 10; ++j) {
                        graphics.drawString(this.helpText[j], 120, 5 + (j - 5) * 20, 17);
                    }
                    break;
                }
                case 2: {
                    for (int k = 10; k < 15; ++k) {
                        graphics.drawString(this.helpText[k], 120, 5 + (k - 10) * 20, 17);
                    }
                    break;
                }
                case 3: {
                    for (int l = 15; l < 20; ++l) {
                        graphics.drawString(this.helpText[l], 120, 5 + (l - 15) * 20, 17);
                    }
                    break;
                }
                case 4: {
                    for (int n = 20; n < this.helpText.length; ++n) {
                        graphics.drawString(this.helpText[n], 120, 5 + (n - 20) * 20, 17);
                    }
                    break;
                }
            }
            // The left label changes on the last page, where the next left-soft press wraps
            // helpPage back to 0.
            if (this.helpPage != 4) {
                graphics.drawString("下一页", 5, 315, 36);
            }
            else {
                graphics.drawString("上一页", 5, 315, 36);
            }
        }
        else {
            // Wider screens get eight lines per page over pages 0 to 2, with page 2 running to the
            // last entry.
            switch (this.helpPage) {
                case 0: {
                    for (int n2 = 0; n2 < 8; ++n2) {
                        graphics.drawString(this.helpText[n2], 120, 5 + n2 * 20, 17);
                    }
                    break;
                }
                case 1: {
                    for (int n3 = 8; n3 < 16; ++n3) {
                        graphics.drawString(this.helpText[n3], 120, 5 + (n3 - 8) * 20, 17);
                    }
                    break;
                }
                case 2: {
                    for (int n4 = 16; n4 < this.helpText.length; ++n4) {
                        graphics.drawString(this.helpText[n4], 120, 5 + (n4 - 16) * 20, 17);
                    }
                    break;
                }
            }
            if (this.helpPage != 2) {
                graphics.drawString("下一页", 5, 315, 36);
            }
            else {
                graphics.drawString("上一页", 5, 315, 36);
            }
        }
        // Bottom-right label for the right soft key, which closes the help screen.
        graphics.drawString("返回", 235, 315, 40);
    }

    /**
     * Same layout and paging as paintHelp but over aboutText, with seven small pages or four large
     * ones; it uses helpPage as its page counter.
     */
    private void paintAbout(final Graphics graphics) {
        graphics.setColor(208, 159, 110);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setFont(GameCanvas.smallFont);
        graphics.setColor(0);
        if (this.getWidth() <= 128) {
            switch (this.helpPage) {
                case 0: {
                    for (int i = 0; i < 5; ++i) {
                        graphics.drawString(this.aboutText[i], 120, 5 + i * 20, 17);
                    }
                    break;
                }
                case 1: {
                    for (int j = 5; j < 10; ++j) {
                        graphics.drawString(this.aboutText[j], 120, 5 + (j - 5) * 20, 17);
                    }
                    break;
                }
                case 2: {
                    for (int k = 10; k < 15; ++k) {
                        graphics.drawString(this.aboutText[k], 120, 5 + (k - 10) * 20, 17);
                    }
                    break;
                }
                case 3: {
                    for (int l = 15; l < 20; ++l) {
                        graphics.drawString(this.aboutText[l], 120, 5 + (l - 15) * 20, 17);
                    }
                    break;
                }
                case 4: {
                    for (int n = 20; n < 25; ++n) {
                        graphics.drawString(this.aboutText[n], 120, 5 + (n - 20) * 20, 17);
                    }
                    break;
                }
                case 5: {
                    for (int n2 = 25; n2 < 30; ++n2) {
                        graphics.drawString(this.aboutText[n2], 120, 5 + (n2 - 25) * 20, 17);
                    }
                    break;
                }
                case 6: {
                    for (int n3 = 30; n3 < this.aboutText.length; ++n3) {
                        graphics.drawString(this.aboutText[n3], 120, 5 + (n3 - 30) * 20, 17);
                    }
                    break;
                }
            }
            if (this.helpPage != 6) {
                graphics.drawString("下一页", 5, 315, 36);
            }
            else {
                graphics.drawString("上一页", 5, 315, 36);
            }
        }
        else {
            // Four pages of eight lines; page 3 runs from entry 24 to the end.
            switch (this.helpPage) {
                case 0: {
                    for (int n4 = 0; n4 < 8; ++n4) {
                        graphics.drawString(this.aboutText[n4], 120, 5 + n4 * 20, 17);
                    }
                    break;
                }
                case 1: {
                    for (int n5 = 8; n5 < 16; ++n5) {
                        graphics.drawString(this.aboutText[n5], 120, 5 + (n5 - 8) * 20, 17);
                    }
                    break;
                }
                case 2: {
                    for (int n6 = 16; n6 < 24; ++n6) {
                        graphics.drawString(this.aboutText[n6], 120, 5 + (n6 - 16) * 20, 17);
                    }
                    break;
                }
                case 3: {
                    for (int n7 = 24; n7 < this.aboutText.length; ++n7) {
                        graphics.drawString(this.aboutText[n7], 120, 5 + (n7 - 24) * 20, 17);
                    }
                    break;
                }
            }
            if (this.helpPage != 3) {
                graphics.drawString("下一页", 5, 315, 36);
            }
            else {
                graphics.drawString("上一页", 5, 315, 36);
            }
        }
        graphics.drawString("返回", 235, 315, 40);
    }

    /**
     * Called for each repaint from the 50 ms thread. Besides drawing, it advances the splash,
     * gameplay and pause logic, so game speed follows the repaint rate.
     */
    protected final void paint(final Graphics screenGraphics) {
        GameCanvas.screenGraphics = screenGraphics;
        screenGraphics.setFont(GameCanvas.smallFont);
        screenGraphics.setColor(0);
        // Clears the fixed 240 by 320 layout area to black before any screen draws.
        screenGraphics.fillRect(0, 0, 240, 320);
        switch (this.screenState) {
            // Pause screen entered through hideNotify. It is left here, not in keyPressed: when
            // pressedKey holds a left-soft press, the saved screen comes back and music resumes if
            // sound is on.
            case 999: {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
                screenGraphics.setColor(-1);
                screenGraphics.drawString("按左软键继续", 120, 160, 17);
                if (this.pressedKey == -6) {
                    this.screenState = this.savedState;
                    // Clears the press so the restored screen does not see it again on the next
                    // frame.
                    this.pressedKey = 999;
                    if (this.soundOn) {
                        SoundPlayer.resumeMusic();
                        break;
                    }
                    break;
                }
                break;
            }
            // Setup on the first frame: reads the real size, loads splash images, then moves to
            // the splash screen 11. Any load failure is swallowed and leaves that image null.
            case 0: {
                screenWidth = this.getWidth();
                screenHeight = this.getHeight();
                // 128-wide screens load only the logo and logo images 2 and 4, into a six-slot
                // array whose other slots stay null.
                if (GameCanvas.screenWidth == 128) {
                    this.smallScreen = true;
                    try {
                        this.logoImages = new Image[6];
                        this.gameLogo = Image.createImage("/logo/gameLogo.png");
                        this.logoImages[2] = Image.createImage("/logo/logo2.png");
                        this.logoImages[4] = Image.createImage("/logo/logo4.png");
                    }
                    catch (Exception ex) {}
                }
                else {
                    try {
                        this.gameLogo = Image.createImage("/logo/gameLogo.png");
                        // A width of exactly 240 uses the bg and soundAsk images; any other width
                        // uses the z_ variants.
                        if (screenWidth == 240) {
                            this.bgImage = Image.createImage("/logo/bg.png");
                            this.soundAskImage = Image.createImage("/logo/soundAsk.png");
                        }
                        else {
                            this.bgImage = Image.createImage("/logo/z_bg.png");
                            this.soundAskImage = Image.createImage("/logo/z_soundAsk.png");
                        }
                        this.logoImages = new Image[6];
                        for (int i = 0; i < this.logoImages.length; ++i) {
                            this.logoImages[i] = Image.createImage("/logo/logo" + i + ".png");
                        }
                        this.goldImage = Image.createImage("/logo/logo51.png");
                        this.missImage = Image.createImage("/logo/logo52.png");
                    }
                    catch (Exception ex2) {
                        System.out.println("there is a error when init");
                    }
                    // Column spacing is 70 px at width 240 and 53 otherwise; e.g. width 176 gives
                    // columns at 88 - 55 = 33, 88 and 141.
                    final int n = (GameCanvas.screenWidth == 240) ? 70 : 53;
                    this.columnX[0] = GameCanvas.screenWidth / 2 - (n + 2);
                    this.columnX[1] = GameCanvas.screenWidth / 2;
                    this.columnX[2] = GameCanvas.screenWidth / 2 + n;
                    this.trackY = GameCanvas.screenHeight / 2 - 80;
                }
                // setScreen(11) loads nothing, so the splash uses only the images loaded above.
                this.setScreen(11);
                break;
            }
            // Main menu: background plus the one entry picture selected by menuIndex, centred at y
            // 200.
            case 1: {
                System.out.println("menu_point==" + this.menuIndex);
                screenGraphics.drawImage(this.menuBg, 0, 0, 0);
                screenGraphics.drawImage(this.menuItems[this.menuIndex], 240 - this.menuItems[this.menuIndex].getWidth() >> 1, 200, 0);
                break;
            }
            case 2: {
                break;
            }
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            // Screens sharing one dispatch; the inner switch picks the drawing for each.
            case 14: {
                switch (this.screenState) {
                    case 3: {
                        this.paintHelp(screenGraphics);
                        break;
                    }
                    case 4: {
                        screenGraphics.drawImage(this.soundScreenBg, 0, 0, 0);
                        screenGraphics.drawImage(this.soundPanelBg, 240 - this.soundPanelBg.getWidth() >> 1, 320 - this.soundPanelBg.getHeight() >> 1, 0);
                        // The sound icon holds two frames side by side; drawSprite shows the left
                        // half when sound is on and the right half when off, 65 px into the
                        // centred panel.
                        drawSprite(screenGraphics, this.soundIcon, (240 - this.soundPanelBg.getWidth()) / 2 + 65, (320 - this.soundPanelBg.getHeight()) / 2, this.soundIcon.getWidth() / 2, this.soundIcon.getHeight(), this.soundOn ? 0 : (this.soundIcon.getWidth() / 2), 0);
                        drawLeftIcon(screenGraphics);
                        drawRightIcon(screenGraphics);
                        break;
                    }
                    case 5: {
                        drawRightIcon(screenGraphics);
                        this.paintAbout(screenGraphics);
                        break;
                    }
                    // Exit confirmation drawn at the real screen size; keyPressed maps the left
                    // soft key to quitting and the right to going back.
                    case 6: {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        if (this.exitImage != null) {
                            screenGraphics.drawImage(this.exitImage, 0, 0, 0);
                        }
                        screenGraphics.setColor(-1);
                        screenGraphics.setFont(GameCanvas.smallFont);
                        screenGraphics.drawString("是否退出游戏?", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 17);
                        screenGraphics.drawString("是", 5, GameCanvas.screenHeight - 5, 36);
                        screenGraphics.drawString("否", GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5, 40);
                        break;
                    }
                    // Song choice: the song picture raised 30 px above centre, its second picture
                    // centred, and arrows near the bottom, the left one a mirrored copy.
                    case 8: {
                        screenGraphics.drawImage(this.xgBg, 0, 0, 0);
                        screenGraphics.drawImage(this.quImage, 240 - this.quImage.getWidth() >> 1, (320 - this.quImage.getHeight() >> 1) - 30, 0);
                        screenGraphics.drawImage(this.quScImage, 240 - this.quScImage.getWidth() >> 1, 320 - this.quScImage.getHeight() >> 1, 0);
                        screenGraphics.drawImage(this.xgArrow, 60, 320 - this.xgArrow.getHeight() - 60, 0);
                        drawRegion(this.xgArrow, screenGraphics, 2, 240 - this.xgArrow.getWidth() - 50, 320 - this.xgArrow.getHeight() - 60);
                        drawLeftIcon(screenGraphics);
                        drawRightIcon(screenGraphics);
                        break;
                    }
                    case 9: {
                        this.paintMapSelect(screenGraphics);
                        break;
                    }
                    case 10: {
                        this.paintResult(screenGraphics);
                        break;
                    }
                    // Splash sequence; which branch runs depends on smallScreen, set in state 0.
                    case 11: {
                        if (this.smallScreen) {
                            // 128-wide screens step by frame count. Frames 1 to 20 show gameLogo,
                            // 21 to 40 logo 2 and 41 to 70 logo 4 on white. Past 70 the splash
                            // images are freed, the soft-key icons loaded and the menu shown,
                            // about 3.5 s in all.
                            ++this.frameCounter;
                            screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            System.out.println("sound_index= " + this.frameCounter);
                            if (this.frameCounter > 70) {
                                this.gameLogo = null;
                                this.logoImages[4] = null;
                                this.logoImages[2] = null;
                                GameCanvas.backIcon = loadImage("/back.png");
                                GameCanvas.confirmIcon = loadImage("/queren.png");
                                this.setScreen(1);
                                GameCanvas.chartIndex = 0;
                                break;
                            }
                            if (this.frameCounter > 40) {
                                screenGraphics.setColor(16777215);
                                screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                screenGraphics.drawImage(this.logoImages[4], GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 10, 3);
                                break;
                            }
                            if (this.frameCounter > 20) {
                                screenGraphics.setColor(16777215);
                                screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                screenGraphics.drawImage(this.logoImages[2], GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 10, 3);
                                break;
                            }
                            if (this.frameCounter > 0) {
                                screenGraphics.setColor(0);
                                screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                screenGraphics.drawImage(this.gameLogo, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20, 3);
                                break;
                            }
                            break;
                        }
                        else {
                            // Larger screens run three phases: the logo for 20 frames, the sound
                            // question until a soft key answers, then the chart animation followed
                            // by a 20-frame hold.
                            screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            if (this.showLogo) {
                                screenGraphics.setColor(0);
                                screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                screenGraphics.drawImage(this.gameLogo, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20, 3);
                                // frameCounter is zeroed when the logo phase ends so the later
                                // phases count from 0.
                                if (this.showLogo) {
                                    ++this.frameCounter;
                                    if (this.frameCounter > 20) {
                                        this.showLogo = false;
                                        this.frameCounter = 0;
                                    }
                                    break;
                                }
                                break;
                            }
                            else {
                                // The logo stays behind the sound question, whose image is
                                // anchored bottom-left (36) at the screen's bottom edge;
                                // frameCounter keeps counting but is reset when scrolling ends.
                                if (this.showSoundAsk) {
                                    screenGraphics.setColor(0);
                                    screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                    screenGraphics.drawImage(this.gameLogo, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 20, 3);
                                    ++this.frameCounter;
                                    screenGraphics.setColor(16711680);
                                    screenGraphics.drawImage(this.soundAskImage, 0, GameCanvas.screenHeight, 36);
                                    break;
                                }
                                // Advances one chart row per frame; with 34 rows, scrolling stops
                                // when chartIndex reaches 33, the last row, which the hold phase
                                // keeps drawing.
                                if (this.scrolling) {
                                    if (++GameCanvas.chartIndex >= this.chart.length - 1) {
                                        this.scrolling = false;
                                        this.frameCounter = 0;
                                    }
                                    this.drawChart(screenGraphics);
                                    break;
                                }
                                // Hold phase: redraws the final row, and after 20 frames hands
                                // over to the menu.
                                screenGraphics.setColor(0);
                                screenGraphics.fillRect(0, 0, screenGraphics.getClipWidth(), screenGraphics.getClipHeight());
                                this.drawChart(screenGraphics);
                                ++this.frameCounter;
                                if (this.frameCounter > 20) {
                                    // Without sound the menu follows at once. Otherwise it waits
                                    // until the intro player is PREFETCHED, the state an MMAPI
                                    // Player returns to at end of media, and then starts menu
                                    // track 8.
                                    if (!this.autoStart) {
                                        if (GameCanvas.backIcon == null) {
                                            GameCanvas.backIcon = loadImage("/back.png");
                                        }
                                        if (GameCanvas.confirmIcon == null) {
                                            GameCanvas.confirmIcon = loadImage("/queren.png");
                                        }
                                        // The splash images are freed once the menu is set up, and
                                        // chartIndex is rewound.
                                        this.setScreen(1);
                                        this.gameLogo = null;
                                        this.soundAskImage = null;
                                        this.bgImage = null;
                                        this.logoImages = null;
                                        this.goldImage = null;
                                        this.missImage = null;
                                        GameCanvas.chartIndex = 0;
                                    }
                                    else if (SoundPlayer.player.getState() == Player.PREFETCHED) {
                                        if (GameCanvas.backIcon == null) {
                                            GameCanvas.backIcon = loadImage("/back.png");
                                        }
                                        if (GameCanvas.confirmIcon == null) {
                                            GameCanvas.confirmIcon = loadImage("/queren.png");
                                        }
                                        if (this.soundOn) {
                                            SoundPlayer.playTrack(8);
                                        }
                                        this.setScreen(1);
                                        this.gameLogo = null;
                                        this.soundAskImage = null;
                                        this.bgImage = null;
                                        this.logoImages = null;
                                        this.goldImage = null;
                                        this.missImage = null;
                                        GameCanvas.chartIndex = 0;
                                    }
                                }
                                break;
                            }
                        }
                    }
                    // Gameplay: the stage background, then either the in-game panel or this
                    // frame's lanes, notes, judgement and spawning.
                    case 7: {
                        screenGraphics.drawImage(this.mapImage, 0, 0, 0);
                        // Panel open: the notes were cleared when it opened and no game logic
                        // runs, so play is frozen until it closes.
                        if (this.menuOpen) {
                            screenGraphics.drawImage(this.mapImage, 0, 0, 0);
                            screenGraphics.drawImage(this.panelBg, 0, 0, 0);
                            for (int j = 0; j < this.panelItems.length; ++j) {
                                // Panel rows sit 40 px apart from y 80, shifted 25 px right of
                                // centre; the cursor image marks selectedRow at x 20.
                                screenGraphics.drawImage(this.panelItems[j], (240 - this.panelItems[j].getWidth() >> 1) + 25, 80 + j * 40, 0);
                            }
                            screenGraphics.drawImage(this.panelCursor, 20, 80 + this.selectedRow * 40, 0);
                            drawLeftIcon(screenGraphics);
                            drawRightIcon(screenGraphics);
                        }
                        else {
                            // Only stage 0 shows the hero, swapping images between the halves of
                            // blinkTimer's 0 to 20 cycle.
                            if (this.level == 0) {
                                if (this.blinkTimer > 10) {
                                    screenGraphics.drawImage(this.heroImage, 240 - this.heroImage.getWidth() >> 1, 320 - this.heroImage.getHeight() - 50, 0);
                                }
                                else {
                                    screenGraphics.drawImage(this.heroImage1, 240 - this.heroImage1.getWidth() >> 1, 320 - this.heroImage1.getHeight() - 50, 0);
                                }
                            }
                            // One arrow image serves all lanes through standard transforms: 2
                            // mirrors it for left, 5 and 6 rotate it 90 and 270 degrees for down
                            // and up, and 0 leaves it for right. The pressed image is used while
                            // that key is held.
                            if (!this.leftHeld) {
                                drawRegion(this.buttonImage0, screenGraphics, 2, 15, 10);
                            }
                            else {
                                drawRegion(this.buttonImage1, screenGraphics, 2, 15, 10);
                            }
                            if (!this.downHeld) {
                                drawRegion(this.buttonImage0, screenGraphics, 5, 75, 5);
                            }
                            else {
                                drawRegion(this.buttonImage1, screenGraphics, 5, 75, 5);
                            }
                            if (!this.upHeld) {
                                drawRegion(this.buttonImage0, screenGraphics, 6, 125, 5);
                            }
                            else {
                                drawRegion(this.buttonImage1, screenGraphics, 6, 125, 5);
                            }
                            if (!this.rightHeld) {
                                drawRegion(this.buttonImage0, screenGraphics, 0, 175, 10);
                            }
                            else {
                                drawRegion(this.buttonImage1, screenGraphics, 0, 175, 10);
                            }
                            // Per-note work for this frame: move, draw if visible, show any
                            // judgement popup, judge against the held key, then check for a miss.
                            for (int k = 0; k < this.notes.length; ++k) {
                                if (this.notes[k] != null) {
                                    // Movement comes before drawing and judging, and it applies to
                                    // invisible notes as well, so a hit note keeps drifting in its
                                    // slot.
                                    this.notes[k].x += this.notes[k].dx;
                                    this.notes[k].y += this.notes[k].dy;
                                    if (this.notes[k].visible) {
                                        screenGraphics.drawImage(this.notes[k].image, this.notes[k].x, this.notes[k].y, 0);
                                        // Each visible note gets a lane label from numImage, which
                                        // has four equal frames; the frame index equals the lane,
                                        // drawn at the note's per-stage label offset.
                                        if (this.notes[k].lane == 0) {
                                            if (this.notes[k].kind == 0) {
                                                drawSprite(screenGraphics, this.numImage, this.notes[k].x + this.notes[k].labelOffsetX[this.level], this.notes[k].y + this.notes[k].labelOffsetY[this.level], this.numImage.getWidth() / 4, this.numImage.getHeight(), 0, 0);
                                            }
                                            else {
                                                drawSprite(screenGraphics, this.numImage, this.notes[k].x + this.notes[k].labelOffsetX[this.level], this.notes[k].y + this.notes[k].labelOffsetY[this.level], this.numImage.getWidth() / 4, this.numImage.getHeight(), 0, 0);
                                            }
                                        }
                                        else if (this.notes[k].lane == 1) {
                                            if (this.notes[k].kind == 0) {
                                                drawSprite(screenGraphics, this.numImage, this.notes[k].x + this.notes[k].labelOffsetX[this.level], this.notes[k].y + this.notes[k].labelOffsetY[this.level], this.numImage.getWidth() / 4, this.numImage.getHeight(), this.numImage.getWidth() / 4, 0);
                                            }
                                            else {
                                                drawSprite(screenGraphics, this.numImage, this.notes[k].x + this.notes[k].labelOffsetX[this.level], this.notes[k].y + this.notes[k].labelOffsetY[this.level], this.numImage.getWidth() / 4, this.numImage.getHeight(), this.numImage.getWidth() / 4, 0);
                                            }
                                        }
                                        else if (this.notes[k].lane == 2) {
                                            if (this.notes[k].kind == 0) {
                                                drawSprite(screenGraphics, this.numImage, this.notes[k].x + this.notes[k].labelOffsetX[this.level], this.notes[k].y + this.notes[k].labelOffsetY[this.level], this.numImage.getWidth() / 4, this.numImage.getHeight(), this.numImage.getWidth() / 4 << 1, 0);
                                            }
                                            else {
                                                drawSprite(screenGraphics, this.numImage, this.notes[k].x + this.notes[k].labelOffsetX[this.level], this.notes[k].y + this.notes[k].labelOffsetY[this.level], this.numImage.getWidth() / 4, this.numImage.getHeight(), this.numImage.getWidth() / 4 << 1, 0);
                                            }
                                        }
                                        else if (this.notes[k].lane == 3) {
                                            if (this.notes[k].kind == 0) {
                                                drawSprite(screenGraphics, this.numImage, this.notes[k].x + this.notes[k].labelOffsetX[this.level], this.notes[k].y + this.notes[k].labelOffsetY[this.level], this.numImage.getWidth() / 4, this.numImage.getHeight(), this.numImage.getWidth() / 4 * 3, 0);
                                            }
                                            else {
                                                drawSprite(screenGraphics, this.numImage, this.notes[k].x + this.notes[k].labelOffsetX[this.level], this.notes[k].y + this.notes[k].labelOffsetY[this.level], this.numImage.getWidth() / 4, this.numImage.getHeight(), this.numImage.getWidth() / 4 * 3, 0);
                                            }
                                        }
                                    }
                                    // Judgement popups use the note's frameIndex and are centred
                                    // at y 290; good, great and bad stay for six frames, a miss
                                    // for three.
                                    if (this.notes[k].good) {
                                        if (this.notes[k].goodImage == null) {
                                            this.notes[k].goodImage = loadImage("/good.png");
                                        }
                                        screenGraphics.drawImage(this.notes[k].goodImage, 240 - this.notes[k].goodImage.getWidth() >> 1, 290, 0);
                                        ++this.notes[k].frameIndex;
                                        if (this.notes[k].frameIndex > 5) {
                                            this.notes[k].frameIndex = 0;
                                            this.notes[k].good = false;
                                        }
                                    }
                                    if (this.notes[k].great) {
                                        if (this.notes[k].greatImage == null) {
                                            this.notes[k].greatImage = loadImage("/great.png");
                                        }
                                        screenGraphics.drawImage(this.notes[k].greatImage, 240 - this.notes[k].greatImage.getWidth() >> 1, 290, 0);
                                        ++this.notes[k].frameIndex;
                                        if (this.notes[k].frameIndex > 5) {
                                            this.notes[k].frameIndex = 0;
                                            this.notes[k].great = false;
                                        }
                                    }
                                    if (this.notes[k].bad) {
                                        if (this.notes[k].badImage == null) {
                                            this.notes[k].badImage = loadImage("/bab.png");
                                        }
                                        screenGraphics.drawImage(this.notes[k].badImage, 240 - this.notes[k].badImage.getWidth() >> 1, 290, 0);
                                        ++this.notes[k].frameIndex;
                                        if (this.notes[k].frameIndex > 5) {
                                            this.notes[k].frameIndex = 0;
                                            this.notes[k].bad = false;
                                        }
                                    }
                                    if (this.notes[k].missed) {
                                        if (this.notes[k].missImage == null) {
                                            this.notes[k].missImage = loadImage("/miss.png");
                                        }
                                        screenGraphics.drawImage(this.notes[k].missImage, 240 - this.notes[k].missImage.getWidth() >> 1, 290, 0);
                                        ++this.notes[k].frameIndex;
                                        if (this.notes[k].frameIndex > 2) {
                                            this.notes[k].frameIndex = 0;
                                            this.notes[k].missed = false;
                                        }
                                    }
                                    // Judging runs on every frame while the key stays in
                                    // pressedKey, so holding a lane key also judges notes that
                                    // enter a window later. Lanes are split by the note's x: left
                                    // 0..60, down 60..115, up 115..170, right 170..240, with both
                                    // ends excluded.
                                    if (isLeft(this.pressedKey)) {
                                        // Good is tested first and clears visible, so the later
                                        // tests skip the note and it is scored at most once. At
                                        // stage 0, y = -10 gives -10 + 40 = 30, inside 5..35, for
                                        // 30 points.
                                        if (this.notes[k].visible && this.notes[k].x > 0 && this.notes[k].x < 60 && this.notes[k].y + this.noteOffsets[this.level] > this.goodTop && this.notes[k].y + this.noteOffsets[this.level] < this.goodBottom) {
                                            System.out.println("左 gold");
                                            this.notes[k].visible = false;
                                            this.notes[k].good = true;
                                            this.score += 30;
                                            ++this.combo;
                                        }
                                        // Great window 35..60: a stage-0 note at y 0 gives 40, for
                                        // 18 points.
                                        if (this.notes[k].visible && this.notes[k].x > 0 && this.notes[k].x < 60 && this.notes[k].y + this.noteOffsets[this.level] > this.greatTop && this.notes[k].y + this.noteOffsets[this.level] < this.greatBottom) {
                                            System.out.println("左 great");
                                            this.notes[k].visible = false;
                                            this.notes[k].great = true;
                                            this.score += 18;
                                            ++this.combo;
                                        }
                                        // Bad window 60..85, for 8 points; a value of exactly 35
                                        // or 60 falls between two windows and is not judged.
                                        if (this.notes[k].visible && this.notes[k].x > 0 && this.notes[k].x < 60 && this.notes[k].y + this.noteOffsets[this.level] > this.badTop && this.notes[k].y + this.noteOffsets[this.level] < this.badBottom) {
                                            System.out.println("左 bad");
                                            this.notes[k].visible = false;
                                            this.notes[k].bad = true;
                                            this.score += 8;
                                            ++this.combo;
                                        }
                                    }
                                    // The other three lanes repeat the same three tests with their
                                    // own x ranges; stage 0 spawns them at x 65, 120 and 175.
                                    if (isDown(this.pressedKey)) {
                                        if (this.notes[k].visible && this.notes[k].x > 60 && this.notes[k].x < 115 && this.notes[k].y + this.noteOffsets[this.level] > this.goodTop && this.notes[k].y + this.noteOffsets[this.level] < this.goodBottom) {
                                            System.out.println("下 gold");
                                            this.notes[k].visible = false;
                                            this.notes[k].good = true;
                                            this.score += 30;
                                            ++this.combo;
                                        }
                                        if (this.notes[k].visible && this.notes[k].x > 60 && this.notes[k].x < 115 && this.notes[k].y + this.noteOffsets[this.level] > this.greatTop && this.notes[k].y + this.noteOffsets[this.level] < this.greatBottom) {
                                            System.out.println("下 great");
                                            this.notes[k].visible = false;
                                            this.notes[k].great = true;
                                            this.score += 18;
                                            ++this.combo;
                                        }
                                        if (this.notes[k].visible && this.notes[k].x > 60 && this.notes[k].x < 115 && this.notes[k].y + this.noteOffsets[this.level] > this.badTop && this.notes[k].y + this.noteOffsets[this.level] < this.badBottom) {
                                            System.out.println("下 bad");
                                            this.notes[k].visible = false;
                                            this.notes[k].bad = true;
                                            this.score += 8;
                                            ++this.combo;
                                        }
                                    }
                                    if (isUp(this.pressedKey)) {
                                        if (this.notes[k].visible && this.notes[k].x > 115 && this.notes[k].x < 170 && this.notes[k].y + this.noteOffsets[this.level] > this.goodTop && this.notes[k].y + this.noteOffsets[this.level] < this.goodBottom) {
                                            System.out.println("上 gold");
                                            this.notes[k].visible = false;
                                            this.notes[k].good = true;
                                            this.score += 30;
                                            ++this.combo;
                                        }
                                        if (this.notes[k].visible && this.notes[k].x > 115 && this.notes[k].x < 170 && this.notes[k].y + this.noteOffsets[this.level] > this.greatTop && this.notes[k].y + this.noteOffsets[this.level] < this.greatBottom) {
                                            System.out.println("上 great");
                                            this.notes[k].visible = false;
                                            this.notes[k].great = true;
                                            this.score += 18;
                                            ++this.combo;
                                        }
                                        if (this.notes[k].visible && this.notes[k].x > 115 && this.notes[k].x < 170 && this.notes[k].y + this.noteOffsets[this.level] > this.badTop && this.notes[k].y + this.noteOffsets[this.level] < this.badBottom) {
                                            System.out.println("上 bad");
                                            this.notes[k].visible = false;
                                            this.notes[k].bad = true;
                                            this.score += 8;
                                            ++this.combo;
                                        }
                                    }
                                    if (isRight(this.pressedKey)) {
                                        if (this.notes[k].visible && this.notes[k].x > 170 && this.notes[k].x < 240 && this.notes[k].y + this.noteOffsets[this.level] > this.goodTop && this.notes[k].y + this.noteOffsets[this.level] < this.goodBottom) {
                                            System.out.println("右 gold");
                                            this.notes[k].visible = false;
                                            this.notes[k].good = true;
                                            this.score += 30;
                                            ++this.combo;
                                        }
                                        if (this.notes[k].visible && this.notes[k].x > 170 && this.notes[k].x < 240 && this.notes[k].y + this.noteOffsets[this.level] > this.greatTop && this.notes[k].y + this.noteOffsets[this.level] < this.greatBottom) {
                                            System.out.println("右 great");
                                            this.notes[k].visible = false;
                                            this.notes[k].great = true;
                                            this.score += 18;
                                            ++this.combo;
                                        }
                                        if (this.notes[k].visible && this.notes[k].x > 170 && this.notes[k].x < 240 && this.notes[k].y + this.noteOffsets[this.level] > this.badTop && this.notes[k].y + this.noteOffsets[this.level] < this.badBottom) {
                                            System.out.println("右 bad");
                                            this.notes[k].visible = false;
                                            this.notes[k].bad = true;
                                            this.score += 8;
                                            ++this.combo;
                                        }
                                    }
                                    // A visible note that reaches y -50 counts as a miss: it is
                                    // hidden, its popup starts, combo resets and missCount rises,
                                    // and y jumps to 380 below the screen.
                                    if (this.notes[k].visible && this.notes[k] != null && this.notes[k].y <= -50) {
                                        this.notes[k].visible = false;
                                        this.notes[k].missed = true;
                                        this.notes[k].y = 380;
                                        this.combo = 0;
                                        ++this.missCount;
                                    }
                                }
                            }
                            // blinkTimer wraps after passing 20, so it runs from 0 to 20.
                            ++this.blinkTimer;
                            ++this.tickCount;
                            if (this.blinkTimer > 20) {
                                this.blinkTimer = 0;
                            }
                            // With sound on, the player state decides. Notes spawn every 30th
                            // frame while the track is not PREFETCHED; once it is, the song is
                            // over as soon as the last spawned note is gone.
                            if (this.soundOn) {
                                if (this.tickCount % 30 == 0 && SoundPlayer.player.getState() != Player.PREFETCHED) {
                                    // nextInt() can be negative, so % 100 gives -99..99 and kind 0
                                    // is chosen only for 51..99; the lane is the absolute value
                                    // taken modulo 4.
                                    this.spawnNote(0, -3, (this.random.nextInt() % 100 > 50) ? 0 : 1, Math.abs(this.random.nextInt()) % 4);
                                }
                                else if (SoundPlayer.player != null && SoundPlayer.player.getState() == Player.PREFETCHED && (this.notes[GameCanvas.currentNote] == null || !this.notes[GameCanvas.currentNote].visible)) {
                                    System.out.println("声音：开  结束。");
                                    // Grade from misses: 0 to 3 gives 2, 4 to 6 gives 1, 7 or more
                                    // gives 0; e.g. 5 misses show two stars.
                                    if (this.missCount > 3 && this.missCount <= 6) {
                                        this.rating = 1;
                                    }
                                    else if (this.missCount > 6) {
                                        this.rating = 0;
                                    }
                                    else if (this.missCount <= 3) {
                                        this.rating = 2;
                                    }
                                    this.setScreen(10);
                                }
                            }
                            else if ((System.currentTimeMillis() - this.lastTime) / 1000L > 50L) {
                                if (this.notes[GameCanvas.currentNote] == null || !this.notes[GameCanvas.currentNote].visible) {
                                    System.out.println("声音：关   结束.");
                                    if (this.missCount > 3 && this.missCount <= 6) {
                                        this.rating = 1;
                                    }
                                    else if (this.missCount > 6) {
                                        this.rating = 0;
                                    }
                                    else if (this.missCount <= 3) {
                                        this.rating = 2;
                                    }
                                    this.setScreen(10);
                                }
                            }
                            else if (this.tickCount % 30 == 0) {
                                this.spawnNote(0, -3, (this.random.nextInt() % 100 > 50) ? 0 : 1, Math.abs(this.random.nextInt()) % 4);
                            }
                            break;
                        }
                        break;
                    }
                    // Web-page confirmation; music is stopped and paused on every frame it is
                    // shown, and the right soft key restarts track 8.
                    case 12: {
                        SoundPlayer.stopAndRelease();
                        SoundPlayer.pauseMusic();
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        if (this.exitImage != null) {
                            screenGraphics.drawImage(this.exitImage, 0, 0, 0);
                        }
                        screenGraphics.setColor(-1);
                        screenGraphics.setFont(GameCanvas.smallFont);
                        screenGraphics.drawString("你确定要访问", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 12, 17);
                        screenGraphics.drawString("游戏频道吗?", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 12, 17);
                        screenGraphics.drawString("确定", 5, GameCanvas.screenHeight - 5, 36);
                        screenGraphics.drawString("返回", GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5, 40);
                        break;
                    }
                    // Return-to-menu confirmation opened from the in-game panel; the left soft key
                    // ends the game, the right goes back to the panel.
                    case 14: {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        if (this.exitImage != null) {
                            screenGraphics.drawImage(this.exitImage, 0, 0, 0);
                        }
                        screenGraphics.setColor(-1);
                        screenGraphics.setFont(GameCanvas.smallFont);
                        screenGraphics.drawString("是否返回主菜单?", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 17);
                        screenGraphics.drawString("是", 5, GameCanvas.screenHeight - 5, 36);
                        screenGraphics.drawString("否", GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5, 40);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Bounds are strict on every side, so a point on an edge counts as outside.
     */
    private static boolean inRect(final int x, final int y, final int left, final int right, final int top, final int bottom) {
        return x > left && x < right && y > top && y < bottom;
    }

    /**
     * Touch maps only to the soft keys: a tap in the bottom band from y 270 to 320, in the 60 px
     * left corner or the 40 px right corner, is handled as key -6 or -7.
     */
    public final void pointerPressed(final int x, final int y) {
        if (inRect(x, y, 0, 60, 270, 320)) {
            this.keyPressed(-6);
        }
        if (inRect(x, y, 200, 240, 270, 320)) {
            this.keyPressed(-7);
        }
    }

    /**
     * Same reset as keyReleased.
     */
    public final void pointerReleased(final int n, final int n2) {
        this.upHeld = (this.downHeld = (this.leftHeld = (this.rightHeld = false)));
        this.pressedKey = 999;
    }

    /**
     * Records the key for paint's per-frame checks, then handles navigation and screen changes for
     * the current screen. Pause state 999 has no case here; paint handles it.
     */
    protected final void keyPressed(final int pressedKey) {
        this.pressedKey = pressedKey;
        switch (this.screenState) {
            case 1: {
                // Left soft or fire opens the entry under menuIndex; every branch returns, so the
                // same key is not also read as navigation.
                if (isLeftSoft(pressedKey) || isFire(pressedKey)) {
                    switch (this.menuIndex) {
                        case 0: {
                            this.setScreen(8);
                            // Menu pictures are freed when a game starts; setScreen(1) loads them
                            // again on the way back.
                            for (int i = 0; i < this.menuItems.length; ++i) {
                                this.menuItems[i] = null;
                            }
                            return;
                        }
                        case 1: {
                            this.setScreen(12);
                            return;
                        }
                        case 2: {
                            this.setScreen(4);
                            return;
                        }
                        case 3: {
                            this.setScreen(3);
                            return;
                        }
                        case 4: {
                            this.setScreen(5);
                            return;
                        }
                        case 5: {
                            this.setScreen(6);
                            return;
                        }
                    }
                }
                if (isRight(pressedKey)) {
                    // Right moves forward and left back, each wrapping within 0 to 5.
                    this.menuIndex = ((++this.menuIndex > 5) ? 0 : this.menuIndex);
                }
                if (isLeft(pressedKey)) {
                    this.menuIndex = ((--this.menuIndex < 0) ? 5 : this.menuIndex);
                    return;
                }
                break;
            }
            case 2: {
                break;
            }
            // Help: the left soft key turns the page with the same wrap limits as paintHelp; the
            // right closes to the panel or the menu.
            case 3: {
                if (isLeftSoft(pressedKey)) {
                    if (this.getWidth() <= 128) {
                        ++this.helpPage;
                        if (this.helpPage > 4) {
                            this.helpPage = 0;
                        }
                    }
                    else {
                        ++this.helpPage;
                        if (this.helpPage > 2) {
                            this.helpPage = 0;
                        }
                    }
                }
                if (isRightSoft(pressedKey)) {
                    this.helpPage = 0;
                    if (this.menuOpen) {
                        this.setScreen(7);
                        return;
                    }
                    this.setScreen(1);
                    return;
                }
                break;
            }
            // Sound screen: the left soft key toggles sound, starting menu track 8 or stopping
            // playback.
            case 4: {
                if (isLeftSoft(pressedKey)) {
                    this.soundOn = !this.soundOn;
                    if (this.soundOn) {
                        this.restartSong = true;
                        SoundPlayer.playTrack(8);
                    }
                    else {
                        SoundPlayer.stopAndRelease();
                    }
                }
                if (isRightSoft(pressedKey)) {
                    if (this.menuOpen) {
                        this.setScreen(7);
                        return;
                    }
                    this.setScreen(1);
                    return;
                }
                break;
            }
            // About screen, with page limits matching paintAbout.
            case 5: {
                if (isLeftSoft(pressedKey)) {
                    if (this.getWidth() <= 128) {
                        ++this.helpPage;
                        if (this.helpPage > 6) {
                            this.helpPage = 0;
                        }
                    }
                    else {
                        ++this.helpPage;
                        if (this.helpPage > 3) {
                            this.helpPage = 0;
                        }
                    }
                }
                if (isRightSoft(pressedKey)) {
                    this.helpPage = 0;
                    if (this.menuOpen) {
                        this.setScreen(7);
                        return;
                    }
                    this.setScreen(1);
                    return;
                }
                break;
            }
            // Exit confirmation: the left soft key stops the repaint loop, which then destroys the
            // MIDlet. The case returns, so no other handling runs.
            case 6: {
                if (isLeftSoft(pressedKey)) {
                    this.stopped = true;
                }
                if (isRightSoft(pressedKey)) {
                    this.helpPage = 0;
                    if (this.menuOpen) {
                        this.setScreen(7);
                        this.exitImage = null;
                        return;
                    }
                    this.setScreen(1);
                    this.exitImage = null;
                }
                return;
            }
            case 7: {
                // Panel open: up and down move selectedRow with wrap in 0..3, select acts on it,
                // and the right soft key closes the panel.
                if (this.menuOpen) {
                    if (isUp(pressedKey)) {
                        this.selectedRow = ((--this.selectedRow < 0) ? 3 : this.selectedRow);
                    }
                    if (isDown(pressedKey)) {
                        this.selectedRow = ((++this.selectedRow > 3) ? 0 : this.selectedRow);
                    }
                    if (isLeftSoft(pressedKey) || isFire(pressedKey)) {
                        switch (this.selectedRow) {
                            case 0: {
                                this.menuOpen = false;
                                if (this.soundOn) {
                                    // After the sound screen has turned music on, the level's
                                    // track restarts from the beginning instead of resuming.
                                    if (!this.restartSong) {
                                        SoundPlayer.resumeMusic();
                                    }
                                    else {
                                        SoundPlayer.playTrack(this.songIndex);
                                        this.restartSong = false;
                                    }
                                }
                                // Closing the panel frees its images.
                                this.clearPanel();
                                return;
                            }
                            case 1: {
                                this.setScreen(4);
                                return;
                            }
                            case 2: {
                                this.setScreen(3);
                                return;
                            }
                            case 3: {
                                this.setScreen(14);
                                return;
                            }
                        }
                    }
                    if (isRightSoft(pressedKey)) {
                        this.menuOpen = false;
                        if (this.soundOn) {
                            SoundPlayer.resumeMusic();
                        }
                        this.clearPanel();
                        return;
                    }
                    break;
                }
                else {
                    // Panel closed: arrow keys only light their buttons here; the hit test itself
                    // happens in paint from pressedKey.
                    if (isDown(pressedKey)) {
                        this.downHeld = true;
                    }
                    if (isUp(pressedKey)) {
                        this.upHeld = true;
                    }
                    if (isLeft(pressedKey)) {
                        this.leftHeld = true;
                    }
                    if (isRight(pressedKey)) {
                        this.rightHeld = true;
                    }
                    // The left soft key opens the panel: the music position is saved before
                    // pausing, the panel images load, and every note slot is emptied.
                    if (isLeftSoft(pressedKey)) {
                        this.menuOpen = true;
                        if (this.soundOn) {
                            SoundPlayer.saveMediaTime();
                            SoundPlayer.pauseMusic();
                        }
                        if (this.panelBg == null) {
                            this.panelBg = loadImage("/xt_menu_bg.png");
                        }
                        if (this.panelCursor == null) {
                            this.panelCursor = loadImage("/jt1_1.png");
                        }
                        for (int j = 0; j < this.panelItems.length; ++j) {
                            if (this.panelItems[j] == null) {
                                this.panelItems[j] = loadImage(this.panelImagePaths[j]);
                            }
                        }
                        for (int k = 0; k < this.notes.length; ++k) {
                            this.notes[k] = null;
                        }
                        return;
                    }
                    break;
                }
            }
            // Song choice: left and right step songIndex with wrap in 0..7 and reload both preview
            // images; the left soft key goes on to stage choice, the right back to the menu.
            case 8: {
                if (isLeft(pressedKey)) {
                    this.songIndex = ((--this.songIndex < 0) ? 7 : this.songIndex);
                    // Nulling both first makes the following null-checked loads fetch the new
                    // song's images.
                    this.quImage = null;
                    this.quScImage = null;
                    if (this.quImage == null) {
                        this.quImage = loadImage("/qu_img_" + this.songIndex + ".png");
                    }
                    if (this.quScImage == null) {
                        this.quScImage = loadImage("/qu_sc_" + this.songIndex + ".png");
                    }
                }
                if (isRight(pressedKey)) {
                    this.songIndex = ((++this.songIndex > 7) ? 0 : this.songIndex);
                    this.quImage = null;
                    this.quScImage = null;
                    if (this.quImage == null) {
                        this.quImage = loadImage("/qu_img_" + this.songIndex + ".png");
                    }
                    if (this.quScImage == null) {
                        this.quScImage = loadImage("/qu_sc_" + this.songIndex + ".png");
                    }
                }
                // setScreen(9) loads the stage images before the song images are freed.
                if (isLeftSoft(pressedKey)) {
                    this.setScreen(9);
                    this.clearXgImages();
                    return;
                }
                if (isRightSoft(pressedKey)) {
                    this.setScreen(1);
                    this.clearXgImages();
                    return;
                }
                break;
            }
            // Stage choice: up and down move mapCursor with wrap. Confirming sets level, starts
            // the silent-mode clock, starts the chosen song and enters gameplay, where
            // setScreen(7) loads the stage images before clearMapImages frees this screen's.
            case 9: {
                if (isUp(pressedKey)) {
                    this.mapCursor = ((--this.mapCursor < 0) ? 2 : this.mapCursor);
                }
                if (isDown(pressedKey)) {
                    this.mapCursor = ((++this.mapCursor > 2) ? 0 : this.mapCursor);
                }
                if (isFire(pressedKey) || isLeftSoft(pressedKey)) {
                    switch (this.mapCursor) {
                        case 0: {
                            this.level = 0;
                            break;
                        }
                        case 1: {
                            this.level = 1;
                            break;
                        }
                        case 2: {
                            this.level = 2;
                            break;
                        }
                    }
                    this.lastTime = System.currentTimeMillis();
                    if (this.soundOn) {
                        SoundPlayer.playTrack(this.songIndex);
                    }
                    this.setScreen(7);
                    this.clearMapImages();
                }
                if (isRightSoft(pressedKey)) {
                    this.setScreen(8);
                    this.clearMapImages();
                    return;
                }
                break;
            }
            // Result: the left soft key returns to the menu, frees the result images, resets the
            // game and restarts menu music.
            case 10: {
                if (isLeftSoft(pressedKey)) {
                    this.setScreen(1);
                    this.xingImage = null;
                    this.ziImage = null;
                    this.resultBg = null;
                    this.fsNumImage = null;
                    this.ljNumImage = null;
                    this.resetGame();
                    if (this.soundOn) {
                        SoundPlayer.playTrack(8);
                        return;
                    }
                    break;
                }
                break;
            }
            // Web confirm: the left soft key only sets a flag; run performs the request on the
            // repaint thread.
            case 12: {
                if (isLeftSoft(pressedKey)) {
                    this.requestWebPage = true;
                }
                if (isRightSoft(pressedKey)) {
                    SoundPlayer.playTrack(8);
                    this.helpPage = 0;
                    if (this.menuOpen) {
                        this.setScreen(7);
                        this.exitImage = null;
                        return;
                    }
                    this.setScreen(1);
                    this.exitImage = null;
                }
                return;
            }
            // Return-to-menu confirm: yes resets the game, restarts menu music and closes the
            // panel; no returns to gameplay with the panel still open.
            case 14: {
                if (isLeftSoft(pressedKey)) {
                    this.setScreen(1);
                    this.resetGame();
                    if (this.soundOn) {
                        SoundPlayer.stopAndRelease();
                        SoundPlayer.playTrack(8);
                    }
                    this.menuOpen = false;
                    this.clearPanel();
                }
                if (isRightSoft(pressedKey)) {
                    this.setScreen(7);
                    return;
                }
                break;
            }
            // Splash sound question: the left soft key turns sound on and starts intro track 9,
            // the right turns it off; both start the chart animation.
            case 11: {
                if (this.showSoundAsk) {
                    if (isLeftSoft(pressedKey)) {
                        this.soundOn = true;
                        this.autoStart = true;
                        this.scrolling = true;
                        this.showSoundAsk = false;
                        SoundPlayer.playTrack(9);
                        return;
                    }
                    if (isRightSoft(pressedKey)) {
                        this.soundOn = false;
                        SoundPlayer.stopAndRelease();
                        this.autoStart = false;
                        this.scrolling = true;
                        this.showSoundAsk = false;
                        return;
                    }
                    break;
                }
                break;
            }
        }
    }

    /**
     * Releasing any key clears all held flags and pressedKey, even if another key is still down.
     */
    protected final void keyReleased(final int n) {
        this.upHeld = (this.downHeld = (this.leftHeld = (this.rightHeld = false)));
        this.pressedKey = 999;
    }

    /**
     * Repaint loop at about 20 frames per second, sleeping 50 ms before each repaint; the web
     * request and the shutdown run here rather than in a key callback.
     */
    @Override
    public final void run() {
        while (!this.stopped) {
            try {
                Thread.sleep(50L);
                this.repaint();
            }
            catch (Exception ex) {}
            // The flag is cleared before the request, so a failing request is not retried on every
            // frame.
            if (this.requestWebPage) {
                this.requestWebPage = false;
                try {
                    cMIDlet.instance.platformRequest("http://wap.portal.example/gamecms/go/jpgd?cpId=CP_ID_PLACEHOLDER&contentId=CONTENT_ID_PLACEHOLDER");
                }
                catch (Exception ex2) {}
            }
        }
        // Reached once stopped has been set.
        cMIDlet.instance.destroyApp(true);
    }

    /**
     * Loads the target screen's images where still null, then records the state last, so the next
     * paint of that screen finds its images in place. States without a case load nothing.
     */
    private void setScreen(final int screenState) {
        switch (screenState) {
            // Menu pictures xz0 to xz5 and the menu background.
            case 1: {
                for (int i = 0; i < this.menuItems.length; ++i) {
                    if (this.menuItems[i] == null) {
                        this.menuItems[i] = loadImage("/xz" + i + ".png");
                    }
                }
                if (this.menuBg == null) {
                    this.menuBg = loadImage("/m_bg.png");
                    break;
                }
                break;
            }
            case 4: {
                if (this.soundPanelBg == null) {
                    this.soundPanelBg = loadImage("/sound_bg.png");
                }
                if (this.soundIcon == null) {
                    this.soundIcon = loadImage("/sound_0.png");
                }
                if (this.soundScreenBg == null) {
                    this.soundScreenBg = loadImage("/m_bg.png");
                    break;
                }
                break;
            }
            case 6: {
                if (this.exitImage == null) {
                    this.exitImage = loadImage("/exit.png");
                    break;
                }
                break;
            }
            case 8: {
                if (this.xgBg == null) {
                    this.xgBg = loadImage("/xg_bg.png");
                }
                if (this.xgArrow == null) {
                    this.xgArrow = loadImage("/xg_arrow.png");
                }
                if (this.quImage == null) {
                    this.quImage = loadImage("/qu_img_" + this.songIndex + ".png");
                }
                if (this.quScImage == null) {
                    this.quScImage = loadImage("/qu_sc_" + this.songIndex + ".png");
                    break;
                }
                break;
            }
            case 9: {
                this.loadMapImages();
                break;
            }
            case 10: {
                if (this.xingImage == null) {
                    this.xingImage = loadImage("/js_xing.png");
                }
                if (this.ziImage == null) {
                    this.ziImage = loadImage("/js_zi.png");
                }
                if (this.fsNumImage == null) {
                    this.fsNumImage = loadImage("/js_fs_num.png");
                }
                if (this.ljNumImage == null) {
                    this.ljNumImage = loadImage("/js_lj_num.png");
                }
                if (this.resultBg == null) {
                    this.resultBg = loadImage("/map_xz_bg.png");
                    break;
                }
                break;
            }
            // Gameplay images depend on level, so level must be set before this call; the hero
            // pictures load only for stage 0.
            case 7: {
                if (this.mapImage == null) {
                    this.mapImage = loadImage("/map" + this.level + ".png");
                }
                if (this.level == 0) {
                    if (this.heroImage == null) {
                        this.heroImage = loadImage("/m_hero.png");
                    }
                    if (this.heroImage1 == null) {
                        this.heroImage1 = loadImage("/m_hero1.png");
                    }
                }
                if (this.numImage == null) {
                    this.numImage = loadImage("/num0_" + this.level + ".png");
                }
                if (this.buttonImage0 == null) {
                    this.buttonImage0 = loadImage("/jt0_" + this.level + ".png");
                }
                if (this.buttonImage1 == null) {
                    this.buttonImage1 = loadImage("/jt1_" + this.level + ".png");
                }
                break;
            }
            case 12: {
                if (this.exitImage == null) {
                    this.exitImage = loadImage("/exit.png");
                    break;
                }
                break;
            }
        }
        this.screenState = screenState;
    }

    /**
     * Returns null on any failure; callers null-check these fields only to avoid loading twice.
     */
    public static Image loadImage(final String s) {
        Image image = null;
        try {
            image = Image.createImage(s);
        }
        catch (Exception ex) {}
        return image;
    }

    /**
     * Key tests: -6 left soft and -7 right soft, then -5 fire and -1 to -4 up, down, left and
     * right, with number keys 5, 2, 8, 4 and 6 as alternatives.
     */
    private static boolean isLeftSoft(final int n) {
        return n == -6;
    }

    private static boolean isRightSoft(final int n) {
        return n == -7;
    }

    private static boolean isFire(final int n) {
        return n == -5 || n == Canvas.KEY_NUM5;
    }

    private static boolean isUp(final int n) {
        return n == -1 || n == Canvas.KEY_NUM2;
    }

    private static boolean isDown(final int n) {
        return n == -2 || n == Canvas.KEY_NUM8;
    }

    private static boolean isLeft(final int n) {
        return n == -3 || n == Canvas.KEY_NUM4;
    }

    private static boolean isRight(final int n) {
        return n == -4 || n == Canvas.KEY_NUM6;
    }

    /**
     * Draws a whole image with a transform, anchored top-left at (x, y).
     */
    private static void drawRegion(final Image image, final Graphics graphics, final int transform, final int x, final int y) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, 0);
    }

    /**
     * Draws n right-aligned at x 190 from a ten-frame digit strip with digit width n4 and height
     * n5. For each digit it clips one cell and offsets the strip so the wanted frame sits in that
     * cell.
     */
    private static void drawNumber(final Image image, int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        // Values outside 0 to 99 999 999 are shown as 0.
        if (n > 99999999 || n < 0) {
            n = 0;
        }
        final int[] array = new int[8];
        array[7] = n / 10000000 % 10;
        array[6] = n / 1000000 % 10;
        array[5] = n / 100000 % 10;
        array[4] = n / 10000 % 10;
        array[3] = n / 1000 % 10;
        array[2] = n / 100 % 10;
        array[1] = n / 10 % 10;
        array[0] = n % 10;
        int n8 = 8;
        // Leading zeros are dropped but one digit is kept, so 0 draws a single 0.
        while (n8 > 1 && array[n8 - 1] <= 0) {
            --n8;
        }
        // e.g. 123 with 10 px digits has 3 digits and starts at x 160.
        final int n9 = 190 - n8 * n4;
        for (int i = 0; i < n8; ++i) {
            GameCanvas.screenGraphics.setClip(n9 + i * n4, n3, n4, n5);
            // The strip is shifted left by digit times width: for the first digit 1 of 123 it
            // starts at 150, putting frame 1 in the clip at 160..170.
            GameCanvas.screenGraphics.drawImage(image, n9 + (i - array[n8 - 1 - i]) * n4, n3, 20);
        }
        // The clip goes back to the full layout for later drawing.
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Shows one horizontal frame of a strip by clipping to width by height at (x, y) and drawing
     * the image frameX px to the left, then resets the clip to 240 by 320.
     */
    public static void drawSprite(final Graphics graphics, final Image image, final int x, final int y, final int width, final int height, final int frameX, final int frameY) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - frameX, y, 0);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Confirm icon at the bottom-left; the splash loads it on its way to the menu.
     */
    private static void drawLeftIcon(final Graphics graphics) {
        graphics.drawImage(GameCanvas.confirmIcon, 0, 320 - GameCanvas.confirmIcon.getHeight(), 0);
    }

    /**
     * Back icon at the bottom-right, loaded together with the confirm icon.
     */
    private static void drawRightIcon(final Graphics graphics) {
        graphics.drawImage(GameCanvas.backIcon, 240 - GameCanvas.backIcon.getWidth(), 320 - GameCanvas.backIcon.getHeight(), 0);
    }

    /**
     * Called when the canvas is hidden: saves the screen and the music position, pauses, and
     * enters 999. The guard stops a second hide from overwriting savedState with 999.
     */
    @Override
    protected final void hideNotify() {
        if (this.screenState != 999) {
            this.savedState = this.screenState;
            if (this.soundOn) {
                SoundPlayer.saveMediaTime();
                SoundPlayer.pauseMusic();
            }
            this.screenState = 999;
        }
    }

    /**
     * Draws the current chart row over the centred background. In each column, code -1 draws
     * nothing, 5 chooses an image by its offset, and other codes draw logoImages[code] centred at
     * the column x and at trackY + 83 + offset.
     */
    private void drawChart(final Graphics graphics) {
        graphics.setClip(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
        graphics.setColor(0);
        graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
        graphics.drawImage(this.bgImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
        for (int i = 0; i < 3; ++i) {
            // i << 1 and (i << 1) + 1 address column i's code and offset in the row.
            if (this.chart[GameCanvas.chartIndex][i << 1] != -1) {
                int n = this.columnX[i];
                // Codes 3 and 4 replace the column x with the left and right column positions.
                if (this.chart[GameCanvas.chartIndex][i << 1] == 3) {
                    n = this.columnX[0];
                }
                else if (this.chart[GameCanvas.chartIndex][i << 1] == 4) {
                    n = this.columnX[2];
                }
                if (this.chart[GameCanvas.chartIndex][i << 1] == 5) {
                    // Small x nudges for the gold and miss images: -1 px in the middle and right
                    // columns.
                    final int[] array = {0, -1, -1};
                    if (this.chart[GameCanvas.chartIndex][(i << 1) + 1] == this.xOffsets[0]) {
                        // Gold and miss images hang from their top edge at trackY + 55 (anchor
                        // 17), while logo 5 is centred at trackY + 83 like the other codes.
                        graphics.drawImage(this.goldImage, array[i] + n, this.trackY + 55, 17);
                    }
                    else if (this.chart[GameCanvas.chartIndex][(i << 1) + 1] == this.xOffsets[1]) {
                        graphics.drawImage(this.logoImages[this.chart[GameCanvas.chartIndex][i << 1]], n, this.trackY + 28 + 55, 3);
                    }
                    else if (this.chart[GameCanvas.chartIndex][(i << 1) + 1] == this.xOffsets[2]) {
                        graphics.drawImage(this.missImage, array[i] + n, this.trackY + 55, 17);
                    }
                }
                else {
                    graphics.drawImage(this.logoImages[this.chart[GameCanvas.chartIndex][i << 1]], n, this.chart[GameCanvas.chartIndex][(i << 1) + 1] + this.trackY + 28 + 55, 3);
                }
            }
        }
    }

    static {
        // Runs before any constructor, so noteDuration is already 40 when the chart rows are
        // built.
        GameCanvas.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        GameCanvas.noteDuration = 40;
        GameCanvas.chartIndex = 0;
    }
}
