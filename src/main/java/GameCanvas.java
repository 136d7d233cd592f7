/*
 * Runs a tile-based tower-defence game on one MIDP canvas: the constructor builds the stat tables,
 * loads the images and starts a thread that repaints about every 139 ms, and paint then does all
 * menu logic, game updates and drawing for the current screen. Key callbacks only store a
 * normalised code in keyAction; each screen reads it during paint and usually resets it to 8888 or
 * 888, which match no case. state picks the screen family and stateStep the sub-screen. During
 * play drawWorld draws the map and player, moves enemies, queues enemies and finished towers into
 * drawQueue, then drawTowers paints that queue, fires the towers and clears it. Map, tower, enemy
 * and visit arrays are indexed [column][row] and rebuilt by loadMap, which must run twice: once to
 * switch state, then from the fade-in step to read the file.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends Canvas for full-screen drawing and key events and implements Runnable so the constructor
 * can start a thread on itself; that thread only requests repaints, so every update below runs
 * inside paint.
 */
public class GameCanvas 
extends Canvas 
implements Runnable  //此处Runnable表示可调用线程
{
    /**
     * When true, keyPressed reports each soft key as the other one and drawSoftKeys swaps the two
     * labels, so the label shown on a side still matches what that key does.
     */
    public boolean swapSoftKeys; //键值是否要交换
	/**
	 * Set to the newest canvas by the constructor.
	 */
	public static GameCanvas instance = null;

	/**
	 * Fixed at 240 by 320 in the constructor rather than read from getWidth/getHeight; the layout
	 * offsets throughout assume these values.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Visible size in 16-pixel tiles (15 by 20); drawWorld adds two to each so a hidden first
	 * column/row and a partly scrolled last one are still covered.
	 */
	public static int viewCols;
	public static int viewRows;
	/**
	 * loadMap places the view so the player is this many tiles from the screen's left and top
	 * edges (viewTileX = playerTileX - cameraMarginX - 1); with 15 columns, 7 leaves the player
	 * centred. getMoveState compares against these margins plus one to decide whether a step
	 * scrolls.
	 */
	public static int cameraMarginX;
	public static int cameraMarginY;

	/**
	 * The run loop continues while true; the title menu's exit entry clears it, after which run
	 * asks the midlet to destroy itself.
	 */
	public static boolean running;
	/**
	 * Scratch counters shared by drawPauseMenu, drawOutlinedText and loadMap; because they are
	 * fields, none of these may be called from inside another's loop over them.
	 */
	int tmpI, tmpJ, tmpK, tmpL, tmpM, tmpN;
	/**
	 * Tileset of the current map, loaded by loadMap only while null and released by unloadLevel.
	 */
	Image mapTileset; //背景图
	Image playerImg;
	Image npcImg;
	Image logo1Img; //logo1
	Image logo2Img; //logo2
	
	/**
	 * Bullet sprites chosen by tower type in fireTowerAttack (0 normal, 1 fire, 2 water, 3
	 * lightning, 4 greedy, 5 big); the fire sheet holds 17-pixel direction frames selected by
	 * fireDirection.
	 */
	Image bombNormalImg; //炸弹这一堆
	Image bombBigImg;
	Image bombFireImg; //火
	Image bombWaterImg;
	Image bombFlashImg; // 闪电
	Image bombTanlanImg; //贪婪
	/**
	 * Sprite sheet of the current wave's enemies; nextLevel and resetLevel null it so
	 * loadLevelEnemies loads the next sheet.
	 */
	Image enemyImg = null; //当前关卡的怪物图

	/**
	 * Tower bodies drawn by drawTowers, one per tower type; the names ending in 3 are the small
	 * overlays that the per-type animation methods move or clip each frame.
	 */
	Image tileNormal;
	Image tileFire;
	Image tileWater;
	Image tileFlash;
	Image tileTanlan;
	Image tileBig;
	Image tileFlash3;
	Image tileFire3;
	Image tileWater3;
	Image tileNormal3;
	Image tileBig3;

	/**
	 * Construction sprites with two frames side by side: 16-pixel frames for small towers and
	 * 32-pixel frames for the 2x2 tower.
	 */
	Image smallBuildingImg; //小塔
	Image bigBuildingImg;   //大塔
	/**
	 * leftRightImg is a column of 23-pixel cells stepped by titleFrame on the title screen;
	 * upDownImg is shown through a 9x6 window beside the build lists.
	 */
	Image upDownImg; 		//方向箭头
	Image leftRightImg;

	Image titleImg;  //标题
	/**
	 * Strips of 20-pixel item icons indexed by shop row; itemFlashImg is the highlighted variant
	 * shown on alternate shop frames.
	 */
	Image itemImg;   //物品
	Image itemFlashImg; //闪动物品
	Image buyImg;
	Image selectMapImg; //地图选择页面
	Image controlImg;

	/**
	 * Top and bottom HUD bars drawn by drawHud.
	 */
	Image stateImg;
	Image state1Img;
	/**
	 * Digit strip in 10-pixel cells, shown through a fixed clip in drawCountdown.
	 */
	Image countdown321Img; //倒计时
	Image bottomImg; //最下面的那一行
	Image bControlImg; //入侵者提示条
	Image menuImg;   //建造、升级、物品
	Image outImg;

	Image moneyImg; 
	Image attackImg;
	Image dieImg;

	Image flashEffectImg;
	
	Image protectBuildImg; //能量水晶

	/**
	 * drawCurrentState dispatches on this: STATE_TITLE runs the logo sequence, STATE_SPLASH the
	 * menus and pre-game shop, STATE_GAME the map and its overlays.
	 */
	int state;     //状态[游戏的各个状态]
	/**
	 * Sub-screen within state; each draw method lists its own values, and a change takes effect on
	 * the next painted frame.
	 */
	int stateStep;
	/**
	 * While either is true, roaming skips player movement and the pause key; keyLocked also stops
	 * keyReleased from clearing a held arrow.
	 */
	boolean busy;
	boolean keyLocked;
	/**
	 * Last key, already mapped to the KEY_ constants or KEY_NUM5 for fire. 8888 and 888 match no
	 * case and mean nothing pending.
	 */
	int keyAction;
    
	/**
	 * Values that keyPressed stores in keyAction. They are negative, so they cannot equal the
	 * positive KEY_NUM codes inherited from Canvas; KEY_UP_ALT equals KEY_UP.
	 */
	public final static byte KEY_UP = -1;
	public final static byte KEY_DOWN = -2;
	public final static byte KEY_LEFT = -3;
	public final static byte KEY_RIGHT = -4;
	public final static byte KEY_SOFT_LEFT = -6;
	public final static byte KEY_SOFT_RIGHT = -7;
	public final static byte KEY_FIRE = -5;
	public final static byte KEY_UP_ALT = -1;
	/**
	 * Anchor combinations for drawImage/drawString; the byte casts hold because the Graphics
	 * anchor bits are all below 128.
	 */
	public final static byte ANCHOR_VCENTER = Graphics.VCENTER;
	public final static byte ANCHOR_RIGHT = Graphics.RIGHT;
	public final static byte ANCHOR_TOP_LEFT = Graphics.TOP | Graphics.LEFT;
	public final static byte ANCHOR_BOTTOM_LEFT = Graphics.BOTTOM | Graphics.LEFT;
	public final static byte ANCHOR_TOP_RIGHT = Graphics.TOP | Graphics.RIGHT;
	public final static byte ANCHOR_TOP_HCENTER = Graphics.TOP | Graphics.HCENTER;
	
	/**
	 * Screen families for state; the dispatch in drawCurrentState, not the names, decides which
	 * screen each draws.
	 */
	static final int STATE_TITLE = 0;
	static final int STATE_SPLASH = 1;
	static final int STATE_GAME = 2;
	static final int STATE_PAUSE = 3;	
	/**
	 * Player step directions for moveDirection. Enemies use their own codes in enemies[i][11]: 1
	 * up, 2 down, 3 left, 4 right.
	 */
	static final int MOVE_DOWN = 1;
	static final int MOVE_UP = 2;
	static final int MOVE_RIGHT = 3;
	static final int MOVE_LEFT = 4;

    //信息框中的字符串
	String publisherInfo = "\u53d1\u884c\u5546\uff1aExample Games\n\u5ba2\u670d\u7535\u8bdd\uff1a\n000-00000000\n\u5ba2\u670d\u624b\u673a\uff1a\n00000000000\n\u5ba2\u670d\u4fe1\u7bb1\uff1a\nservice@publisher.example\n\u516c\u53f8\u7f51\u5740\uff1a\nwww.publisher.example\n";
	/**
	 * Help text paginated by drawStoryPage at ten characters per line and nine lines per page; a
	 * newline ends a line early.
	 */
	String gameIntro = "\u6e38\u620f\u7b80\u4ecb\n\u4eba\u7c7b\u5bb6\u56ed\u906d\u5230\u4e86\u9b54\u517d\u7684\u5165\u4fb5\u3002\u9b54\u517d\u8bd5\u56fe\u653b\u51fb\u5173\u7cfb\u7740\u5bb6\u56ed\u5b58\u6d3b\u7684\u80fd\u91cf\u6c34\u6676\uff0c\u60a8\u9700\u8981\u5168\u529b\u4fdd\u62a4\u5b83\u3002\u5982\u679c\u654c\u4eba\u8fdb\u5165\u80fd\u91cf\u6c34\u6676\u6570\u91cf\u8d85\u8fc720\u4e2a\uff0c\u4efb\u52a1\u5c06\u5931\u8d25\uff01\u6e38\u620f\u4e2d\u60a8\u53ef\u4ee5\u901a\u8fc7\u5efa\u9020\u5177\u6709\u5404\u79cd\u7279\u70b9\u7684\u70ae\u5854\u6765\u5b88\u536b\u80fd\u91cf\u6c34\u6676\u3002\u6240\u5efa\u9020\u7684\u70ae\u5854\u7684\u4f4d\u7f6e\u548c\u7b49\u7ea7\u662f\u51b3\u5b9a\u6e38\u620f\u7684\u5173\u952e\uff0c\u5408\u7406\u5206\u914d\u91d1\u94b1\u4e5f\u5341\u5206\u91cd\u8981\u3002\n\u6e38\u620f\u64cd\u4f5c\uff1a\n\u5de6\u8f6f\u952e \u786e\u5b9a \n\u53f3\u8f6f\u952e \u8fd4\u56de \n\u6570\u4f4d\u952e5 \u6e38\u620f\u529f\u80fd\u8868\u53ca\u786e\u5b9a\n\u65b9\u5411\u952e \u4e0a\u4e0b\u5de6\u53f3";
	/**
	 * drawStoryPage compares its text argument with this field by reference to choose the right
	 * soft-key label.
	 */
	String skipCode = "gogogogo";

	/**
	 * Map number stored by the first loadMap call and passed back to loadMap by the fade-in step.
	 */
	public int mapIndex;
	
	/**
	 * Map size in tiles as read from the map file; every per-tile array is allocated
	 * [mapCols][mapRows].
	 */
	short mapCols = 0;
	short mapRows = 0;
	/**
	 * mapTiles indexes into mapTileset, and a negative entry draws black; placing a tower sets
	 * mapBuildable to 1, so neither another tower nor an enemy path uses that cell.
	 */
	byte[][] mapTiles = null;
	byte[][] mapBuildable = null; //0可建造，1不可建造
	byte[][] mapFlags = null;
	/**
	 * Tileset width in tiles, used to split a tile number into row and column; with 10 per row,
	 * tile 23 is row 2, column 3.
	 */
	int tilesPerRow;
	/**
	 * Player tile plus a pixel offset that grows by 8 per frame during a step; playerTileX/Y
	 * change only when the step completes.
	 */
	short playerTileX = 0;
	short playerTileY = 0;
	byte playerOffsetX = 0;
	byte playerOffsetY = 0;
	/**
	 * moveStep is 1 when idle and 2 while stepping; moveTicks counts the two 8-pixel frames of a
	 * 16-pixel step.
	 */
	byte moveStep = 1;
	byte moveDirection = MOVE_LEFT;
	byte moveTicks = 0;
	
	/**
	 * Rebuilt by updateCoins from startingCoins, the wave bonus and kill rewards, so spending it
	 * directly would be lost; purchases subtract from startingCoins and the lower total appears at
	 * the next recompute.
	 */
	int coins = 0; //可见的钱
	int startingCoins = 500; //初始金钱为500
	
	// 炮塔属性：[0..6]各级攻击, [7]射程, [8]特效数值, [9]建造价格, [10..15]升级价格
	int[][] towerTable = new int[10][16];
	
	// towerGrid: [0]类型, [1]建造计时, [2]等级, [3]升级进度, [4]升级中标记, [5..7]装备, [8..12]动画计时
	int[][][] towerGrid = null;
	
	/**
	 * Timestamps run uses to sleep for the rest of a 139 ms frame.
	 */
	long frameStartTime; //每一帧开始时间
	long frameDelay = 0L; //帧的延迟
	
	/**
	 * While true, run sleeps a flat 80 ms instead of the frame remainder.
	 */
	boolean paused = false;
	int pauseCounter;
	
	long lastFrameTime;
	/**
	 * Previews for maps 1 to 4 drawn on the map-select screen; map 1's sits at y 154, the others
	 * at 157.
	 */
	Image mapPreview1;
	Image mapPreview2; 
	Image mapPreview3; 
	
	/**
	 * Title menu entry 0 to 3; choosing it sets stateStep to titleSelection + 1.
	 */
	byte titleSelection = 0; //标题选择
	String[] menuItems = {"\u5f00\u59cb\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e",
			"\u9000\u51fa\u6e38\u620f"};
	/**
	 * Cycles 0 to 3 once per title frame to animate the arrows.
	 */
	byte titleFrame;
	Image mapPreview0;
	String[] mapNames = {"\u4e1b\u6797\u8981\u585e", "\u5931\u5730\u5e73\u539f", "\u8ff7\u5931\u68ee\u6797",
			"\u9759\u5bc2\u5ce1\u8c37"};
	String[] mapDescriptions = {"\u4f5c\u4e3a\u4eba\u7c7b\u5bb6\u56ed\u7684\u4eba\u6c11\uff0c\u90fd\u6709\u8d23\u4efb\u4fdd\u536b\u81ea\u5df1\u7684\u5bb6\u56ed\uff0c\u73b0\u5728\u6307\u6325\u5b98\u9700\u8981\u4f60\u524d\u5f80\u4e1b\u6797\u8981\u585e\uff0c\u4fdd\u536b\u90a3\u91cc\u7684\u80fd\u91cf\u6c34\u6676",
			"\u68ee\u6797\u90fd\u5df2\u7ecf\u88ab\u9b54\u517d\u9500\u6bc1\u6b86\u5c3d\uff0c\u5269\u4e0b\u7684\u53ea\u6709\u6c99\u4e18\uff01\u8fd9\u91cc\u6c34\u6676\u5854\u6709\u81f3\u5173\u91cd\u8981\u7684\u4f5c\u7528\uff0c\u4f60\u5fc5\u987b\u5b88\u62a4\u597d\u5b83",
			"\u8fd9\u662f\u4e00\u7247\u975e\u5e38\u5bb9\u6613\u8ff7\u5931\u65b9\u5411\u7684\u68ee\u6797.\u80fd\u91cf\u6c34\u6676\u5c31\u5728\u5176\u4e2d\uff0c\u5c3d\u53ef\u80fd\u7684\u4fdd\u62a4\u5b83\u628a\uff01",
			"\u9759\u5bc2\u7684\u5ce1\u8c37\u4e2d\u9690\u85cf\u7740\u4eba\u7c7b\u5bb6\u56ed\u7684\u80fd\u91cf\u6c34\u6676\uff0c\u9b54\u65cf\u6d3e\u51fa\u66f4\u5927\u91cf\u9b54\u517d\u8981\u8bd5\u56fe\u6467\u6bc1\u5b83\uff0c\u4f60\u5fc5\u987b\u5b88\u62a4\u597d\u5b83"};

	/**
	 * scrollOffset is the leftward shift of the shop ticker; scrollTick is the upward shift of the
	 * map description.
	 */
	int scrollOffset; //滚动补偿量
	int scrollTick;
	/**
	 * Highlighted map on the select screen, kept within the unlocked prefix; checkVictory unlocks
	 * entry selectedIndex + 1 and advances it.
	 */
	int selectedIndex = 0;
	/**
	 * Map number 1..4, one more than the map-select index; it indexes crystalTiles as mapNumber
	 * - 1.
	 */
	int mapNumber = 1;  		//当前地图序号
	/**
	 * One flag per map plus a fifth, set when the fourth map is won, which sends drawWin back to
	 * the title; only entry 1 is saved.
	 */
	boolean[] levelUnlocked = {true, false, false, false, false};
	int[][] shopCounts = new int[5][3]; //[0]攻击加成 [1]价格 [2]库存
	/**
	 * Per shop row: [0] is the name used in lists, [1] and [2] are the detail lines shown when the
	 * row is highlighted.
	 */
	String[][] itemNames = new String[5][3];
	/**
	 * Compact list of owned items rebuilt by countOwnedItems; ownedItemIndex maps a list position
	 * back to its shop row.
	 */
	String[] ownedItemNames = new String[5];
	int[] ownedItemCounts = new int[5];
	int[] ownedItemIndex = new int[5];
	
	/**
	 * Highlighted shop row 0 to 4; boughtOk picks which hint drawShop shows after a purchase
	 * attempt.
	 */
	int shopIndex = 0;
	boolean boughtOk = false;
	byte shopFrame; //商店每帧
	
	/**
	 * Frames since the last shop hint; 11 means hidden, and the shop sets 0 to show a hint for
	 * nine frames.
	 */
	byte messageTicks = 11;
	/**
	 * Current help page; drawStoryPage steps it back when it runs past the text.
	 */
	int pageIndex = 0; //目前页数
	
	byte spareByte3;
	/**
	 * fadeStep counts the ten frames of the curtain that opens after a map loads; wonTicks counts
	 * the ten frames of the curtain that closes before the between-wave shop.
	 */
	byte fadeStep = 0; //开始前渐变
	byte wonTicks = 0;
	/**
	 * Pause menu entry 0 to 2.
	 */
	byte pauseSelection = 0;
	String[] pauseItems = {"\u8fd4\u56de\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u529f\u80fd\u8868"};

	/**
	 * Map tile drawn one column left of and one row above the screen; -1 when the view reaches
	 * past the map's left or top edge.
	 */
	int viewTileX = 0;
	int viewTileY = 0;
	/**
	 * Loop cursors for drawMap: tile indices, the screen pixel of the current cell, and the
	 * tileset cell split from the tile number.
	 */
	short tileIdxX;
	short tileIdxY;
	short tileDrawX = 0;
	short tileDrawY = 0;
	int tileSubCol;
	int tileSubRow;
	
	/** 可视范围 **/
	short viewStartX;
	short viewStartY;
	/**
	 * viewStartX/viewStartY copy viewTileX/viewTileY at the start of each drawWorld;
	 * viewEndX/viewEndY are the exclusive ends, viewCols + 2 and viewRows + 2 beyond the start.
	 */
	short viewEndX;
	short viewEndY;
	/** 初始位置 **/
	short originX;
	/**
	 * Screen pixel of the first drawn tile: -16 less the player's pixel offset while the view
	 * scrolls, or a fixed -16 when drawMap finds the view is not scrolling on that axis.
	 */
	short originY;
	
	short spareShortA = 0; 
	short spareShortB = 0;
	
	/**
	 * bannerTick counts frames since the wave began; bannerY slides the banner image up after its
	 * text has shown.
	 */
	byte bannerTick;
	byte bannerPrevTick;
	byte bannerY;
	/**
	 * Banner text per wave, indexed by levelIndex; its length sets the banner timing in
	 * drawWaveBanner.
	 */
	String[] waveMessages = {"\u9b54\u8702\u602a\u5c06\u8981\u6765\u88ad!", "\u523a\u9885\u5c06\u8981\u88ad\u6765!",
			"\u9b3c\u706b\u5c06\u8981\u88ad\u6765!", "\u6398\u5730\u866b\u5c06\u8981\u88ad\u6765!",
			"\u86c7\u9b54\u602a\u5c06\u8981\u88ad\u6765!", "\u725b\u5934\u4eba\u5c06\u8981\u88ad\u6765!",
			"\u6b7b\u795e\u4e4b\u9996\u5c06\u8981\u88ad\u6765!", "\u5de8\u9b54\u8759\u8760\u5c06\u8981\u88ad\u6765!",
			"\u5de8\u9b54\u874e\u5c06\u8981\u88ad\u6765!", "\u9b54\u9f99\u5c06\u8981\u88ad\u6765!"};
	// 每格的绘制队列：[0]类型, [1][2]位置, [3..6]裁剪区域
	int[][][] drawQueue = null;

	/**
	 * Build-menu tabs; menuCursor picks one and buildStage 2 opens it as menuMode 0 build, 1
	 * upgrade or 2 items.
	 */
	String[] buildTabs = {"\u5efa\u9020", "\u5347\u7ea7", "\u7269\u54c1"};
	/**
	 * Indexed by tower type 0 to 5, the same index as the towerTable rows and towerGrid [0].
	 */
	String[] towerNames = {"\u80fd\u91cf\u5854", "\u706b\u7131\u5854", "\u5e7b\u9b54\u5854", "\u5149\u7535\u5854",
			"\u805a\u80fd\u5854", "\u5c60\u9b54\u5854"};
	String[] towerFeatures = {"\u666e\u901a\u653b\u51fb\u5854", "\u6709\u6301\u7eed\u4f24\u5bb3", "\u6709\u51cf\u901f\u6548\u679c",
			"\u6709\u94fe\u9501\u4f24\u5bb3", "\u83b7\u5f97\u989d\u5916\u91d1\u5e01", "\u7ec8\u6781\u9632\u5fa1\u5854"};
	/**
	 * Tile the build menu acts on; reset to the player's tile each frame and moved to a 2x2
	 * tower's anchor cell by hasTowerAt.
	 */
	int selectX;	//选定点x
	int selectY;
	/**
	 * Screen pixel of the player's tile, where placement previews are painted.
	 */
	int cursorDrawX;
	int cursorDrawY;
	int menuCursor;
	/**
	 * 1 shows the tab bar, 2 the chosen tab's panel; the right soft key steps back from 2 to 1 and
	 * from 1 to roaming.
	 */
	int buildStage = 1;	//建造阶段状态
	int towerChoice;	//类型选择
	/**
	 * menuMode copies menuCursor when a tab opens; itemCursor indexes the owned-item list and
	 * slotCursor one of a tower's three item slots.
	 */
	int menuMode; 
	int itemCursor;
	int slotCursor; //装备选择
	/**
	 * Set by any failed build, upgrade or equip action so drawCannotBuild shows its message for
	 * nine frames counted in failTicks.
	 */
	boolean failShown = false; 
	byte failTicks;
	/**
	 * Screen position of a tower in updateTowerBuilds, lifted by a per-type height before it is
	 * queued.
	 */
	int drawPosX;
	int drawPosY;
	/**
	 * Shared by every lightning tower, advancing once per drawBlinkTile call.
	 */
	byte blinkFrame;
	/**
	 * Squared pixel distance from the tower being processed to each enemy, filled by
	 * fireTowerAttack.
	 */
	int[] enemyDistSq = new int[10]; //敌人到塔的距离平方
	/**
	 * Per-tile attack counters whose value mod 4 picks the bullet frame; a hit lands each time it
	 * reaches a multiple of 4.
	 */
	int[][] attackTicks = null;	//每座塔的攻击计数
	/**
	 * Direction 0 to 7 from computeDirection, used as the 17-pixel frame index into bombFireImg.
	 */
	int fireDirection;
	int spareInt1 = 0;
	/**
	 * Per enemy [x, y] pixels subtracted from its sprite position; set from shakeOffsets while
	 * slowed or, doubled on alternate frames, while burning.
	 */
	int[][] enemyDrawOffsets = new int[10][2];
	/**
	 * Per wave [x, y] values copied into enemyDrawOffsets by the slow and burn effects.
	 */
	int[][] shakeOffsets = {{78, 0}, {0, 19}, {0, 18}, {0, 58}, {61, 0}, {0, 47}, {17, 0}, {0, 38}, {108, 0}, {62, 0}};
	Image protectBuildImgUnused;
	/**
	 * Four-frame counter for the crystal sparkle.
	 */
	byte crystalFrame;
	/**
	 * Filled by loadMap with each map's crystal tile and read at mapNumber - 1; countEscaped
	 * treats reaching its row as escaping.
	 */
	byte[][] crystalTiles = new byte[4][2];	// 能量水晶位置
	/**
	 * Escaped enemies per wave, re-summed into escapedTotal every frame; the run is lost when the
	 * total reaches escapeLimit.
	 */
	byte[] escapedCounts = new byte[10];	//已逃走数量
	byte escapeLimit = 20;		//逃走最大数量
	byte escapedTotal;			//逃走总数
	/**
	 * Number of waves; clearing wave levelCount - 1 wins the map.
	 */
	byte levelCount = 10;		// 关卡数
	/**
	 * Crystal tile copied here by chooseEnemyDirection for distanceToTarget.
	 */
	int targetX;
	int targetY;
	/**
	 * Per tile and per enemy: 1 when the tile is blocked or that enemy has already stood on it, so
	 * each enemy avoids revisiting tiles until it is stuck.
	 */
	int[][][] enemyVisitMap = null;	// 提供寻路给怪物
	// 怪物每帧图的偏移与大小：[0][1]图像偏移, [2][3]裁剪偏移, [4]宽, [5]高
	int[][][] enemyOffsets = {{{0, -4, 0, -4, 38, 34}, {-39, -3, 0, -3, 38, 34}, {0, -4, 0, -4, 38, 34},
			{-38, -75, 0, -4, 19, 32}, {-57, -75, 0, -4, 19, 32}, {-38, -75, 0, -4, 19, 32}, {0, -75, 0, -4, 19, 32},
			{-19, -75, 0, -4, 19, 32}, {0, -75, 0, -4, 19, 32}, {-1, -39, 0, -4, 38, 34}, {-40, -38, 0, -3, 37, 34},
			{-1, -39, 0, -4, 38, 34}},
			{{0, 0, 0, 0, 17, 18}, {-19, 0, 0, 0, 17, 18}, {-39, 0, 0, 0, 17, 18}, {0, 0, 0, 0, 17, 18},
			{-19, 0, 0, 0, 17, 18}, {-39, 0, 0, 0, 17, 18}, {0, 0, 0, 0, 17, 18}, {-19, 0, 0, 0, 17, 18},
			{-39, 0, 0, 0, 17, 18}, {0, 0, 0, 0, 17, 18}, {-19, 0, 0, 0, 17, 18}, {-39, 0, 0, 0, 17, 18}},
			{{0, 0, 0, 0, 16, 17}, {-17, 0, 0, 0, 16, 17}, {0, 0, 0, 0, 16, 17}, {0, 0, 0, 0, 16, 17},
			{-17, 0, 0, 0, 16, 17}, {0, 0, 0, 0, 16, 17}, {0, 0, 0, 0, 16, 17}, {-17, 0, 0, 0, 16, 17},
			{0, 0, 0, 0, 16, 17}, {0, 0, 0, 0, 16, 17}, {-17, 0, 0, 0, 16, 17}, {0, 0, 0, 0, 16, 17}},
			{{0, 0, 0, 0, 29, 28}, {-30, 0, 0, 0, 29, 28}, {0, 0, 0, 0, 29, 28}, {0, -29, 0, 0, 29, 28},
			{-30, -29, 0, 0, 29, 28}, {0, -29, 0, 0, 29, 28}, {0, 0, 0, 0, 29, 28}, {-30, 0, 0, 0, 29, 28},
			{0, 0, 0, 0, 29, 28}, {0, -29, 0, 0, 29, 28}, {-30, -29, 0, 0, 29, 28}, {0, -29, 0, 0, 29, 28}},
			{{-39, 0, 0, 0, 11, 40}, {-51, 0, 0, 0, 10, 40}, {-39, 0, 0, 0, 11, 40}, {0, 0, 0, 0, 15, 40},
			{-16, 0, 0, 0, 22, 40}, {0, 0, 0, 0, 15, 40}, {0, -42, 0, 0, 22, 39}, {-23, -42, 0, 0, 15, 39},
			{0, -42, 0, 0, 22, 39}, {-38, -41, 0, 0, 10, 40}, {-49, -41, 0, 0, 11, 40}, {-38, -41, 0, 0, 10, 40}},
			{{-42, 0, 0, 0, 24, 24}, {-70, 0, 0, 0, 16, 24}, {-42, 0, 0, 0, 24, 24}, {-45, -25, 0, 0, 19, 22},
			{-65, -25, 0, 0, 16, 22}, {-45, -25, 0, 0, 19, 22}, {0, -25, 0, 0, 17, 22}, {-17, -25, 0, 0, 20, 22},
			{0, -25, 0, 0, 17, 22}, {0, 0, 0, 0, 16, 24}, {-17, 0, 0, 0, 24, 24}, {0, 0, 0, 0, 16, 24}},
			{{0, -38, 0, -4, 16, 16}, {0, -38, 0, -4, 16, 16}, {0, -38, 0, -4, 16, 16}, {0, -55, 0, -4, 16, 16},
			{0, -55, 0, -4, 16, 16}, {0, -55, 0, -4, 16, 16}, {0, -21, 0, -4, 16, 16}, {0, -21, 0, -4, 16, 16},
			{0, -21, 0, -4, 16, 16}, {0, -4, 0, -4, 16, 16}, {0, -4, 0, -4, 16, 16}, {0, -4, 0, -4, 16, 16}},
			{{-71, 0, 0, 0, 34, 37}, {-107, 0, 0, 0, 34, 37}, {-71, 0, 0, 0, 34, 37}, {-71, 0, 0, 0, 34, 37},
			{-107, 0, 0, 0, 34, 37}, {-71, 0, 0, 0, 34, 37}, {0, 0, 0, 0, 35, 37}, {-36, 0, 0, 0, 34, 37},
			{0, 0, 0, 0, 35, 37}, {0, 0, 0, 0, 35, 37}, {-36, 0, 0, 0, 34, 37}, {0, 0, 0, 0, 35, 37}},
			{{-9, -90, 0, 0, 43, 50}, {-53, -88, 0, 0, 43, 53}, {-9, -90, 0, 0, 43, 50}, {-54, 0, 0, 0, 53, 43},
			{-54, -44, 0, 0, 51, 43}, {-54, 0, 0, 0, 53, 43}, {0, 0, 0, 0, 53, 43}, {0, -44, 0, 0, 52, 43},
			{0, 0, 0, 0, 53, 43}, {-9, -144, 0, 0, 43, 50}, {-53, -143, 0, 0, 43, 53}, {-9, -144, 0, 0, 43, 50}},
			{{0, -52, 0, 0, 61, 51}, {0, -52, 0, 0, 61, 51}, {0, -52, 0, 0, 61, 51}, {0, -52, 0, 0, 61, 51},
			{0, -52, 0, 0, 61, 51}, {0, -52, 0, 0, 61, 51}, {0, 0, 0, 0, 61, 51}, {0, 0, 0, 0, 61, 51},
			{0, 0, 0, 0, 61, 51}, {0, 0, 0, 0, 61, 51}, {0, 0, 0, 0, 61, 51}, {0, 0, 0, 0, 61, 51}}};

	/**
	 * Frames since the wave started; enemy i appears when it equals 200 + i * spawnGap, and
	 * drawCountdown's dots and digits run on it before 200.
	 */
	int spawnTick = 0;
	/**
	 * spawnX/spawnY are the spawn tile from the map file; enemyBaseX/enemyBaseY start as its
	 * screen pixel and are re-aligned per enemy by computeEnemyScreenPos, with each enemy's
	 * [3]/[4] added as its pixel travel.
	 */
	int spawnX;
	int spawnY;
	int enemyBaseX;
	int enemyBaseY;
	// 敌人属性：[0]存活, [1]血, [2]防御, [3][4]位移, [5]已出场, [6]步计时, [7][8]格子, [9]奖金,
	// [10]动画, [11]方向, [12]速度, [13]已逃走, [15][16]灼烧, [17][18]减速, [19][20]闪电, [21]聚能, [22]死亡动画
	int[][] enemies = new int[10][23];
	/**
	 * Template enemy row per wave; loadMap overwrites [7]/[8] with the spawn tile.
	 */
	int[][] levelTable = new int[10][23];
	/**
	 * Current wave 0 to 9, also the first index of enemyOffsets, shakeOffsets, enemyBarWidths and
	 * the other per-wave tables.
	 */
	byte levelIndex;
	/**
	 * Counts 0 to 19 while a wave has no live enemies; the shop opens when it reaches 9.
	 */
	byte waveGapTick;		//怪物来袭时的间隔
	/**
	 * Kill rewards per wave; updateCoins rebuilds only the current wave's entry and sums all ten.
	 */
	int[] killCoins = new int[10];
	/**
	 * Only one entry is added to coins at a time, so each value is the total bonus for reaching
	 * that wave: at wave 3 the player has 90 on top of startingCoins.
	 */
	int[] levelCoinBonus = {0, 20, 50, 90, 140, 200, 270, 350, 440, 540}; //每关的奖励金钱
	/**
	 * [0] is the shadow width for vertical walking, [1] for horizontal.
	 */
	int[][] enemyShadowSizes = {{17, 15}, {10, 10}, {8, 8}, {12, 12}, {4, 4}, {8, 8}, {8, 8}, {10, 10}, {0, 0}, {30, 30}};	//怪物影子尺寸
	int enemyScreenX;
	int enemyScreenY;
	/**
	 * Set when an enemy spawns; drawSpawnGate shows the open-gate frame while it stays true.
	 */
	boolean showOut;
	/**
	 * Full health-bar width per wave in pixels.
	 */
	int[] enemyBarWidths = {32, 15, 15, 30, 13, 16, 14, 25, 35, 40}; //血条宽度
	/**
	 * Shared generator used by chance.
	 */
	public static Random random = new Random();
	/**
	 * Screen pixel where drawPlayer places the player sprite.
	 */
	int cameraX;
	int cameraY;
	byte playerFrame;
	byte spareByte1;
	byte spareByte2;
	/**
	 * 0 means the next loadMap call only switches state; 1 means it reads the map.
	 */
	short mapLoadPending = 0;
	/**
	 * Last decoded tile, buildable and flag bytes; a -2 run in the map file repeats these values.
	 */
	byte[] tileCells = new byte[3];
	Image fogTile;
	String spareText = "";
	int spareInt2;
	int spareInt3;
	public int backgroundTick = 7;
	/**
	 * Set by setupFonts each frame; cjkWidth, the width of one CJK glyph, sizes the framed
	 * soft-key boxes.
	 */
	int cjkWidth;
	int fontHeight;
	/**
	 * Cell width and gap of the digit strip read by drawBitmapText.
	 */
	int charWidth = 9;
	int charSpacing = 0;
	Image stringImg;
	
    /**
     * A new tower has level [2] = -1, so it attacks from column [2] + 1 = 0 and upgrades for
     * column [2] + 11 = 10. For type 0 that is attack 3 and an upgrade price of 50; after one
     * upgrade it attacks for 10 and the next upgrade costs 100.
     */
    private void initTowerTable() {
        towerTable[0][0] = 3;
        towerTable[0][1] = 10;
        towerTable[0][2] = 20;
        towerTable[0][3] = 50;
        towerTable[0][4] = 80;
        towerTable[0][5] = 120;
        towerTable[0][6] = 270;
        // Range is compared with squared distance, so 80 here becomes 6400 in fireTowerAttack.
        towerTable[0][7] = 80;
        towerTable[0][8] = 0;
        towerTable[0][9] = 25;
        towerTable[0][10] = 50;
        towerTable[0][11] = 100;
        towerTable[0][12] = 200;
        towerTable[0][13] = 400;
        towerTable[0][14] = 600;
        towerTable[0][15] = 999;
        
        towerTable[1][0] = 5;
        towerTable[1][1] = 15;
        towerTable[1][2] = 25;
        towerTable[1][3] = 55;
        towerTable[1][4] = 88;
        towerTable[1][5] = 130;
        towerTable[1][6] = 190;
        towerTable[1][7] = 80;
        // Burn damage per tick, multiplied by the burn level in updateEnemyStatus.
        towerTable[1][8] = 2;
        towerTable[1][9] = 40;
        towerTable[1][10] = 80;
        towerTable[1][11] = 165;
        towerTable[1][12] = 300;
        towerTable[1][13] = 525;
        towerTable[1][14] = 758;
        towerTable[1][15] = 1009;
        
        towerTable[2][0] = 5;
        towerTable[2][1] = 20;
        towerTable[2][2] = 25;
        towerTable[2][3] = 70;
        towerTable[2][4] = 100;
        towerTable[2][5] = 140;
        towerTable[2][6] = 180;
        towerTable[2][7] = 80;
        towerTable[2][8] = 10;
        towerTable[2][9] = 45;
        towerTable[2][10] = 90;
        towerTable[2][11] = 180;
        towerTable[2][12] = 305;
        towerTable[2][13] = 540;
        towerTable[2][14] = 900;
        towerTable[2][15] = 1285;
        
        towerTable[3][0] = 6;
        towerTable[3][1] = 30;
        towerTable[3][2] = 50;
        towerTable[3][3] = 90;
        towerTable[3][4] = 120;
        towerTable[3][5] = 180;
        towerTable[3][6] = 250;
        towerTable[3][7] = 80;
        // drawExplosion takes this times the chain level from each neighbouring enemy.
        towerTable[3][8] = 3;
        towerTable[3][9] = 60;
        towerTable[3][10] = 125;
        towerTable[3][11] = 285;
        towerTable[3][12] = 515;
        towerTable[3][13] = 655;
        towerTable[3][14] = 795;
        towerTable[3][15] = 1295;
        
        towerTable[4][0] = 2;
        towerTable[4][1] = 10;
        towerTable[4][2] = 20;
        towerTable[4][3] = 50;
        towerTable[4][4] = 80;
        towerTable[4][5] = 120;
        towerTable[4][6] = 200;
        towerTable[4][7] = 80;
        // updateCoins adds this times the enemy's [21] mark for each killed enemy a greedy tower
        // hit.
        towerTable[4][8] = 5;
        towerTable[4][9] = 200; //售价
        towerTable[4][10] = 500;
        towerTable[4][11] = 1000;
        towerTable[4][12] = 1500;
        towerTable[4][13] = 2000;
        towerTable[4][14] = 2500;
        towerTable[4][15] = 5000;
        
        towerTable[5][0] = 300;
        towerTable[5][1] = 600;
        towerTable[5][2] = 1200;
        towerTable[5][3] = 2400;
        towerTable[5][4] = 4800;
        towerTable[5][5] = 9600;
        towerTable[5][6] = 15000;
        towerTable[5][7] = 96;
        towerTable[5][8] = 10;
        towerTable[5][9] = 3000; //售价
        towerTable[5][10] = 1000;
        towerTable[5][11] = 3000;
        towerTable[5][12] = 6000;
        towerTable[5][13] = 8000;
        towerTable[5][14] = 10000;
        towerTable[5][15] = 20000;
    }
    
    /**
     * Allocates a fresh grid for the loaded map with every field -1: no tower, build timer and
     * level at -1, empty item slots, and animation counters that the first ++ brings to 0.
     */
    private void resetTowerGrid() {
        towerGrid = null;
        towerGrid = new int[mapCols][mapRows][13];
        for (int j = 0; j < mapRows; j++) {
            for (int i = 0; i < mapCols; i++) {
                for (int k = 0; k < 13; k++) {
                    towerGrid[i][j][k] = -1;
                }
            }
        }
    }
    
    /**
     * Builds the stat tables before anything reads them, fixes the layout size, loads the images,
     * and starts the loop thread last so it sees initialised fields.
     */
    public GameCanvas() {
    	setFullScreenMode(true);
    	instance = this;
    	initLevelTable();
    	initTowerTable();
    	initShopItems(); //物品
        running = true;
        keyAction = 8888;
    	mapCols = 0;
    	mapRows = 0;
    	playerTileX = 3;
    	playerTileY = 3;
    	playerOffsetX = 0;
    	playerOffsetY = 0;
    	moveStep = 1;
    	moveDirection = MOVE_DOWN;
    	moveTicks = 0;
    	screenHeight = 320;
    	screenWidth = 240;
    	// 320/16 = 20 goes to viewRows, which sets the vertical span (viewEndY); viewCols gets
    	// 240/16 = 15 for the horizontal span.
    	viewRows = screenHeight / 16;
    	viewCols = screenWidth / 16;
    	cameraMarginX = 7;
    	cameraMarginY = 9;
    	// All loads share one try, so a failed image leaves it and every later image in the list
    	// null.
    	try {
		bombNormalImg = Image.createImage("/bombnormal.png");
		bombBigImg = Image.createImage("/bombbig.png");
		bombFireImg = Image.createImage("/bombfire.png");
		bombWaterImg = Image.createImage("/bombwater.png");
		bombFlashImg = Image.createImage("/bombflash.png");
		bombTanlanImg = Image.createImage("/bombtanlan.png");
		flashEffectImg = Image.createImage("/flashxiaoguo.png");
		mapPreview0 = Image.createImage("/mappre0.png");		//地图预览图
		mapPreview1 = Image.createImage("/mappre1.png");
		mapPreview2 = Image.createImage("/mappre2.png");
		mapPreview3 = Image.createImage("/mappre3.png");
		fogTile = Image.createImage("/menglong.png");
		upDownImg = Image.createImage("/updown.png");		//方向箭头
		leftRightImg = Image.createImage("/LR.png");
		titleImg = Image.createImage("/title.png");			//标题
		itemImg = Image.createImage("/item.png");		//物品
		itemFlashImg = Image.createImage("/itemflash.png");
		stringImg = Image.createImage("/string.png");
		stateImg = Image.createImage("/state.png");
		state1Img = Image.createImage("/state1.png");
		controlImg = Image.createImage("/control.png");
		bControlImg = Image.createImage("/bcontrol.png");
		countdown321Img = Image.createImage("/321.png");
		bottomImg = Image.createImage("/bottom.png");
		menuImg = Image.createImage("/menu.png");
		moneyImg = Image.createImage("/money.png");
		attackImg = Image.createImage("/attack.png");
		dieImg = Image.createImage("/die.png");	
		buyImg = Image.createImage("/buy.png");
		selectMapImg = Image.createImage("/selectmap.png");
		playerImg = Image.createImage("/role.png");
		npcImg = Image.createImage("/npc.png");
		tileNormal = Image.createImage("/tnormal.png");
		tileFire = Image.createImage("/tfire.png");
		tileWater = Image.createImage("/twater.png");
		tileFlash = Image.createImage("/tflash.png");
		tileBig = Image.createImage("/tbig.png");
		tileTanlan = Image.createImage("/ttanlan.png");
		protectBuildImg = Image.createImage("/protectbuild.png");
		tileFlash3 = Image.createImage("/tflash3.png");
		tileFire3 = Image.createImage("/tfire3.png");
		tileWater3 = Image.createImage("/twater3.png");
		tileNormal3 = Image.createImage("/tnormal3.png");
		tileBig3 = Image.createImage("/tbig3.png");
		smallBuildingImg = Image.createImage("/sbuilding.png"); //小塔
		bigBuildingImg = Image.createImage("/bbuilding.png"); //大塔
		outImg = Image.createImage("/out.png");
		logo1Img = Image.createImage("/logo1.png");
		logo2Img = Image.createImage("/logo2.png");
    	}
    	catch (Exception exc) {
    	}
    	new Thread(this).start();
    }
    
   /**屏幕上的画**/
    protected void paint(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        drawCurrentState(g);
    }

    /**
     * Each iteration repaints and waits in serviceRepaints until paint has finished, so all game
     * logic runs inside paint at this pace; the rest of the frame is then slept.
     */
    public void run() {
    	state = STATE_TITLE;
    	stateStep = 0;
    	while (running) {
	    try {
			refreshScreen();
			// Sleeps what is left of 139 ms since the last frame began, so a 100 ms frame sleeps
			// 39 ms; on the first pass frameStartTime is 0 and the result is negative.
			frameDelay = 139L - (System.currentTimeMillis() - frameStartTime);
			// A late frame still sleeps 20 ms, so the loop always yields.
			if (frameDelay <= 0L) {
			    frameDelay = 20L;
			}
			if (paused) {
			    Thread.sleep(80L);	//暂停
			} else {
			    Thread.sleep(frameDelay);
		    }
			frameStartTime = System.currentTimeMillis();
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
    	}
    	// Reached only after running is cleared.
    	if (GameMidlet.instance != null) {
    		GameMidlet.instance.destroyApp(true);
    	}
    }
    
	/**
	 * Hiding the canvas during play switches to the pause menu, so play resumes from there.
	 */
	protected void hideNotify() {
		if (state == STATE_GAME) {
			stateStep = 2;
		}
	}
	
    /**
     * serviceRepaints blocks until the requested paint has finished, which keeps one update per
     * loop iteration.
     */
    private void refreshScreen() {  //刷新屏幕
    	repaint();
    	serviceRepaints();
    }
    
    /**
     * Sets and measures the bold system font before any screen draws, since drawSoftKeys sizes its
     * frames from those measurements.
     */
    private void drawCurrentState(Graphics g) {
	    setupFonts(g);
	    switch (state) {
		case STATE_TITLE:
		    drawSplash(g);
		    break;
		case STATE_SPLASH:
		    drawMenu(g);
		    break;
		case STATE_GAME:
		    drawGame(g);
		    break;
		default:
		    break;
	    }
    }
    
    /**
     * The post-increment counts frames: at 5 and 15 the screen is cleared white and a logo centred
     * at (width - imageWidth) / 2; at 25 both logos are dropped and the title menu starts. Other
     * frames draw nothing.
     */
    private void drawSplash(Graphics g) {
    	switch (stateStep++) {	//LOGO
    	case 5:
    		g.setColor(0xFFFFFF);
    		g.fillRect(0, 0, getWidth(), getHeight());
    		g.drawImage(logo1Img, (getWidth() - logo1Img.getWidth()) / 2, (getHeight() - logo1Img.getHeight()) / 2, 0);
    		break;
    	case 15:
    		g.setColor(0xFFFFFF);
    		g.fillRect(0, 0, getWidth(), getHeight());
    		g.drawImage(logo2Img, (getWidth() - logo2Img.getWidth()) / 2, (getHeight() - logo2Img.getHeight()) / 2, 0);
    		break;
    	case 25:
    		logo1Img = null;
    		logo2Img = null;
    		System.gc();
    		state = STATE_SPLASH;
    		stateStep = 0;
    		titleSelection = 0;
    		break;
    	default:
    		break;
    	}
    }
    
    /**
     * stateStep here: 0 title, 1 map select, 2 help text, 3 about text, 4 exit, 6 start loading
     * the chosen map, 10 pre-game shop.
     */
    private void drawMenu(Graphics g) {
    	switch (stateStep) {
		    case 0:    //标题
		    	g.setClip(0, 0, screenWidth, screenHeight);
		    	g.setColor(0x000000);
		    	g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(titleImg, 0, 0, ANCHOR_TOP_LEFT);
				// Each frame moves the arrow strips by 23 pixels: the left 12x23 window shows
				// strip cells 4 to 7 (frame 0 puts the image at y 172, 92 pixels above the window)
				// and the right window shows cells 0 to 3.
				titleFrame = (byte) (++titleFrame % 4);
				g.setClip(50, 264, 12, 23);
				g.drawImage(leftRightImg, 50, 72 - titleFrame * 23 + 100, ANCHOR_TOP_LEFT);
				g.setClip(180, 264, 12, 23);
				g.drawImage(leftRightImg, 180, 164 - titleFrame * 23 + 100, ANCHOR_TOP_LEFT);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0x000000);
				// Two black copies offset down-right and two white copies offset left give the
				// label a shadow.
				g.drawString(menuItems[titleSelection], 120, 269, ANCHOR_TOP_HCENTER);
				g.drawString(menuItems[titleSelection], 121, 270, ANCHOR_TOP_HCENTER);
				g.setColor(0xFFFFFF);
				g.drawString(menuItems[titleSelection], 119, 268, ANCHOR_TOP_HCENTER);
				g.drawString(menuItems[titleSelection], 118, 268, ANCHOR_TOP_HCENTER);
				switch (keyAction) {
					case KEY_SOFT_LEFT:
					case KEY_NUM5:
						// Menu entries 0 to 3 map to steps 1 to 4; starting a game also clears the
						// previous run and reloads the saved unlock.
						stateStep = titleSelection + 1;
						if (stateStep == 1) {
						    resetLevel();
						    loadProgress();
						}
						keyAction = 8888;
						return;
					case KEY_RIGHT:
						if (titleSelection < 3) {
						    titleSelection++;
						} else {
						    titleSelection = 0;
						}
						keyAction = 8888;
						return;
					case KEY_LEFT:
						if (titleSelection > 0) {
						    titleSelection--;
						} else {
						    titleSelection = 3;
						}
						keyAction = 8888;
						return;
					default:
						return;
				}
		    case 1:
		    	drawLevelSelect(g);	//选择关卡界面
				break;
		    case 2:
		    	if (drawStoryPage(g, gameIntro) != 0) {
					stateStep = 0;
				}
				break;
		    case 3:
		    	if (drawStoryPage(g, publisherInfo) != 0) {
				    stateStep = 0;
				}
				break;
		    case 4:
		    	running = false;
				break;
		    case 6:
		    	// Same start tile on every map; loadMap places the view around it. This first
		    	// loadMap call only switches to STATE_GAME step 3, where the map is read.
		    	playerTileX = 17;
		    	playerTileY = 8;
				loadMap(mapNumber);
				moveDirection = MOVE_DOWN;
				break;
		    case 10:
		    	drawShop(g);	//商店界面
				break;
		    default:
		    	break;
    	}
    }

	// 横向滚动的文字
	void drawTextBox(Graphics g, String text, int x, int y, int w, int h) {
	    // The text starts at the right edge of the clip box and moves 2 pixels left per frame,
	    // restarting once scrollOffset passes length * 15, so a 40-character text loops every 300
	    // frames.
	    g.setColor(14924558);
	    g.setClip(x, y, w, h);
	    scrollOffset += 2;
	    g.drawString(text, x + w - scrollOffset, y + 2, ANCHOR_TOP_LEFT);
	    if (scrollOffset > text.length() * 15) {
	    	scrollOffset = 0;
	    }
	}
	
	// 纵向滚动的多行文字
	void drawTypewriterText(Graphics g, String text, int charsPerLine, int x, int y, int w, int h) {
	    // Splits the text into lines of charsPerLine characters spaced 22 pixels apart and moves
	    // them all up one pixel per call. The clip spans y - h to y and line n is drawn at y - 16
	    // + 22n - scrollTick, so text starts below the box and scrolls into it. Each line is
	    // redrawn as it grows; the last draw shows it whole.
	    String line = "";
	    int lineNo = 1;
	    scrollTick++;
	    g.setClip(x, y - h, w, h);
	    for (int idx = 0; idx < text.length(); idx++) {
			if (idx < charsPerLine * lineNo) {
			    line += text.charAt(idx);
			} else {
			    line = String.valueOf(text.charAt(idx));
			    lineNo++;
			}
			g.drawString(line, x, y - 16 + lineNo * 22 - scrollTick, ANCHOR_TOP_LEFT);
	    }
	    g.setClip(0, 0, screenWidth, screenHeight);
	}
	
    void drawLevelSelect(Graphics g) {
    	// Counts unlocked entries among the four maps while drawing; up and down wrap within 0 to
    	// count - 1, which relies on unlocked maps forming a prefix.
    	int unlockedCount = 0;
    	g.setClip(0, 0, screenWidth, screenHeight);
    	g.setColor(0x000000);
    	g.fillRect(0, 0, screenWidth, screenHeight);
    	int textX = 4;
    	int textY = 4;
    	g.drawImage(selectMapImg, 10, 0, ANCHOR_TOP_LEFT);
    	g.drawImage(bottomImg, 0, screenHeight - bottomImg.getHeight(), ANCHOR_TOP_LEFT);
    	g.setColor(0xFFFFFF);
    	for (int idx = 0; idx < 4; idx++) {
    	    g.setColor(0xFFFFFF);
    	    if (idx == selectedIndex) {
    	    	// Description box 102 by 84 above y 100; see drawTypewriterText.
    	    	drawTypewriterText(g, mapDescriptions[idx], 5, 104, textY + 86 + 10, 102, 84);	//地图描述
    	    	if (selectedIndex == 0) {
    	    		g.drawImage(mapPreview0, screenWidth / 2, 154, ANCHOR_TOP_HCENTER);
    	    	} else if (selectedIndex == 1) {
    	    		g.drawImage(mapPreview1, screenWidth / 2, 157, ANCHOR_TOP_HCENTER);
    	    	} else if (selectedIndex == 2) {
    	    		g.drawImage(mapPreview2, screenWidth / 2, 157, ANCHOR_TOP_HCENTER);
    	    	} else if (selectedIndex == 3) {
    	    		g.drawImage(mapPreview3, screenWidth / 2, 157, ANCHOR_TOP_HCENTER);
    	    	}
    	    	g.setColor(0xFF0000);
    	    }
    	    if (!levelUnlocked[idx]) { 	//如果该地图未解锁，则设为灰色
    	    	g.setColor(150, 150, 150);
    	    } else {
    	    	unlockedCount++;
    	    }
    	    // Names sit 22 pixels apart from y 28, red when highlighted and grey when locked.
    	    g.drawString(mapNames[idx], textX + 4 + 10, textY + 10 + 4 + idx * 22 + 10, ANCHOR_TOP_LEFT);
    	}
    	drawSoftKeys(g, "\u7ee7\u7eed", "\u8fd4\u56de", false);
    	switch (keyAction) {
		    case KEY_SOFT_RIGHT:
				stateStep = 0;
				break;
		    case KEY_SOFT_LEFT:
				stateStep = 10;
				// mapNumber is one-based and picks the crystal slot; the pre-game shop opens next.
				mapNumber = selectedIndex + 1;
				break;
		    case KEY_DOWN:
		    	scrollTick = 0;
		    	selectedIndex++;
		    	if (selectedIndex > unlockedCount - 1) {
					selectedIndex = 0;
		    	}
				break;
		    case KEY_UP:
		    	scrollTick = 0;
		    	selectedIndex--;
		    	if (selectedIndex < 0) {
					selectedIndex = unlockedCount - 1;
		    	}
				break;
		    case KEY_NUM5:
		    	scrollTick++;
		    	break;
		    default:
		    	break;
    	}
    	// 888 matches no case, so the key is consumed.
    	keyAction = 888;
	}
    
    /**
     * Clears the five list slots, then appends each shop row that has stock, in row order. Stock
     * [0, 2, 0, 1, 0] gives the names of rows 1 and 3, counts 2 and 1, ownedItemIndex [1, 3], and
     * returns 2. ownedItemIndex entries past the count keep old values.
     */
    int countOwnedItems() {
	    int ownedCount = 0;
	    for (int idx = 0; idx < 5; idx++) {
			ownedItemNames[idx] = "";
			ownedItemCounts[idx] = 0;
	    }
	    for (int idx = 0; idx < 5; idx++) {
			if (shopCounts[idx][2] > 0) {
			    ownedItemNames[ownedCount] = itemNames[idx][0];
			    ownedItemCounts[ownedCount] = shopCounts[idx][2];
			    ownedItemIndex[ownedCount] = idx;
			    ownedCount++;
			}
	    }
	    return ownedCount;
	}
    
    /**
     * Per row, [0] is the attack bonus and [1] the price; stock [2] starts at 0 and resetLevel
     * returns it to 0.
     */
    void initShopItems() {
	itemNames[0][0] = "\u7d2b\u6a80\u7cbe";
	itemNames[0][1] = "\u653b\u51fb+10";
	itemNames[0][2] = "\u91d1\u5e01:100";
	shopCounts[0][0] = 10;
	shopCounts[0][1] = 100;
	
	itemNames[1][0] = "\u5de8\u9b54\u8840";
	itemNames[1][1] = "\u653b\u51fb+20";
	itemNames[1][2] = "\u91d1\u5e01:200";
	shopCounts[1][0] = 20;
	shopCounts[1][1] = 200;
	
	itemNames[2][0] = "\u5996\u517d\u5fc3";
	itemNames[2][1] = "\u653b\u51fb+30";
	itemNames[2][2] = "\u91d1\u5e01:300";
	shopCounts[2][0] = 30;
	shopCounts[2][1] = 300;
	
	itemNames[3][0] = "\u84dd\u9b54\u6cea";
	itemNames[3][1] = "\u653b\u51fb+40";
	itemNames[3][2] = "\u91d1\u5e01:400";
	shopCounts[3][0] = 40;
	shopCounts[3][1] = 400;
	
	itemNames[4][0] = "\u9b54\u6c34\u6676";
	itemNames[4][1] = "\u653b\u51fb+50";
	itemNames[4][2] = "\u91d1\u5e01:500";
	shopCounts[4][0] = 50;
	shopCounts[4][1] = 500;
    }

    /* 
     * 商店的购买
     */
    void drawShop(Graphics g) {
		// Serves both before a map (STATE_SPLASH, stateStep 10) and between waves (STATE_GAME,
		// stateStep 9); updateCoins runs first so the price check below sees the current total.
		updateCoins();
		// Cycles 0 to 3; frames 0 and 1 show the plain icon, 2 and 3 the flashing one.
		shopFrame = (byte) (++shopFrame % 4);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(buyImg, 0, 0, ANCHOR_TOP_LEFT);
		g.drawImage(bottomImg, 0, screenHeight - bottomImg.getHeight(), ANCHOR_TOP_LEFT);
		g.setColor(0xFFFFFF);
		g.drawString(String.valueOf(coins), 37, 37, ANCHOR_TOP_LEFT);				//能看到的钱
		for (int idx = 0; idx < 5; idx++) {
		    g.setColor(0xFFFFFF);
			if (idx == shopIndex) {
		    	g.drawString(itemNames[idx][1], 120, 38, ANCHOR_TOP_LEFT);
		    	g.drawString(itemNames[idx][2], 120, 56, ANCHOR_TOP_LEFT);
			    if (shopFrame < 2) {
			    	g.setClip(116, 114, 20, 20);
			    	// The icon strip holds 20-pixel cells, so row shopIndex is shifted into the
			    	// 20x20 clip.
			    	g.drawImage(itemImg, 116 - shopIndex * 20, 114, ANCHOR_TOP_LEFT);
			    } else {
			    	g.setClip(116, 113, 20, 22);
			    	g.drawImage(itemFlashImg, 116 - shopIndex * 20, 113, ANCHOR_TOP_LEFT);
			    }
			    g.setClip(0, 0, screenWidth, screenHeight);
			    g.setColor(0xFF0000);
			}
			g.drawString(itemNames[idx][0], 20, 57 + idx * 22, ANCHOR_TOP_LEFT);
			g.drawString(String.valueOf(shopCounts[idx][2]), 100, 57 + idx * 22, ANCHOR_TOP_RIGHT);
		}
		g.setColor(11976128);
		g.drawString("\u8d2d  \u4e70", 104, 171, ANCHOR_TOP_LEFT);
		// Going back is offered only before a map starts.
		if (state == STATE_SPLASH) {
			drawSoftKeys(g, "\u5f00\u59cb", "\u540e\u9000", false);
		} else {
			drawSoftKeys(g, "\u5f00\u59cb", "", false);
		}
		drawTextBox(g, "\u8bf7\u9009\u62e9\u8d2d\u4e70\u7269\u54c1\u88c5\u5907\u5728\u70ae\u5854\u4e0a,\u5408\u7406\u7684\u88c5\u5907\u987a\u5e8f\u5c06\u83b7\u5f97\u66f4\u9ad8\u7684\u4f24\u5bb3!", 81, 289, 78, 22);
		if (boughtOk) {
			drawHint(g, "\u8d2d\u4e70\u4e86\u4e00\u4e2a" + itemNames[shopIndex][0], 175, 40);
		} else {
		    drawHint(g, "\u94b1\u4e0d\u591f", 100, 40);
		}
		switch (keyAction) {
		    case KEY_SOFT_RIGHT:
		    	if (state == STATE_SPLASH) {
		    		stateStep = 1;
		    	}
		    	break;
		    case KEY_SOFT_LEFT:
		    	if (state == STATE_SPLASH) {
		    		// Before play the left soft key loads the map; between waves it returns to
		    		// roaming and nextLevel loads the next wave's enemies.
		    		stateStep = 6;
		    		break;
		    	}
		    	stateStep = 0;
		    	nextLevel();
				break;
		    case KEY_DOWN:
		    	shopIndex++;
		    	if (shopIndex > 4) {
		    		shopIndex = 0;
		    	}
				break;
		    case KEY_UP:
		    	shopIndex--;
		    	if (shopIndex < 0) {
		    		shopIndex = 4;
		    	}
				break;
		    case KEY_NUM5:
		    	// With 500 coins, row 0 at 100 succeeds: stock rises by 1 and startingCoins drops
		    	// from 500 to 400, so coins shows 400 on the next frame.
		    	if (coins >= shopCounts[shopIndex][1]) {
		    		messageTicks = 0;
		    		boughtOk = true;
		    		shopCounts[shopIndex][2]++;
		    		startingCoins -= shopCounts[shopIndex][1];
		    		break;
				}
				messageTicks = 0;
				boughtOk = false;
				break;
		    default:
	    		break;
    	}
		// Cleared every frame, including frames with no key, so nothing carries into the next
		// screen.
		keyAction = 888;
    }
    
    /**
     * Resetting messageTicks to 0 shows the box on the next nine calls (1 to 9); it then stops at
     * 11 so the byte never wraps.
     */
    void drawHint(Graphics g, String text, int boxWidth, int boxHeight) {
		messageTicks++;
		if (messageTicks < 10) {
			drawPanelBox(g, 20, 144, boxWidth, boxHeight, 0, true);
			g.drawString(text, 24, 148, ANCHOR_TOP_LEFT);
		}
		if (messageTicks > 10) {
		    messageTicks = 11;
		}
    }
    
    /**
     * Returns 1 only when the right soft key leaves the pages; otherwise it draws one page and
     * returns 0.
     */
    byte drawStoryPage(Graphics g, String text) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		int linesPerPage = 9; //显示界面行数
		int topMargin = 4; //上边距
		int centerX = 120;
		int lineNumber = 0;
		int charsInLine = 0;
		int idx;
		// 找到当前页的起始字符
		for (idx = 0; idx < text.length() && lineNumber / linesPerPage < pageIndex; idx++) {
		    if (text.charAt(idx) == '&') {
		    	charsInLine = 0;
		    }
		    if (++charsInLine >= 10 || text.charAt(idx) == '\n') { //每行显示10个汉字
		    	lineNumber++;
				charsInLine = 0;
		    }
		}
		// If the text ended before that page began, the index steps back so the next frame shows
		// the last page.
		if (idx < text.length()) {
		    drawWrappedText(g, text, centerX, topMargin, idx, linesPerPage, 10);
		} else {
		    pageIndex--;
		}
		switch (keyAction) {
		    case KEY_SOFT_RIGHT:
		    	keyAction = 8888;
		    	pageIndex = 0;
		    	return 1;
		    case KEY_SOFT_LEFT:
		    case KEY_FIRE:
		    case KEY_DOWN:
		    case KEY_NUM5:
		    	// Pages forward only while the current page start lies inside the text.
		    	if (idx < text.length()) {
		    		pageIndex++;
				}
				break;
		    case KEY_UP:
		    	if (pageIndex > 0) {
		    		pageIndex--;
		    	}
				break;
			default:
				break;
		}
		keyAction = 8888;
		// Reference comparison: only the skipCode object itself gets the other label.
		if (text == skipCode) {
		    drawSoftKeys(g, "\u7ffb\u9875", "\u8df3\u8fc7", true);
		} else {
		    drawSoftKeys(g, "\u7ffb\u9875", "\u8fd4\u56de", true);
	    }
	    return 0;
    }

    //左右软键的文字
    void drawSoftKeys(Graphics g, String leftText, String rightText, boolean framed) {
		// Labels are swapped along with the keys so each stays over the key that performs it.
		if (swapSoftKeys) {
			String tmp = leftText;
			leftText = rightText;
			rightText = tmp;
		}
		// Empty labels are detected by reference; callers pass the literal "", which Java interns,
		// so the test matches.
		if (leftText != "") {
		    if (framed) {
		    	// A framed label gets a box two CJK glyphs wide plus 4 pixels.
		    	drawPanelBox(g, 0, screenHeight - fontHeight - 4, 2 * cjkWidth + 4, fontHeight + 4, 0, true);
		    }
		    g.setColor(0xFFFFFF);
		    g.drawString(leftText, 2, screenHeight - 6, ANCHOR_BOTTOM_LEFT);
		}
		if (rightText != "") {
		    if (framed) {
		    	drawPanelBox(g, screenWidth - 4 - cjkWidth * 2, screenHeight - fontHeight - 4, 2 * cjkWidth + 4, fontHeight + 4, 0, true);
		    }
		    g.setColor(0xFFFFFF);
		    g.drawString(rightText, screenWidth - 2, screenHeight - 6, Graphics.BOTTOM | Graphics.RIGHT);
		}
    }
    
    /**
     * stateStep here: 0 roaming, 1 build menu over the map, 2 pause menu, 3 one black frame, 4 map
     * load and opening curtain, 5 help, 9 closing curtain then shop, 13 mission failed, 14
     * victory.
     */
    private void drawGame(Graphics g) {
		switch (stateStep) {
		    case 0:	//摆放建筑
		    	if (!keyLocked && !busy) {
                    updatePlayerMove();
		    		// Pause is taken only between steps, when moveStep is back to 1.
		    		if (moveStep == 1 && keyAction == KEY_SOFT_RIGHT) {
		    			stateStep = 2;	//暂停游戏
		    			keyAction = 8888;
		    		}
				}
				drawWorld(g);
				break;
		    case 1:	//建造菜单
		    	drawWorld(g);
		    	drawBuildMenu(g);
		    	break;
		    case 2:	//显示暂停菜单
		    	drawPauseMenu(g);
		    	break;
		    case 3:
		    	g.setClip(0, 0, screenWidth, screenHeight);
		    	g.setColor(0x000000);
		    	g.fillRect(0, 0, screenWidth, screenHeight);
		    	stateStep = 4;
		    	fadeStep = 0;
		    	break;
		    case 4:	//载入地图并渐显
		    	// The map is read on the first curtain frame, which is the second loadMap call.
		    	if (fadeStep == 0) {
		    		loadMap(mapIndex);
		    	}
		    	drawWorld(g);
		    	g.setClip(0, 0, screenWidth, screenHeight);
		    	g.setColor(0x000000);
		    	// Each frame the black halves slide 12 pixels (240 / 20) outward; at fadeStep 9
		    	// the left half starts at -108, and after ten frames roaming begins.
		    	g.fillRect(0 - screenWidth / 20 * fadeStep, 0, screenWidth >> 1, screenHeight);
		    	g.fillRect((screenWidth >> 1) + screenWidth / 20 * fadeStep, 0, screenWidth >> 1, screenHeight);
		    	fadeStep++;
			    if (fadeStep >= 10) {
					stateStep = 0;
			    }
			    break;
		    case 5:	//游戏介绍
		    	if (drawStoryPage(g, gameIntro) != 0) {
		    		stateStep = 2;
		    	}
		    	break;
		    case 9:
		    	wonTicks++;
		    	if (wonTicks <= 10) {
		    		scrollOffset = 0;
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(0x000000);
			    	// The halves close inward 12 pixels per frame from -120 and 240 and meet at
			    	// wonTicks 10; keyAction is discarded during the curtain so no key reaches the
			    	// shop.
			    	g.fillRect(0 - screenWidth / 2 + screenWidth / 20 * wonTicks, 0, screenWidth >> 1, screenHeight);
					g.fillRect(screenWidth - screenWidth / 20 * wonTicks, 0, screenWidth >> 1, screenHeight);
					keyAction = 888;
					break;
			    }
				//渐变结束后打开商店
				wonTicks = 11;
				// From the eleventh frame the shop takes over, with wonTicks held at 11 so it
				// cannot wrap.
				drawShop(g);
			    break;
			case 13:
			    drawMissionFailed(g);	//任务失败
			    break;
			case 14:
			    drawWin(g);	//胜利
			    break;
			default:
			    break;
		}
    }

	/**
	 * NUM5 or the left soft key clears the run, frees the map and returns to the title menu.
	 */
	void drawMissionFailed(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		g.drawString("\u4efb\u52a1\u5931\u8d25!", screenWidth / 2, screenHeight / 2, ANCHOR_TOP_HCENTER);
		g.drawString("\u8fd4\u56de", screenWidth / 2 - 7, screenHeight, ANCHOR_TOP_LEFT);
		if (keyAction == KEY_NUM5 || keyAction == KEY_SOFT_LEFT) {
			resetLevel();
			unloadLevel();
			state = STATE_SPLASH;
			stateStep = 0;
			keyAction = 888;
		}
	}
     
    /**
     * Entry 0 resumes, 1 opens help (step 5, which returns here), and 2 abandons the run to the
     * title menu; the selection wraps over three entries.
     */
    void drawPauseMenu(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		for (tmpI = 0; tmpI < 3; tmpI++) {
		    g.setColor(0xFFFFFF);
		    if (tmpI == pauseSelection) {
		    	g.setColor(0xFF0000);
		    }
		    g.drawString(pauseItems[tmpI], screenWidth / 2, screenHeight / 2 - 30 + tmpI * 22, ANCHOR_TOP_HCENTER);
		}
		switch (keyAction) {
		    case KEY_SOFT_RIGHT:
		    	stateStep = 0;
		    	break;
		    case KEY_SOFT_LEFT:
		    case KEY_NUM5:
		    	switch (pauseSelection) {
				case 0:
				    stateStep = 0;
				    keyAction = 8888;
				    return;
				case 1:
				    stateStep = 5;
				    keyAction = 8888;
				    return;
				case 2:
				    resetLevel();
				    unloadLevel();
				    state = STATE_SPLASH;
				    stateStep = 0;
				    keyAction = 8888;
				    return;
				default:
				    keyAction = 8888;
				    return;
		    	}
		    case KEY_DOWN:
		    	pauseSelection = (byte) ((pauseSelection + 1) % 3);
		    	break;
		    case KEY_UP:
		    	pauseSelection = pauseSelection == 0 ? (byte) 2 : (byte) (pauseSelection - 1);
		    	break;
		    default:
		    	break;
		}
		keyAction = 8888;
    }
    
    /**
     * Order matters: tiles, then the player, then updateWorld moves and queues enemies and
     * updateTowerBuilds queues finished towers into drawQueue, so drawTowers can paint both in row
     * order and clear the queue. HUD and minimap are left off while the build menu is open.
     */
    void drawWorld(Graphics g) { //显示场景
		// Drawing starts one tile left of and above the screen, shifted against the player's step
		// offset so the map slides while the view scrolls.
		tileDrawX = (short) (-playerOffsetX - 16);
		tileDrawY = (short) (-playerOffsetY - 16);
		originX = tileDrawX;
		originY = tileDrawY;
		viewStartX = (short) viewTileX;
		viewStartY = (short) viewTileY;
		// Two extra columns cover the hidden first one and the partly shown last one: 17 columns
		// from -16 pixels reach 256, past the 240-pixel width.
		viewEndX = (short) (viewStartX + viewCols + 2);
		viewEndY = (short) (viewStartY + viewRows + 2);
		drawMap(g);
		drawPlayer(g);
		updateWorld(g);
		updateTowerBuilds(g);
		drawTowers(g); //绘制炮塔
		drawCrystal(g);
		drawWaveBanner(g);
		if (stateStep != 1) {
		    drawHud(g);
		    drawMiniMap(g);
		}
    }
    
    /**
     * -1 marks an empty slot; drawTowers calls this after painting so each frame's queue starts
     * empty.
     */
    void clearDrawQueue() {
		for (int x = 0; x < mapCols; x++) {
		    for (int y = 0; y < mapRows; y++) {
				for (int d = 0; d < 7; d++) {
				    drawQueue[x][y][d] = -1;
				}
		    }
		}
    }
    
    /**
     * Rows go top to bottom so sprites on lower tiles overlap those above. Each queued tower also
     * fires from here, so attacks happen only while the map is drawn.
     */
    void drawTowers(Graphics g) {
		for (int y = 0; y < mapRows; y++) {
		    for (int x = 0; x < mapCols; x++) {
				if (drawQueue[x][y][0] != -1) {
				    int paintX;
				    int paintY;
				    // Move states 1 and 3 mean the view scrolls with this step, so positions
				    // follow the player's pixel offset, as in updateTowerBuilds.
				    if (getMoveState() != 0 && getMoveState() != 2) {
						paintX = (x - viewStartX - 1) * 16 - playerOffsetX;
						paintY = (y - viewStartY - 1) * 16 - playerOffsetY;
				    } else {
						paintX = (x - viewStartX - 1) * 16;
						paintY = (y - viewStartY - 1) * 16;
				    }
				    // Towers use the whole screen as clip; enemies and the greedy tower supply a
				    // frame-sized clip.
				    g.setClip(drawQueue[x][y][3], drawQueue[x][y][4], drawQueue[x][y][5], drawQueue[x][y][6]);
				    switch (drawQueue[x][y][0]) {
					case 0:
					    g.drawImage(tileNormal, drawQueue[x][y][1], drawQueue[x][y][2], ANCHOR_TOP_LEFT);
					    drawNormalAnim(g, drawQueue[x][y][1], drawQueue[x][y][2], x, y);
					    fireTowerAttack(g, drawQueue[x][y][1], drawQueue[x][y][2] - 4, x, y, towerGrid[x][y][0], paintX, paintY);
					    break;
					case 1:
					    g.drawImage(tileFire, drawQueue[x][y][1], drawQueue[x][y][2], ANCHOR_TOP_LEFT);
					    drawFlameAnim(g, drawQueue[x][y][1], drawQueue[x][y][2], x, y);
					    fireTowerAttack(g, drawQueue[x][y][1], drawQueue[x][y][2] - 4, x, y, towerGrid[x][y][0], paintX, paintY);
					    break;
					case 2:
					    drawWaterAnim(g, drawQueue[x][y][1], drawQueue[x][y][2], x, y);
					    g.drawImage(tileWater, drawQueue[x][y][1], drawQueue[x][y][2], ANCHOR_TOP_LEFT);
					    fireTowerAttack(g, drawQueue[x][y][1], drawQueue[x][y][2] - 4, x, y, towerGrid[x][y][0], paintX, paintY);
					    break;
					case 3:
					    g.drawImage(tileFlash, drawQueue[x][y][1], drawQueue[x][y][2], ANCHOR_TOP_LEFT);
					    drawBlinkTile(g, drawQueue[x][y][1], drawQueue[x][y][2]);
					    fireTowerAttack(g, drawQueue[x][y][1], drawQueue[x][y][2] - 4, x, y, towerGrid[x][y][0], paintX, paintY);
					    break;
					case 4:
					    g.drawImage(tileTanlan, drawQueue[x][y][1], drawQueue[x][y][2], ANCHOR_TOP_LEFT);
					    fireTowerAttack(g, drawQueue[x][y][1], drawQueue[x][y][2] - 4, x, y, towerGrid[x][y][0], paintX, paintY);
					    break;
					case 5: 
					    g.drawImage(tileBig, drawQueue[x][y][1], drawQueue[x][y][2], ANCHOR_TOP_LEFT);
					    drawBigAnim(g, drawQueue[x][y][1], drawQueue[x][y][2], x, y);
					    fireTowerAttack(g, drawQueue[x][y][1], drawQueue[x][y][2] - 4, x, y, towerGrid[x][y][0], paintX, paintY);
					    break;
					// The upgrade block below acts only where towerGrid [4] is 1, which holds only
					// for tower cells.
					case 6: // 敌人
					    g.drawImage(enemyImg, drawQueue[x][y][1], drawQueue[x][y][2], ANCHOR_TOP_LEFT);
					    break;
					default:
					    break;
				    }
				    //升级进度
				    if (towerGrid[x][y][4] == 1) {
						towerGrid[x][y][3]++;
						if (towerGrid[x][y][3] < 40) {
						    g.setColor(0x000000);
						    g.setClip(0, 0, screenWidth, screenHeight);
						    g.drawString(towerGrid[x][y][3] * 100 / 40 + "%", 
							    paintX + 4 + 1, paintY - 18 + 1, ANCHOR_TOP_LEFT);
						    g.setColor(0xFFFFFF);
						    g.setClip(0, 0, screenWidth, screenHeight);
						    g.drawString(towerGrid[x][y][3] * 100 / 40 + "%",
							    paintX + 4, paintY - 18, ANCHOR_TOP_LEFT);
						} else {
							towerGrid[x][y][4] = -1;
				    		towerGrid[x][y][2]++;
						}
				    }
				}
		    }
		}
		clearDrawQueue();
    }
    
    // 怪物来袭提示条
    void drawWaveBanner(Graphics g) {
    	// With L the banner text length, the text shows while 2L <= bannerTick < 2L + 30, the
    	// image then slides up 2 pixels per frame until 4L + 30, and the tick jumps to 100. For L
    	// = 8 that is text on frames 16 to 45 and a 32-pixel slide through frame 61.
    	bannerTick++;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		g.drawImage(bControlImg, 48, 0 - bannerY, ANCHOR_TOP_LEFT);
		if (bannerTick < waveMessages[levelIndex].length() * 2 + 30 && bannerTick >= waveMessages[levelIndex].length() * 2) {
		    g.drawString(waveMessages[levelIndex], 62, 4, ANCHOR_TOP_LEFT);
		    bannerPrevTick = bannerTick;
		}
		if (bannerTick < waveMessages[levelIndex].length() * 4 + 30 && bannerTick >= waveMessages[levelIndex].length() * 2 + 30) {
		    bannerY += 2;
		}
		if (bannerTick > waveMessages[levelIndex].length() * 4 + 30) {
		    bannerTick = 100;
		}
    }
    
    /**
     * Fills the box in color; with outline it adds a muted border and light 4-pixel corner ticks,
     * otherwise only a light border.
     */
    void drawPanelBox(Graphics g, int x, int y, int w, int h, int color, boolean outline) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(color);
		g.fillRect(x, y, w, h);
		if (outline) {
		    g.setColor(0xB8AE95);
		    g.drawRect(x, y, w, h);
		    g.setColor(0xFFFFE7);
		    g.drawLine(x, y, x + 4, y);
		    g.drawLine(x, y, x, y + 4);
		    g.drawLine(x, y + h, x + 4, y + h);
		    g.drawLine(x, y + h, x, (y + h) - 4);
		    g.drawLine(x + w, y, (x + w) - 4, y);
		    g.drawLine(x + w, y, x + w, y + 4);
		    g.drawLine(x + w, y + h, (x + w) - 4, y + h);
		    g.drawLine(x + w, y + h, x + w, (y + h) - 4);
		} else {
		    g.setColor(0xFFFFE7);
		    g.drawRect(x, y, w, h);
		}
    }
    
    // 当前移动时视图是否跟着滚动：1/3 表示滚动，0/2 表示不滚动
    int getMoveState() {
		// Returns 3 or 1 when a vertical or horizontal step should scroll the view, 2 or 0 when
		// the player moves on screen instead, and -1 for an unknown direction. For MOVE_LEFT with
		// viewTileX 5 and the player at 13, 13 - 5 = 8 <= cameraMarginX + 1, so the view scrolls.
		switch (moveDirection) {
		case MOVE_DOWN:
			if (viewEndY <= mapRows && (viewTileY >= 0 || playerTileY - viewTileY >= cameraMarginY + 1)) {
			    return 3;
			}
			return 2;
		case MOVE_UP:
			if (viewTileY >= 0 && playerTileY - viewTileY <= cameraMarginY + 1) {
			    return 3;
			}
			return 2;
		case MOVE_RIGHT:
			if (viewTileX < 0 && playerTileX - viewTileX < cameraMarginX + 1 || viewEndX > mapCols) {
			    return 0;
			}
			return 1;
		case MOVE_LEFT:
			if (viewTileX >= 0 && playerTileX - viewTileX <= cameraMarginX + 1) { 
			    return 1;
			}
			return 0;
		default:
			return -1;
		}
    }

    // 小地图
    void drawMiniMap(Graphics g) {
		// One pixel per tile in a 40x40 box at (3, 3), centred: a 30-column map starts at (40 -
		// 30) / 2 + 3 = 8. Blocked tiles, towers, enemies marked alive and the player are painted
		// in that order, so later marks cover earlier ones.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(2044976);
		g.fillRect(3, 3, 40, 40);
		int left = (40 - mapCols) / 2 + 3;
		int top = 3 + (40 - mapRows) / 2;
		g.setColor(0);
		g.fillRect(left, top, mapCols, mapRows);
		for (int px = 0; px < mapCols; px++) {
		    for (int py = 0; py < mapRows; py++) {
				if (mapBuildable[px][py] == 1) {
				    fillColorRect(g, 6972160, left + px, top + py, 1, 1);
				}
				//炮塔
				if (towerGrid[px][py][0] != -1) {
				    fillColorRect(g, 0xFFFF00, left + px, top + py, 2, 2);
				}
				//敌人
				for (int idx = 0; idx < levelTable[levelIndex][14]; idx++) {
				    if (enemies[idx][7] == px && enemies[idx][8] == py && enemies[idx][0] == 1) {
				    	fillColorRect(g, 0xFF0000, left + px, top + py, 1, 1);
				    }
				}
				//玩家
				if (px == playerTileX && py == playerTileY) {
				    fillColorRect(g, 5635840, left + px, top + py, 2, 2);
				}
		    }
		}
		//怪物来袭时的提醒
		if (spawnTick < 200 && spawnTick % 4 < 3) {
		    fillColorRect(g, 0xFF0000, left + spawnX - 1, top + spawnY - 1, 2, 2);
		}
		//能量水晶的位置
		if (spawnTick % 6 < 3) {
		    fillCircle(g, 12312826, left + crystalTiles[mapNumber - 1][0], top + crystalTiles[mapNumber - 1][1], 1);
		} else {
		    fillCircle(g, 12312826, left + crystalTiles[mapNumber - 1][0] - 1, top + crystalTiles[mapNumber - 1][1] - 1, 3);
		}
    }
    
    void fillColorRect(Graphics g, int color, int x, int y, int w, int h) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
    }
    
    /**
     * fillArc fills a pr-by-pr box at (px, py), so pr is a diameter and (px, py) the box's
     * top-left corner.
     */
    void fillCircle(Graphics g, int color, int px, int py, int pr) {
		g.setColor(color);
		g.fillArc(px, py, pr, pr, 0, 360);
    }
    
    void drawMap(Graphics g) {
		// When the view does not scroll on an axis, the origin stays at -16 so the map holds still
		// and drawPlayer moves the sprite instead.
		if (getMoveState() == 0) {
		    originX = -16;
		}
		if (getMoveState() == 2) {
		    originY = -16;
		}
		tileDrawX = originX;
		tileDrawY = originY;
		tileIdxY = viewStartY;
		while (tileIdxY < viewEndY) {
		    tileIdxX = viewStartX;
		    while (tileIdxX < viewEndX) {
				g.setClip(tileDrawX, tileDrawY, 16, 16);
				// Tiles off the map, such as the -1 edge column, are filled black.
				if (tileIdxX >= 0 && tileIdxY >= 0 && tileIdxX < mapCols && tileIdxY < mapRows) {
			    	// With 10 tiles per row, tile 23 draws the tileset at (x - 48, y - 32) so the
			    	// 16x16 clip shows its cell in column 3, row 2.
			    	tileSubRow = mapTiles[tileIdxX][tileIdxY] / tilesPerRow;
			    	tileSubCol = mapTiles[tileIdxX][tileIdxY] - tileSubRow * tilesPerRow;
			    	if (mapTiles[tileIdxX][tileIdxY] >= 0) {
			    	    g.drawImage(mapTileset, tileDrawX - (tileSubCol << 4), tileDrawY - (tileSubRow << 4), ANCHOR_TOP_LEFT);
			    	} else {
			    		g.setColor(0);
			    		g.fillRect(tileDrawX, tileDrawY, 16, 16);
				    }
			    	tileDrawX += 16;
				} else {
				    g.setColor(0);
				    g.fillRect(tileDrawX, tileDrawY, 16, 16);
				    tileDrawX += 16;
				}
				tileIdxX++;
		    }
		    tileDrawX = originX;
		    tileDrawY += 16;
		    tileIdxY++;
		}
    }
    		
    /**
     * A step lasts two frames of 8 pixels; on the second the tile advances and, if getMoveState
     * says the view scrolls, the view moves one tile too (checked before the tile changes). New
     * input is read only when moveTicks is 0, which includes the frame a step ends.
     */
    void updatePlayerMove() { //更新玩家动作
		if (moveStep == 2) {
		    moveTicks++;
		    switch (moveDirection) {
		        case MOVE_DOWN:
		        	playerOffsetY += 8;
		        	break;
		        case MOVE_UP:
		        	playerOffsetY -= 8;
		        	break;
		        case MOVE_RIGHT:
		        	playerOffsetX += 8;
		        	break;
		        case MOVE_LEFT:
		        	playerOffsetX -= 8;
		        	break;
		        default:
		        	break;
		    }
		    // playerOffsetX is cleared for every direction; the vertical cases clear playerOffsetY
		    // themselves.
		    if (moveTicks >= 2) {
		    	moveTicks = 0;
				moveStep = 1;
				playerOffsetX = 0;
				switch (moveDirection) {
					case MOVE_DOWN:
						if (getMoveState() == 3) {
							viewTileY++;
						}
						playerTileY++;
						playerOffsetY = 0;
						break;
					case MOVE_UP:
						if (getMoveState() == 3) {
							viewTileY--;
						}
						playerTileY--;
						playerOffsetY = 0;
						break;
					case MOVE_RIGHT:
						if (getMoveState() == 1) {
							viewTileX++;
						}
						playerTileX++;
						playerOffsetX = 0;
						break;
					case MOVE_LEFT:
						if (getMoveState() == 1) {
							viewTileX--;
						}
						playerTileX--;
						playerOffsetX = 0;
					    break;
					default:
						break;
		    	}
		    }
		}
		// Arrow codes stay in keyAction until keyReleased clears them, so a held arrow keeps
		// stepping one tile every two frames.
		if (moveTicks == 0) {
			switch (keyAction) {
			    case KEY_SOFT_LEFT:
			    case KEY_NUM5:
			    	// Opening on a tower preselects the upgrade tab; hasTowerAt may also move
			    	// selectX/selectY to the anchor cell.
			    	if (hasTowerAt(playerTileX, playerTileY)) {
			    		menuCursor = 1;
			    	}
			    	stateStep = 1;
			    	keyAction = 8888;
			    	break;
			    case KEY_RIGHT:
			    	// At the map edge the player still turns to face the new direction without
			    	// moving.
			    	if (inBounds(playerTileX + 1, playerTileY)) {
			    		playerOffsetX = 0;
						moveStep = 2;
					}
					moveDirection = MOVE_RIGHT;
					break;
			    case KEY_LEFT:
			    	if (inBounds(playerTileX - 1, playerTileY)) {
			    		playerOffsetX = 0;
						moveStep = 2;
					}
					moveDirection = MOVE_LEFT;
					break;
			    case KEY_DOWN:
			    	if (inBounds(playerTileX, playerTileY + 1)) {
			    		playerOffsetY = 0;
						moveStep = 2;
					}
					moveDirection = MOVE_DOWN;
					break;
			    case KEY_UP:
			    	if (inBounds(playerTileX, playerTileY - 1)) {
			    		playerOffsetY = 0;
						moveStep = 2;
					}
					moveDirection = MOVE_UP;
					break;
			    default:
			    	break;
			}
		}
    }

    /**
     * Draws before handling the key because the drawing computes placementOk and ownedCount, which
     * the key handling reads; selectX/selectY start at the player's tile each frame.
     */
    void drawBuildMenu(Graphics graphics) {
		int ownedCount = 0;
		boolean placementOk = false;
		int upgradeCheck = 0;
		// Stays 0 in this method, so tab navigation wraps over all three tabs.
		int firstTabLocked = 0;
		selectX = playerTileX;
		selectY = playerTileY;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		cursorDrawX = (playerTileX - viewStartX - 1) * 16;
		cursorDrawY = (playerTileY - viewStartY - 1) * 16;
		if (failShown) { //"无法完成"
		    drawCannotBuild(graphics);
		}
		if (buildStage == 1) {
		    for (int idx = 0; idx < buildTabs.length; idx++) {
				graphics.setColor(0xFFFFFF);
				firstTabLocked = 0;
				graphics.drawImage(bottomImg, 0, screenHeight - bottomImg.getHeight(), ANCHOR_TOP_LEFT);
				drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de", false);
				// menuImg holds the three 18-pixel tab icons; the rectangle marks the cursor tab.
				graphics.drawImage(menuImg, 82, screenHeight - 24 + 4 - 11, ANCHOR_TOP_LEFT);
				graphics.drawRect(82 + 18 * menuCursor, screenHeight - 24 + 4 - 11, 18, 18);
		    }
		}
		if (buildStage == 2) {
		    graphics.drawImage(controlImg, 0, screenHeight - 90, ANCHOR_TOP_LEFT);
		    drawSoftKeys(graphics, "\u786e\u5b9a", "\u8fd4\u56de", false);
		    graphics.setColor(0xFFFFFF);
		    if (menuMode == 0) {
				for (int idx = 0; idx < towerNames.length; idx++) {
				    graphics.setClip(7, screenHeight - 80 + 6, 9, 6);
				    graphics.drawImage(upDownImg, 7, screenHeight - 74, ANCHOR_TOP_LEFT);
				    graphics.setClip(82, screenHeight - 70 + 20, 9, 6);
				    graphics.drawImage(upDownImg, 82, screenHeight - 70 + 20 - 6, ANCHOR_TOP_LEFT);
				    graphics.setClip(0, 0, screenWidth, screenHeight);
				    graphics.drawImage(moneyImg, 112, screenHeight - 80 + 5, ANCHOR_TOP_LEFT);
				    graphics.drawImage(attackImg, 167, screenHeight - 80 + 5, ANCHOR_TOP_LEFT);
				    graphics.setColor(0xFFFFFF);
				    if (idx == towerChoice) {
						graphics.setClip(0, 0, screenWidth, screenHeight);
						// drawBitmapText draws 100 pixels below the y it gets, so 144 here lands
						// at 244, which is screenHeight - 76.
						drawBitmapText(graphics, 1, String.valueOf(towerTable[towerChoice][9]), 126, screenHeight - 180 + 4);	//建造的费用
						drawBitmapText(graphics, 1, String.valueOf(towerTable[towerChoice][0]), 182, screenHeight - 180 + 4);	//攻击
						graphics.drawString(towerFeatures[towerChoice], 110, screenHeight - 80 + 17, ANCHOR_TOP_LEFT);
						graphics.drawString(towerNames[idx], 49, screenHeight - 80 + 13, ANCHOR_TOP_HCENTER);
				    	// Only the highlighted type is previewed, so placementOk reflects
				    	// towerChoice.
				    	placementOk = drawPlacementPreview(towerChoice, graphics, cursorDrawX, cursorDrawY);
			    	}
				}
		    }
			if (menuMode == 1) {
			    if (hasTowerAt(selectX, selectY)) {
					if (canUpgradeTower(selectX, selectY, graphics)) {
					    upgradeCheck = 1;
					    // Shows the next level: attack from column [2] + 2 and price from column
					    // [2] + 11; a new type 0 tower ([2] = -1) shows attack 10 and price 50.
					    graphics.drawString("\u5347\u7ea7\u4e3a" + (towerGrid[selectX][selectY][2] + 3) + "\u7ea7", 49, screenHeight - 65, ANCHOR_TOP_HCENTER);
					    graphics.drawString("\u653b\u51fb:" + towerTable[towerGrid[selectX][selectY][0]][towerGrid[selectX][selectY][2] + 2], 130, screenHeight - 90 + 4, ANCHOR_TOP_LEFT);
					    graphics.drawString("\u91d1\u5e01:" + towerTable[towerGrid[selectX][selectY][0]][towerGrid[selectX][selectY][2] + 11], 130, screenHeight - 90 + 4 + 24, ANCHOR_TOP_LEFT);
					} else {
					    upgradeCheck = 0;
					}
			    } else {
					upgradeCheck = 0;
			    }
			}
			if (menuMode == 2 && hasTowerAt(selectX, selectY)) {
	            ownedCount = countOwnedItems();
	            // The list may have shrunk, or up may have left -1 with nothing owned.
	            if (itemCursor < 0 || itemCursor > ownedCount - 1) {
	            	itemCursor = 0;
	            }
			    graphics.setClip(7, screenHeight - 83 + 6, 9, 6);
	            graphics.drawImage(upDownImg, 7, screenHeight - 77, ANCHOR_TOP_LEFT);
	            graphics.setClip(82, screenHeight - 70 + 20, 9, 6);
	            graphics.drawImage(upDownImg, 82, screenHeight - 70 + 20 - 6, ANCHOR_TOP_LEFT);
	            graphics.setClip(0, 0, screenWidth, screenHeight);
			    graphics.setColor(0xFF0000);
			    drawPanelBox(graphics, 110, screenHeight - 80 + 4 + 4, 20, 20, 0, true);
			    drawPanelBox(graphics, 140, screenHeight - 80 + 4 + 4, 20, 20, 0, true);
			    drawPanelBox(graphics, 170, screenHeight - 80 + 4 + 4, 20, 20, 0, true);
			    //装备图标
			    for (int slot = 0; slot < 3; slot++) {
					if (towerGrid[selectX][selectY][slot + 5] >= 0) {
						int itemOffsetX = towerGrid[selectX][selectY][slot + 5] * 20;
						graphics.setClip(74 + slot * 30 + 4 + 32, screenHeight - 80 + 4 + 4, 20, 20);
						graphics.drawImage(itemImg, 74 + slot * 30 - itemOffsetX + 4 + 32, screenHeight - 80 + 4 + 4, ANCHOR_TOP_LEFT);
						graphics.setClip(0, 0, screenWidth, screenHeight);
					}
					if (slot == slotCursor) {
					    graphics.drawRect(73 + slot * 30 + 4 + 32, screenHeight - 80 + 3 + 4, 22, 22);
					}
			    }
			    // Sums the three slot bonuses plus the set bonus that applyTowerDamage also
			    // applies, then adds the attack of the current column [2] + 1. A new type 0 tower
			    // holding rows 0, 1 and 4 shows 3 + 10 + 20 + 50 + 20 = 103.
			    int attackBonus = 0;
			    for (int slot = 0; slot < 3; slot++) {
					if (towerGrid[selectX][selectY][5 + slot] != -1) {
					    attackBonus += shopCounts[towerGrid[selectX][selectY][5 + slot]][0];
					}
			    }
			    // 装备组合的额外加成
			    switch (towerGrid[selectX][selectY][0]) {
					case 0:
						if (towerGrid[selectX][selectY][5] == 0 && towerGrid[selectX][selectY][6] == 1 && towerGrid[selectX][selectY][7] == 4) {
							attackBonus += 20;
						}
						break;
					case 1:
						if (towerGrid[selectX][selectY][5] == 1 && towerGrid[selectX][selectY][6] == 1 && towerGrid[selectX][selectY][7] == 4) {
							attackBonus += 30;
						}
						break;
					case 2:
						if (towerGrid[selectX][selectY][5] == 2 && towerGrid[selectX][selectY][6] == 2 && towerGrid[selectX][selectY][7] == 4) {
							attackBonus += 35;
						}
						break;
					case 3:
						if (towerGrid[selectX][selectY][5] == 4 && towerGrid[selectX][selectY][6] == 1 && towerGrid[selectX][selectY][7] == 4) {
							attackBonus += 45;
						}
						break;
					case 4:
						if (towerGrid[selectX][selectY][5] == 3 && towerGrid[selectX][selectY][6] == 3 && towerGrid[selectX][selectY][7] == 4) {
							attackBonus += 20;
						}
						break;
					case 5:
						if (towerGrid[selectX][selectY][5] == 4 && towerGrid[selectX][selectY][6] == 4 && towerGrid[selectX][selectY][7] == 4) {
							attackBonus += 100;
						}
						break;
					default:
						break;
			    }
			    graphics.drawString("\u653b\u51fb:", screenWidth - 24, screenHeight - 80, ANCHOR_TOP_HCENTER);
			    graphics.drawString(String.valueOf(attackBonus + towerTable[towerGrid[selectX][selectY][0]][towerGrid[selectX][selectY][2] + 1]), screenWidth - 24, screenHeight - 60, ANCHOR_TOP_HCENTER);
			    if (ownedCount == 0) {
			    	graphics.drawString("\u6ca1\u6709\u7269\u54c1", 49, screenHeight - 85 + 13, ANCHOR_TOP_HCENTER);
			    }
			    //显示购买的物品信息
			    for (int idx = 0; idx < ownedCount; idx++) {
					if (idx == itemCursor) {
					    graphics.drawString(ownedItemNames[idx], 39, screenHeight - 85 + 13, ANCHOR_TOP_HCENTER);
					    graphics.drawString(String.valueOf(ownedItemCounts[idx]), 85, screenHeight - 85 + 13, ANCHOR_TOP_RIGHT);
					}
			    }
			}
        }
		switch (keyAction) {
			case KEY_SOFT_RIGHT:
				if (buildStage == 2) {
					buildStage = 1;
					break;
				}
				stateStep = 0;
				buildStage = 1;
				menuCursor = 0;
				break;
			case KEY_SOFT_LEFT:
			case KEY_NUM5:
				switch (buildStage) {
			    case 1:
			    	buildStage = 2;
			    	menuMode = menuCursor;
					break;
			    case 2:
			    	switch (menuMode) {
						case 0:	//建造
							if (placementOk) {
								// payTower has already taken the price once this is true.
								if (payTower(towerChoice)) {
									// The anchor cell holds the type; every enemy's visit map
									// marks the cell so paths avoid it, and mapBuildable 1 blocks
									// further building there.
									towerGrid[selectX][selectY][0] = towerChoice;
									for (int td = 0; td < 10; td++) {
									    enemyVisitMap[selectX][selectY][td] = 1;
									}
									mapBuildable[selectX][selectY] = 1;
									if (towerChoice == 5) {
									    //大塔占四格，其余三格记录主格坐标
									    towerGrid[selectX + 1][selectY][0] = selectX * 100 + selectY + 1000;
									    towerGrid[selectX + 1][selectY + 1][0] = selectX * 100 + selectY + 1000;
									    towerGrid[selectX][selectY + 1][0] = selectX * 100 + selectY + 1000;
									    for (int td = 0; td < 10; td++) {
											enemyVisitMap[selectX + 1][selectY][td] = 1;
											enemyVisitMap[selectX + 1][selectY + 1][td] = 1;
											enemyVisitMap[selectX][selectY + 1][td] = 1;
									    }
									    mapBuildable[selectX + 1][selectY] = 1;
									    mapBuildable[selectX + 1][selectY + 1] = 1;
									    mapBuildable[selectX][selectY + 1] = 1;
									}
									buildStage = 1;
									menuCursor = 0;
									stateStep = 0;
									failShown = false;
									break;
								}
								failShown = true;	//无法完成
								failTicks = 0;
								break;
							}
							failShown = true;
							failTicks = 0;
							break;
						case 1:	//升级
							// Allowed only when no upgrade is running and the tower has finished
							// building ([1] has reached 40).
							if (towerGrid[selectX][selectY][4] != 1 && towerGrid[selectX][selectY][1] >= 40) {
								if (upgradeCheck != 0) {
									// payUpgrade charges the price before drawTowers runs the
									// 40-frame upgrade.
									if (payUpgrade(selectX, selectY)) {
										towerGrid[selectX][selectY][4] = 1;
										towerGrid[selectX][selectY][3] = 0;
										buildStage = 1;
										menuCursor = 0;
										stateStep = 0;
										failShown = false;
									} else {
										failShown = true;
										failTicks = 0;
									}
								} else {
									failShown = true;
									failTicks = 0;
								}
							}
							break;
						case 2:	//装备物品
							if (ownedCount == 0) {
								failShown = true;
								failTicks = 0;
								break;
							}
							// Equips only into an empty slot and uses up one unit of the owned
							// item; this method never empties a slot.
							if (towerGrid[selectX][selectY][slotCursor + 5] == -1) {
								towerGrid[selectX][selectY][slotCursor + 5] = ownedItemIndex[itemCursor];
								shopCounts[ownedItemIndex[itemCursor]][2]--;
								break;
							}
							failShown = true;
							failTicks = 0;
							break;
						default:
							break;
			    	}
			    	break;
				default:
					break;
				}
				keyAction = 8888;
				break;
			case KEY_RIGHT:
			    if (buildStage == 1) {
			    	menuCursor++;
					if (firstTabLocked != 0) {
					    if (menuCursor > 2) {
					    	menuCursor = 1;
					    }
					} else if (menuCursor > 2) {
					    menuCursor = 0;
					}
			    }
			    if (buildStage == 2 && menuMode == 2) {
			    	slotCursor++;
					if (slotCursor > 2) {
					    slotCursor = 0;
					}
			    }
			    break;
			case KEY_LEFT:
			    if (buildStage == 1) {
			    	menuCursor--;
					if (firstTabLocked != 0) {
					    if (menuCursor < 1) {
					    	menuCursor = 2;
					    }
					} else if (menuCursor < 0) {
					    menuCursor = 2;
					}
			    }
			    if (buildStage == 2 && menuMode == 2) {
					slotCursor--;
					if (slotCursor < 0) {
					    slotCursor = 2;
					}
			    }
			    break;
			case KEY_DOWN:
				if (buildStage == 2 && menuMode == 0) {
					towerChoice++;
					if (towerChoice > towerNames.length - 1) {
					    towerChoice = 0;
					}
			    }
			    if (buildStage == 2 && menuMode == 2) {
			    	itemCursor++;
					// With nothing owned, ownedCount - 1 is -1 and the cursor wraps to 0.
					if (itemCursor > ownedCount - 1) {
					    itemCursor = 0;
					}
			    }
			    break;
			case KEY_UP:
				if (buildStage == 2 && menuMode == 0) {
					towerChoice--;
					if (towerChoice < 0) {
					    towerChoice = towerNames.length - 1;
					}
			    }
			    if (buildStage == 2 && menuMode == 2) {
			    	itemCursor--;
					if (itemCursor < 0) {
					    itemCursor = ownedCount - 1;
					}
			    }
			    break;
			default:
				break;
		}
		keyAction = 8888;
    }
    
    /**
     * 已到最高级则为false
     */
    boolean canUpgradeTower(int tileX, int tileY, Graphics g) {
		// Refuses from level [2] = 5, whose next attack column [2] + 2 would be 7; that also keeps
		// payUpgrade's price column [2] + 11 within 10 to 15.
		if (towerGrid[tileX][tileY][2] + 2 > 6) {
		    g.drawString("\u5df2\u5347\u5230\u6700\u9ad8\u7ea7!", 74, screenHeight - 70, ANCHOR_TOP_LEFT);
		    return false;
		}
		return true;
    }
    
    boolean payUpgrade(int x, int y) { //付款升级
		// Checks coins, the recomputed total, but deducts from startingCoins, which coins is
		// rebuilt from; see updateCoins.
		if (coins >= towerTable[towerGrid[x][y][0]][towerGrid[x][y][2] + 11]) {
		    startingCoins -= towerTable[towerGrid[x][y][0]][towerGrid[x][y][2] + 11];
		    return true;
		}
		return false;
    }
    
    // 该格是否有塔；大塔的附属格会把选中坐标改为主格
    boolean hasTowerAt(int x, int y) {
		// A value of 1000 or more marks a secondary cell of a 2x2 tower; selectX/selectY are
		// redirected to the anchor, which callers then use.
		if (towerGrid[x][y][0] == -1) {
		    return false;
		}
		if (towerGrid[x][y][0] >= 1000) {
		    selectX = (towerGrid[x][y][0] - 1000) / 100;
		    selectY = (towerGrid[x][y][0] - 1000) % 100;
		    return true;
		}
		return true;
    }
    
    boolean payTower(int type) {
		// Column 9 is the build price; type 5 costs 3000.
		if (coins >= towerTable[type][9]) {
		    startingCoins -= towerTable[type][9];
		    return true;
		}
		return false;
    }
    
    void drawCannotBuild(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		// Visible for nine frames after failTicks is reset to 0, then held at 10.
		failTicks++;
		g.setColor(0xFF0000);
		if (failTicks < 10) {
		    g.drawString("\u65e0\u6cd5\u5b8c\u6210", screenWidth / 2 + 20, screenHeight / 2 - 15, ANCHOR_TOP_LEFT);
		}
		if (failTicks > 10) {
		    failTicks = 10;
		}
    }

    // 显示建造位置是否可用（绿色可建，红色不可建）
    boolean drawPlacementPreview(int type, Graphics graphics, int drawX, int drawY) {
		// Returns whether the tower fits and paints the covered tiles green or red, skipping the
		// paint when the cursor lies at or below screenHeight - 76, where the menu panel sits. A
		// small tower needs the player's tile buildable and empty.
		if (type != 5) {
		    if (mapBuildable[playerTileX][playerTileY] == 0 && towerGrid[playerTileX][playerTileY][0] == -1) {
				graphics.setColor(3381504);
				if (drawY < screenHeight - 76) {
				    graphics.fillRect(drawX, drawY, 16, 16);
				}
				return true;
		    }
			graphics.setColor(0xFF0000);
			if (drawY < screenHeight - 76) {
			    graphics.fillRect(drawX, drawY, 16, 16);
			}
			return false;
	 	}
	 	// The 2x2 tower needs the player's tile and the tiles to its right, below and below-right
	 	// to lie on the map, be buildable and be empty.
	 	if (playerTileX < mapCols - 1 && playerTileY < mapRows - 1 && mapBuildable[playerTileX][playerTileY] == 0 
	 		&& mapBuildable[playerTileX][playerTileY + 1] == 0 && mapBuildable[playerTileX + 1][playerTileY + 1] == 0 
	 		&& mapBuildable[playerTileX + 1][playerTileY] == 0 && towerGrid[playerTileX][playerTileY][0] == -1 
	 		&& towerGrid[playerTileX + 1][playerTileY][0] == -1 && towerGrid[playerTileX][playerTileY + 1][0] == -1 
	 		&& towerGrid[playerTileX + 1][playerTileY + 1][0] == -1) {
		    if (mapBuildable[playerTileX][playerTileY] == 0 && towerGrid[playerTileX][playerTileY][0] == -1) {
				graphics.setColor(3381504);
				if (drawY < screenHeight - 76) {
				    graphics.fillRect(drawX, drawY, 16, 16);
				}
		    } else {
				graphics.setColor(0xFF0000);
				if (drawY < screenHeight - 76) {
				    graphics.fillRect(drawX, drawY, 16, 16);
				}
		    }
		    if (playerTileX < 29 && mapBuildable[playerTileX + 1][playerTileY] != 0 || towerGrid[playerTileX + 1][playerTileY][0] != -1) {
		    	graphics.setColor(0xFF0000);
				if (drawY < screenHeight - 76) {
				    graphics.fillRect(drawX + 16, drawY, 16, 16);
				}
		    } else {
				graphics.setColor(3381504);
				if (drawY < screenHeight - 76) {
				    graphics.fillRect(drawX + 16, drawY, 16, 16);
				}
		    }
		    if (playerTileY < 34 && mapBuildable[playerTileX][playerTileY + 1] != 0 || towerGrid[playerTileX][playerTileY + 1][0] != -1) {
		    	graphics.setColor(0xFF0000);
				if (drawY < screenHeight - 76) {
				    graphics.fillRect(drawX, drawY + 16, 16, 16);
				}
		    } else {
				graphics.setColor(3381504);
				if (drawY < screenHeight - 76) {
				    graphics.fillRect(drawX, drawY + 16, 16, 16);
				}
		    }		
		    if (playerTileX < mapCols - 1 && mapBuildable[playerTileX + 1][playerTileY + 1] != 0 || towerGrid[playerTileX + 1][playerTileY + 1][0] != -1) {
		    	graphics.setColor(0xFF0000);
				if (drawY < screenHeight - 76) {
				    graphics.fillRect(drawX + 16, drawY + 16, 16, 16);
				}
		    } else {
				graphics.setColor(3381504);
				if (drawY < screenHeight - 76) {
				    graphics.fillRect(drawX + 16, drawY + 16, 16, 16);
				}
		    }
		    return true;
	 	}
		return false;
    }
    
    /**
     * Two 16-pixel frames side by side, chosen by the build timer's parity, so the construction
     * sprite changes every frame.
     */
    void drawSmallTower(Graphics g, int tileX, int tileY, int x, int y) {
		switch (towerGrid[tileX][tileY][1] % 2) {
	    case 0:
	    	g.setClip(x, y, 16, 16);
	    	g.drawImage(smallBuildingImg, x - 16, y, ANCHOR_TOP_LEFT);
			break;
	    case 1:
	    	g.setClip(x, y, 16, 16);
	    	g.drawImage(smallBuildingImg, x, y, ANCHOR_TOP_LEFT);
	    	break;
	    default:
	    	break;
		}
    }
    
    /**
     * Same as drawSmallTower with 32-pixel frames for the 2x2 tower.
     */
    void drawBigTower(Graphics g, int tileX, int tileY, int x, int y) {
		switch (towerGrid[tileX][tileY][1] % 2) {
		case 0:
		    g.setClip(x, y, 32, 32);
		    g.drawImage(bigBuildingImg, x - 32, y, ANCHOR_TOP_LEFT);
		    break;
		case 1:
		    g.setClip(x, y, 32, 32);
		    g.drawImage(bigBuildingImg, x, y, ANCHOR_TOP_LEFT);
		    break;
		default:
		    break;
		}
    }
    
    // 闪烁
    void drawBlinkTile(Graphics g, int x, int y) {
    	// The lightning overlay bobs by 2 pixels: four calls at y - 1, four at y - 3.
    	g.setClip(0, 0, screenWidth, screenHeight);
    	blinkFrame = (byte) (++blinkFrame % 8);
    	if (blinkFrame < 4) {
    		g.drawImage(tileFlash3, x + 5, y - 1, ANCHOR_TOP_LEFT);
    	} else {
    		g.drawImage(tileFlash3, x + 5, y - 3, ANCHOR_TOP_LEFT);
    	} 
    }
    
    /**
     * towerGrid [8] toggles 0/1 each call to pick one of two 10-pixel flame frames.
     */
    void drawFlameAnim(Graphics g, int x, int y, int tileX, int tileY) {
    	g.setClip(x + 3, y - 22, 10, 22);
    	towerGrid[tileX][tileY][8] = ++towerGrid[tileX][tileY][8] % 2;
    	if (towerGrid[tileX][tileY][8] < 1) {
    	    g.drawImage(tileFire3, x + 3, y - 22, ANCHOR_TOP_LEFT);
    	} else {
    		g.drawImage(tileFire3, x + 3 - 10, y - 22, ANCHOR_TOP_LEFT);
    	}
    }
    
    void drawWaterAnim(Graphics g, int x, int y, int tileX, int tileY) {
		// towerGrid [9] cycles 0 to 3; the droplet draws at 2 through an 11x11 clip and at 0
		// through a 7x7 clip, and not at 1 or 3.
		towerGrid[tileX][tileY][9] = ++towerGrid[tileX][tileY][9] % 4;
		if (towerGrid[tileX][tileY][9] == 2) {
		    g.setClip(x + 3, y - 6, 11, 11);
		    g.drawImage(tileWater3, x + 3, y - 6, ANCHOR_TOP_LEFT);
		}
		if (towerGrid[tileX][tileY][9] == 0) {
		    g.setClip(x + 5, y - 4, 7, 7);
		    g.drawImage(tileWater3, x - 7, y - 4, ANCHOR_TOP_LEFT);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
    }
    
    /**
     * towerGrid [11] cycles 0 to 15; the overlay moves right for 0 to 7 (x + 4 + c), then back (x
     * + 4 + 14 - c), so c = 10 gives x + 8.
     */
    void drawNormalAnim(Graphics g, int x, int y, int tileX, int tileY) {
		towerGrid[tileX][tileY][11] = ++towerGrid[tileX][tileY][11] % 16;
		if (towerGrid[tileX][tileY][11] < 8) {
	    	g.drawImage(tileNormal3, x + 4 + towerGrid[tileX][tileY][11], y - 4, ANCHOR_TOP_LEFT);
		} else {
	    	g.drawImage(tileNormal3, x + 4 + 7 - (towerGrid[tileX][tileY][11] - 7), y - 4, ANCHOR_TOP_LEFT);
		}
    }
    
    /**
     * towerGrid [12] cycles 0 to 17: below 9 the overlay rises from y + 17 to y + 1, then falls
     * from y + 3 at 9, two pixels per frame.
     */
    void drawBigAnim(Graphics g, int x, int y, int tileX, int tileY) {
		towerGrid[tileX][tileY][12] = ++towerGrid[tileX][tileY][12] % 18;
		if (towerGrid[tileX][tileY][12] < 9) {
	    	g.drawImage(tileBig3, x + 12, y + 17 - 2 * towerGrid[tileX][tileY][12], ANCHOR_TOP_LEFT);
		} else {
	    	g.drawImage(tileBig3, x + 12, y + 17 - 16 + (towerGrid[tileX][tileY][12] - 8) * 2, ANCHOR_TOP_LEFT);
		}
    }

    /** 
     * 建造中的塔显示进度，建成的塔加入绘制队列
     */
    void updateTowerBuilds(Graphics g) {
		// Every occupied cell's build timer [1] grows each frame, including a 2x2 tower's
		// secondary cells, whose values of 1000 and up fall to default. Below 40 the tower shows
		// its construction frame and [1] * 100 / 40 percent (20 shows 50%); from 40 it is queued
		// for drawTowers with its sprite lifted by a per-type height.
		for (int y = 0; y < mapRows; y++) {
		    for (int x = 0; x < mapCols; x++) {
				if (towerGrid[x][y][0] != -1) {
				    towerGrid[x][y][1]++;
				    if (getMoveState() != 0 && getMoveState() != 2) {
						drawPosX = (x - viewStartX - 1) * 16 - playerOffsetX;
						drawPosY = (y - viewStartY - 1) * 16 - playerOffsetY;
				    } else {
						drawPosX = (x - viewStartX - 1) * 16;
						drawPosY = (y - viewStartY - 1) * 16;
				    }
				    int baseX = drawPosX;
				    int baseY = drawPosY;
				    switch (towerGrid[x][y][0]) {
					case 0:
					    drawPosY -= 12;
					    if (towerGrid[x][y][1] < 40) {
							drawSmallTower(g, x, y, baseX, baseY);
						    g.setColor(0xFFFFFF);
						    g.setClip(0, 0, screenWidth, screenHeight);
						    g.drawString(towerGrid[x][y][1] * 100 / 40 + "%", baseX + 4, baseY - 14, ANCHOR_TOP_LEFT);
						    g.setColor(0);
						    g.setClip(0, 0, screenWidth, screenHeight);
						    g.drawString(towerGrid[x][y][1] * 100 / 40 + "%", baseX + 5, baseY - 13, ANCHOR_TOP_LEFT);
						    break;
						}
						g.setClip(0, 0, screenWidth, screenHeight);
						drawQueue[x][y][0] = 0;
						drawQueue[x][y][1] = drawPosX;
						drawQueue[x][y][2] = drawPosY;
						drawQueue[x][y][3] = 0;
						drawQueue[x][y][4] = 0;
						drawQueue[x][y][5] = screenWidth;
						drawQueue[x][y][6] = screenHeight;
					    break;
					case 1:
					    drawPosY -= 16;
					    if (towerGrid[x][y][1] < 40) {
					    	drawSmallTower(g, x, y, baseX, baseY);
					    	g.setColor(0);
					    	g.setClip(0, 0, screenWidth, screenHeight);
					    	g.drawString(towerGrid[x][y][1] * 100 / 40 + "%", baseX + 5, baseY - 13, ANCHOR_TOP_LEFT);
					    	g.setColor(0xFFFFFF);
					    	g.setClip(0, 0, screenWidth, screenHeight);
					    	g.drawString(towerGrid[x][y][1] * 100 / 40 + "%", baseX + 4, baseY - 14, ANCHOR_TOP_LEFT);
					    	break;
						}
				    	g.setClip(0, 0, screenWidth, screenHeight);
						drawQueue[x][y][0] = 1;
						drawQueue[x][y][1] = drawPosX;
						drawQueue[x][y][2] = drawPosY;
						drawQueue[x][y][3] = 0;
						drawQueue[x][y][4] = 0;
						drawQueue[x][y][5] = screenWidth;
						drawQueue[x][y][6] = screenHeight;
					    break;
				    case 2:
					    drawPosY = drawPosY - 26 - 4;
					    if (towerGrid[x][y][1] < 40) {
							drawSmallTower(g, x, y, baseX, baseY);
						    g.setColor(0);
						    g.setClip(0, 0, screenWidth, screenHeight);
						    g.drawString(towerGrid[x][y][1] * 100 / 40 + "%", baseX + 5, baseY - 13, ANCHOR_TOP_LEFT);
						    g.setColor(0xFFFFFF);
						    g.setClip(0, 0, screenWidth, screenHeight);
						    g.drawString(towerGrid[x][y][1] * 100 / 40 + "%", baseX + 4, baseY - 14, ANCHOR_TOP_LEFT);
						    break;
						}
					    g.setClip(0, 0, screenWidth, screenHeight);
						drawQueue[x][y][0] = 2;
						drawQueue[x][y][1] = drawPosX;
						drawQueue[x][y][2] = drawPosY;
						drawQueue[x][y][3] = 0;
						drawQueue[x][y][4] = 0;
						drawQueue[x][y][5] = screenWidth;
						drawQueue[x][y][6] = screenHeight;
					    break;
				    case 3:
					    drawPosY -= 28;
					    if (towerGrid[x][y][1] < 40) {
							drawSmallTower(g, x, y, baseX, baseY);
						    g.setColor(0);
						    g.setClip(0, 0, screenWidth, screenHeight);
						    g.drawString(towerGrid[x][y][1] * 100 / 40 + "%", baseX + 5, baseY - 13, ANCHOR_TOP_LEFT);
						    g.setColor(0xFFFFFF);
						    g.setClip(0, 0, screenWidth, screenHeight);
						    g.drawString(towerGrid[x][y][1] * 100 / 40 + "%", baseX + 4, baseY - 14, ANCHOR_TOP_LEFT);
						    break;
						}
					    g.setClip(0, 0, screenWidth, screenHeight);
						drawQueue[x][y][0] = 3;
						drawQueue[x][y][1] = drawPosX;
						drawQueue[x][y][2] = drawPosY;
						drawQueue[x][y][3] = 0;
						drawQueue[x][y][4] = 0;
						drawQueue[x][y][5] = screenWidth;
						drawQueue[x][y][6] = screenHeight;
					    break;
				    case 4:
						drawPosY -= 23;
						if (towerGrid[x][y][1] < 40) {
						    drawSmallTower(g, x, y, baseX, baseY);
						    g.setColor(0);
						    g.setClip(0, 0, screenWidth, screenHeight);
						    g.drawString(towerGrid[x][y][1] * 100 / 40 + "%", baseX + 5, baseY - 13, ANCHOR_TOP_LEFT);
						    g.setColor(0xFFFFFF);
						    g.setClip(0, 0, screenWidth, screenHeight);
						    g.drawString(towerGrid[x][y][1] * 100 / 40 + "%", baseX + 4, baseY - 14, ANCHOR_TOP_LEFT);
						    break;
						}
					    // The greedy tower alternates two 17-pixel frames via [10] and queues its
					    // own 16x35 clip instead of the whole screen.
					    towerGrid[x][y][10] = ++towerGrid[x][y][10] % 2;
						if (towerGrid[x][y][10] == 1) {
							drawQueue[x][y][0] = 4;
							drawQueue[x][y][1] = drawPosX;
							drawQueue[x][y][2] = drawPosY;
							drawQueue[x][y][3] = drawPosX;
							drawQueue[x][y][4] = drawPosY;
							drawQueue[x][y][5] = 16;
							drawQueue[x][y][6] = 35;
					    } else {
							drawQueue[x][y][0] = 4;
							drawQueue[x][y][1] = drawPosX - 17;
							drawQueue[x][y][2] = drawPosY;
							drawQueue[x][y][3] = drawPosX;
							drawQueue[x][y][4] = drawPosY;
							drawQueue[x][y][5] = 16;
							drawQueue[x][y][6] = 35;
					    }
					    g.setClip(0, 0, screenWidth, screenHeight);
					    break;
				    case 5:
						drawPosY = drawPosY - 44 - 4;
						if (towerGrid[x][y][1] < 40) {
						    drawBigTower(g, x, y, baseX, baseY);
						    g.setColor(0);
						    g.setClip(0, 0, screenWidth, screenHeight);
						    g.drawString(towerGrid[x][y][1] * 100 / 40 + "%", baseX + 13, baseY - 15, ANCHOR_TOP_LEFT);
						    g.setColor(0xFFFFFF);
						    g.setClip(0, 0, screenWidth, screenHeight);
						    g.drawString(towerGrid[x][y][1] * 100 / 40 + "%", baseX + 12, baseY - 14, ANCHOR_TOP_LEFT);
						    break;
						}
					    g.setClip(0, 0, screenWidth, screenHeight);
						drawQueue[x][y][0] = 5;
						drawQueue[x][y][1] = drawPosX;
						drawQueue[x][y][2] = drawPosY;
						drawQueue[x][y][3] = 0;
						drawQueue[x][y][4] = 0;
						drawQueue[x][y][5] = screenWidth;
						drawQueue[x][y][6] = screenHeight;
					    break;
				    default:
				    	break;
			    	}   
				}
		    }
		}
    }
    
    /**
     * Counters start at 0 for each tile of the new map.
     */
    private void initAttackTicks() {
		attackTicks = new int[mapCols][mapRows];
		for (int y = 0; y < mapRows; y++) {
		    for (int x = 0; x < mapCols; x++) {
				attackTicks[x][y] = 0;
		    }
		}
    }
    
    //火焰弹的方向（8个方向）
    void computeDirection(int baseX, int baseY, int targetX, int targetY) {
		// Sets fireDirection clockwise from up: 0 up, 1 up-right, 2 right, 3 down-right, 4 down, 5
		// down-left, 6 left, 7 up-left, with y growing downward; equal points leave the previous
		// value.
		if (targetX == baseX && targetY < baseY) {
		    fireDirection = 0;
		}
		if (targetY < baseY && targetX > baseX) {
		    fireDirection = 1;
		}
		if (targetY == baseY && targetX > baseX) {
		    fireDirection = 2;
		}
		if (targetY > baseY && targetX > baseX) {
		    fireDirection = 3;
		}
		if (baseX == targetX && targetY > baseY) {
		    fireDirection = 4;
		}
		if (baseX > targetX && targetY > baseY) {
		    fireDirection = 5;
		}
		if (targetY == baseY && baseX > targetX) {
		    fireDirection = 6;
		}
		if (targetY < baseY && targetX < baseX) {
		    fireDirection = 7;
		}
    }
    
    // 攻击射程内的第一个敌人，子弹分四帧飞行，第0帧命中
    void fireTowerAttack(Graphics g, int drawX, int drawY, int gridX, int gridY, int type, int centerX, int centerY) {
		// Scans enemies in index order and fires at the first live one in range, then returns, so
		// each tower shoots one enemy per frame; nothing fires while the tower is upgrading.
		g.setClip(0, 0, screenWidth, screenHeight);
		for (int enemyId = 0; enemyId < levelTable[levelIndex][14]; enemyId++) {
		    // Squared pixel distance from the tower's tile corner to the enemy; with range 80 the
		    // limit is 6400, so an enemy 30 and 40 pixels away (2500) is in range.
		    enemyDistSq[enemyId] = (centerX - enemyBaseX - enemies[enemyId][3]) * (centerX - enemyBaseX - enemies[enemyId][3]) + (centerY - enemyBaseY - enemies[enemyId][4]) * (centerY - enemyBaseY - enemies[enemyId][4]);
		    if (enemyDistSq[enemyId] < towerTable[type][7] * towerTable[type][7] && enemies[enemyId][0] == 1 && towerGrid[gridX][gridY][4] != 1) {
				attackTicks[gridX][gridY]++;
			    // The counter rises only while a target is in range: 1 draws the shot at the
			    // tower, 2 one third and 3 two thirds of the way, and the next multiple of 4 draws
			    // it on the enemy and deals damage.
			    switch (attackTicks[gridX][gridY] % 4) {
				case 0:
				    switch (type) { //炮塔类型
					case 0:
					    g.drawImage(bombNormalImg, enemyBaseX + enemies[enemyId][3] + enemyOffsets[levelIndex][0][4] / 2, enemyBaseY + enemies[enemyId][4] + enemyOffsets[levelIndex][0][5] / 2, ANCHOR_TOP_LEFT);
					    break;
					case 1:
						computeDirection(gridX, gridY - 1, enemies[enemyId][7], enemies[enemyId][8]);
						g.setClip(enemyBaseX + enemies[enemyId][3] + 5, enemyBaseY + enemies[enemyId][4] + 10, 16, 16);
						g.drawImage(bombFireImg, enemyBaseX + enemies[enemyId][3] + enemyOffsets[levelIndex][0][4] / 2 - fireDirection * 17, enemyBaseY + enemies[enemyId][4] + enemyOffsets[levelIndex][0][5] / 2, ANCHOR_TOP_LEFT);
						g.setClip(0, 0, screenWidth, screenHeight);
					    break;
					case 2:
						g.drawImage(bombWaterImg, enemyBaseX + enemies[enemyId][3] + enemyOffsets[levelIndex][0][4] / 2, enemyBaseY + enemies[enemyId][4] + enemyOffsets[levelIndex][0][5] / 2, ANCHOR_TOP_LEFT);
					    break;
					case 3:
						g.drawImage(bombFlashImg, enemyBaseX + enemies[enemyId][3] + enemyOffsets[levelIndex][0][4] / 2, enemyBaseY + enemies[enemyId][4] + enemyOffsets[levelIndex][0][5] / 2, ANCHOR_TOP_LEFT);
					    break;
					case 4:
					    g.drawImage(bombTanlanImg, enemyBaseX + enemies[enemyId][3] + enemyOffsets[levelIndex][0][4] / 2, enemyBaseY + enemies[enemyId][4] + enemyOffsets[levelIndex][0][5] / 2, ANCHOR_TOP_LEFT);
					    break;
					case 5:
					    g.drawImage(bombBigImg, enemyBaseX + enemies[enemyId][3] + enemyOffsets[levelIndex][0][4] / 2, enemyBaseY + enemies[enemyId][4] + enemyOffsets[levelIndex][0][5] / 2, ANCHOR_TOP_LEFT);
					    break;
					default:
					    break;
				    }
				    // [2] + 1 is the current attack column, 0 for a new tower.
				    applyTowerDamage(type, enemyId, towerGrid[gridX][gridY][2] + 1, towerGrid[gridX][gridY][5], towerGrid[gridX][gridY][6], towerGrid[gridX][gridY][7]);
				    // Type effects carry a level of [2] + 2, 1 for a new tower: fire restarts a
				    // burn, water a slow, lightning queues a chain blast, and greedy marks the
				    // kill for extra coins.
				    if (type == 1) {
						enemies[enemyId][15] = 0;
						enemies[enemyId][16] = towerGrid[gridX][gridY][2] + 2;
				    }
				    if (type == 2) {
						enemies[enemyId][17] = towerGrid[gridX][gridY][2] + 2;
						enemies[enemyId][18] = 0;
				    }
				    if (type == 3) {
						enemies[enemyId][19] = towerGrid[gridX][gridY][2] + 2;
				    }
				    if (type == 4) {
						enemies[enemyId][21] = towerGrid[gridX][gridY][2] + 2;
				    }
				    break;
				case 1:
				    switch (type) {
					case 0:
					    g.drawImage(bombNormalImg, drawX + 4, drawY, ANCHOR_TOP_LEFT);
					    break;
					case 1:
					    computeDirection(gridX, gridY - 1, enemies[enemyId][7], enemies[enemyId][8]);
					    g.setClip(drawX, drawY, 16, 16);
					    g.drawImage(bombFireImg, drawX - fireDirection * 17, drawY, ANCHOR_TOP_LEFT);
					    g.setClip(0, 0, screenWidth, screenHeight);
					    break;
					case 2:
					    g.drawImage(bombWaterImg, drawX, drawY, ANCHOR_TOP_LEFT);
				    	break;
					case 3:
				    	g.drawImage(bombFlashImg, drawX, drawY, ANCHOR_TOP_LEFT);
				    	break;
					case 4:
					    g.drawImage(bombTanlanImg, drawX, drawY, ANCHOR_TOP_LEFT);
					    break;
					case 5:
				    	g.drawImage(bombBigImg, drawX + 5, drawY, ANCHOR_TOP_LEFT);
				    	break;
					default:
					    break;
				    }
				    break;
				case 2:
				    switch (type) {
					case 0:
					    g.drawImage(bombNormalImg, drawX - (drawX - enemyBaseX - enemies[enemyId][3] - 10) / 3, drawY - (drawY - enemyBaseY - enemies[enemyId][4] - 10) / 3, ANCHOR_TOP_LEFT);
					    break;
					case 1:
						computeDirection(gridX, gridY - 1, enemies[enemyId][7], enemies[enemyId][8]);
					    g.setClip(drawX - (drawX - enemyBaseX - enemies[enemyId][3] - 10) / 3, drawY - (drawY - enemyBaseY - enemies[enemyId][4] - 10) / 3, 16, 16);
					    g.drawImage(bombFireImg, drawX - (drawX - enemyBaseX - enemies[enemyId][3] - 10) / 3 - fireDirection * 17, drawY - (drawY - enemyBaseY - enemies[enemyId][4] - 10) / 3, ANCHOR_TOP_LEFT);
					    g.setClip(0, 0, screenWidth, screenHeight);
					    break;
					case 2:
					    g.drawImage(bombWaterImg, drawX - (drawX - enemyBaseX - enemies[enemyId][3] - 10) / 3, drawY - (drawY - enemyBaseY - enemies[enemyId][4] - 10) / 3, ANCHOR_TOP_LEFT);
					    break;
					case 3:
					    g.drawImage(bombFlashImg, drawX - (drawX - enemyBaseX - enemies[enemyId][3] - 10) / 3, drawY - (drawY - enemyBaseY - enemies[enemyId][4] - 10) / 3, ANCHOR_TOP_LEFT);
					    break;
					case 4:
					    g.drawImage(bombTanlanImg, drawX - (drawX - enemyBaseX - enemies[enemyId][3] - 10) / 3, drawY - (drawY - enemyBaseY - enemies[enemyId][4] - 10) / 3, ANCHOR_TOP_LEFT);
					    break;
					case 5:
					    g.drawImage(bombBigImg, drawX - (drawX - enemyBaseX - enemies[enemyId][3] - 10) / 3, drawY - (drawY - enemyBaseY - enemies[enemyId][4] - 10) / 3, ANCHOR_TOP_LEFT);
					    break;
					default:
					    break;
				    }
				    break;
				case 3:
				    switch (type) {
					case 0:
					    g.drawImage(bombNormalImg, drawX - (drawX - enemyBaseX - enemies[enemyId][3] - 10) * 2 / 3, drawY - (drawY - enemyBaseY - enemies[enemyId][4] - 10) * 2 / 3, ANCHOR_TOP_LEFT);
					    break;
					case 1:
						computeDirection(gridX, gridY - 1, enemies[enemyId][7], enemies[enemyId][8]);
					    g.setClip(drawX - (drawX - enemyBaseX - enemies[enemyId][3] - 10) * 2 / 3, drawY - (drawY - enemyBaseY - enemies[enemyId][4] - 10) * 2 / 3, 16, 16);
					    g.drawImage(bombFireImg, drawX - (drawX - enemyBaseX - enemies[enemyId][3] - 10) * 2 / 3 - fireDirection * 17, drawY - (drawY - enemyBaseY - enemies[enemyId][4] - 10) * 2 / 3, ANCHOR_TOP_LEFT);
					    g.setClip(0, 0, screenWidth, screenHeight);
					    break;
					case 2:
					    g.drawImage(bombWaterImg, drawX - (drawX - enemyBaseX - enemies[enemyId][3] - 10) * 2 / 3, drawY - (drawY - enemyBaseY - enemies[enemyId][4] - 10) * 2 / 3, ANCHOR_TOP_LEFT);
					    break;
					case 3:
					    g.drawImage(bombFlashImg, drawX - (drawX - enemyBaseX - enemies[enemyId][3] - 10) * 2 / 3, drawY - (drawY - enemyBaseY - enemies[enemyId][4] - 10) * 2 / 3, ANCHOR_TOP_LEFT);
					    break;
					case 4:
					    g.drawImage(bombTanlanImg, drawX - (drawX - enemyBaseX - enemies[enemyId][3] - 10) * 2 / 3, drawY - (drawY - enemyBaseY - enemies[enemyId][4] - 10) * 2 / 3, ANCHOR_TOP_LEFT);
					    break;
					case 5:
					    g.drawImage(bombBigImg, drawX - (drawX - enemyBaseX - enemies[enemyId][3] - 10) * 2 / 3, drawY - (drawY - enemyBaseY - enemies[enemyId][4] - 10) * 2 / 3, ANCHOR_TOP_LEFT);
					    break;
					default:
					    break;
				    }
				    break;
				default:
					break;
			    }
			    return;
		    }
		}
    }

    //闪电爆炸，并对相邻编号的敌人造成链锁伤害
    void drawExplosion(int enemyId, int level, Graphics g) {
		// [20] picks a frame of flashEffectImg through a moving clip; on frame 2 the mark clears
		// and towerTable[3][8] * level, 3 per level, is taken from the enemies at index plus and
		// minus one that still have health. Neighbours are chosen by array index, not by position.
		if (enemies[enemyId][19] != 0) {
		    switch (enemies[enemyId][20]) {
			case 0:
			    g.setClip(enemyBaseX + enemies[enemyId][3], enemyBaseY + enemies[enemyId][4], 55, 71);
			    g.drawImage(flashEffectImg, enemyBaseX + enemies[enemyId][3], enemyBaseY + enemies[enemyId][4], ANCHOR_TOP_LEFT);
			    break;
			case 1:
			    g.setClip(enemyBaseX + enemies[enemyId][3] - 10, enemyBaseY + enemies[enemyId][4] - 10, 65, 70);
			    g.drawImage(flashEffectImg, enemyBaseX + enemies[enemyId][3] - 55 - 10, enemyBaseY + enemies[enemyId][4] - 10, ANCHOR_TOP_LEFT);
			    break;
			case 2:
			    g.setClip(enemyBaseX + enemies[enemyId][3] - 20, enemyBaseY + enemies[enemyId][4] - 20, 77, 71);
			    g.drawImage(flashEffectImg, enemyBaseX + enemies[enemyId][3] - 120 - 20, enemyBaseY + enemies[enemyId][4] - 20, ANCHOR_TOP_LEFT);
			    enemies[enemyId][19] = 0;
			    enemies[enemyId][20] = 0;
			    if (enemyId < 9) {
					if (enemies[enemyId + 1][1] > 0) {
					    enemies[enemyId + 1][1] -= towerTable[3][8] * level;	//减血
					}
			    }
			    if (enemyId > 0) {
					if (enemies[enemyId - 1][1] > 0) {
					    enemies[enemyId - 1][1] -= towerTable[3][8] * level;
					}
			    }
			    break;
			default:
			    break;
		    }
		    enemies[enemyId][20]++;
		}
    }
    
    // 减速效果
    void updateSlowState(int enemyID, int level) {
		// Runs once per tile step from stepEnemy. While the counter [18] is below level * 2 + 3
		// the speed is half the wave's, so level 1 slows for five steps and speed 4 becomes 2;
		// then speed and draw offset are restored.
		if (enemies[enemyID][17] != 0) {
		    if (enemies[enemyID][18] < level * 2 + 3) {
				enemies[enemyID][12] = levelTable[levelIndex][12] / 2;
				enemyDrawOffsets[enemyID][0] = shakeOffsets[levelIndex][0];
				enemyDrawOffsets[enemyID][1] = shakeOffsets[levelIndex][1];
		    } else {
				enemies[enemyID][12] = levelTable[levelIndex][12];
				enemies[enemyID][17] = 0;
				enemyDrawOffsets[enemyID][0] = 0;
				enemyDrawOffsets[enemyID][1] = 0;
		    }
		    enemies[enemyID][18]++;
		}
    }
    
    // 持续灼烧伤害
    void updateEnemyStatus(int enemyID, int level) {
		// Burn deals towerTable[1][8] * level, 2 per level, on ticks 0, 4 through 40, eleven hits,
		// so level 1 burns 22 health in all. The sprite shakes two frames in four and the burn
		// ends after tick 40; any enemy at or below zero health is marked dead here too.
		if (enemies[enemyID][16] != 0) {
		    if (enemies[enemyID][15] % 4 == 0 && enemies[enemyID][15] <= 40) {
				enemies[enemyID][1] -= towerTable[1][8] * level;
		    }
		    if (enemies[enemyID][15] % 4 < 2) {
		    	enemyDrawOffsets[enemyID][0] = shakeOffsets[levelIndex][0] * 2;
		    	enemyDrawOffsets[enemyID][1] = shakeOffsets[levelIndex][1] * 2;
			} else {
				enemyDrawOffsets[enemyID][0] = 0;
				enemyDrawOffsets[enemyID][1] = 0;
		    }
		    enemies[enemyID][15]++;
		    if (enemies[enemyID][15] > 40) {
				enemies[enemyID][16] = 0;
				enemyDrawOffsets[enemyID][0] = 0;
				enemyDrawOffsets[enemyID][1] = 0; 
		    }
		}
		if (enemies[enemyID][1] <= 0) {
		    enemies[enemyID][0] = 0;
		}
    }
    
    /**
     * HP falls by the attack in column towerLevel less the enemy's defence [2], plus each equipped
     * item's bonus, plus the set bonus. Example: a new type 0 tower with no items against 100 HP
     * and [2] = 1 gives 100 - (3 - 1) = 98.
     */
    void applyTowerDamage(int type, int enemyID, int towerLevel, int item1, int item2, int item3) {	
		// The set bonuses below match the ones drawBuildMenu shows and need the items in exactly
		// this slot order.
		enemies[enemyID][1] = enemies[enemyID][1] - (towerTable[type][towerLevel] - enemies[enemyID][2]);
		if (item1 >= 0) {
		    enemies[enemyID][1] = enemies[enemyID][1] - shopCounts[item1][0];
		}
		if (item2 >= 0) {
		    enemies[enemyID][1] = enemies[enemyID][1] - shopCounts[item2][0];
		}
		if (item3 >= 0) {
		    enemies[enemyID][1] = enemies[enemyID][1] - shopCounts[item3][0];
		}
		switch (type) {
			case 0:
				if (item1 == 0 && item2 == 1 && item3 == 4) {
				    enemies[enemyID][1] = enemies[enemyID][1] - 20;
				}
				break;
			case 1:
				if (item1 == 1 && item2 == 1 && item3 == 4) {
				    enemies[enemyID][1] = enemies[enemyID][1] - 30;
				}
				break;
			case 2:
				if (item1 == 2 && item2 == 2 && item3 == 4) {
				    enemies[enemyID][1] = enemies[enemyID][1] - 35;
				}
				break;
			case 3:
				if (item1 == 4 && item2 == 1 && item3 == 4) {
				    enemies[enemyID][1] = enemies[enemyID][1] - 45;
				}
				break;
			case 4:
				if (item1 == 3 && item2 == 3 && item3 == 4) {
				    enemies[enemyID][1] = enemies[enemyID][1] - 20;
				}
				break;
			case 5:
				if (item1 == 4 && item2 == 4 && item3 == 4) {
				    enemies[enemyID][1] = enemies[enemyID][1] - 100;
				}
				break;
			default:
				break;
		}
		if (enemies[enemyID][1] <= 0) {
		    enemies[enemyID][0] = 0;
		}
    }
    
    // 能量水晶
    void drawCrystal(Graphics g) {
		// The crystal sits 6 pixels right of and 4 above its tile's corner and follows the scroll
		// offset as towers do; crystalFrame picks one of four pairs of sparkle clips.
		int crystalX;
		int crystalY;
		if (getMoveState() != 0 && getMoveState() != 2) {
		    crystalX = (crystalTiles[mapNumber - 1][0] - viewStartX - 1) * 16 - playerOffsetX + 6;
		    crystalY = (crystalTiles[mapNumber - 1][1] - viewStartY - 1) * 16 - playerOffsetY - 4;
		} else {
		    crystalX = (crystalTiles[mapNumber - 1][0] - viewStartX - 1) * 16 + 6;
		    crystalY = (crystalTiles[mapNumber - 1][1] - viewStartY - 1) * 16 - 4;
		}
		g.setClip(crystalX, crystalY, 22, 39);
		g.drawImage(protectBuildImg, crystalX - 6, crystalY, ANCHOR_TOP_LEFT);
		crystalFrame = (byte) (++crystalFrame % 4);
		switch (crystalFrame) {
		    case 0:
				g.setClip(crystalX + 8 + 6, crystalY + 15 + 10, 5, 11);
				g.drawImage(protectBuildImg, crystalX + 14, crystalY + 10, ANCHOR_TOP_LEFT);
				g.setClip(crystalX + 8 - 6, crystalY + 2 + 10, 5, 11);
				g.drawImage(protectBuildImg, crystalX + 2, crystalY + 12 - 15, ANCHOR_TOP_LEFT);
				break;
		    case 1:
				g.setClip(crystalX - 6, crystalY + 15, 5, 11);
				g.drawImage(protectBuildImg, crystalX - 6, crystalY, ANCHOR_TOP_LEFT);
				g.setClip(crystalX + 6 + 22, crystalY + 15, 5, 11);
				g.drawImage(protectBuildImg, crystalX + 6, crystalY, ANCHOR_TOP_LEFT);
				break;
		    case 2:
				g.setClip(crystalX - 6 + 6, crystalY + 15 + 10, 5, 11);
				g.drawImage(protectBuildImg, crystalX, crystalY + 25, ANCHOR_TOP_LEFT);
				g.setClip(crystalX + 6 - 6 + 22, crystalY + 15 - 10, 5, 11);
				g.drawImage(protectBuildImg, crystalX, crystalY + 5, ANCHOR_TOP_LEFT);
				break;
		    case 3:
				g.setClip(crystalX + 8, crystalY + 26, 5, 11);
				g.drawImage(protectBuildImg, crystalX + 8, crystalY + 26 - 15, ANCHOR_TOP_LEFT);
				g.setClip(crystalX + 8, crystalY + 2, 5, 11);
				g.drawImage(protectBuildImg, crystalX + 8, crystalY + 2 - 15, ANCHOR_TOP_LEFT);
				break;
		    default:
				break;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
    }
    
    // 统计到达水晶的敌人，超过上限则任务失败
    void countEscaped(int level) {
		// An enemy counts as escaped once its tile row reaches the crystal's row or beyond (only
		// the row is compared); it is marked [13] = 1 and removed. This wave's count is recomputed
		// each frame and added to earlier waves' stored counts, and reaching escapeLimit (20)
		// opens the failure screen.
		escapedCounts[level] = 0;
		escapedTotal = 0;
		for (int i = 0; i < levelTable[levelIndex][14]; i++) {
		    if (enemies[i][8] >= crystalTiles[mapNumber - 1][1]) {
				enemies[i][13] = 1;
				enemies[i][0] = 0;
		    }
		    escapedCounts[level] += enemies[i][13];
		}
		for (int i = 0; i < 10; i++) {
		    escapedTotal += escapedCounts[i];
		}
		if (escapedTotal >= escapeLimit) {
		    stateStep = 13;
		}
    }
    
    /**
     * Only when the last wave is clear with fewer than escapeLimit escaped: unlocks the next map
     * entry (up to index 4), moves the selection when a next map exists, and saves.
     */
    boolean checkVictory() {
		if (levelIndex == levelCount - 1 && escapedTotal < escapeLimit) {
		    stateStep = 14;
		    levelUnlocked[selectedIndex + 1] = true;
		    if (selectedIndex < 3) {
		    	selectedIndex++;
		    }
		    saveProgress();
		    return true;
		}
		return false;
    }
    
    /**
     * NUM5 returns to map select, or to the title menu once the fifth flag shows all four maps
     * were won.
     */
    void drawWin(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		drawFog(g, 0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.drawString("\u80dc\u5229", screenWidth / 2 - 15, screenHeight / 2, ANCHOR_TOP_LEFT);
		if (keyAction == KEY_NUM5) {
		    resetLevel();
		    unloadLevel();
		    state = STATE_SPLASH;
		    stateStep = 1;
		    if (levelUnlocked[4]) {
				stateStep = 0;
		    }
		    keyAction = 888;
		}
    }
    
    /**
     * Numbers draw 100 pixels below the y given, so 205 lands at 305 in the bottom bar.
     */
    void drawHud(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(stateImg, 0, 0, ANCHOR_TOP_LEFT);
		g.drawImage(state1Img, 0, screenHeight - 24, ANCHOR_TOP_LEFT);
		drawBitmapText(g, 1, String.valueOf(coins), 30, 205);
		drawBitmapText(g, 1, String.valueOf(escapedTotal), 105, 205);
		drawCountdown(g);
    }
    
    /**
     * Draws the text at all nine offsets within one pixel in the outline colour, then once in the
     * front colour.
     */
    void drawOutlinedText(Graphics g, String text, int x, int y, int frontColor, int outlineColor) {
		g.setColor(outlineColor);
		for (tmpI = -1; tmpI <= 1; tmpI++) {
			for (tmpJ = -1; tmpJ <= 1; tmpJ++) {
				g.drawString(text, x + tmpI, y + tmpJ, ANCHOR_TOP_HCENTER);
		    }
		}
		g.setColor(frontColor);
		g.drawString(text, x, y, ANCHOR_TOP_HCENTER);
    }
    
    // 出怪前的圆点计时与3-2-1倒数
    void drawCountdown(Graphics g) {
		// Eight dots light up before the wave: spawnTick / 25 = k falls through to light k + 1
		// dots, so tick 60 lights three and ticks 175 to 199 light all eight; from 200 the
		// quotient is 8 or more and none light. From 179 to 199 three successive 10-pixel digit
		// cells show for seven frames each.
		fillColorRect(g, 8360356, 220, 301, 2, 2);
		fillColorRect(g, 8360356, 218, 306, 2, 2);
		fillColorRect(g, 8360356, 220, 311, 2, 2);
		fillColorRect(g, 8360356, 225, 313, 2, 2);
		fillColorRect(g, 8360356, 230, 311, 2, 2);
		fillColorRect(g, 8360356, 232, 306, 2, 2);
		fillColorRect(g, 8360356, 230, 301, 2, 2);
		fillColorRect(g, 8360356, 225, 299, 2, 2);
		switch (spawnTick / 25) {
		    case 7:
				fillColorRect(g, 15962384, 220, 301, 2, 2);
		    case 6:
				fillColorRect(g, 15962384, 218, 306, 2, 2);
		    case 5:
				fillColorRect(g, 15962384, 220, 311, 2, 2);
		    case 4:
				fillColorRect(g, 15962384, 225, 313, 2, 2);
		    case 3:
				fillColorRect(g, 15962384, 230, 311, 2, 2);
		    case 2:
				fillColorRect(g, 15962384, 232, 306, 2, 2);
		    case 1:
				fillColorRect(g, 15962384, 230, 301, 2, 2);
		    case 0:
				fillColorRect(g, 15962384, 225, 299, 2, 2);
				break;
		    default:
				break;
		}
		g.setClip(115, 97, 10, 15);
		if (spawnTick >= 179 && spawnTick < 186) {
		    g.drawImage(countdown321Img, 95, 97, ANCHOR_TOP_LEFT);
		}
		if (spawnTick >= 186 && spawnTick < 193) {
		    g.drawImage(countdown321Img, 105, 97, ANCHOR_TOP_LEFT);
		}
		if (spawnTick >= 193 && spawnTick < 200) {
		    g.drawImage(countdown321Img, 115, 97, ANCHOR_TOP_LEFT);
		}
    }
    
    // 选择离水晶最近的可走方向
    void chooseEnemyDirection(int enemyId) {
		// Greedy step toward the crystal: among the neighbours the enemy may enter it takes the
		// smallest squared distance, checking left, right, up, down and keeping the first on ties.
		// From (5, 2) toward (5, 10) with all four open the distances are 65, 65, 81 and 49, so it
		// goes down (2).
		targetX = crystalTiles[mapNumber - 1][0];
		targetY = crystalTiles[mapNumber - 1][1];
		int bestDist = Integer.MAX_VALUE;
		int direction = 0;
		if (canEnemyEnter(enemies[enemyId][7] - 1, enemies[enemyId][8], enemyId)) {
		    int dist = distanceToTarget(enemies[enemyId][7] - 1, enemies[enemyId][8]);
		    if (dist != -1 && dist < bestDist) {
				direction = 3;
				bestDist = dist;
		    }
		}
		if (canEnemyEnter(enemies[enemyId][7] + 1, enemies[enemyId][8], enemyId)) {
		    int dist = distanceToTarget(enemies[enemyId][7] + 1, enemies[enemyId][8]);
		    if (dist != -1 && dist < bestDist) {
				direction = 4;
				bestDist = dist;
		    }
		}
		if (canEnemyEnter(enemies[enemyId][7], enemies[enemyId][8] - 1, enemyId)) {
		    int dist = distanceToTarget(enemies[enemyId][7], enemies[enemyId][8] - 1);
		    if (dist != -1 && dist < bestDist) {
				direction = 1;
				bestDist = dist;
		    }
		}
		if (canEnemyEnter(enemies[enemyId][7], enemies[enemyId][8] + 1, enemyId)) {
		    int dist = distanceToTarget(enemies[enemyId][7], enemies[enemyId][8] + 1);
		    if (dist != -1 && dist < bestDist) {
				direction = 2;
		    }
		}
		enemies[enemyId][11] = direction;
		// With no enterable neighbour, this enemy's visited tiles are reset to the blocked tiles
		// so it can walk back; direction 0 means it does not move this step.
		if (direction == 0) {
		    //无路可走时清空走过的记录
		    for (int x = 0; x < mapCols; x++) {
				for (int y = 0; y < mapRows; y++) {
				    enemyVisitMap[x][y][enemyId] = mapBuildable[x][y];
				}
		    }
		}
		// The current tile is always marked, so the enemy does not step back onto it.
		enemyVisitMap[enemies[enemyId][7]][enemies[enemyId][8]][enemyId] = 1;
    }
    
    /**
     * Squared distance is enough for comparing candidates.
     */
    int distanceToTarget(int x, int y) {
		return (x - targetX) * (x - targetX) + (y - targetY) * (y - targetY);
    }
    
    /**
     * If the next tile in the current direction is blocked (1), turns: vertical moves go left (3)
     * when the tile to the right is neither 0 nor 2, else right (4); horizontal moves go up (1)
     * when the tile below is neither 0 nor 2, else down (2).
     */
    void avoidWall(int enemyId) {
		switch (enemies[enemyId][11]) {
		    case 1:
				if (mapBuildable[enemies[enemyId][7]][enemies[enemyId][8] - 1] == 1) {
				    if (mapBuildable[enemies[enemyId][7] + 1][enemies[enemyId][8]] != 0 && mapBuildable[enemies[enemyId][7] + 1][enemies[enemyId][8]] != 2) {
						enemies[enemyId][11] = 3;
						break;
				    }
				    enemies[enemyId][11] = 4;
				}
				break;
		    case 2:
				if (mapBuildable[enemies[enemyId][7]][enemies[enemyId][8] + 1] == 1) {
				    if (mapBuildable[enemies[enemyId][7] + 1][enemies[enemyId][8]] != 0 && mapBuildable[enemies[enemyId][7] + 1][enemies[enemyId][8]] != 2) {
						enemies[enemyId][11] = 3;
						break;
				    }
				    enemies[enemyId][11] = 4;
				}
				break;
		    case 3:
				if (mapBuildable[enemies[enemyId][7] - 1][enemies[enemyId][8]] == 1) {
				    if (mapBuildable[enemies[enemyId][7]][enemies[enemyId][8] + 1] != 0 && mapBuildable[enemies[enemyId][7]][enemies[enemyId][8] + 1] != 2) {
						enemies[enemyId][11] = 1;
						break;
				    }
				    enemies[enemyId][11] = 2;
				}
				break;
		    case 4:
				if (mapBuildable[enemies[enemyId][7] + 1][enemies[enemyId][8]] == 1) {
				    if (mapBuildable[enemies[enemyId][7]][enemies[enemyId][8] + 1] != 0 && mapBuildable[enemies[enemyId][7]][enemies[enemyId][8] + 1] != 2) {
						enemies[enemyId][11] = 1;
						break;
				    }
				    enemies[enemyId][11] = 2;
				}
				break;
		    default:
				break;
		}
    }
    
    /**
     * Moves the tile coordinates one step in the current direction, then lets an active slow count
     * that step.
     */
    void stepEnemy(int enemyId) {
		switch (enemies[enemyId][11]) {
		    case 1:
				enemies[enemyId][8] = enemies[enemyId][8] - 1;
				break;
		    case 2:
				enemies[enemyId][8] = enemies[enemyId][8] + 1;
				break;
		    case 3:
				enemies[enemyId][7] = enemies[enemyId][7] - 1;
				break;
		    case 4:
				enemies[enemyId][7] = enemies[enemyId][7] + 1;
				break;
		    default:
				break;
		}
		updateSlowState(enemyId, enemies[enemyId][17]);
    }
    
    /**
     * Clears what a run accumulates: enemies, escape and kill totals, shop stock, money back to
     * 500, wave 0 and its timers; the wave sprite is dropped so it reloads.
     */
    private void resetLevel() {
		for (int i = 0; i < 10; i++) {
		    for (int j = 0; j < 23; j++) {
				enemies[i][j] = 0;
		    }
		    escapedCounts[i] = 0;
		    killCoins[i] = 0;
		    enemyDrawOffsets[i][0] = 0;
		    enemyDrawOffsets[i][1] = 1;
		}
		for (int i = 0; i < 5; i++) {
		    shopCounts[i][2] = 0;
		}
		scrollTick = 0;
		scrollOffset = 0;
		startingCoins = 500;
		spawnTick = 0;
		levelIndex = 0;
		bannerTick = 0;
		bannerY = 0;
		enemyImg = null;
		System.gc();
    }
    
    // 每关敌人属性：[1]血, [9]奖金, [12]速度, [14]数量
    private void initLevelTable() {
		// Column [0] 1 starts each enemy alive, [2] 1 is its defence, and [11] 2 is its direction
		// until the first choice. Steps take 16 / [12] frames and spawns come 48 / [12] frames
		// apart, and the speeds used (2, 4, 8) divide both exactly: speed 4 gives a tile every 4
		// frames and an enemy every 12. Wave 1 has only five enemies.
		levelTable[0][0] = 1;
		levelTable[0][1] = 100;
		levelTable[0][2] = 1;
		levelTable[0][3] = 0;
		levelTable[0][4] = 0;
		levelTable[0][5] = 0;
		levelTable[0][6] = 0;
		levelTable[0][7] = 2;
		levelTable[0][8] = 2;
		levelTable[0][9] = 10;
		levelTable[0][10] = 0;
		levelTable[0][11] = 2;
		levelTable[0][12] = 4;
		levelTable[0][13] = 0;
		levelTable[0][14] = 10;
		levelTable[0][15] = 0;
		levelTable[0][16] = 0;
		levelTable[0][17] = 0;
		levelTable[0][18] = 0;
		levelTable[0][19] = 0;
		levelTable[0][20] = 0;
		levelTable[0][21] = 0;
		levelTable[0][22] = 0;

		levelTable[1][0] = 1;
		levelTable[1][1] = 300;
		levelTable[1][2] = 1;
		levelTable[1][3] = 0;
		levelTable[1][4] = 0;
		levelTable[1][5] = 0;
		levelTable[1][6] = 0;
		levelTable[1][7] = 2;
		levelTable[1][8] = 2;
		levelTable[1][9] = 20;
		levelTable[1][10] = 0;
		levelTable[1][11] = 2;
		levelTable[1][12] = 4;
		levelTable[1][13] = 0;
		levelTable[1][14] = 5;
		levelTable[1][15] = 0;
		levelTable[1][16] = 0;
		levelTable[1][17] = 0;
		levelTable[1][18] = 0;
		levelTable[1][19] = 0;
		levelTable[1][20] = 0;
		levelTable[1][21] = 0;
		levelTable[1][22] = 0;

		levelTable[2][0] = 1;
		levelTable[2][1] = 500;
		levelTable[2][2] = 1;
		levelTable[2][3] = 0;
		levelTable[2][4] = 0;
		levelTable[2][5] = 0;
		levelTable[2][6] = 0;
		levelTable[2][7] = 2;
		levelTable[2][8] = 2;
		levelTable[2][9] = 50;
		levelTable[2][10] = 0;
		levelTable[2][11] = 2;
		levelTable[2][12] = 2;
		levelTable[2][13] = 0;
		levelTable[2][14] = 10;
		levelTable[2][15] = 0;
		levelTable[2][16] = 0;
		levelTable[2][17] = 0;
		levelTable[2][18] = 0;
		levelTable[2][19] = 0;
		levelTable[2][20] = 0;
		levelTable[2][21] = 0;
		levelTable[2][22] = 0;

		levelTable[3][0] = 1;
		levelTable[3][1] = 1000;
		levelTable[3][2] = 1;
		levelTable[3][3] = 0;
		levelTable[3][4] = 0;
		levelTable[3][5] = 0;
		levelTable[3][6] = 0;
		levelTable[3][7] = 2;
		levelTable[3][8] = 2;
		levelTable[3][9] = 100;
		levelTable[3][10] = 0;
		levelTable[3][11] = 2;
		levelTable[3][12] = 8;
		levelTable[3][13] = 0;
		levelTable[3][14] = 10;
		levelTable[3][15] = 0;
		levelTable[3][16] = 0;
		levelTable[3][17] = 0;
		levelTable[3][18] = 0;
		levelTable[3][19] = 0;
		levelTable[3][20] = 0;
		levelTable[3][21] = 0;
		levelTable[3][22] = 0;

		levelTable[4][0] = 1;
		levelTable[4][1] = 1500;
		levelTable[4][2] = 1;
		levelTable[4][3] = 0;
		levelTable[4][4] = 0;
		levelTable[4][5] = 0;
		levelTable[4][6] = 0;
		levelTable[4][7] = 2;
		levelTable[4][8] = 2;
		levelTable[4][9] = 120;
		levelTable[4][10] = 0;
		levelTable[4][11] = 2;
		levelTable[4][12] = 4;
		levelTable[4][13] = 0;
		levelTable[4][14] = 10;
		levelTable[4][15] = 0;
		levelTable[4][16] = 0;
		levelTable[4][17] = 0;
		levelTable[4][18] = 0;
		levelTable[4][19] = 0;
		levelTable[4][20] = 0;
		levelTable[4][21] = 0;
		levelTable[4][22] = 0;

		levelTable[5][0] = 1;
		levelTable[5][1] = 2500;
		levelTable[5][2] = 1;
		levelTable[5][3] = 0;
		levelTable[5][4] = 0;
		levelTable[5][5] = 0;
		levelTable[5][6] = 0;
		levelTable[5][7] = 2;
		levelTable[5][8] = 2;
		levelTable[5][9] = 150;
		levelTable[5][10] = 0;
		levelTable[5][11] = 2;
		levelTable[5][12] = 4;
		levelTable[5][13] = 0;
		levelTable[5][14] = 10;
		levelTable[5][15] = 0;
		levelTable[5][16] = 0;
		levelTable[5][17] = 0;
		levelTable[5][18] = 0;
		levelTable[5][19] = 0;
		levelTable[5][20] = 0;
		levelTable[5][21] = 0;
		levelTable[5][22] = 0;

		levelTable[6][0] = 1;
		levelTable[6][1] = 3500;
		levelTable[6][2] = 1;
		levelTable[6][3] = 0;
		levelTable[6][4] = 0;
		levelTable[6][5] = 0;
		levelTable[6][6] = 0;
		levelTable[6][7] = 2;
		levelTable[6][8] = 2;
		levelTable[6][9] = 180;
		levelTable[6][10] = 0;
		levelTable[6][11] = 2;
		levelTable[6][12] = 4;
		levelTable[6][13] = 0;
		levelTable[6][14] = 10;
		levelTable[6][15] = 0;
		levelTable[6][16] = 0;
		levelTable[6][17] = 0;
		levelTable[6][18] = 0;
		levelTable[6][19] = 0;
		levelTable[6][20] = 0;
		levelTable[6][21] = 0;
		levelTable[6][22] = 0;

		levelTable[7][0] = 1;
		levelTable[7][1] = 4500;
		levelTable[7][2] = 1;
		levelTable[7][3] = 0;
		levelTable[7][4] = 0;
		levelTable[7][5] = 0;
		levelTable[7][6] = 0;
		levelTable[7][7] = 2;
		levelTable[7][8] = 2;
		levelTable[7][9] = 200;
		levelTable[7][10] = 0;
		levelTable[7][11] = 2;
		levelTable[7][12] = 4;
		levelTable[7][13] = 0;
		levelTable[7][14] = 10;
		levelTable[7][15] = 0;
		levelTable[7][16] = 0;
		levelTable[7][17] = 0;
		levelTable[7][18] = 0;
		levelTable[7][19] = 0;
		levelTable[7][20] = 0;
		levelTable[7][21] = 0;
		levelTable[7][22] = 0;

		levelTable[8][0] = 1;
		levelTable[8][1] = 5500;
		levelTable[8][2] = 1;
		levelTable[8][3] = 0;
		levelTable[8][4] = 0;
		levelTable[8][5] = 0;
		levelTable[8][6] = 0;
		levelTable[8][7] = 2;
		levelTable[8][8] = 2;
		levelTable[8][9] = 220;
		levelTable[8][10] = 0;
		levelTable[8][11] = 2;
		levelTable[8][12] = 4;
		levelTable[8][13] = 0;
		levelTable[8][14] = 10;
		levelTable[8][15] = 0;
		levelTable[8][16] = 0;
		levelTable[8][17] = 0;
		levelTable[8][18] = 0;
		levelTable[8][19] = 0;
		levelTable[8][20] = 0;
		levelTable[8][21] = 0;
		levelTable[8][22] = 0;

		levelTable[9][0] = 1;
		levelTable[9][1] = 8500;
		levelTable[9][2] = 1;
		levelTable[9][3] = 0;
		levelTable[9][4] = 0;
		levelTable[9][5] = 0;
		levelTable[9][6] = 0;
		levelTable[9][7] = 2;
		levelTable[9][8] = 2;
		levelTable[9][9] = 320;
		levelTable[9][10] = 0;
		levelTable[9][11] = 2;
		levelTable[9][12] = 4;
		levelTable[9][13] = 0;
		levelTable[9][14] = 10;
		levelTable[9][15] = 0;
		levelTable[9][16] = 0;
		levelTable[9][17] = 0;
		levelTable[9][18] = 0;
		levelTable[9][19] = 0;
		levelTable[9][20] = 0;
		levelTable[9][21] = 0;
		levelTable[9][22] = 0;
    }
    
    /**
     * Advances the wave while towers remain. enemyImg is cleared first so the new wave's sprite
     * sheet loads.
     */
    void nextLevel() {
		// Resetting visit maps lets the new wave find paths from scratch; spawnTick 0 restarts the
		// countdown and the banner starts over.
		enemyImg = null;
		levelIndex++;
		loadLevelEnemies(levelIndex);
		spawnTick = 0;
		bannerTick = 0;
		bannerY = 0;
		for (int i = 0; i < 10; i++) {
		    enemyDrawOffsets[i][0] = 0;
		    enemyDrawOffsets[i][1] = 0;
		}
		resetVisitMap();
		System.gc();
    }
    
    /**
     * Counts live enemies of this wave; with none left, either the map is won or, once waveGapTick
     * reaches 9, the between-wave curtain opens.
     */
    void checkWaveCleared() {
		byte alive = 0;
		for (int i = 0; i < levelTable[levelIndex][14]; i++) {
		    if (enemies[i][0] == 1) {
				alive++;
		    }
		}
		if (alive == 0) {
		    if (checkVictory()) {
				return;
		    }
		    // waveGapTick is never reset, and the world stops updating once step 9 opens, so it
		    // stays at 9: the first cleared wave since launch waits 9 frames, later ones 20 (10 to
		    // 19, then 0 to 9).
		    waveGapTick = (byte) (++waveGapTick % 20);
		    if (waveGapTick == 9) {
				wonTicks = 0;
				keyAction = 888;
				stateStep = 9;
		    }
		}
    }
    
    /**
     * Copies only the first count rows; later rows keep old data but no loop reaches them. The
     * sheet "/<level>.png" loads only when enemyImg is null, and a failure leaves it null.
     */
    void loadLevelEnemies(int level) {
		for (int i = 0; i < levelTable[level][14]; i++) {
		    for (int j = 0; j < 23; j++) {
				enemies[i][j] = levelTable[level][j];
		    }
		}
		try {
		    if (enemyImg == null) {
				// The sheet name is the wave number, 0 to 9.
				enemyImg = Image.createImage("/" + level + ".png");
		    }
		} catch (Exception e) {
		}
    }
    
    /**
     * coins = startingCoins + levelCoinBonus for the current wave (the next wave's during the
     * between-wave shop) + kill rewards of all waves. Only this wave's kills are recounted: each
     * enemy at or below zero health adds [9], plus towerTable[4][8] * [21] if a greedy tower hit
     * it. Wave 0 with three kills: 500 + 0 + 30 = 530.
     */
    void updateCoins() {
		killCoins[levelIndex] = 0;
		int nextBonus;
		if (state == STATE_GAME && stateStep == 9) {
		    nextBonus = 1;
		} else {
		    nextBonus = 0;
		}
		coins = startingCoins + levelCoinBonus[levelIndex + nextBonus];
		for (int i = 0; i < levelTable[levelIndex][14]; i++) {
		    if (enemies[i][1] <= 0) {
				killCoins[levelIndex] += enemies[i][9];
				if (enemies[i][21] != 0) {
				    killCoins[levelIndex] += towerTable[4][8] * enemies[i][21];
				}
		    }
		}
		for (int i = 0; i < 10; i++) {
		    coins += killCoins[i];
		}
    }
    
    /**
     * A 5-pixel-tall black ellipse under the sprite, centred on the frame width and sized per wave
     * for vertical or horizontal walking.
     */
    void drawEnemyShadow(Graphics g, int enemyId) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		switch (enemies[enemyId][11]) {
		    case 1:
		    case 2:
				g.fillArc(enemyBaseX + enemies[enemyId][3] + (enemyOffsets[levelIndex][9][4] - enemyShadowSizes[levelIndex][0]) / 2, enemyScreenY + 12 + enemies[enemyId][4], enemyShadowSizes[levelIndex][0], 5, 0, 360);
				break;
		    case 3:
		    case 4:
				g.fillArc(enemyBaseX + enemies[enemyId][3] + (enemyOffsets[levelIndex][6][4] - enemyShadowSizes[levelIndex][1]) / 2, enemyScreenY + 12 + enemies[enemyId][4], enemyShadowSizes[levelIndex][1], 5, 0, 360);
				break;
		    default:
				break;
		}
    }
    
    /**
     * Aligns frames of different sizes to the 16-pixel tile: vertical walking centres the frame
     * and aligns its bottom, left walking aligns left and bottom, right walking aligns right and
     * bottom. A 38x34 up frame moves the base 11 pixels left and 18 up.
     */
    void computeEnemyScreenPos(int enemyId) {
		switch (enemies[enemyId][11]) {
		    case 1:
		    case 2:
				enemyBaseX = enemyScreenX - (enemyOffsets[levelIndex][9][4] - 16) / 2;
				enemyBaseY = enemyScreenY - (enemyOffsets[levelIndex][9][5] - 16);
				break;
		    case 3:
				enemyBaseX = enemyScreenX;
				enemyBaseY = enemyScreenY - (enemyOffsets[levelIndex][3][5] - 16);
				break;
		    case 4:
				enemyBaseX = enemyScreenX - (enemyOffsets[levelIndex][6][4] - 16);
				enemyBaseY = enemyScreenY - (enemyOffsets[levelIndex][6][5] - 16);
				break;
		    default:
				break;
		}
    }
    
    /**
     * Per frame: escape check, coin total, clear check, then the spawn tile's screen position,
     * spawning, and moving and drawing each spawned enemy; spawned enemies that have died play
     * their death frames instead.
     */
    void updateWorld(Graphics g) {
		countEscaped(levelIndex);
		updateCoins();
		checkWaveCleared();
		if (getMoveState() != 0 && getMoveState() != 2) {
		    enemyBaseX = (spawnX - viewStartX - 1) * 16 - playerOffsetX;
		    enemyBaseY = (spawnY - viewStartY - 1) * 16 - playerOffsetY;
		} else {
		    enemyBaseX = (spawnX - viewStartX - 1) * 16;
		    enemyBaseY = (spawnY - viewStartY - 1) * 16;
		}
		enemyScreenX = enemyBaseX;
		enemyScreenY = enemyBaseY;
		spawnTick++;
		// With speed 4 the gap is 12 frames, so ten enemies appear at ticks 200 through 308.
		int spawnGap = 48 / levelTable[levelIndex][12];
		for (int i = 0; i < levelTable[levelIndex][14]; i++) {
		    if (spawnTick == 200 + i * spawnGap) {
				enemies[i][5] = 1;
				showOut = true;
		    }
		}
		for (int i = 0; i < levelTable[levelIndex][14]; i++) {
		    if (enemies[i][5] == 1) {
				if (enemies[i][0] != 1) {
				    computeEnemyScreenPos(i);
				    drawDeathEffect(g, i);
				} else {
				    if (enemies[i][6] == 0) {
						chooseEnemyDirection(i);
				    }
				    // [6] counts active frames; every 16 / speed frames, once drawEnemy has moved
				    // the sprite a full 16 pixels, the tile advances and a new direction is
				    // chosen.
				    if (++enemies[i][6] % (16 / enemies[i][12]) == 0) {
						stepEnemy(i);
						chooseEnemyDirection(i);
				    }
				    drawEnemy(g, i);
				}
		    }
		}
    }
    
    /**
     * 移动敌人并将其加入绘制队列
     */
    void drawEnemy(Graphics g, int enemyId) {
		// Each direction has three frames played middle, one side, middle, other side over four
		// calls: up uses 10, 11, 10, 9 and down 1, 2, 1, 0. The enemy is queued on its current
		// tile with its clip, then its health bar, burn and chain effects follow.
		int dirIndex = 0;
		computeEnemyScreenPos(enemyId);
		if (enemies[enemyId][11] == 1) {	//向上
		    enemies[enemyId][4] -= enemies[enemyId][12];
		    switch (enemies[enemyId][10] % 4) {
			case 0:
			    dirIndex += 10;
			    break;
			case 1:
			    dirIndex += 11;
			    break;
			case 2:
			    dirIndex += 10;
			    break;
			case 3:
			    dirIndex += 9;
			    break;
			default:
			    break;
		    }
		}
		if (enemies[enemyId][11] == 2) {	//向下
		    enemies[enemyId][4] += enemies[enemyId][12];
		    switch (enemies[enemyId][10] % 4) {
			case 0:
			    dirIndex++;
			    break;
			case 1:
			    dirIndex += 2;
			    break;
			case 2:
			    dirIndex++;
			    break;
			case 3:
			    break;
			default:
			    break;
		    }
		}
		if (enemies[enemyId][11] == 3) {	//向左
		    enemies[enemyId][3] -= enemies[enemyId][12];
			switch (enemies[enemyId][10] % 4) {
				case 0:
					dirIndex += 4;
				    break;
				case 1:
					dirIndex += 5;
				    break;
				case 2:
					dirIndex += 4;
				    break;
				case 3:
					dirIndex += 3;
				    break;
				default:
				    break;
			}
		}
		if (enemies[enemyId][11] == 4) {	//向右
		    enemies[enemyId][3] += enemies[enemyId][12];
			switch (enemies[enemyId][10] % 4) {
				case 0:
					dirIndex += 7;
					break;
				case 1:
					dirIndex += 8;
					break;
				case 2:
					dirIndex += 7;
					break;
				case 3:
					dirIndex += 6;
					break;
				default:
					break;
		    }
		}
		drawEnemyShadow(g, enemyId);
		// One queue slot per tile, so a tower queued later on the same tile, or a later enemy,
		// replaces this entry.
		drawQueue[enemies[enemyId][7]][enemies[enemyId][8]][0] = 6;
		drawQueue[enemies[enemyId][7]][enemies[enemyId][8]][1] = enemyBaseX + enemyOffsets[levelIndex][dirIndex][0] - enemyDrawOffsets[enemyId][0] + enemies[enemyId][3];
		drawQueue[enemies[enemyId][7]][enemies[enemyId][8]][2] = enemyBaseY + enemyOffsets[levelIndex][dirIndex][1] + enemies[enemyId][4] - enemyDrawOffsets[enemyId][1];
		drawQueue[enemies[enemyId][7]][enemies[enemyId][8]][3] = enemyBaseX + enemies[enemyId][3] + enemyOffsets[levelIndex][dirIndex][2];
		drawQueue[enemies[enemyId][7]][enemies[enemyId][8]][4] = enemyBaseY + enemies[enemyId][4] + enemyOffsets[levelIndex][dirIndex][3];
		drawQueue[enemies[enemyId][7]][enemies[enemyId][8]][5] = enemyOffsets[levelIndex][dirIndex][4];
		drawQueue[enemies[enemyId][7]][enemies[enemyId][8]][6] = enemyOffsets[levelIndex][dirIndex][5];
		// Bar width scales with health: 50 of 100 health on a 32-pixel bar draws 16.
		int curWidth = enemies[enemyId][1] * enemyBarWidths[levelIndex] / levelTable[levelIndex][1];
		drawHealthBar(g, enemyBaseX + enemies[enemyId][3] + (enemyOffsets[levelIndex][dirIndex][4] - enemyBarWidths[levelIndex]) / 2, enemyBaseY + enemies[enemyId][4] - 4, curWidth);
		enemies[enemyId][10]++;
		updateEnemyStatus(enemyId, enemies[enemyId][16]);
		drawExplosion(enemyId, enemies[enemyId][19], g);
    }

    /**
     * 敌人死亡动画
     */
    void drawDeathEffect(Graphics gc, int i) {
		// [22] picks one of three frames of dieImg; after the third the counter keeps rising and
		// nothing is drawn.
		switch (enemies[i][22]) {
		    case 0:
				gc.setClip(enemyBaseX + enemies[i][3] + enemyOffsets[levelIndex][0][4] / 2 - 17, enemyBaseY + enemies[i][4] + enemyOffsets[levelIndex][0][5] / 2 - 16, 35, 33);
				gc.drawImage(dieImg, enemyBaseX + enemies[i][3] + enemyOffsets[levelIndex][0][4] / 2 - 17, enemyBaseY + enemies[i][4] + enemyOffsets[levelIndex][0][5] / 2 - 16, ANCHOR_TOP_LEFT);
				break;
		    case 1:
				gc.setClip(enemyBaseX + enemies[i][3] + enemyOffsets[levelIndex][0][4] / 2 - 17, enemyBaseY + enemies[i][4] + enemyOffsets[levelIndex][0][5] / 2 - 16, 34, 33);
				gc.drawImage(dieImg, enemyBaseX + enemies[i][3] - 80 + enemyOffsets[levelIndex][0][4] / 2 - 17, enemyBaseY + enemies[i][4] + enemyOffsets[levelIndex][0][5] / 2 - 16, ANCHOR_TOP_LEFT);
				break;
		    case 2:
				gc.setClip(enemyBaseX + enemies[i][3] + enemyOffsets[levelIndex][0][4] / 2 - 18, enemyBaseY + enemies[i][4] + enemyOffsets[levelIndex][0][5] / 2 - 16, 37, 33);
				gc.drawImage(dieImg, enemyBaseX + enemies[i][3] - 37 + enemyOffsets[levelIndex][0][4] / 2 - 18, enemyBaseY + enemies[i][4] + enemyOffsets[levelIndex][0][5] / 2 - 16, ANCHOR_TOP_LEFT);
				break;
		    default:
				break;
		}
		enemies[i][22]++;
    }
    
    // 敌人出口的闪动提示
    void drawSpawnGate(Graphics g) {
		// Draws only on map 1, at tile (0, 1). It blinks three frames in four until the last
		// enemy's spawn tick, 200 + (count - 1) * 48 / speed, and its open frame shows while
		// showOut is set, which clears on a tick where (spawnTick - 1) % 3 is 0.
		if (mapNumber == 1) {
		    int gateX;
		    int gateY;
		    if (getMoveState() != 0 && getMoveState() != 2) {
				gateX = (0 - viewStartX - 1) * 16 - playerOffsetX + 10;
				gateY = (1 - viewStartY - 1) * 16 - 5 - playerOffsetY;
		    } else {
				gateX = (0 - viewStartX - 1) * 16 + 10;
				gateY = (1 - viewStartY - 1) * 16 - 5;
		    }
		    if (spawnTick % 4 < 3 && spawnTick < 200 + (levelTable[levelIndex][14] - 1) * 48 / levelTable[levelIndex][12]) {
				g.setClip(gateX, gateY, 44, 69);
				g.drawImage(outImg, gateX, gateY, ANCHOR_TOP_LEFT);
		    }
		    if ((spawnTick - 1) % 3 == 0 && spawnTick >= 200) {
				showOut = false;
		    }
		    if (showOut) {
				g.setClip(gateX, gateY, 44, 69);
				g.drawImage(outImg, gateX - 45, gateY, ANCHOR_TOP_LEFT);
		    }
		    g.setClip(0, 0, screenWidth, screenHeight);
		}
    }
    
    /**
     * Outline at the wave's full width, red fill at the given width.
     */
    void drawHealthBar(Graphics g, int x, int y, int width) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(10061943);
		g.drawRoundRect(x, y, enemyBarWidths[levelIndex], 3, 10, 3);
		g.setColor(0xFF0000);
		g.fillRoundRect(x, y, width, 3, 3, 3);
    }
    
    // 千分之 permille 的概率
    public static boolean chance(int permille) {
		// nextInt() % 1000 lies in -999..999, so its absolute value is 0..999 and the test holds
		// about permille times in 1000; 250 gives about one in four.
		if (Math.abs(random.nextInt() % 1000) < permille) {
		    return true;
		}
		return false;
    }
    
    boolean inBounds(int x, int y) {
		if (x >= 0 && x < mapCols && y >= 0 && y < mapRows) {
		    return true;
		}
		return false;
    }
    
    /**
     * Off-map tiles are never enterable; on the map, only tiles this enemy has not marked as
     * blocked or visited are.
     */
    boolean canEnemyEnter(int x, int y, int enemyId) {
		if (x >= 0 && x < mapCols && y >= 0 && y < mapRows) {
		    return enemyVisitMap[x][y][enemyId] != 1;
		}
		return false;
    }
    
    /**
     * Six-frame cycle: three frames of the first 16-pixel sprite, then three of the second drawn
     * one pixel up and left in an 18-pixel clip. The step offset is added only on an axis where
     * the view is not scrolling, matching drawMap.
     */
    void drawPlayer(Graphics g) {
		playerFrame = (byte) (++playerFrame % 6);
		cameraX = (playerTileX - viewStartX - 1) << 4;
		cameraY = (playerTileY - viewStartY - 1) << 4;
		if (getMoveState() == 0) {
		    cameraX += playerOffsetX;
		}
		if (getMoveState() == 2) {
		    cameraY += playerOffsetY;
		}
		if (playerFrame < 3) {
		    g.setClip(cameraX, cameraY, 16, 16);
		    g.drawImage(playerImg, cameraX, cameraY, ANCHOR_TOP_LEFT);
		} else {
		    g.setClip(cameraX - 1, cameraY - 1, 18, 18);
		    g.drawImage(playerImg, cameraX - 17 - 1, cameraY - 1, ANCHOR_TOP_LEFT);
		}
    }
    
    /**
     * Drops the map arrays and tileset so loadMap reads the next map afresh; loadMap replaces the
     * per-map tower and enemy arrays.
     */
    void unloadLevel() {
		mapTiles = null;
		mapBuildable = null;
		mapFlags = null;
		mapTileset = null;
		tileDrawX = 0;
		tileDrawY = 0;
		System.gc();
    }
    
    // 第一次调用只切换到载入状态，第二次才真正读入地图
    void loadMap(int index) {
		// mapLoadPending becomes 1 so the fade-in step's call reads the file.
		if (mapLoadPending == 0) {
		    unloadLevel();
		    this.mapIndex = index;
		    state = STATE_GAME;
		    stateStep = 3;
		    mapLoadPending = 1;
		    return;
		}
		if (mapTileset == null) {
		    try {
				if (index == 1) {
				    mapTileset = Image.createImage("/picmap.png");
				} else if (index == 2) {
				    mapTileset = Image.createImage("/picmap2.png");
				} else if (index == 3) {
				    mapTileset = Image.createImage("/picmap3.png");
				} else if (index == 4) {
				    mapTileset = Image.createImage("/picmap4.png");
				}
		    } catch (Exception e) {
		    }
		    // Only the first call after unloadLevel loads the tileset.
		    tilesPerRow = mapTileset.getWidth() / 16;
		}
		try {
		    String mapFile;
		    // Map 1 reads map01.dat through the midlet class's resource lookup.
		    if (index < 10) {
				mapFile = "map0" + index + ".dat";
		    } else {
				mapFile = "map" + index + ".dat";
		    }
		    InputStream resourceStream = GameMidlet.instance.getClass().getResourceAsStream(mapFile);
		    DataInputStream stream = new DataInputStream(resourceStream);
		    // Sizes are stored as bytes; negative values are mapped back to 0..255, so -56 becomes
		    // 200.
		    mapCols = stream.readByte();
		    if (mapCols < 0) {
				mapCols = (short) (256 + mapCols);
		    }
		    mapRows = stream.readByte();
		    if (mapRows < 0) {
				mapRows = (short) (256 + mapRows);
		    }
		    mapTiles = new byte[mapCols][mapRows];
		    mapBuildable = new byte[mapCols][mapRows];
		    mapFlags = new byte[mapCols][mapRows];
		    // -2 表示后面的 short 是重复次数
		    short repeat = 0;
		    // Cells come column by column. Each is three bytes (tile, buildable, flag) or -2
		    // followed by a short n, meaning this cell and the next n - 1 repeat the last triple;
		    // -2 then 5 yields five copies.
		    tmpI = 0;
		    while (tmpI < mapCols) {
				tmpJ = 0;
				while (tmpJ < mapRows) {
				    if (repeat > 0) {
						repeat--;
				    } else {
						byte value = stream.readByte();
						if (value == -2) {
						    repeat = (short) (stream.readShort() - 1);
						} else {
						    tileCells[0] = value;
						    tileCells[1] = stream.readByte();
						    tileCells[2] = stream.readByte();
						}
				    }
				    mapTiles[tmpI][tmpJ] = tileCells[0];
				    mapBuildable[tmpI][tmpJ] = tileCells[1];
				    mapFlags[tmpI][tmpJ] = tileCells[2];
				    tmpJ++;
				}
				tmpI++;
		    }
		    // After the cells come the spawn tile and the crystal tile, one byte per coordinate;
		    // every wave's template takes the spawn tile.
		    spawnX = stream.readByte();
		    spawnY = stream.readByte();
		    crystalTiles[mapNumber - 1][0] = stream.readByte();
		    crystalTiles[mapNumber - 1][1] = stream.readByte();
		    for (int i = 0; i < 10; i++) {
				levelTable[i][7] = spawnX;
				levelTable[i][8] = spawnY;
		    }
		    stream.close();
		} catch (Exception e) {
		}
		playerOffsetX = 0;
		playerOffsetY = 0;
		moveStep = 1;
		moveTicks = 0;
		keyAction = 8888;
		// Places the view around the player, clamps its corner to -1, and if the view would run
		// past the far edge either centres a map smaller than the view or aligns to the far edge.
		// Starting at (17, 8) with margins 7 and 9 gives viewTileX 9 and viewTileY -2, clamped to
		// -1.
		viewTileX = playerTileX - cameraMarginX - 1;
		viewTileY = playerTileY - cameraMarginY - 1;
		tmpI = 0;
		if (viewTileX <= -1) {
		    viewTileX = -1;
		    tmpI = 1;
		}
		if (viewTileX + viewCols + 2 > mapCols - 1) {
		    if (tmpI == 1) {
				viewTileX -= (viewCols + 2 - mapCols) / 2;
		    } else {
				viewTileX = mapCols - (viewCols + 1);
		    }
		}
		tmpI = 0;
		if (viewTileY <= -1) {
		    viewTileY = -1;
		    tmpI = 1;
		}
		if (viewTileY + viewRows + 2 >= mapRows - 1) {
		    if (tmpI == 1) {
				viewTileY -= (viewRows + 2 - mapRows) / 2;
		    } else {
				viewTileY = mapRows - (viewRows + 1);
		    }
		}
		System.gc();
		// The per-tile arrays are rebuilt here at the new map size after the view is set.
		resetTowerGrid();
		loadLevelEnemies(0);
		initAttackTicks();
		enemyVisitMap = null;
		enemyVisitMap = new int[mapCols][mapRows][10];
		resetVisitMap();
		drawQueue = null;
		drawQueue = new int[mapCols][mapRows][7];
		clearDrawQueue();
		mapLoadPending = 0;
    }
    
    /**
     * Each enemy starts with only the blocked tiles (buildable 1) marked.
     */
    void resetVisitMap() {
		for (int x = 0; x < mapCols; x++) {
		    for (int y = 0; y < mapRows; y++) {
				for (int e = 0; e < 10; e++) {
				    enemyVisitMap[x][y][e] = mapBuildable[x][y] == 1 ? 1 : 0;
				}
		    }
		}
    }
    
    /**
     * Tiles a 60x10 image across the area, with one extra column and row to cover remainders.
     */
    private void drawFog(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
		for (int row = 0; row < h / 10 + 1; row++) {
		    for (int col = 0; col < w / 60 + 1; col++) {
				g.drawImage(fogTile, x + col * 60, y + row * 10, ANCHOR_TOP_LEFT);
		    }
		}
		g.setClip(0, 0, screenWidth, screenHeight);
    }
    
    void setupFonts(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		cjkWidth = g.getFont().stringWidth("\u7684");
		fontHeight = g.getFont().getHeight();
    }
    
    /**
     * Breaks after maxCharsPerLine characters, at a newline, or at the last character; newlines
     * and '&' are not drawn and '&' restarts the count. Lines are 22 pixels apart, centred on
     * startX, and drawing stops after linesPerPage lines.
     */
    void drawWrappedText(Graphics g, String message, int startX, int startY, int startIndex, int linesPerPage, int maxCharsPerLine) {
		String line = "";
		int currentLine = 0;
		int charCount = 0;
		for (int idx = startIndex; idx < message.length() && currentLine < linesPerPage; idx++) {
		    if (message.charAt(idx) != '\n' && message.charAt(idx) != '&') {
				line += message.charAt(idx);
		    }
		    if (++charCount >= maxCharsPerLine || message.charAt(idx) == '\n' || idx >= message.length() - 1) {
				g.drawString(line, startX, startY + currentLine * 22, ANCHOR_TOP_HCENTER);
				currentLine++;
				charCount = 0;
				line = "";
		    }
		    if (message.charAt(idx) == '&') {
				charCount = 0;
		    }
		}
    }

	// 用位图字库绘制数字
	private void drawBitmapText(Graphics gc, int mode, String text, int textX, int textY) {
		// glyph index = code - 32 and the strip starts at glyph 16, the digit 0, so '7' (code 55)
		// shifts the strip left by 7 * 9 = 63 pixels. Only mode 1 draws, 100 pixels below textY.
		for (int i = 0; i < text.length(); i++) {
			int charCode = text.charAt(i);
			int x = i * (charWidth + charSpacing) + textX;
			int glyphIndex = charCode - 32;
			if (mode == 1) {
				gc.setClip(x, textY + 100, charWidth, stringImg.getHeight());
				gc.drawImage(stringImg, x - (glyphIndex - 16) * charWidth, textY + 100, ANCHOR_TOP_LEFT);
			}
		}
		gc.setClip(0, 0, screenWidth, screenHeight);
	}
    
    // 从资源包中读出指定名字的图片
    public Image loadImageFromPack(String imageName, String packName) {
        // Pack layout: 4 skipped bytes, an entry-count byte, then per entry a name-length byte,
        // the name in ISO-8859-1, an int length and the image bytes. Entries are skipped until the
        // name matches; no match or any exception returns null.
        DataInputStream dataInputStream = null;
        try {
            InputStream resourceStream = GameMidlet.instance.getClass().getResourceAsStream(packName);
            dataInputStream = new DataInputStream(resourceStream);
            dataInputStream.skipBytes(4);
            byte imgCount = dataInputStream.readByte();
            int i = 0;
            int imgLen;
            while (true) {
                if (i >= imgCount) {
                    return null;
                }
                byte imgNameLen = dataInputStream.readByte();
                byte[] imgNameBytes = new byte[imgNameLen];
                dataInputStream.read(imgNameBytes, 0, imgNameLen);
                String imgName = new String(imgNameBytes, "ISO8859_1");
                imgLen = dataInputStream.readInt(); //图片的长度
                if (imgName.equals(imageName)) {
                    break;
                }
                dataInputStream.skipBytes(imgLen);
                i++;
            }
            byte[] imgData = new byte[imgLen];
            dataInputStream.read(imgData, 0, imgLen);
            return Image.createImage(imgData, 0, imgData.length);
        } catch (Exception ex) {
        } finally {
            try {
                dataInputStream.close();
            } catch (Exception ex) {
            }
        }
        return null;
    }
  
    /**
     * Game actions are checked before raw codes, so a key with a game action never reaches the
     * soft-key mapping. FIRE becomes KEY_NUM5, the code of key 5, so screens test one value. Soft
     * keys are recognised under several codes and swapped with swapSoftKeys.
     */
    public void keyPressed(int keyCode) {
		// The raw code is stored first, so a key with no mapping still reaches screens as its own
		// code.
		keyAction = keyCode;
	    switch (getGameAction(keyCode)) {
	        case UP:
	            keyAction = KEY_UP;
	            return;
	        case LEFT:
	            keyAction = KEY_LEFT;
	            return;
	        case RIGHT:
	            keyAction = KEY_RIGHT;
	            return;
	        case DOWN:
	            keyAction = KEY_DOWN;
	            return;
	        case FIRE:
	            keyAction = KEY_NUM5;
	            return;
	        default:
	            switch (keyCode) {
				// Each soft key and the fire key are recognised under three codes.
				case -22:
				case KEY_SOFT_RIGHT:
				case 22:
				    if (swapSoftKeys) {
				    	keyAction = KEY_SOFT_LEFT;
				    } else {
				    	keyAction = KEY_SOFT_RIGHT;
				    }
				    return;
				case -21:
				case KEY_SOFT_LEFT:
				case 21:
				    if (swapSoftKeys) {
				    	keyAction = KEY_SOFT_RIGHT;
				    } else {
				    	keyAction = KEY_SOFT_LEFT;
				    }
				    return;
				case -20:
				case KEY_FIRE:
				case 20:
				    keyAction = KEY_FIRE;
				    return;
				default:
				    return;
	            }
		}
    }
    
    /**
     * Releasing an arrow while roaming clears keyAction so the player stops after the current
     * step; other keys, and keys on other screens, stay until the screen consumes them.
     */
    public void keyReleased(int keyCode) {
	    switch (getGameAction(keyCode)) {
	        case UP:
	            keyCode = KEY_UP;
	            break;
	        case LEFT:
	            keyCode = KEY_LEFT;
	            break;
	        case RIGHT:
	            keyCode = KEY_RIGHT;
	            break;
	        case DOWN:
	            keyCode = KEY_DOWN;
	            break;
	        default:
	            break;
		}
	    if (state == STATE_GAME && stateStep == 0 && !keyLocked) {
	        switch (keyCode) {
	            case KEY_RIGHT:
	            case KEY_LEFT:
	            case KEY_DOWN:
	            case KEY_UP:
	                keyAction = 8888;
	                break;
	            default:
	                break;
	        }
	    }
    }
     
    /**
     * Stores one byte, 1 when map 2 is unlocked; later maps are not saved. Record IDs start at 1,
     * so a new store gets record 1 and later saves overwrite it.
     */
    public void saveProgress() { //已解锁的地图
	    int saveByte = 0;
	    if (levelUnlocked[1]) {
	        saveByte = 1;
	    }
	    try {
	        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
	        dataOutputStream.writeByte(saveByte);
	        byte[] data = outputStream.toByteArray();
	        dataOutputStream.close();
	        outputStream.close();
		    RecordStore recordStore = RecordStore.openRecordStore("benbendatou", true);
		    if (recordStore.getNumRecords() <= 0) {
		        recordStore.addRecord(data, 0, data.length);
		    } else {
		        recordStore.setRecord(1, data, 0, data.length);
		    }
		    recordStore.closeRecordStore();
		    System.gc();
	    } catch (Exception e) {
	    }
    }
    
    /**
     * Only sets map 2 unlocked, never clears it; called when a game starts from the title menu.
     */
    public void loadProgress() {
	    try {
		    RecordStore recordStore = RecordStore.openRecordStore("benbendatou", true);
		    if (recordStore.getNumRecords() > 0) {
		        byte[] loadData = recordStore.getRecord(1);
		        recordStore.closeRecordStore();
		        ByteArrayInputStream inputStream = new ByteArrayInputStream(loadData);
		        DataInputStream dataInputStream = new DataInputStream(inputStream);
		        byte loadedByte = dataInputStream.readByte();
		        dataInputStream.close();
		        inputStream.close();
		        System.gc();
		        if (loadedByte == 1) {
		            levelUnlocked[1] = true;
		        }
		    } else {
		        recordStore.closeRecordStore();
		    }
	    } catch (Exception e) {
	    }
    }
}
