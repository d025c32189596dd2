/*
 * Runs a tile-map role-playing game on a full-screen canvas. One background thread polls the last
 * pressed key and routes it by screen and menu state to the map, menu, shop or battle handlers.
 * Those handlers repaint synchronously, so scripted pauses block that same thread. All game state
 * lives in static fields shared by these handlers: the stats array holds both party members and
 * the current enemy in blocks of ten, while item counts, equipment, skill unlocks and event flags
 * sit in arrays that saveGame and loadGame pack into a record store. Chapters come from loadStage,
 * after which map events are matched by checkConditions and run step by step by runEvent until a
 * step waits for input. Battles start from random encounters or events, are resolved turn by turn
 * through battleAction and applyBattleAttack, and end in endBattle.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The Runnable side serves two roles, chosen by screen when a thread starts. The thread started by
 * the constructor, while screen is SPLASH, becomes the permanent input loop. Each thread started
 * by loadStage, while screen is LOADING, only animates the loading screen until drawLoading
 * switches to GAME.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

	// 激活系统
	public boolean busy = false;
	/**
	 * Counted up once per main-loop pass while busy is true, which happens after a new or loaded
	 * game starts. The loop compares it with exactly 200, so the switch to the LICENSING screen
	 * for an unregistered game happens once per count-up. Starting or loading a game resets the
	 * count.
	 */
	public int idleTicks = 0;
	/**
	 * Result of the latest license check in onKey. The run loop clears it whenever it switches to
	 * the LICENSING screen, so each visit needs a fresh check unless registered is already set.
	 */
	public boolean licensed = false;
	/**
	 * While true, keyPressed discards presses, so nothing queues up during a license check. onKey
	 * sets it only around the verify call.
	 */
	public boolean inputLocked = false;
	public LicenseChecker licenseManager;

	/** 普通屏幕 */
	private static final byte GAME = 1;
	/** 战斗屏幕 */
	private static final byte BATTLE = 2;
	/** 载入屏幕 */
	private static final byte LOADING = 14;
	/** 错误屏幕 */
	private static final byte ERROR = 15;
	/** 开始屏幕 */
	private static final byte START = 11;
	/** 未激活屏幕 */
	private static final byte LICENSING = 127;
	/** 启动屏幕 */
	private static final byte SPLASH = 12;
	/**
	 * Toggled every 500 ms by the loading thread; drawLoading uses it to pick between two UI
	 * sprite frames.
	 */
	private boolean blink;
	/**
	 * Width in pixels of the loading bar. drawLoading adds 5 per paint up to 90, so the bar needs
	 * 18 paints. Every key handled on the GAME screen resets it to 0 for the next load.
	 */
	private int loadingBar;
	/**
	 * Set to 1 at the very end of loadStage. drawLoading switches to GAME only when this is 1 and
	 * the bar has reached 90, so the bar never finishes before loading does.
	 */
	private byte stageLoaded;
	/** 屏幕状态 */
	private static byte screen;
	/** 战斗失败提示 */
	private boolean showingMessage = false;
	private byte reserved = 0;
	/**
	 * Shown as a message over the battle screen; while it is set, the next battle key only clears
	 * it.
	 */
	private boolean magicInsufficient = false;
	/** 说明屏幕 */
	private static final byte PAGE = 13;

	/**
	 * Captured once in the constructor. Many layouts still use fixed coordinates such as 64 and
	 * 127, sized for a 128 by 128 area.
	 */
	public static int screenWidth, screenHeight;
	public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static int fontHeight = font.getHeight();
	/**
	 * Tab captions for the PAGE screen; Menu.selected indexes introTexts by the same position.
	 */
	private static String[] menuLabels = { "簡介", "操作", "關於" };
	private static String[] introTexts = {
			"雷特的父親和母后為了國家，為了人民生活幸福，已經戰死，雷特身負恢復王國的重任，而現在雷特也被威脅走向死亡的道路，從萬丈深淵的山崖跳下去，雷特是死是活，真的難以想像。",
			// 操作说明
			"方向鍵和2/4/6/8鍵:\n    控制主角移動方向以及功能表的滾動。\n左軟鍵:\n    確認鍵。遊戲中在主角自由行動時，彈出遊戲系統功能表。\n右軟鍵:\n    返回鍵。遊戲裏在主角自由行動時，彈出遊戲劇情菜單。\n5鍵:\n    確認鍵。遊戲中在主角自由行動時，觸發對話劇情。",
			"開發(代理)廠商:\n                             " };
	/**
	 * Lines of the selected help tab after wrapText. listCursor is the first visible line on the
	 * PAGE screen, and the array is dropped when that screen is left.
	 */
	private String[] pageLines;
	/**
	 * Built once in the constructor by wrapping the network error message to 110 pixels.
	 */
	private String[] errorLines;
	/**
	 * Holds the splash image, swapped for a second splash after one second and then for the main
	 * menu background. Both menu images are released when a game starts or loads.
	 */
	private Image menuImage;
	private Image menuIcon;

	/** 关卡地图 */
	private static TileMap[] stages;
	private static byte currentStage;
	/** 界面图 */
	public static SpriteSheet uiSprites;
	/** 战斗界面图 */
	private static SpriteSheet battleSprites;
	/** 角色坐标,朝向 */
	public static byte playerX, playerY, lastX, lastY, facing;
	/** 地图数量 */
	private static byte stageCount;
	/** 调查的坐标 */
	private static byte targetX, targetY;
	/** 刚击败的敌人 */
	private static byte beatenEnemy;
	/** 任务名字 */
	private static String questName;
	/** 缓存画面的视点和地图 */
	public static byte cachedViewX, cachedViewY, cachedStage;
	private static boolean firstEntry;
	/**
	 * Sub-state of the GAME screen, shared by handleGameKey and drawScreen: 0 walking or running
	 * an event, 1 system menu, 2 party menu, 3 status and equipment pages, 4 item list, 5 item use
	 * or equip, 6 skill list, 7 healing skill target, 8 quest name, 9 shop, 10 item details.
	 */
	private static byte menuState;
	/**
	 * eventIndex is the running map event, or -1 when none runs; stepIndex is the position within
	 * its action list and is advanced by runEvent.
	 */
	public static byte eventIndex, stepIndex;
	/** 队伍人数 */
	private static byte partySize;
	/**
	 * Shared counter. In dialogue it is the current 16-character page of a text; in the item
	 * detail screen it is the chosen character, 0 or 1.
	 */
	public static byte subIndex;
	/**
	 * Laid out in blocks of ten, one per fighter: hero at 0, partner at 10, current enemy at 20.
	 * Within a block: 0 level, 1 max HP, 2 HP, 3 max MP, 4 MP, 5 attack, 6 defense, 7 magic
	 * attack, 8 magic defense, 9 agility. Slots 30 and 31 hold the experience of hero and partner.
	 */
	private static short[] stats = new short[32];
	/**
	 * Steps since the last encounter reset. It is set to -5 after encounters and map changes, so
	 * the first five steps are always safe and the sixth has a one-in-six chance. loadStage sets
	 * it to -1, giving one safe step.
	 */
	private static byte moveCount = 0;
	/** 角色基础属性 */
	private static byte[] baseStats = { 1, 50, 50, 40, 40, 95, 20, 85, 10, 25,
			1, 40, 40, 60, 60, 65, 20, 115, 100, 25 };
	/** 选项 */
	private static byte menuCursor;
	/** 列表选项 */
	private static byte listCursor;
	/** 章节 */
	private static byte chapter;
	public static byte bonusFlag = 0;
	/** 当前物品 */
	private static byte selectedItem;
	/** 治疗目标 */
	private static byte healTarget;
	/**
	 * 1 while the chapter-end autosave runs, which makes drawScreen show the saving message over
	 * the map.
	 */
	private static byte autoSaving;
	/** 物品详情来源,物品 */
	private static byte infoSource;
	private static byte infoItem;
	/** 主菜单光标 */
	private static byte mainMenuCursor;
	/** 转场效果 */
	private static byte transitionStep = 0;
	/**
	 * Flags 0 to 9 are cleared only by resetGameData, so they carry over from chapter to chapter;
	 * loadStage clears flags 10 to 63. saveGame stores all 64 as bytes 103 to 166.
	 */
	private static boolean[] eventFlags = new boolean[64];
	/** 物品数量 */
	private static byte[] itemCounts = new byte[32];
	/**
	 * Item ids in six slots: 0 to 2 are weapon, body and accessory of the hero, and 3 to 5 the
	 * same for the partner; 0 means nothing equipped.
	 */
	private static byte[] equipped = new byte[6];
	public static boolean audioReady = true;
	/** 金钱 */
	private static short gold;
	/** 当前列表的物品 */
	private static byte[] availableItems;
	/**
	 * Skill unlock flags indexed by skill id: 1 to 6 belong to the hero and 7 to 13 to the
	 * partner. A value of 1 puts the skill in the skill lists.
	 */
	private static byte[] unlockedFlags = new byte[14];
	/**
	 * levelUpCharacter scales gains by fibonacci[L-1]/fibonacci[L] for the new level L. The 22
	 * entries cover every level up to the cap of 20.
	 */
	private final static short[] fibonacci = { 1, 1, 2, 3, 5, 8, 13, 21, 34,
			55, 89, 144, 233, 377, 610, 987, 1597, 2584, 4181, 6765, 10946,
			17711 };
	/**
	 * Item id ranges per tab, paired with categoryLast: weapons, body armour, accessories,
	 * medicine, and the whole sell range. The item menu uses both ends inclusive; the shop passes
	 * categoryLast minus one, so its stock stops one id earlier.
	 */
	private byte[] categoryFirst = { 1, 9, 15, 20, 1 };
	private byte[] categoryLast = { 8, 14, 19, 29, 30 };
	/**
	 * Shop titles indexed by menuCursor, which the shop event sets; index 4 is the selling screen.
	 */
	private String[] shopTitles = { "購買武器", "購買衣服", "購買飾品", "購買藥品", "出售物品" };
	/** 物品名字 */
	private static String[] itemNames = { "無", "木劍", "鐵劍", "白銀匕首", "黃金匕首", "判官之劍",
			"昭雪之劍", "王者劍", "帝王之劍", "普通禮服", "銅盔甲", "白銀鎧甲", "判官套裝", "昭雪套裝", "帝王套裝",
			"特拉戒指", "史墨得戒指", "佩利斯項鏈", "輝肯項鏈", "艾斯露戒指", "止血草", "小瓶碧酒", "大瓶碧酒",
			"熊膽丸", "小興奮丸", "中興奮丸", "巫師的飲料", "卡卡因", "人參王", "百年靈芝" };
	/**
	 * Buying price per item id; selling pays half, rounded down.
	 */
	private static short[] itemPrices = { 0, 35, 60, 150, 200, 600, 800, 1000,
			3000, 50, 150, 240, 360, 800, 1200, 45, 90, 150, 400, 900, 20, 70,
			200, 600, 30, 120, 250, 500, 300, 1600 };
	/** 物品属性 */
	private static int[] itemStats = { 0, 134217728, 335544320, 671088640,
			1006632960, 1677721600, 2013270016, 1342197760, -1140850688,
			6291456, 14680064, 27262976, 46137344, 63242240, 53452800,
			4206592, 40960, 19267584, 1097728, 1765376, 640, 1280, 3200, 4032,
			10, 20, 40, 63, 1950, 4095 };
	/**
	 * drawItemInfo prints each of these texts in slices of ten characters.
	 */
	private static String[] itemDescriptions = {
			"",// 0
			"木頭削製成的劍,練習劍術使用。攻擊力+3", // 1
			"青鐵打造，已可稱之為劍，但硬度一般。攻擊力+5", // 2
			"鍍有白銀的匕首,能刺穿銅鎧甲。攻擊力+10", // 3
			"鍍有黃金的匕首,能刺穿銀鎧甲。攻擊力+15", // 4
			"軍事將領佩帶的武器,十分鋒利。攻擊力+25", // 5
			"國王授予忠誠的大將佩劍,蘊涵強大精神力量。攻擊力+30，敏捷-3", // 6
			"奧滋國王佩帶的武器,鋒利無比削鐵如泥。攻擊力+20，敏捷+5", // 7
			"國王佩帶的武器,具有神聖力量。攻擊力+47", // 8
			"平民穿的衣服。防禦力+3(主角初始)", // 9
			"銅製成的鎧甲,堅硬但缺十分沉重。防禦力+7", // 10
			"鎧甲外有層鍍銀,閃閃發光。防禦力+13", // 11
			"軍隊首領身穿的鎧甲,威嚴而有號召力。防禦力+22", // 12
			"至死都效忠于國王的大將所穿盔甲,見證了忠誠。防禦力+30，魔防+5",// 13
			"國王身披的鎧甲,具有神聖力量保護。防禦力+25，魔防+15 敏捷+10",
			"沒有任何寶石鑲嵌，但卻擁有著美麗花紋的戒指。 防禦力+2", // 15
			"戒指上鑲有一顆紅色寶石，是一顆很大面積的戒指。敏捷+10", // 16
			"大型的煉墜並且在當中鑲有著許多不同種類的寶石。防禦力+9，魔防+6",// 17
			"相當豪華的項鏈藍色的寶石中隱藏著巨大的魔力。敏捷+12，魔攻+6",// 18
			"上面有鑲嵌著一顆很大的黑色寶石,敏捷+15，魔攻+10，魔防+10", // 19
			"森林中的草,敷在傷口上能止住流血。單人生命值+10", // 20
			"消毒止血止痛的藥水。單人生命+20", // 21
			"消毒止血止痛的藥水。單人生命+50", // 22
			"熊膽製成,10個熊膽才能製作出一粒。單人生命全滿", // 23
			"吃了可以使精神處於興奮狀態而提高戰鬥力。單人法力值+10", // 24
			"吃了可以使精神處於興奮狀態而提高戰鬥力。單人法力值+20", // 25
			"神秘的藥水,傳說巫師把它做為飲料。單人法力值+40", // 26
			"一旦服用便精神大震,但是長期過渡使用會導致精神分裂。單人法力值全滿", // 27
			"難得一見之滋補良藥。單人生命值+30，法力值+30", // 28
			"百年一得之回復聖藥，世上並無幾個。單人生命值全滿，法力值全滿" // 29
	};
	/**
	 * When false, paint draws nothing new for the battle screen. The run loop clears it after an
	 * idle battle repaint, and onKey and showNotify set it again so the next paint is full.
	 */
	private boolean needsRedraw = true;
	/**
	 * Top-left corners of the four battle commands in a two-by-two grid. The index equals
	 * battleMenuIndex, so 0 and 1 share a row and 0 and 2 share a column.
	 */
	private int[][] buttonPositions = { { 77, 99 }, { 98, 99 }, { 77, 112 },
			{ 98, 112 } };
	private String[] buttonLabels = { "攻擊", "魔攻", "物品", "逃跑" };
	/**
	 * Skill or item ids behind the battle list. drawBattle rebuilds it on every paint and
	 * handleBattleKey reads it; this works because each handled key is followed by a paint.
	 */
	private byte[] selectableIds;
	private boolean soundOn = true;
	private Sound bgm;
	public Image overlay = null;
	/**
	 * Width of one wide glyph. The pixel width of each scrolling help text is estimated as its
	 * length times this value.
	 */
	public static final int helpCharWidth = font.charWidth('口');
	public String helpText1 = "本次操作发送2条短信,每条收费人民币2元.";
	public String helpText2 = "此后可永久免费进行游戏！";
	public int helpText1Width = helpText1.length() * helpCharWidth;
	public int helpText2Width = helpText2.length() * helpCharWidth;
	/**
	 * Counts license checks that succeeded while the game was still treated as not licensed; see
	 * the LICENSING branch of onKey.
	 */
	public int licenseTries = 0;
	/**
	 * Persisted in the SMS record store by saveSettings. When true, the idle counter no longer
	 * leads to the LICENSING screen and the start menu draws the overlay image.
	 */
	public boolean registered = false;
	/**
	 * Offset of the scrolling help text. It advances by 5 per main-loop pass and wraps to 0 once
	 * both texts have passed.
	 */
	public int scrollX = 0;
	/** 已经习得技能 */
	private byte[] playerSkills;
	/** 技能名字 */
	private static String[] skillNames = { "", "猛刺", "奮力一擊", "風捲殘雲",
			"怒火劍", "鳳凰斬", "精神一擊", "神杖", "驚天仗", "鳳凰仗", "神光", "聖光", "精神之光",
			"生命之光", "無根水", "寒冰訣", "葉舞術", "日月無光", "水淹七軍", "三昧真火", "殘金碎玉",
			"鐵樹開花", "天地無用", "鐵樹開花", "金光刃", "三昧真火", "土靈爪", "狂浪襲", "魔焰氣" };
	/** 技能威力系数 */
	private static final byte[] attackFactor = { 0, 0, 0, 0, 1, 2, 3, 1, 2, 3,
			0, 0, 0, 0, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 3 };
	/** 技能耗蓝量 */
	private static final byte[] skillMp = { 0, 10, 25, 45, 5, 20, 40, 10, 30,
			50, 5, 25, 30, 50, 20, 25, 25, 30, 40, 60, 50, 80, 90, 70, 40, 50,
			40, 45, 100 };
	/** 敌人技能 */
	private static final byte[] enemySkills = { 0, 0, 0, 14, 0, 0, 16, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 27, 0, 0, 25, 22, 24, 24, 23, 26, 15, 17, 26,
			26, 22 };

	/** 敌人属性 */
	private final static int[] enemyStats = { 0, 19401231, 36179737, 53945135,
			72360754, 89795895, 107886406, 107944269, 125318992, 143863128,
			159330902, 175975779, 194392676, 225323119, 244724347, 246037621,
			245775495, 245064312, 264001683, 262822540, 264335234, 281573536,
			280776881, 299003557, 299799466, 317367996, 127285052, 179587920,
			248008851, 264786067, 351782844 };
	/** 敌人属性2 */
	private final static int[] enemyStats2 = { 0, 252316175, 336531225,
			672736030, 672736035, 840510765, 1008285480, 1360612407,
			1479365421, 1478710086, 1512265026, 1478710101, 1510954325,
			1847814495, 2001433168, 1847814497, 2066576996, -2107671212,
			-2022931878, -1939568796, -1770614417, -1820357021, -2022735249,
			-1517510536, -1432967856, -1501060741, 1294813229, 1682005820,
			-1941862581, -79612085, -37160760 };
	/**
	 * Experience per enemy id. It is added to both characters when the partner fought.
	 */
	private final static short[] expGain = { 0, 4, 6, 12, 15, 18, 18, 25, 20,
			30, 30, 35, 40, 40, 45, 45, 66, 77, 147, 88, 100, 222, 111, 365,
			150, 666, 47, 88, 100, 120, 1000 };
	/**
	 * Per enemy id, divided by 320 for the gold reward, while the remainder modulo the item array
	 * length, 32, picks a dropped item. A value of 1000 would give 3 gold and item 8.
	 */
	private final static short[] moneyGain = { 0, 660, 984, 1621, 1621, 1945,
			3200, 2582, 3226, 3228, 3862, 3200, 4800, 4800, 5760, 6400, 8000,
			9600, 10679, 12800, 14400, 16027, 17760, 19229, 21312, 32029, 6403,
			12811, 19218, 25606, 32013 };
	/**
	 * Cumulative experience needed per level: reaching level L+1 requires levelExp[L+1], so a
	 * level 1 character needs 21 to reach level 2.
	 */
	private final static short[] levelExp = { 0, 0, 21, 62, 124, 207, 312, 440,
			593, 774, 988, 1243, 1552, 1936, 2429, 3086, 3996, 5303, 7240,
			10184, 14745, 21910, 30000 };
	/** 敌人编号,是否两人 */
	private static byte enemyId, isDual;
	/** 敌人帧数 */
	private static byte enemyFrame;
	/** 战斗阶段,角色菜单索引 */
	private static byte battlePhase, battleMenuIndex;
	/** 技能,伤害显示位置 */
	private static byte shownSkill, damageSlot;
	/** 目标角色 */
	private static byte battleSlot;
	/** 技能菜单当前技能ID */
	private static byte selectedSkill;
	/** 动作角色 */
	private static byte activeChar;
	/** 战斗结果 */
	private static byte battleOutcome;
	/**
	 * specialFlag 1 moves the enemy sprite 62 pixels right and 3 down while it attacks the
	 * partner. menuSel is the highlighted row in the battle skill and item lists.
	 */
	private static byte specialFlag, menuSel;
	/** 动作目标,特效帧 */
	private static byte attackTarget, effectFrame;
	/** 动作状态 */
	private static byte[] actionPoses = { 0, 0, 0 };
	/** 显示的数值 */
	private static short lastDamage;
	/**
	 * resultLines holds the victory texts; endBattle leaves resultCount at the number of lines
	 * used.
	 */
	private static String[] resultLines;
	private static byte resultCount;
	/** 数值颜色 */
	private static final int[] statusColors = { 0xCC0000, 0x00CC00, 0x0000CC };
	/**
	 * Set when the partner falls in battle; a won battle brings the partner back with at least 1
	 * HP.
	 */
	private boolean partnerDown;
	/**
	 * Last key code from the key callbacks, polled by the run loop; -1000 means no key is waiting.
	 */
	private static int pendingKey = -1000;
	/**
	 * True once the key has been released, and onKey then clears pendingKey after handling. A held
	 * walking key stays pending and repeats the step.
	 */
	private static boolean keyReleasedFlag;
	/**
	 * Splash counter in 100 ms ticks: the second splash image appears after 10 ticks, and a
	 * confirm key is injected at 30.
	 */
	private static byte startupTicks;
	private static Random random = new Random();
	public javax.microedition.rms.RecordStore smsStore;

	/**
	 * Starts on the SPLASH screen and launches the thread that becomes the main loop, since run
	 * checks screen when it starts. The sound preference is read from its own record store before
	 * the thread starts.
	 */
	public GameCanvas() {
		this.licenseManager = LicenseChecker.getInstance();// 激活系统使用
		screenWidth = getWidth();
		screenHeight = getHeight();
		screen = SPLASH;
		errorLines = wrapText(
				"本遊戲需要通過GPRS網路下載資源。如果資源下載失敗，則可能是由於您的網路忙造成的。您可以重新嘗試或在網路通暢時再試",
				110, font, '\n');
		menuImage = loadImage("/l0.png");
		try {
			RecordStore store = RecordStore.openRecordStore("sound", false);
			soundOn = (store.getRecord(1)[0] == 1);
			store.closeRecordStore();
		} catch (RecordStoreException rse) {
			soundOn = true;
		}
		soundOn = false;
		new Thread(this).start();
	}

	/**
	 * Puts a new game into its starting state: one party member, only the first hero skill, no
	 * items or equipment, 150 gold, base statistics for both characters and no experience. Event
	 * flags 10 and above are left to loadStage, which clears them.
	 */
	private void resetGameData() {
		int i;

		partySize = 1;
		for (i = unlockedFlags.length - 1; i >= 0; i--)
			unlockedFlags[i] = 0;
		unlockedFlags[1] = 1;
		for (i = 9; i >= 0; i--)
			eventFlags[i] = false;

		for (i = itemCounts.length - 1; i >= 0; i--)
			itemCounts[i] = 0;
		for (i = equipped.length - 1; i >= 0; i--)
			equipped[i] = 0;
		gold = 150;

		for (i = 19; i >= 0; i--)
			stats[i] = baseStats[i];
		stats[30] = 0;
		stats[31] = 0;
	}

	/**
	 * Loads the overlay and the UI sprite sheet. An IOException is caught without action, leaving
	 * the previous values in place.
	 */
	private void loadUiImages() {
		try {
			busy = false;
			overlay = Image.createImage("/zb.png");
			uiSprites = new SpriteSheet(1, getClass().getResourceAsStream(
					"/ui.png"), screenWidth, screenHeight);
		} catch (IOException ie) {
		}
	}

	/**
	 * Loads a chapter. Map data comes from event<n>.png, map sprites from resource<n>.png, and
	 * battle scenes and enemies from battle<n>.png. Chapter 0 is read from the application jar and
	 * later chapters over the network. A missing or empty stream throws IOException, which callers
	 * turn into the ERROR screen. The method runs on the main loop thread, so it first shows
	 * LOADING and starts a second thread to animate it; it sets stageLoaded last.
	 */
	private void loadStage(byte stageId) throws IOException {
		InputStream stream;

		chapter = stageId;
		// Released before the new data is read, so the old chapter's images and buffer can be
		// collected first.
		TileMap.pixelBuffer = null;
		TileMap.sprites = null;
		screen = LOADING;
		repaint();
		serviceRepaints();
		new Thread(this).start();

		autoSaving = 0;

		if (stageId > 0)
			stream = openRemoteStream("event" + stageId + ".png");
		else
			stream = getClass().getResourceAsStream(
					"/event" + stageId + ".png");
		if (stream == null)
			throw new IOException();
		// The first two bytes are skipped and the next byte is the number of maps. Zero or a
		// negative count, including -1 at end of stream, is rejected.
		stream.skip(2);

		stageCount = (byte) stream.read();
		if (stageCount <= 0) {
			stream.close();
			throw new IOException();
		}
		targetX = targetY = beatenEnemy = -1;
		questName = "無任務";
		stages = new TileMap[stageCount];
		for (byte k = 0; k < stageCount; k++) {
			stages[k] = new TileMap();
			stages[k].load(stream, k);
		}
		// The start position follows the maps. lastX and lastY are set equal to it so
		// checkConditions sees the player standing still.
		lastX = playerX = (byte) stream.read();
		lastY = playerY = (byte) stream.read();

		// Chapters 0 and 1 open with the view at tile (3,3) instead of on the player.
		if (stageId == 1 || stageId == 0) {
			stages[0].viewY = stages[0].viewX = 3;
		} else {
			stages[0].viewX = playerX;
			stages[0].viewY = playerY;
		}
		facing = 0;

		stream.close();
		stream = null;
		if (stageId > 0)
			stream = openRemoteStream("resource" + stageId + ".png");
		else
			stream = getClass().getResourceAsStream(
					"/resource" + stageId + ".png");
		if (stream == null)
			throw new IOException();
		currentStage = 0;
		TileMap.sprites = new SpriteSheet(0, stream,
				screenWidth, screenHeight);
		// Clears flags 10 to 63; flags 0 to 9 survive chapter changes.
		for (int i = eventFlags.length, k = 10; k < i; k++)
			eventFlags[k] = false;

		stream.close();
		stream = null;
		if (stageId > 0)
			stream = openRemoteStream("battle" + stageId + ".png");
		else
			stream = getClass().getResourceAsStream(
					"battle" + stageId + ".png");
		if (stream == null)
			throw new IOException();
		battleSprites = new SpriteSheet(1, stream, screenWidth, screenHeight);
		stream.close();
		stream = null;
		// Prepares sprite frames for map 0, which is the current map after loading.
		preloadStageSprites(0);
		listCursor = menuCursor = 0;
		menuState = 0;
		eventIndex = -1;
		// -1 in all of these means no event running and no dialogue page, and it also resets the
		// cached view fields.
		subIndex = cachedViewX = cachedViewY = cachedStage = stepIndex = -1;
		moveCount = -1;
		firstEntry = true;
		stageLoaded = 1;
	}

	/**
	 * Chooses which map sprite frames to keep decoded for one map. Every frame except the last is
	 * unloaded, then the frames for tile values used on the map are cached. After that, frames
	 * used by two or more entities are cached in order of use, at most six, stopping once free
	 * memory minus the frame's frameArea would drop below 51200. Example: with entity states 3, 3,
	 * 5 and 3, frame 3 (three uses) is cached and frame 5 (one use) is not.
	 */
	private void preloadStageSprites(int stageIndex) {
		int k, j, bytesFree;
		byte[] useCounts;
		byte[] frames;
		boolean[] usedTile = new boolean[8];
		short tileValue;
		TileMap map = stages[stageIndex];
		useCounts = new byte[TileMap.sprites.frameCount()];
		frames = new byte[TileMap.sprites.frameCount()];
		TileMap.pixelBuffer = null;
		for (k = 0; k < useCounts.length - 1; k++) {
			useCounts[k] = 0;
			frames[k] = (byte) k;
			TileMap.sprites.unload(k);
		}

		for (byte y = 0; y < map.height; y++) {
			for (byte x = 0; x < map.width; x++) {
				tileValue = map.tiles[y][x];
				// A tile value modulo 8 selects its frame here; only frames 0 to 6 are cached
				// below, so usedTile[7] never causes caching.
				tileValue %= 8;
				usedTile[tileValue] = true;
			}
		}

		for (k = 0; k < 7; k++)
			if (usedTile[k])
				TileMap.sprites.cacheFrame(k);
		// Entity states index frames; states outside the frame range are ignored.
		for (k = 0; k < map.entityCount; k++) {
			if (map.entityState[k] < useCounts.length)
				useCounts[map.entityState[k]]++;
		}
		// Sorts the counts in descending order and moves the frame ids along with them. The last
		// frame stays out of the sort, as it stayed out of the unload loop.
		for (k = 0; k < useCounts.length - 1; k++) {
			for (j = k + 1; j < useCounts.length - 1; j++) {
				if (useCounts[k] < useCounts[j]) {
					byte temp = useCounts[k];
					useCounts[k] = useCounts[j];
					useCounts[j] = temp;
					temp = frames[k];
					frames[k] = frames[j];
					frames[j] = temp;
				}
			}
		}
		for (k = 0; k < Math.min(useCounts.length - 1, 6); k++) {
			bytesFree = (int) (Runtime.getRuntime().freeMemory() - TileMap.sprites
					.frameArea(frames[k]));
			if (bytesFree >= 51200L) {
				if (useCounts[k] >= 2) {
					TileMap.sprites.cacheFrame(frames[k]);
				}
			} else {
				break;
			}
		}
	}

	/**
	 * Handles one key on the GAME screen according to menuState. Key codes are already mapped by
	 * onKey: -1 to -4 are up, down, left and right, -5 is confirm, -6 the left soft key and -7 the
	 * right soft key. The no-key code -1000 only reaches here while firstEntry is set.
	 */
	private void handleGameKey(int keyCode) {
		switch (menuState) {
		case 0:
			// With no event running, the player walks, opens menus or marks the tile ahead for an
			// investigation event.
			if (eventIndex < 0) {
				boolean moved = false;
				switch (keyCode) {
				// Facing 0 is left, 2 up, 4 right and 6 down, so the investigated tile is the one
				// ahead: facing 4 at (5,7) gives (6,7). checkConditions kind 3 compares against
				// it.
				case -5:// 确认键
					targetX = (byte) (playerX + (facing == 0 ? -1 : 0) + (facing == 4 ? 1
							: 0));
					targetY = (byte) (playerY + (facing == 2 ? -1 : 0) + (facing == 6 ? 1
							: 0));
					break;
				case -6:// 左软键
					menuState = 1;
					menuCursor = 0;
					break;
				case -7:// 右软键
					menuState = 2;
					menuCursor = 0;
					break;
				case -1:// 上
					// Each move paints the odd stepping pose for 200 ms, then settles on the even
					// standing pose and records lastX or lastY. The view follows the player even
					// when the tile is blocked.
					if (stages[currentStage].isWalkable(playerX, playerY - 1)) {
						playerY--;
						moveCount++;
						moved = true;
					}
					facing = 3;
					stages[currentStage].viewX = playerX;
					stages[currentStage].viewY = playerY;
					paintAndWait(200);
					facing = 2;
					lastY = playerY;
					break;
				case -2:// 下
					if (stages[currentStage].isWalkable(playerX, playerY + 1)) {
						playerY++;
						moveCount++;
						moved = true;
					}
					facing = 7;
					stages[currentStage].viewX = playerX;
					stages[currentStage].viewY = playerY;
					paintAndWait(200);
					facing = 6;
					lastY = playerY;
					break;
				case -3:// 左
					if (stages[currentStage].isWalkable(playerX - 1, playerY)) {
						playerX--;
						moveCount++;
						moved = true;
					}
					facing = 1;
					stages[currentStage].viewX = playerX;
					stages[currentStage].viewY = playerY;
					paintAndWait(200);
					facing = 0;
					lastX = playerX;
					break;
				case -4:// 右
					if (stages[currentStage].isWalkable(playerX + 1, playerY)) {
						playerX++;
						moveCount++;
						moved = true;
					}
					facing = 5;
					stages[currentStage].viewX = playerX;
					stages[currentStage].viewY = playerY;
					paintAndWait(200);
					facing = 4;
					lastX = playerX;
					break;

				default:
					break;
				}
				// 随机遇敌
				if ((randomInt(6) < moveCount) && moved) {
					moveCount = -5;
					if (stages[currentStage].encounterCount > 0) {
						int k = randomInt(stages[currentStage].encounterCount);
						startBattle(stages[currentStage].encounterEnemy[k],
								stages[currentStage].encounterFrame[k]);
						return;
					}
				}
				// Both branches trigger events; during the first call firstEntry is still true, so
				// first-entry conditions can match, and the flag drops afterwards.
				if (firstEntry) {
					triggerEvents();
					firstEntry = false;
				} else {
					triggerEvents();
				}
			} else {
				// An event is waiting on a text, marker or key-wait action. A text continues only
				// on confirm; markers and key waits also accept the left soft key; other keys are
				// ignored.
				switch (stages[currentStage].actionKinds[stages[currentStage].eventActions[eventIndex][stepIndex]]) {
				case 6:// 文字实体
					switch (keyCode) {
					case -5:
						byte m = stages[currentStage].actionValues[stages[currentStage].eventActions[eventIndex][stepIndex]];
						String text = stages[currentStage].text
								.substring(stages[currentStage].textStart[m],
										stages[currentStage].textEnd[m] + 1);
						// Speaker code 1 or 2 prefixes one of the two character names before the
						// pages are counted.
						if (stages[currentStage].actionArgs[stages[currentStage].eventActions[eventIndex][stepIndex]] == 1) {
							text = new StringBuffer(text).insert(0, "雷特：")
									.toString();
						}
						if (stages[currentStage].actionArgs[stages[currentStage].eventActions[eventIndex][stepIndex]] == 2) {
							text = new StringBuffer(text).insert(0, "依麗娜：")
									.toString();
						}
						// Pages hold 16 characters. A 40-character text gives m = 39/16 = 2, so
						// pages 0 to 2 are shown and the third confirm resumes the event.
						m = (byte) ((text.length() - 1) / 16);
						if (subIndex < m) {
							subIndex++;
						} else {
							runEvent(currentStage, true);
						}
						break;
					}
					break;
				case 7:// 显示等待标记实体
					switch (keyCode) {
					case -5:
					case -6:
						runEvent(currentStage, true);
						break;
					}
					break;
				case 8:// 等待确认键或取消键实体
					switch (keyCode) {
					case -5:
					case -6:
						runEvent(currentStage, true);
						break;
					}
					break;
				}
			}
			break;
		case 1:
			switch (keyCode) {
			case -5:
			case -6:
				if (menuCursor == 0) {
					menuState = 0;
				} else if (menuCursor == 1) {
					// menuCursor doubles as a save status: -1 while saving, -2 after success and
					// -3 after failure. Each is drawn as a message by drawScreen before the menu
					// closes.
					menuCursor = -1;
					paintAndWait(100);
					menuCursor = (byte) (saveGame(chapter) ? -2 : -3);
					paintAndWait(200);
					menuState = 0;
				} else if ((menuCursor == 2)) {
					TileMap.pixelBuffer = null;
					openMainMenu();
				}
				break;
			case -1:
				menuCursor--;
				if (menuCursor == -1) {
					menuCursor = 2;
				}
				break;
			case -2:
				menuCursor++;
				if (menuCursor == 3) {
					menuCursor = 0;
				}
				break;
			case -7:
				if (menuCursor >= 0) {
					menuState = 0;
				}
				break;
			}
			break;
		case 2:
			switch (keyCode) {
			case -5:
			case -6:
				if (menuCursor == 0) {
					// Status uses menuCursor 0 and 1 of menuState 3, and equipment uses 2 and 3,
					// one value per character.
					menuState = 3;
					menuCursor = 0;
				} else if (menuCursor == 2) { // 物品
					openItemMenu(0);
				} else if (menuCursor == 3) { // 技能
					menuState = 6;
					menuCursor = 0;
					rebuildSkillList();
				} else if (menuCursor == 1) { // 装备
					menuState = 3;
					menuCursor = 2;
				}
				break;
			case -1:
				menuCursor--;
				if (menuCursor == -1) {
					menuCursor = 3;
				}
				break;
			case -2:
				menuCursor++;
				if (menuCursor == 4) {
					menuCursor = 0;
				}
				break;
			case -7:
				menuState = 0;
				break;
			}
			break;
		case 3:
			switch (keyCode) {
			// Right and left switch between the two characters' pages, reaching the partner only
			// when present. The right soft key returns to the party menu on the matching entry.
			case -4:
				if (menuCursor == 0 && partySize == 2)
					menuCursor = 1;
				if (menuCursor == 2 && partySize == 2)
					menuCursor = 3;
				break;
			case -3:
				if (menuCursor == 1)
					menuCursor = 0;
				if (menuCursor == 3)
					menuCursor = 2;
				break;
			case -7:
				menuState = 2;
				if (menuCursor < 2) {
					menuCursor = 0;
				} else {
					menuCursor = 1;
				}
				break;
			}
			break;
		case 4:
			switch (keyCode) {
			case -6:
			case -5:
				// Confirm opens the chosen item with subIndex 0 as the character; on an empty tab
				// nothing happens.
				if (availableItems.length > 0) {
					menuState = 5;
					selectedItem = availableItems[listCursor];
					subIndex = 0;
				}
				break;
			case -1:
				if (listCursor > 0) {
					listCursor--;
				}
				break;
			case -2:
				if (listCursor < availableItems.length - 1) {
					listCursor++;
				}
				break;
			case -7:
				menuState = 2;
				menuCursor = 2;
				break;
			default:
				// Other keys go to the tab bar. When Menu.move reports a change, the list is
				// rebuilt for the new tab with the cursor at the top.
				if (Menu.move(keyCode)) {
					listCursor = 0;
					availableItems = filterIndices(categoryFirst[Menu.selected],
							categoryLast[Menu.selected], false);
				}
				break;
			}
			break;
		case 5:
			switch (keyCode) {
			case -6:
			case -5:
				if (Menu.selected == 3) {
					// Medicine adds the item's HP and MP fields to the chosen character and caps
					// each at its maximum. Other tabs equip the item in slot tab + 3 × character
					// and return the previous item to the inventory; for example, tab 1 for the
					// partner uses slot 4.
					stats[2 + 10 * subIndex] += itemStat(selectedItem,
							1);
					stats[4 + 10 * subIndex] += itemStat(selectedItem,
							3);
					if (stats[2 + 10 * subIndex] > stats[1 + 10 * subIndex]) {
						stats[2 + 10 * subIndex] = stats[1 + 10 * subIndex];
					}
					if (stats[4 + 10 * subIndex] > stats[3 + 10 * subIndex]) {
						stats[4 + 10 * subIndex] = stats[3 + 10 * subIndex];
					}
				} else {
					byte k = (byte) (Menu.selected + 3 * subIndex);
					// An empty slot holds 0, so this then increments itemCounts[0], which no list
					// shows.
					itemCounts[equipped[k]]++;
					equipped[k] = selectedItem;
				} // 装备
				itemCounts[selectedItem]--;
				// When the last one is used, openItemMenu rebuilds the list for the same tab, so
				// the cursor never points at a missing entry.
				if (itemCounts[selectedItem] == 0) {
					openItemMenu(Menu.selected);
				}
				break;
			case -1:
				subIndex = 0;
				break;
			case -2:
				if (partySize == 2) {
					subIndex = 1;
				}
				break;
			case -7:
				menuState = 4;
				break;
			}
			break;
		case 6:
			switch (keyCode) {
			case -1:
				if (listCursor > 0) {
					listCursor--;
					selectedItem = playerSkills[listCursor];
				}
				break;
			case -2:
				if (listCursor < playerSkills.length - 1) {
					listCursor++;
					selectedItem = playerSkills[listCursor];
				}
				break;
			case -3:
				if (menuCursor > 0) {
					menuCursor = 0;
					rebuildSkillList();
				}
				break;
			case -4:
				if (partySize == 2 && menuCursor == 0) {
					menuCursor = 1;
					rebuildSkillList();
				}
				break;
			case -5:
				// Only the healing skills 10 to 13 can be cast here, and only when the shown
				// character has enough MP; other skills are listed for reference.
				if (selectedItem >= 10 && selectedItem <= 13) {
					if (skillMp[selectedItem] <= stats[4 + menuCursor * 10]) {
						menuState = 7;
						healTarget = 0;
					}
				}
				break;
			case -7:
				menuState = 2;
				menuCursor = 3;
				break;
			}
			break;
		case 7:
			switch (keyCode) {
			case -2:
				healTarget = 1;
				break;
			case -1:
				healTarget = 0;
				break;
			case -5:
				int heal = 0;

				if (selectedItem == 10)
					heal = 4;
				if (selectedItem == 11)
					heal = 16;
				if (selectedItem == 12)
					heal = 7;
				if (selectedItem == 13)
					heal = 12;

				// Heal amounts are in twentieths of maximum HP: skill 10 gives 4, 11 gives 16, 12
				// gives 7 and 13 gives 12. newMp is built from stats[11] and stats[12], the
				// partner's HP, so skills 10 and 11 heal one chosen character and 12 and 13 heal
				// both. Example: max HP 80, HP 30 and skill 11 give 30 + 80 × 16 / 20 = 94, capped
				// to 80.
				short newHp = (short) (stats[2] + stats[1] * heal / 20);
				short newMp = (short) (stats[12] + stats[11] * heal / 20);

				if (newHp > stats[1]) {
					newHp = stats[1];
				}
				if (newMp > stats[11]) {
					newMp = stats[11];
				}
				if (selectedItem <= 11) {
					if (healTarget == 0) {
						stats[2] = newHp;
					} else {
						stats[12] = newMp;
					}
				} else {
					stats[2] = newHp;
					stats[12] = newMp;
				}
				// The cost comes from stats[14], the partner's MP, since these skills are in the
				// partner's list.
				stats[14] -= skillMp[selectedItem];
				menuState = 6;
				break;
			case -7:
				menuState = 6;
				break;
			}
			break;
		case 8:
			switch (keyCode) {
			case -5:
			case -7:
				menuState = 2;
				menuCursor = 3;
				break;
			}
			break;
		case 9:
			switch (keyCode) {
			case -2:
				if (listCursor < availableItems.length - 1) {
					listCursor++;
				}
				break;
			case -1:
				if (listCursor > 0) {
					listCursor--;
				}
				break;
			case -4:
				if (availableItems.length == 0)
					break;
				menuState = 10;
				infoSource = 1;
				infoItem = availableItems[listCursor];
				break;
			case -6:
			case -5:
				if (availableItems.length == 0)
					break;
				selectedItem = availableItems[listCursor];
				// menuCursor 4 is the selling screen. It pays half the price, caps gold at 9999,
				// and moves the cursor up when the last entry runs out. Buying needs enough gold
				// and fewer than 99 owned.
				if (menuCursor == 4) {
					gold += itemPrices[selectedItem] / 2;
					if (gold > 9999)
						gold = 9999;
					itemCounts[selectedItem]--;
					if (itemCounts[selectedItem] == 0 && listCursor > 0
							&& listCursor == availableItems.length - 1)
						listCursor--;
				} else if (itemPrices[selectedItem] <= gold
						&& itemCounts[selectedItem] < 99) {
					gold -= itemPrices[selectedItem];
					itemCounts[selectedItem]++;
				}
				break;
			// Leaving the shop resumes the event that opened it.
			case -7:
				menuState = 0;
				runEvent(currentStage, true);
				break;
			}
			break;
		case 10:
			switch (keyCode) {
			case -5:
			case -6:
			case -7:
				// Item details opened from battle return to the BATTLE screen with menuState
				// reset.
				if (infoSource == 1) {
					menuState = 9;
				} else {
					screen = BATTLE;
					menuState = 0;
				}
				break;
			}
			break;
		}
	}

	/**
	 * Lists the unlocked skill ids, in id order, for the character in menuCursor: ids 1 to 6 for
	 * the hero and 7 to 13 for the partner. The first entry is selected; selectedItem becomes 0
	 * when nothing is unlocked.
	 */
	private void rebuildSkillList() {
		byte count = 0;

		if (menuCursor == 0) {
			for (byte id = 1; id <= 6; id++) {
				if (unlockedFlags[id] == 1)
					count++;
			}
			playerSkills = new byte[count];
			byte idx = 0;
			for (byte id = 1; id <= 6; id++) {
				if (unlockedFlags[id] == 1)
					playerSkills[idx++] = id;
			}
		} else {
			for (byte id = 7; id <= 13; id++) {
				if (unlockedFlags[id] == 1)
					count++;
			}
			playerSkills = new byte[count];
			byte idx = 0;
			for (byte id = 7; id <= 13; id++) {
				if (unlockedFlags[id] == 1)
					playerSkills[idx++] = id;
			}
		}
		listCursor = 0;
		selectedItem = count > 0 ? playerSkills[listCursor] : 0;
	}

	/**
	 * Opens the item list on a tab and fills availableItems with the owned items in that tab's id
	 * range.
	 */
	private void openItemMenu(int tab) {
		menuState = 4;
		listCursor = 0;
		Menu.init(0, new String[] { "武器", "身體", "飾品", "藥品" }, new int[] { 1,
				2, 3, 4 }, 23);
		Menu.selected = tab;
		// 可购买种类,商店数据
		availableItems = filterIndices(categoryFirst[Menu.selected],
				categoryLast[Menu.selected], false);
	}

	/**
	 * Raises one character a level, up to 20, and grows the block using the new level L and the
	 * ratio fibonacci[L-1]/fibonacci[L]. Max HP grows from the higher of attack and defense, max
	 * MP from the higher of the two magic stats, and both are refilled. Attack and defense then
	 * grow from the new max HP, magic stats from the new max MP divided by L, and agility by L.
	 * Hero from base stats to level 2: HP +95×13/40 = 30 to 80, MP +85×3/8 = 31 to 71, attack and
	 * defense +80×4/12 = 26, magic stats +71/2 = 35, agility +2.
	 */
	private void levelUpCharacter(byte character) {
		if (stats[character * 10] >= 20) {
			return;
		}
		stats[character * 10]++;
		if (character == 0) { // 主角
			stats[character * 10 + 1] += fibonacci[stats[character * 10] - 1]
					* Math.max(stats[character * 10 + 5],
							stats[character * 10 + 6]) * 13
					/ (fibonacci[stats[character * 10]]
							* stats[character * 10] * 10); // 生命
			stats[character * 10 + 3] += fibonacci[stats[character * 10] - 1]
					* Math.max(stats[character * 10 + 7],
							stats[character * 10 + 8]) * 3
					/ (fibonacci[stats[character * 10]]
							* stats[character * 10] * 2); // 法力
		} else {
			// The partner uses multipliers of 3/2 for HP and 6/5 for MP, where the hero uses 13/10
			// and 3/2.
			stats[character * 10 + 1] += fibonacci[stats[character * 10] - 1]
					* Math.max(stats[character * 10 + 5],
							stats[character * 10 + 6]) * 3
					/ (fibonacci[stats[character * 10]]
							* stats[character * 10] * 2); // 生命
			stats[character * 10 + 3] += fibonacci[stats[character * 10] - 1]
					* Math.max(stats[character * 10 + 7],
							stats[character * 10 + 8]) * 6
					/ (fibonacci[stats[character * 10]]
							* stats[character * 10] * 5); // 法力
		}
		stats[character * 10 + 2] = stats[character * 10 + 1];
		stats[character * 10 + 4] = stats[character * 10 + 3];
		// 攻防魔攻魔防敏捷
		stats[character * 10 + 5] += stats[character * 10 + 1]
				* fibonacci[stats[character * 10] - 1] * 4
				/ (fibonacci[stats[character * 10]] * stats[character * 10] * 3);
		stats[character * 10 + 6] += stats[character * 10 + 1]
				* fibonacci[stats[character * 10] - 1] * 4
				/ (fibonacci[stats[character * 10]] * stats[character * 10] * 3);
		stats[character * 10 + 7] += stats[character * 10 + 3]
				/ stats[character * 10];
		stats[character * 10 + 8] += stats[character * 10 + 3]
				/ stats[character * 10];
		stats[character * 10 + 9] += stats[character * 10];
	}

	/**
	 * With all set, it returns every id from from to to. Otherwise it returns only ids with a
	 * count above zero, counting them first so the array has no empty slots. Example: counts at
	 * ids 20 and 23 within range 20 to 29 give {20, 23}.
	 */
	private byte[] filterIndices(int from, int to, boolean all) {
		byte count;
		byte[] result;

		if (all) {
			result = new byte[(to - from + 1)];
			for (int n = result.length - 1; n >= 0; n--) {
				result[n] = (byte) (n + from);
			}
		} else {
			count = 0;
			for (int n = from; n <= to; n++) {
				if (itemCounts[n] > 0)
					count++;
			}
			result = new byte[count];
			byte idx = 0;
			for (int n = from; n <= to; n++) {
				if (itemCounts[n] > 0) {
					result[idx++] = (byte) n;
				}
			}
		}
		return result;
	}

	/**
	 * Unpacks one bonus from an item's packed int, for a stat index in the block layout. HP fields
	 * (1, 2) use bits 6 to 11 and MP fields (3, 4) bits 0 to 5. Attack uses bits 26 to 31, defense
	 * bits 21 to 25, magic attack bit 20 (worth 6), magic defense bits 16 to 19 and agility bits
	 * 12 to 15. A 6-bit value of 63 becomes 300, and an agility field of 1 becomes -3; other
	 * indexes give 0.
	 */
	private short itemStat(byte itemId, int stat) {
		short value = 0;
		switch (stat) {
		case 1:
		case 2:
			value = (byte) ((itemStats[itemId] >> 6) & 0x3f);
			if (value == 63) {
				value = 300;
			}
			break;

		case 3:
		case 4:
			value = (byte) ((itemStats[itemId]) & 0x3f);
			if (value == 63) {
				value = 300;
			}
			break;
		case 5:
			value = (byte) ((itemStats[itemId] >> 26) & 0x3f);
			break;

		case 6:
			value = (byte) ((itemStats[itemId] >> 21) & 0x1f);
			break;

		case 7:
			value = (byte) (6 * ((itemStats[itemId] >> 20) & 0x1));
			if (itemId == 19)
				value += 4;
			break;

		case 8:
			value = (byte) ((itemStats[itemId] >> 16) & 0xf);
			break;
		case 9:
			value = (byte) ((itemStats[itemId] >> 12) & 0xf);
			if (value == 1) {
				value = -3;
			}
			break;
		}
		return value;
	}

	// 属性加上装备加成
	private short effectiveStat(int index) {
		// Adds the bonuses of the three equipped items to a hero or partner stat at the same block
		// position, using slots 3 to 5 for indexes 10 to 19. Enemy stats and experience, index 20
		// and above, are returned unchanged.
		if (index > 19) {
			return stats[index];
		}
		return (short) (stats[index]
				+ itemStat(
						equipped[0 + (index >= 10 ? 3 : 0)], index % 10)
				+ itemStat(
						equipped[1 + (index >= 10 ? 3 : 0)], index % 10) + itemStat(
				equipped[2 + (index >= 10 ? 3 : 0)], index % 10));
	}

	// 游戏界面掌管
	private void drawScreen(Graphics g) {
		// States 0 to 2 draw the map under their overlay. The other states draw their own page,
		// and state 8 draws only a message box.
		switch (menuState) {
		case 0:// 地图行走
			stages[currentStage].drawEvent(g, facing, playerX, playerY);
			if (autoSaving == 1) {
				drawMessageBox(g, "自動存檔中...");
			}
			break;

		case 1:
			stages[currentStage].drawEvent(g, facing, playerX, playerY);
			if (menuCursor == -1) {
				drawMessageBox(g, "存檔中請稍候");
			} else if (menuCursor == -2) {
				drawMessageBox(g, "存檔完畢");
			} else if (menuCursor == -3) {
				drawMessageBox(g, "存檔失敗");
			} else {
				drawMenu(g, new String[] { "繼續遊戲", "保存進度", "返回主菜單" },
						menuCursor, screenWidth >> 1, screenHeight >> 1, true);
			}
			break;

		case 2:
			stages[currentStage].drawEvent(g, facing, playerX, playerY);
			drawMenu(g, new String[] { "屬性", "裝備", "物品", "技能" }, menuCursor,
					64, 64, true);
			// Gold is drawn four times in yellow, each offset by one pixel, then once in white on
			// top, giving an outline. x leaves about 6 pixels per digit from the right edge.
			String goldText = Integer.toString(gold);
			int x = screenWidth - goldText.length() * 6 - 3;
			uiSprites.drawFrameAt(g, 13, x - 25, 3);
			g.setColor(192, 192, 0);
			g.drawString(goldText, x - 1, 3, 20);
			g.drawString(goldText, x + 1, 3, 20);
			g.drawString(goldText, x, 2, 20);
			g.drawString(goldText, x, 4, 20);
			g.setColor(0xFFFFFF);
			g.drawString(goldText, x, 3, 20);
			break;

		case 3: // 状态
			drawStatusPage(g);
			break;

		case 4:// 物品列表
			drawShopList(g, -1);
			break;

		case 5: // 物品详情
			drawItemInfo(g, true, selectedItem, Menu.selected);
			break;

		case 6:// 法术
			drawMagicPage(g);
			break;

		case 7:// 技能
			drawSkillDetail(g);
			break;

		case 8:// 任务名称
			drawMessageBox(g, questName);
			break;

		case 9:// 商店下的道具
			drawShopList(g, menuCursor);
			break;

		case 10:// 道具使用
			drawItemInfo(g, false, infoItem, (infoSource == 1 ? -1 : 3));
			break;

		}
	}

	/**
	 * Grants at most one level per character per call, when stored experience reaches the next
	 * threshold, and unlocks skills at fixed levels. The result has 1 for the hero and 2 for the
	 * partner, so 3 means both; endBattle reads it that way.
	 */
	private byte checkLevelUps() {
		byte ups = 0;
		if (stats[30] >= levelExp[stats[0] + 1]) {
			levelUpCharacter((byte) 0);
			ups += 1;
			if (stats[0] >= 4)
				unlockedFlags[1] = 1;
			if (stats[0] >= 11)
				unlockedFlags[2] = 1;
		}
		if (stats[31] >= levelExp[stats[10] + 1]) {
			levelUpCharacter((byte) 1);
			ups += 2;
			if (stats[10] >= 8)
				unlockedFlags[8] = 1;
			if (stats[10] >= 15)
				unlockedFlags[9] = 1;
			if (stats[10] >= 16)
				unlockedFlags[13] = 1;
		}
		return ups;
	}

	/**
	 * Plays the four-step scanline transition, then loads the enemy into block 20 from two packed
	 * ints, one byte per field. The first int gives level, max HP, max MP and attack; the second
	 * gives defense, magic attack, magic defense and agility. Current HP and MP start at their
	 * maximum, and the turn starts with the hero on the command menu.
	 */
	private void startBattle(byte enemy, byte frame) {
		transitionStep = 1;
		while ((transitionStep <= 4)) {
			paintAndWait(100);
			transitionStep += 1;
		}
		transitionStep = 0;
		// 设置战斗参数
		isDual = (byte) (partySize - 1);
		enemyId = enemy;
		enemyFrame = frame;
		stats[20] = (short) ((enemyStats[enemy] >> 24) & 0xff);
		stats[22] = stats[21] = (short) ((enemyStats[enemy] >> 16) & 0xff);
		stats[24] = stats[23] = (short) ((enemyStats[enemy] >> 8) & 0xff);
		stats[25] = (short) (enemyStats[enemy] & 0xff);
		stats[26] = (short) ((enemyStats2[enemy] >> 24) & 0xff);
		stats[27] = (short) ((enemyStats2[enemy] >> 16) & 0xff);
		stats[28] = (short) ((enemyStats2[enemy] >> 8) & 0xff);
		stats[29] = (short) (enemyStats2[enemy] & 0xff);
		// Releases the map buffer before the battle images are used.
		TileMap.pixelBuffer = null;
		cachedStage = -1;
		screen = BATTLE;
		battlePhase = 0;
		battleMenuIndex = 0;
		effectFrame = 0;
		activeChar = battleSlot = 0;
	}

	// 战斗界面
	private void drawBattle(Graphics g) {
		// Draws the battle for each phase. battlePhase 0 to 3 show the command panel, plus a list
		// for 1 and 2; negative phases show an action with poses, skill name and a floating
		// number; phase 4 shows the result. isDual is recomputed here because a fallen partner
		// lowers partySize during the battle.
		isDual = (byte) (partySize - 1);
		int enemyX = 86;
		int enemyY = 57;
		if (specialFlag == 1) {
			enemyX += 62;
			enemyY += 3;
		}
		// During an action, each fighter's frame is offset by its pose in actionPoses: 0 idle, 1
		// strike, 2 cast.
		byte frame = enemyFrame;
		if (battlePhase < 0) {
			frame += actionPoses[2];
		}
		battleSprites.drawFrame(g, stages[currentStage].stageIndex, 0, 0, 20, false);
		// The enemy is drawn behind the party normally and in front of them while it is the one
		// acting.
		if (stats[22] > 0 && actionPoses[2] == 0) {
			battleSprites.drawFrameAt(g, frame, enemyX, enemyY);
		}
		if (effectFrame > 0) {
			uiSprites.drawFrameAt(g, effectFrame, 0x56, 0x39);
		}
		if (isDual == 1) {
			uiSprites.drawFrameAt(g, 12 + (battlePhase >= 0 ? 0 : actionPoses[1]),
					0x59, 0x21);
		}
		uiSprites.drawFrameAt(g, 9 + (battlePhase >= 0 ? 0 : actionPoses[0]), 0x1b,
				0x1e);
		if (stats[22] > 0 && actionPoses[2] > 0) {
			battleSprites.drawFrameAt(g, frame, enemyX, enemyY);
		}
		if (battlePhase == 4) {
			g.setColor(0x3C4E7F);
			g.fillRect(0, 112, screenWidth, 16);
			g.setColor(0xFBB113);
			g.drawLine(0, 112, 127, 112);
			g.drawLine(127, 127, 127, 112);
			g.drawLine(0, 112, 0, 127);
			g.drawLine(0, 127, 127, 127);
			// 胜利或者失败
			g.setColor(0x5075FF);
			g.drawString(
					(new String[] { "戰鬥勝利", "戰鬥失敗", "脫離戰鬥" })[battleOutcome],
					screenWidth >> 1, 114, 17);
			if (battleOutcome == 0) {
				drawPanel(g, 3, 64 - 16 * resultCount / 2 - 10, 125, 64 + 16
						* resultCount / 2 + 10, true);
				g.setColor(0x5075FF);
				for (byte line = 0; line < resultCount; line++) {
					g.drawString(resultLines[line], screenWidth >> 1, 64 - 16
							* resultCount / 2 - 10 + line * 16 + 13, 17);
				}
			}
			return;
		}
		if (battlePhase < 0) {
			if (attackTarget < 2) {
				drawCharacterScreen(g, attackTarget, -1);
			} else {
				drawCharacterScreen(g, activeChar, -1);
			}
			if (shownSkill > 0) {
				drawPanel(g,
						60 - skillNames[shownSkill].length() * 7,
						4,
						68 + skillNames[shownSkill].length() * 7,
						23, true);
				g.setColor(0x5075FF);
				g.drawString(skillNames[shownSkill], screenWidth >> 1, 8, 17);
			}
			// damageSlot is kind + 3 × target, where kind is 0 damage, 1 HP gain or 2 MP gain, and
			// target is 0 hero, 1 partner or 2 enemy. It picks the position and the color, and
			// zero damage shows the miss text.
			if (damageSlot >= 0) {
				int dmgX, dmgY;
				if (damageSlot < 3) {
					dmgX = 41;
					dmgY = 25;
				} else if (damageSlot < 6) {
					dmgX = 103;
					dmgY = 28;
				} else {
					dmgX = 100;
					dmgY = 52;
				}
				g.setColor(255, 255, 255);
				String s;
				if ((lastDamage == 0) && damageSlot % 3 == 0) {
					s = "失誤";
				} else {
					s = String.valueOf(lastDamage);
				}
				g.drawString(s, dmgX - 1, dmgY, 17);
				g.drawString(s, dmgX, dmgY - 1, 17);
				g.drawString(s, dmgX + 1, dmgY, 17);
				g.drawString(s, dmgX, dmgY + 1, 17);
				g.setColor(statusColors[damageSlot % 3]);
				g.drawString(s, dmgX, dmgY, 17);
			}
		} else {// 需要选择
			if (battleSlot == 0) {
				uiSprites.drawFrameAt(g, 24, 37, 12);
			} else if (battleSlot == 1) {
				uiSprites.drawFrameAt(g, 24, 99, 15);
			} else {
				uiSprites.drawFrameAt(g, 24, 86, 39);
			}
			drawCharacterScreen(g, activeChar, battleMenuIndex);
			if (battlePhase == 1 || battlePhase == 2) { // 法术,道具
				byte count = 0;
				byte listSize;
				String[] labels;
				byte[] values;
				// The list is rebuilt on every paint, from the unlocks or from the owned medicine
				// 20 to 29. Values show MP cost or count.
				if (battlePhase == 1) {
					if (activeChar == 0) {
						for (byte id = 1; id <= 6; id++) {
							if (unlockedFlags[id] == 1)
								count++;
						}
						selectableIds = new byte[count];
						listSize = 0;
						for (byte id = 1; id <= 6; id++) {
							if (unlockedFlags[id] == 1)
								selectableIds[listSize++] = id;
						}
					} else {
						for (byte id = 7; id <= 13; id++) {
							if (unlockedFlags[id] == 1)
								count++;
						}
						selectableIds = new byte[count];
						listSize = 0;
						for (byte id = 7; id <= 13; id++) {
							if (unlockedFlags[id] == 1)
								selectableIds[listSize++] = id;
						}
					}
					labels = new String[listSize];
					values = new byte[listSize];
					for (byte k = 0; k < listSize; k++) {
						labels[k] = skillNames[selectableIds[k]];
						values[k] = skillMp[selectableIds[k]];
					}
				} else {
					selectableIds = filterIndices(20, 29, false);
					listSize = (byte) selectableIds.length;
					labels = new String[listSize];
					values = new byte[listSize];
					for (byte k = 0; k < listSize; k++) {
						labels[k] = itemNames[selectableIds[k]];
						values[k] = itemCounts[selectableIds[k]];
					}
				}
				drawPanel(g, 15, 28, 110, 104, true);
				if (listSize == 0) {
					g.setColor(0x5075FF);
					g.drawString("無", screenWidth >> 1, 58, 17);
				} else {
					// 防止越界
					int first;
					// handleBattleKey only increments or decrements menuSel, so it is clamped
					// here. The paint that follows every key keeps it and selectedSkill valid
					// before the next confirm.
					if (menuSel < 0) {
						menuSel = 0;
					}
					if (menuSel >= listSize) {
						menuSel = (byte) (listSize - 1);
					}
					selectedSkill = selectableIds[menuSel];
					if (battlePhase == 2) {
						// Items are stored negated, so applyBattleAttack can tell them from skills
						// by the sign.
						selectedSkill = (byte) (-selectedSkill);
					}
					// 开始位置
					first = menuSel - 1;
					if (first > listSize - 4) {
						first = listSize - 4;
					}
					if (first < 0)
						first = 0;
					// 光标位置
					drawFrame(g, 20, (menuSel - first) * 16 + 34, 101,
							(menuSel - first) * 16 + 34 + 16);
					for (byte row = 0; row <= 3 && first + row < listSize; row++) {
						g.setColor(first + row == menuSel ? 0xffffff : 0x5075FF);
						// Skills costing more than the actor's MP are drawn in pink.
						if (battlePhase == 1
								&& skillMp[selectableIds[first + row]] > stats[4 + activeChar
										* 10]) {
							g.setColor(0xEBB9BF);
						}
						g.drawString(labels[first + row], 23, row * 16 + 36, 20);
						g.drawString(String.valueOf(values[first + row]), 94,
								row * 16 + 36, 24);
						if (battlePhase == 2 && first + row == menuSel) {
							g.drawLine(96, row * 16 + 36 + 4, 96, row * 16 + 36
									+ 8);
							g.drawLine(97, row * 16 + 36 + 5, 97, row * 16 + 36
									+ 7);
							g.drawLine(98, row * 16 + 36 + 6, 98, row * 16 + 36
									+ 6);
						}
					}
					if (listSize > 4) {
						drawBarGauge(
								g,
								103,
								34,
								3,
								64,
								menuSel,
								listSize
										- first
										- 4,
								4);
					}
				}
			}
		}
		if (magicInsufficient) {
			drawMessageBox(g, "魔法值不夠");
		}
	}

	// 战斗按键处理
	private void handleBattleKey(int keyCode) {
		// Routes a key by battlePhase: 0 the command grid, 1 skill list, 2 item list, 3 ally
		// target for heals and items, 4 the result screen. A pending message swallows the key
		// first, and after a defeat the key returns to the main menu.
		if (magicInsufficient) {
			magicInsufficient = false;
			return;
		}
		if (showingMessage) {
			showingMessage = false;
			openMainMenu();
			return;
		}
		switch (battlePhase) {
		case 0:
			switch (keyCode) {
			case -6:
			case -5:
				// Attack targets block 2, the enemy, with effect 0; flee ends the battle with
				// outcome 2.
				switch (battleMenuIndex) {
				case 0:
					battleAction(activeChar, (byte) 2, (byte) 0);
					break;

				case 1:
					battlePhase = 1;
					menuSel = 0;
					break;

				case 2:
					battlePhase = 2;
					menuSel = 0;
					break;

				case 3:
					endBattle(2);
					break;
				}
				break;
			// Arrow keys move within the two-by-two grid (0 attack, 1 magic, 2 items, 3 flee)
			// without wrapping.
			case -4:
				switch (battleMenuIndex) {
				case 0:
					battleMenuIndex = 1;
					break;
				case 2:
					battleMenuIndex = 3;
					break;
				}
				break;
			case -3:
				switch (battleMenuIndex) {
				case 1:
					battleMenuIndex = 0;
					break;
				case 3:
					battleMenuIndex = 2;
					break;
				}
				break;
			case -2:
				switch (battleMenuIndex) {
				case 0:
					battleMenuIndex = 2;
					break;
				case 1:
					battleMenuIndex = 3;
					break;
				}
				break;
			case -1:
				switch (battleMenuIndex) {
				case 2:
					battleMenuIndex = 0;
					break;
				case 3:
					battleMenuIndex = 1;
					break;
				}
				break;
			}
			break;

		case 1: // 处理法术
			switch (keyCode) {
			case -2:
			case -1:
				menuSel += (keyCode == -1 ? -1 : 1);
				break;
			case -5:
			case -6:
				// An empty list returns to the commands. Healing skills 10 to 13 need a target;
				// all other skills hit the enemy.
				if (selectableIds.length == 0) {
					battlePhase = 0;
				} else if (skillMp[selectedSkill] > stats[4 + activeChar * 10]) {
					magicInsufficient = true;
				} else {
					if (selectedSkill >= 10 && selectedSkill <= 13) {
						battlePhase = 3;
						battleSlot = 0;
					} else { // 攻击法术
						battleAction(activeChar, (byte) 2, selectedSkill);
					}
				}
				break;
			case -7:
				battlePhase = 0;
				break;
			}
			break;

		case 2: // 物品
			switch (keyCode) {
			case -2:
			case -1:
				menuSel += (keyCode == -1 ? -1 : 1);
				break;
			case -5:
			case -6:
				if (selectableIds.length > 0) {
					// With two members, an item first asks for its target; alone, it goes to
					// target 0, the hero.
					if (isDual == 1) {
						battlePhase = 3;
						battleSlot = 0;
					} else { // 使用道具
						battleAction(activeChar, (byte) 0, selectedSkill);
					}
				} else {
					battlePhase = 0;
				}
				break;
			// Right opens the item's details on the GAME screen; menuState 10 with infoSource 0
			// brings the player back here.
			case -4:
				if (selectableIds.length == 0)
					break;
				screen = GAME;
				menuState = 10;
				infoSource = 0;
				infoItem = (byte) (-selectedSkill);
				return;
			case -7:
				battlePhase = 0;
				break;
			}
			break;

		case 3: // 对主角施法
			switch (keyCode) {
			case -4:
			case -1:
				if (isDual == 1) {
					battleSlot = 1;
				}
				break;
			case -3:
			case -2:
				battleSlot = 0;
				break;
			case -5:
			case -6:
				battleAction(activeChar, battleSlot, selectedSkill);
				break;
			case -7:
				// Back returns to the list the choice came from, told apart by the sign of
				// selectedSkill.
				if (selectedSkill > 0) {
					battlePhase = 1;
				} else {
					battlePhase = 2;
				}
				battleSlot = activeChar;
				break;
			}
			break;

		case 4:
			switch (keyCode) {
			case -5:
			case -6:
				// Confirming the result brings a fallen partner back with at least 1 HP. It then
				// returns to the map and runs events, so conditions on the beaten enemy can match.
				if (partnerDown) {
					partnerDown = false;
					partySize = 2;
					if (stats[12] <= 0) {
						stats[12] = 1;
					}
				}
				screen = GAME;
				beatenEnemy = enemyId;
				triggerEvents();
				paintAndWait(200);
				return;
			default:
				break;
			}
			break;
		}
	}

	/**
	 * Runs one player action and, once the turn has passed the last party member, the enemy's
	 * reply. activeChar counts 0, 1 and then 2 for the enemy; alone, isDual is 0, so the enemy
	 * acts after every hero action. The enemy targets a random member and uses its skill half the
	 * time. A win is checked before the enemy acts, and defeat depends only on the hero's HP; a
	 * fallen partner just leaves the party.
	 */
	private void battleAction(byte actor, byte target, byte attackType) {
		battlePhase = -1;
		applyBattleAttack(actor, target, attackType);
		battleMenuIndex = 0;
		if (stats[22] <= 0) {
			endBattle(0);
		} else {
			activeChar++;
			if (activeChar > isDual) {
				activeChar = 2;
			} else {
				battleSlot = activeChar;
			}
			if (activeChar == 2) {
				// 敌人行动
				applyBattleAttack(2, randomInt(isDual + 1),
						randomInt(2) == 0 ? enemySkills[enemyId] : 0);
				if (stats[2] <= 0) {
					endBattle(1);
					return;
				}
				if (stats[12] <= 0) {
					partySize = 1;
					partnerDown = true;
				}
				activeChar = 0;
				battleSlot = 0;
			}
			battlePhase = 0;
		}
	}

	/** 技能效果 */
	private void applyBattleAttack(int actor, int target, int effect) {
		// Applies one effect and animates it with 500 ms paints. An effect below 0 uses item
		// -effect, 0 to 3 are physical attacks, 10 to 13 heals, and the rest magic. Skill MP is
		// paid first, which costs nothing for effect 0.
		attackTarget = (byte) target;
		shownSkill = (byte) effect;
		specialFlag = 0;
		damageSlot = -1;
		// 角色耗蓝
		if (effect >= 0)
			stats[4 + actor * 10] -= skillMp[effect];
		// Item use adds the item's HP and MP fields to the target, caps them at maximum, and shows
		// only the gains actually made.
		if (effect < 0) {// 道具使用
			actionPoses[actor] = 0;
			itemCounts[-effect]--;
			short hpBefore = stats[2 + target * 10];
			short mpBefore = stats[4 + target * 10];
			stats[2 + 10 * target] += itemStat((byte) (-effect), 1);
			stats[4 + 10 * target] += itemStat((byte) (-effect), 3);
			if (stats[2 + 10 * target] > stats[1 + 10 * target]) {
				stats[2 + 10 * target] = stats[1 + 10 * target];
			}
			if (stats[4 + 10 * target] > stats[3 + 10 * target]) {
				stats[4 + 10 * target] = stats[3 + 10 * target];
			}
			short hpGain = (short) (stats[2 + 10 * target] - hpBefore);
			short mpGain = (short) (stats[4 + 10 * target] - mpBefore);
			if (hpGain > 0) {
				lastDamage = hpGain;
				damageSlot = (byte) (1 + target * 3);
				paintAndWait(500);
			}
			if (mpGain > 0) {
				lastDamage = mpGain;
				damageSlot = (byte) (2 + target * 3);
				paintAndWait(500);
			}
		} else if (effect <= 3) {// 普通攻击
			if (target == 0)
				specialFlag = -1;
			if (target == 1)
				specialFlag = 1;
			actionPoses[actor] = 1;
			paintAndWait(500);
			int damage = 0;
			damageSlot = (byte) (0 + target * 3);// 伤害槽
			// Miss check: the attack misses when randomInt(actor agility × (actor level + 1) /
			// target level) is below target agility / (actor level + 1). Example: agility 25 at
			// level 1 against agility 10 at level 1 gives randomInt(50) < 5, a 10% miss.
			if (randomInt(effectiveStat(9 + actor * 10)
					* (stats[0 + actor * 10] + 1) / stats[0 + target * 10]) < effectiveStat(9 + target * 10)
					/ (stats[0 + actor * 10] + 1)) {
				damage = 0;
			} else {
				// When attack exceeds defense by less than 10, damage is attack² / (3 × defense);
				// otherwise it is (actor level + 2) × (attack − defense) / (target level + 2).
				// Both add randomInt(2 × level). Example: attack 95 against defense 20, both at
				// level 1, gives 3 × 75 / 3 = 75 plus 0 or 1.
				if (effectiveStat(5 + actor * 10) - effectiveStat(6 + target * 10) < 10) {
					damage = effectiveStat(5 + actor * 10) * effectiveStat(5 + actor * 10)
							/ (3 * effectiveStat(6 + target * 10))
							+ randomInt(2 * stats[0 + actor * 10]);
				} else {
					damage = (stats[0 + actor * 10] + 2)
							* (effectiveStat(5 + actor * 10) - effectiveStat(6 + target * 10))
							/ (stats[0 + target * 10] + 2)
							+ randomInt(2 * stats[0 + actor * 10]);
				}
				// Physical skills multiply damage by 4/3, 8/5 and 23/10. A normal attack doubles
				// with a chance of agility in 999.
				if (effect == 1) {
					damage = 4 * damage / 3;
				}
				if (effect == 2) {
					damage = 8 * damage / 5;
				}
				if (effect == 3) {
					damage = 23 * damage / 10;
				}
				if (effect == 0) {
					if (randomInt(999) < effectiveStat(9 + actor * 10))
						damage *= 2;
				}
				// Damage is at least 1, but defense above 250 forces 1, and enemy ids above 26
				// take a third.
				if (damage < 1)
					damage = 1;
				if (effectiveStat(6 + target * 10) > 250)
					damage = 1;
				if (enemyId > 26)
					damage /= 3;
			}
			lastDamage = (short) damage;
			paintAndWait(500);
			stats[2 + 10 * target] -= lastDamage;
			if (stats[2 + 10 * target] < 0) {
				stats[2 + 10 * target] = 0;
			}
		} else if (effect > 9 && effect <= 13) { // 回血回魔法
			actionPoses[actor] = 2;
			paintAndWait(500);
			short hpBefore = stats[2];
			short mpBefore = stats[12];
			// Skills 10 and 11 heal the target by 1/5 or all of max HP; 12 and 13 heal both
			// members by 7/20 or 12/20. The gains are measured on both members, so slot 1 shows
			// the hero's HP gain and slot 4 the partner's.
			if (effect <= 11) {
				stats[2 + 10 * target] += stats[1 + 10 * target]
						* (1 + (effect - 10) * 4) / 5;
			} else {
				stats[2] += stats[1] * (7 + (effect - 12) * 5) / 20;
				stats[12] += stats[11] * (7 + (effect - 12) * 5) / 20;
			}
			if (stats[2] > stats[1]) {
				stats[2] = stats[1];
			}
			if (stats[12] > stats[11]) {
				stats[12] = stats[11];
			}
			short healedHp = (short) (stats[2] - hpBefore);
			short healedMp = (short) (stats[12] - mpBefore);
			if (healedHp > 0) {
				lastDamage = healedHp;
				damageSlot = 1;
				paintAndWait(500);
			}
			if (healedMp > 0) {
				lastDamage = healedMp;
				damageSlot = 4;
				paintAndWait(500);
			}
		} else {
			if (effect > 13) {
				specialFlag = 0;
			}
			if (effect <= 13) {
				// Skills 4 to 9 show effect frame 12 over the enemy during the cast.
				switch (effect) {
				case 4:
					effectFrame = 12;
					break;

				case 5:
					effectFrame = 12;
					break;

				case 6:
				case 7:
					effectFrame = 12;
					break;

				case 8:
					effectFrame = 12;
					break;

				case 9:
					effectFrame = 12;
					break;
				}
			}
			actionPoses[actor] = 2;
			paintAndWait(500);
			effectFrame = 0;
			int damage = 0;
			// Magic damage compares magic attack × skill factor with magic defense. Under 10 apart
			// it is magic attack² × factor / (3 × magic defense); otherwise magic attack × (magic
			// attack × factor − magic defense) × 2 / (5 × magic defense). Both add randomInt(2 ×
			// level). Example: 60 × 2 − 20 = 100 gives 60 × 100 × 2 / 100 = 120 plus the roll.
			if (effectiveStat(7 + actor * 10)
					* attackFactor[effect]
					- effectiveStat(8 + target * 10) < 10) {
				damage = effectiveStat(7 + actor * 10) * attackFactor[effect]
						* effectiveStat(7 + actor * 10)
						/ (3 * effectiveStat(8 + target * 10))
						+ randomInt(2 * stats[0 + actor * 10]);
			} else {
				damage = effectiveStat(7 + actor * 10)
						* (effectiveStat(7 + actor * 10)
								* attackFactor[effect] - effectiveStat(8 + target * 10)) * 2
						/ (5 * effectiveStat(8 + target * 10))
						+ randomInt(2 * stats[0 + actor * 10]);
			}
			if (enemyId == 30) {
				damage /= 3;
			}
			lastDamage = (short) damage;
			damageSlot = (byte) (0 + target * 3);

			paintAndWait(500);
			stats[2 + 10 * target] -= lastDamage;
			if (stats[2 + 10 * target] < 0) {
				stats[2 + 10 * target] = 0;
			}
			// Effects above 22 also hit the other party member, 1 − target, with the same formula.
			if (effect > 22) {
				damageSlot = (byte) (0 + (1 - target) * 3);

				if (effectiveStat(7 + actor * 10)
						* attackFactor[effect]
						- effectiveStat(8 + (1 - target) * 10) < 10) {
					damage = effectiveStat(7 + actor * 10)
							* attackFactor[effect]
							* effectiveStat(7 + actor * 10)
							/ (3 * effectiveStat(8 + (1 - target) * 10))
							+ randomInt(2 * stats[0 + actor * 10]);
				} else {
					damage = effectiveStat(7 + actor * 10)
							* (effectiveStat(7 + actor * 10)
									* attackFactor[effect] - effectiveStat(8 + (1 - target) * 10)) * 2
							/ (5 * effectiveStat(8 + (1 - target) * 10))
							+ randomInt(2 * stats[0 + actor * 10]);
				}
				if (enemyId == 30) {
					damage /= 3;
				}
				lastDamage = (short) damage;
				paintAndWait(500);
				stats[2 + 10 * (1 - target)] -= lastDamage;
				if (stats[2 + 10 * (1 - target)] < 0) {
					stats[2 + 10 * (1 - target)] = 0;
				}
			}
		}
		// Resets pose, position shift and number, so the next paint shows the idle scene.
		actionPoses[actor] = 0;
		specialFlag = 0;
		damageSlot = -1;
		shownSkill = 0;
		paintAndWait(500);
	}

	/**
	 * Outcome 0 is a win, 1 a defeat, 2 a flee. Fleeing returns to the map at once with both HP at
	 * least 1. Defeat raises a message, and the next key turns it into a return to the main menu.
	 * A win builds the result lines.
	 */
	private void endBattle(int outcome) {// 战斗结算
		battleOutcome = (byte) outcome;
		battlePhase = 4;
		if (outcome == 2) {
			paintAndWait(500);
			screen = GAME;

			if (stats[2] <= 0) {
				stats[2] = 1;
			}
			if (stats[12] <= 0) {
				stats[12] = 1;
			}
			paintAndWait(200);
		} else if (outcome == 1) { // 主角死亡
			showingMessage = true;
			repaint();
		} else {
			byte levelGains;
			activeChar = battleSlot = 0;
			resultLines = new String[10];
			resultCount = 0;
			resultLines[0] = new StringBuffer().append("獲得")
					.append(expGain[enemyId]).append("點經驗值").toString();

			// Experience is capped at 28000; the partner gains it only when present.
			stats[30] += expGain[enemyId];
			if (stats[30] > 28000) {
				stats[30] = 28000;
			}
			if (isDual == 1) {
				stats[31] += expGain[enemyId];
			}
			if (stats[31] > 28000) {
				stats[31] = 28000;
			}
			levelGains = checkLevelUps();
			if (levelGains % 2 == 1) {
				resultCount++;
				resultLines[resultCount] = "雷特升級";
			}
			if (levelGains >= 2) {
				resultCount++;
				resultLines[resultCount] = "依麗娜升級";
			}
			// Gold is moneyGain / 320, capped at 9999. The same value modulo 32 picks a drop item,
			// where item 0 means none; enemies above id 18 always drop it, others with a chance of
			// 4 in 10.
			gold += moneyGain[enemyId] / 320;

			if (gold > 9999) {
				gold = 9999;
			}
			resultCount++;
			resultLines[resultCount] = new StringBuffer().append("獲得")
					.append(moneyGain[enemyId] / 320).append("金幣").toString();

			int k = moneyGain[enemyId] % itemCounts.length;
			if (k > 0) {
				if (enemyId > 18 || randomInt(10) < 4) {
					itemCounts[k]++;
					if (itemCounts[k] > 99) {
						itemCounts[k] = 99;
					}
					resultCount++;
					resultLines[resultCount] = new StringBuffer().append("獲得")
							.append(itemNames[k]).toString();
				}
			}
			// Turns the last index into the line count that drawBattle reads.
			resultCount++;
		}
	}

	/**
	 * Draws a vertical scroll bar. current is the first visible row, page the number of rows after
	 * the window, and pageSize the window, so the total is their sum. Example: 10 lines, first 3,
	 * window 5, height 85 give a bar of 85 × 5 / 10 = 42 pixels at offset (85 − 42) × 3 / 5 = 25.
	 * Callers draw it only when the list is longer than the window, which keeps current + page
	 * above zero.
	 */
	private static void drawBarGauge(Graphics g, int x, int y, int width,
			int height, int current, int page, int pageSize) {
		int barHeight = height * pageSize / (current + page + pageSize);
		g.setColor(0xA1DFF9);
		g.fillRect(x, y, width, height);
		int scrollPosition = (height - barHeight) * current / (current + page);
		g.setColor(0xFBB113);
		g.fillRect(x, y + scrollPosition, width, barHeight);
		g.setColor(0x5075FF);
		g.drawLine(x, y + scrollPosition, x + width - 1, y + scrollPosition);
		g.drawLine(x, y + scrollPosition + barHeight - 1, x + width - 1, y
				+ scrollPosition + barHeight - 1);
	}

	/**
	 * Draws the standard panel between two corners: an optional black backing, a filled face and
	 * four nested borders.
	 */
	public static void drawPanel(Graphics g, int x1, int y1, int x2, int y2,
			boolean clearBackground) {
		if (clearBackground) {
			g.setColor(0);
			g.fillRect(x1, y1, x2 - x1 + 1, y2 - y1);
		}
		g.setColor(0xCEDADC);
		g.fillRect(x1, y1, x2 - x1, y2 - y1);
		g.setColor(0x536366);
		g.drawRect(x1, y1, x2 - x1, y2 - y1);
		g.setColor(0xA0ACAE);
		g.drawRect(x1 + 1, y1 + 1, x2 - x1 - 2, y2 - y1 - 2);
		g.setColor(0x536366);
		g.drawRect(x1 + 2, y1 + 2, x2 - x1 - 4, y2 - y1 - 4);
		g.drawRect(x1 + 3, y1 + 3, x2 - x1 - 6, y2 - y1 - 6);
	}

	/**
	 * Draws the selection highlight, a filled rectangle with cut corners.
	 */
	private static void drawFrame(Graphics g, int x1, int y1, int x2,
			int y2) {
		g.setColor(0xA1DFF9);
		g.drawRect(x1 + 1, y1 + 1, x2 - x1 - 2, y2 - y1 - 2);
		g.setColor(0xB9AFA5);
		g.fillRect(x1 + 2, y1 + 2, x2 - x1 - 3, y2 - y1 - 3);
		g.setColor(0xFBB113);
		g.drawLine(x1 + 2, y1, x1, y1 + 2);
		g.drawLine(x2 - 2, y1, x2, y1 + 2);
		g.drawLine(x1 + 2, y2, x1, y2 - 2);
		g.drawLine(x2 - 2, y2, x2, y2 - 2);
		g.drawLine(x1 + 2, y1, x2 - 2, y1);
		g.drawLine(x1, y1 + 2, x1, y2 - 2);
		g.drawLine(x1 + 2, y2, x2 - 2, y2);
		g.drawLine(x2, y1 + 2, x2, y2 - 2);
	}

	/**
	 * Draws a vertical menu centered on x and y, with 16 pixels per row and 12 pixels per
	 * character of the longest label, and the highlight on the selected row. Example: three labels
	 * of up to five characters give a 60-pixel text width and a 48-pixel tall list.
	 */
	public static void drawMenu(Graphics g, String[] items, int selected,
			int x, int y, boolean drawBackground) {
		int itemHeight = 16;
		int width = 0;
		for (byte k = 0; k < items.length; k++) {
			if (items[k].length() > width) {
				width = items[k].length();
			}
		}
		width *= 12;
		if (drawBackground) {
			drawPanel(g, x - (width >> 1) - 11,
					y - (itemHeight * items.length >> 1) - 10, x
							+ (width >> 1) + 10, y + (itemHeight * items.length >> 1)
							+ 10, true);
		}
		drawFrame(g, x - (width >> 1) - 6, y - (itemHeight * items.length >> 1)
				- 10 + selected * itemHeight + 10,
				x + (width >> 1) + 5, y - (itemHeight * items.length >> 1) - 10
						+ selected * itemHeight + 27);
		for (byte k = 0; k < items.length; k++) {
			g.setColor(k == selected ? 0xffffff : 0x5075FF);
			g.drawString(items[k], x, y - (itemHeight * items.length >> 1) - 10
					+ k * itemHeight + 13, 17);
		}
	}

	/**
	 * Draws the skill list for the character in menuCursor, with MP, four rows and the arrow to
	 * the other page. Unaffordable skills are pink.
	 */
	private void drawMagicPage(Graphics g) {
		drawPanel(g, 0, 0, 127, 127, false);
		if ((menuCursor & 1) == 0) {
			uiSprites.drawFrameAt(g, 8, 18, 8);
			g.setColor(0xffffff);
			g.drawString(">>", 50, 20, 0);
		} else {
			if (partySize == 2) {
				uiSprites.drawFrameAt(g, 18, 18, 8);
			}
			g.setColor(0xffffff);
			g.drawString("<<", 5, 20, 0);
		}
		g.setColor(0x5075FF);
		g.drawString(new StringBuffer("魔：")
				.append(stats[menuCursor * 10 + 4]).append('/').append(
						stats[menuCursor * 10 + 3])
				.toString(), 59, 28, 20);
		g.setColor(0x5075FF);
		g.drawString(menuCursor == 0 ? "雷特" : "依麗娜", 59, 10, 20);
		int count = playerSkills.length;
		// Example: with 6 skills, listCursor 0 shows rows 0 to 3; with listCursor 5, first becomes
		// 4, capped at 2, showing rows 2 to 5.
		int first = listCursor - 1;
		if (first > count - 4) {
			first = count - 4;
		}
		if (first < 0)
			first = 0;
		drawFrame(g, 10, (listCursor - first) * 16 + 53, 113, (listCursor - first) * 16 + 54 + 16);
		for (byte row = 0; row <= 3 && first + row < count; row++) {
			if (skillMp[playerSkills[first + row]] > stats[4 + menuCursor * 10]) {
				g.setColor(0xEBB9BF);
			} else if (first + row == listCursor) {
				g.setColor(0xffffff);
			} else {
				g.setColor(0x5075FF);
			}
			g.drawString(skillNames[playerSkills[first + row]], 14, row * 16 + 56,
					20);
			g.drawString(Integer.toString(skillMp[playerSkills[first + row]]), 108,
					row * 16 + 56, 24);
		}
		if (count > 4) {
			drawBarGauge(g, 117, 54, 3, 64, listCursor, count - first - 4, 4);
		}
	}

	/**
	 * Draws the bottom status bar for one character, with HP, MP and the four battle commands. A
	 * selected index of -1 hides the command box, as during an action.
	 */
	private void drawCharacterScreen(Graphics g, int character, int selected) {
		drawPanel(g, 0, 93, screenWidth - 2, screenHeight - 2, true);
		String s = (character == 0 ? "雷特" : "依麗娜");
		g.setColor(0);
		g.drawString(s, screenWidth - 1, 91, 40);
		g.drawString(s, screenWidth - 3, 91, 40);
		g.drawString(s, screenWidth - 2, 90, 40);
		g.drawString(s, screenWidth - 2, 92, 40);
		g.setColor(0xA1DFF9);
		g.drawString(s, screenWidth - 2, 91, 40);
		g.setColor(0x5075FF);
		g.drawString("血:", 5, 97, 20);
		g.drawString("靈:", 5, 109, 20);
		g.setColor(0x5075FF);

		g.drawString(
				new StringBuffer().append(
						Integer.toString(stats[character * 10 + 2])).append(
						'/').append(
						Integer.toString(stats[character * 10 + 1])).toString(),
				23, 99, 20);
		g.drawString(
				new StringBuffer().append(
						Integer.toString(stats[character * 10 + 4])).append(
						'/').append(
						Integer.toString(stats[character * 10 + 3])).toString(),
				23, 111, 20);

		for (int i = 0; i <= 3; i++) {
			g
					.drawString(
							buttonLabels[i],
							(i & 1) == 0 ? buttonPositions[i][0] - 4
									: buttonPositions[i][0],
							buttonPositions[i][1], 20);
		}
		if (selected >= 0) {
			if (selected == 0 || selected == 2) {
				g.drawRect(buttonPositions[selected][0] - 8,
						buttonPositions[selected][1] - 1, 26, 13);
			} else {
				g.drawRect(buttonPositions[selected][0] - 1,
						buttonPositions[selected][1] - 1, 26, 13);
			}
		}
	}

	// 占位
	private void drawPlaceholder(Graphics g, int var) {
	}

	/**
	 * Previews the field heal of the selected skill with the same twentieths as the key handler.
	 * Skills 10 and 11 show both rows with the chosen target highlighted; 12 and 13 highlight
	 * both.
	 */
	private void drawSkillDetail(Graphics g) {
		drawPanel(g, 3, 30, 124, 97, true);
		g.setColor(0x5075FF);
		g.drawString("技能", 15, 40, 20);
		g.setColor(0xffffff);
		g.drawString(skillNames[selectedItem], 60, 40, 20);
		int heal = 0;
		if (selectedItem == 10)
			heal = 4;
		if (selectedItem == 11)
			heal = 16;
		if (selectedItem == 12)
			heal = 7;
		if (selectedItem == 13)
			heal = 12;
		short newHp = (short) (stats[2] + stats[1] * heal / 20);
		short newMp = (short) (stats[12] + stats[11] * heal / 20);
		if (newHp > stats[1]) {
			newHp = stats[1];
		}
		if (newMp > stats[11]) {
			newMp = stats[11];
		}
		if (selectedItem <= 11) {
			drawFrame(g, 8, 55 + healTarget * 16, 111 + 8, 55 + healTarget * 16
					+ 17);
			g.setColor(healTarget == 0 ? 0xffffff : 0x5075FF);
			g.drawString(
					"雷特 命: " + stats[2] + "->" + newHp,
					12, 58, 20);
			g.setColor(healTarget == 1 ? 0xffffff : 0x5075FF);
			g.drawString(
					"依麗娜 命: " + stats[12] + "->" + newMp,
					12, 74, 20);
		} else {
			drawFrame(g, 8, 55, 111 + 8, 88);
			g.setColor(0xffffff);
			g.drawString("雷特 命:" + stats[2] + "->" + newHp, 12, 58, 20);
			g.drawString("依麗娜 命:" + stats[12] + "->" + newMp, 12, 74, 20);
		}
	}

	private void drawErrorScreen(Graphics g) {
		drawPanel(g, 0, 0, screenWidth - 2, screenHeight - 2, true);
		g.setColor(0x5075FF);
		g.drawString("出錯了", screenWidth >> 1, 9, 17);
		for (int i = 0; i < errorLines.length; i++) {
			g.drawString(errorLines[i], 9, 26 + i * 13, 20);
		}
		g.setColor(0xffffff);
		g.drawString("返回", screenWidth - 5, screenHeight - 5, 40);
	}

	/**
	 * Darkens 16 bands of 8 rows each by drawing 2 × transitionStep lines at the top of every
	 * band, so step 4 fills all of the top 128 rows.
	 */
	private void drawScanlines(Graphics g) {
		g.setColor(0);
		for (byte row = 0; row < 16; row++) {

			for (byte col = 0; col <= (transitionStep << 1) - 1; col++) {
				int y = (row << 3) + col;
				g.drawLine(0, y, screenWidth, y);
			}
		}
	}

	/**
	 * Shows the chapter number and the animated icon and grows the bar by 5 each paint. It
	 * switches to GAME itself once loadStage has finished and the bar is full.
	 */
	private void drawLoading(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xffffff);
		int i = screenWidth >> 1;
		g.drawString(new StringBuffer("第").append(chapter + 1).append("章")
				.toString(), i, 5, 17);
		g.drawString("讀取中", i, 25, 17);
		uiSprites.drawFrame(g, blink ? 6 : 7, screenWidth
				- 20 >> 1, 45, 20, false);
		drawPanel(g, 14, 90, 110, 100, false);
		g.setColor(0xB9AFA5);
		g.fillRect(17, 94, loadingBar, 3);
		if (stageLoaded == 1 && loadingBar == 90) {
			screen = GAME;
		}
		if (loadingBar < 90)
			loadingBar += 5;
	}

	// 带显示的文字的窗口
	public static void drawMessageBox(Graphics g, String message) {
		// Width is 6 pixels per character on each side of x = 64, so a 6-character message gets a
		// panel from 22 to 105.
		drawPanel(g, 64 - 6 * message.length() - 6,
				51, 64
						+ 6 * message.length() + 5,
				75, false);
		g.setColor(0x5075FF);
		g.drawString(message, 64, 58, 17);
	}

	/**
	 * An even menuCursor shows the hero and an odd one the partner. Values 0 and 1 show
	 * statistics, with equipment included through effectiveStat; 2 and 3 show the equipped item
	 * names.
	 */
	private void drawStatusPage(Graphics g) {
		drawPanel(g, 0, 0, 127, 127, false);
		if ((menuCursor & 1) == 0) {
			uiSprites.drawFrameAt(g, 8, 18, 8);
			g.setColor(0x000000);
			g.drawString(">>", 50, 20, 0);
		} else {
			if (partySize == 2) {
				uiSprites.drawFrameAt(g, 18, 18, 8);
			}
			g.setColor(0x000000);
			g.drawString("<<", 5, 20, 0);
		}
		g.setColor(0x5075FF);

		g.drawString(menuCursor % 2 == 0 ? "雷特" : "依麗娜", 0x56, 9, 17);
		g.setColor(0x5075FF);
		g.drawString(new StringBuffer("等級: ")
				.append(stats[(menuCursor % 2) * 10]).toString(), 0x56, 26, 17);
		g.setColor(0x5075FF);
		if (menuCursor < 2) {
			int x = 7;
			int x2 = 72;
			int y = 44;
			g
					.drawString(new StringBuffer("經驗值: ")
							.append(stats[30 + menuCursor]).append('/').append(
									levelExp[stats[10 * menuCursor] + 1])
							.toString(), x,
							y, 20);
			g.drawString(new StringBuffer("命: ")
					.append(stats[menuCursor * 10 + 2]).append('/').append(
							stats[menuCursor * 10 + 1])
					.toString(), x, y + 16, 20);
			g.drawString(new StringBuffer("魔: ")
					.append(stats[menuCursor * 10 + 4]).append('/').append(
							stats[menuCursor * 10 + 3])
					.toString(), x, y + 32, 20);
			g.drawString(new StringBuffer("攻擊: ").append(
					effectiveStat(menuCursor * 10 + 5)).toString(), x2,
					y + 16, 20);
			g.drawString(new StringBuffer("防禦: ").append(
					effectiveStat(menuCursor * 10 + 6)).toString(), x2,
					y + 32, 20);
			g.drawString(new StringBuffer("魔攻: ").append(
					effectiveStat(menuCursor * 10 + 7)).toString(), x2,
					y + 48, 20);
			g.drawString(new StringBuffer("魔防: ").append(
					effectiveStat(menuCursor * 10 + 8)).toString(), x2,
					y + 64, 20);
			g.drawString(new StringBuffer("敏捷: ").append(
					effectiveStat(menuCursor * 10 + 9)).toString(), x, y + 48,
					20);// 敏捷
		} else {
			int x = 15;
			int y = 50;
			g.drawString("武器：", x - 8, y, 20);// 武器
			g.drawString("裝備：", x - 8, y + 20, 20);// 装备
			g.drawString("飾品：", x - 8, y + 40, 20);// 饰品
			g.setColor(0x5075FF);
			g.drawString(itemNames[equipped[0 + (menuCursor - 2) * 3]], x + 40,
					y, 20);
			g.drawString(itemNames[equipped[1 + (menuCursor - 2) * 3]], x + 40,
					y + 20, 20);
			g.drawString(itemNames[equipped[2 + (menuCursor - 2) * 3]], x + 40,
					y + 40, 20);
		}
	}

	/**
	 * A type of -1 derives the tab from the id: below 9 weapon, below 15 body, below 20 accessory,
	 * otherwise medicine. withCount adds the use or equip box, with one row per member.
	 */
	private void drawItemInfo(Graphics g, boolean withCount, byte itemId,
			int type) {
		if (type == -1) {
			if (itemId < 9) {
				type = 0;
			} else if (itemId < 15) {
				type = 1;
			} else if (itemId < 20) {
				type = 2;
			} else {
				type = 3;
			}
		}
		drawPanel(g, 0, 0, screenWidth - 1, screenHeight - 1, false);
		if (withCount) {
			if (partySize == 1) {
				g.setColor(0xFBB113);
				g.drawRect(0x44, 8, 54, 36);
				g.drawRect(0x44, 8, 54, 15);
				g.drawString(type == 3 ? "使 用" : "裝 備", 96, 10, 17);
				drawFrame(g, 70, 25 + subIndex * 16, 120, 42);
				g.setColor(0xffffff);
				g.drawString("雷特", 96, 28, 17);
			} else {
				g.setColor(0xFBB113);
				g.drawRect(0x44, 8, 54, 52);
				g.drawRect(0x44, 8, 54, 15);
				g.drawString(type == 3 ? "使 用" : "裝 備", 96, 10, 17);
				drawFrame(g, 70, 25 + subIndex * 16, 120, 42 + subIndex
						* 16);
				g.setColor(subIndex == 0 ? 0xffffff : 0x5075FF);
				g.drawString("雷特", 96, 28, 17);
				g.setColor(subIndex == 1 ? 0xffffff : 0x5075FF);
				g.drawString("依麗娜", 96, 44, 17);
			}
		}
		g.setColor(0x5075FF);
		g.drawString(itemNames[itemId], 6, 10, 20);
		g.setColor(0x5075FF);
		g.drawString(new StringBuffer()
				.append(withCount ? "數量:" : "擁有數量:")
				.append(String.valueOf(itemCounts[itemId]))
				.toString(), 11, 26, 20);
		g.drawString(
				new StringBuffer().append(withCount ? "價格:" : "購買價格:")
						.append(String.valueOf(itemPrices[itemId])).toString(),
				11, 42, 20);
		int k = (itemDescriptions[itemId].length() - 1) / 10;
		for (int i = 0; i < k; i++) {
			g.drawString(itemDescriptions[itemId].substring(i * 10, i * 10 + 10), 5,
					i * 13 + 66, 20);
		}
		g.drawString(itemDescriptions[itemId].substring(k * 10), 5,
				k * 13 + 66, 20);
	}

	/**
	 * Shows five wrapped lines starting at listCursor, moved up rather than leave a short last
	 * page, with a scroll bar for longer texts.
	 */
	private void drawTextPage(Graphics g) {
		Menu.draw(g);
		int firstVisible = listCursor;
		if (firstVisible + 5 > pageLines.length) {
			firstVisible = pageLines.length - 5;
		}
		if (firstVisible < 0)
			firstVisible = 0;
		for (int i = 0; i <= 4 && firstVisible + i < pageLines.length; i++) {
			g.setColor(0x5075FF);
			g.drawString(pageLines[firstVisible + i], 9, 32 + i * 18, 20);
		}
		if (pageLines.length > 5) {
			drawBarGauge(g, 120, 32, 3, 85, firstVisible, pageLines.length
					- firstVisible - 5, 5);
		}
	}

	/**
	 * A selected value of -1 draws the item menu tabs over the availableItems already built.
	 * Values 0 to 4 draw a shop and rebuild availableItems on every paint: all stock for tabs 0 to
	 * 3 and owned items for tab 4. Shop rows show the owned count in brackets and the price (half
	 * for selling), in pink when unaffordable.
	 */
	private void drawShopList(Graphics g, int selected) {
		if (selected < 0) {// 物品菜单
			Menu.draw(g);
		} else {// 商店各种物品
			availableItems = filterIndices(categoryFirst[selected],
				categoryLast[selected] - 1, selected < 4);
			drawPanel(g, 0, 0, screenWidth - 1, screenHeight - 1, false);
			g.setColor(0xFBB113);
			g.drawLine(1, 21, 126, 21);
			g.setColor(0x5075FF);
			g.drawString(shopTitles[selected], 14, 6, 20);
			String s = Integer.toString(gold);
			uiSprites.drawFrame(g, 13, screenWidth
					- s.length() * 6 - 20, 6, 20, false);
			g.drawString(s, screenWidth - s.length() * 6 - 5, 6, 20);
		}
		// One row above the cursor stays visible: with 8 entries and listCursor 6, first is 5,
		// capped to 3, so rows 3 to 7 show.
		int firstVisible = listCursor - 1;
		if (availableItems.length == 0) {
			g.setColor(0x5075FF);
			g.drawString("無", 64, 50, 17);
		} else {
			if (firstVisible + 5 > availableItems.length) {
				firstVisible = availableItems.length - 5;
			}
			if (firstVisible < 0)
				firstVisible = 0;
			for (byte i = 0; i < 5 && firstVisible + i < availableItems.length; i++) {
				if (firstVisible + i == listCursor) {
					drawFrame(g, 7, 29 + i * 18, 114,
							29 + i * 18 + 17);
				}
				g.setColor(firstVisible + i == listCursor ? 0xffffff
						: 0x5075FF);
				if (firstVisible + i == listCursor && selected >= 0) {
					g.drawLine(108, 32 + i * 18 + 4, 108, 32 + i * 18
							+ 8);
					g.drawLine(109, 32 + i * 18 + 5, 109, 32 + i * 18
							+ 7);
					g
							.drawLine(110, 32 + i * 18 + 6, 110, 32
									+ i * 18 + 6);
				}
				if (selected >= 0 && selected < 4
						&& itemPrices[availableItems[firstVisible + i]] > gold) {
					g.setColor(0xEBB9BF);
				}
				if (selected < 0) {
					g.drawString(
							itemNames[availableItems[firstVisible + i]],
							14, 32 + i * 18,
							20);
					g
							.drawString(Integer
									.toString(itemCounts[availableItems[firstVisible
											+ i]]), 90, 32 + i * 18, 20);
				} else {
					g.drawString(
							new StringBuffer()
									.append(itemNames[availableItems[firstVisible+ i]])
									.append(" (")
									.append(
											itemCounts[availableItems[firstVisible
													+ i]]).append(")")
									.toString(), 14, 32 + i * 18, 20);
					g
							.drawString(
									Integer
											.toString(selected == 4 ? itemPrices[availableItems[firstVisible
													+ i]] >> 1
													: itemPrices[availableItems[firstVisible
															+ i]]), 105,
									32 + i * 18, 24);
				}
			}
		}
		if (availableItems.length > 5) {
			// 滚动条
			drawBarGauge(g, 120, 32, 3, 85, firstVisible,
					availableItems.length - firstVisible - 5, 5);
		}
	}

	// 触发事件
	private void triggerEvents() {
		// Tries the current map's events in order, skipping spent ones with a negative kind, and
		// runs each whose conditions hold. A run that stops for input returns false and ends the
		// scan, so later events wait; a completed run lets the scan go on. Target and beaten enemy
		// are cleared once an event starts, so each matches only once.
		if (eventIndex >= 0) {
			return;
		}
		byte stage = currentStage;
		byte count = stages[stage].eventCount;
		for (byte event = 0; event < count; event++) {
			if (stages[stage].eventKinds[event] >= 0
					&& checkConditions(stage, event)) {
				eventIndex = event;
				stepIndex = 0;
				targetX = -1;
				targetY = -1;
				beatenEnemy = -1;
				if (!runEvent(stage, false)) {
					return;
				}
			}
		}
	}

	/**
	 * An event matches only when all its conditions hold and the player is not mid-step. Kind 1
	 * needs firstEntry; kind 2 a position inside a rectangle, with args and values the lower x and
	 * y and flags and extra the upper ones; kind 3 the investigated tile; kind 4 an event flag
	 * equal to value > 0; kind 5 the last beaten enemy. Unknown kinds pass.
	 */
	private boolean checkConditions(int stage, byte event) {
		byte k, condition;

		if (!(lastX == playerX && lastY == playerY)) {
			return false;
		}
		for (k = 0; k < stages[stage].eventConditions[event].length; k++) {
			condition = stages[stage].eventConditions[event][k];
			switch (stages[stage].conditionKinds[condition]) {

			case 1:
				if (!firstEntry) {
					return false;
				}
				break;
			case 2:
				if (!(playerX <= stages[stage].conditionFlags[condition]
						&& playerX >= stages[stage].conditionArgs[condition]
						&& playerY <= stages[stage].conditionExtra[condition] && playerY >= stages[stage].conditionValues[condition])) {
					return false;
				}
				break;
			case 3:
				if (!(targetX == stages[stage].conditionArgs[condition])) {
					return false;
				}
				if (!(targetY == stages[stage].conditionValues[condition])) {
					return false;
				}
				break;
			case 4:// 检验事件是否完成
				if (!inRange(stages[stage].conditionArgs[condition], eventFlags.length)
						|| !(eventFlags[stages[stage].conditionArgs[condition]] == stages[stage].conditionValues[condition] > 0)) {
					return false;
				}
				break;
			case 5:// 击败的敌人
				if (!(beatenEnemy == stages[stage].conditionArgs[condition])) {
					return false;
				}
				break;
			}
		}
		return true;
	}

	/**
	 * Executes the running event from stepIndex, first skipping the current step when advance is
	 * set. Animated steps block the main loop through paintAndWait. It returns false when a step
	 * waits for input, opens a shop or ends the chapter, leaving eventIndex set. When the list
	 * ends, it marks kind 0 events spent and returns true.
	 */
	private boolean runEvent(int stage, boolean advance) { // 返回真则说明要流程继续走下去
		if (advance) {
			stepIndex++;
		}
		while (stepIndex < stages[stage].eventActions[eventIndex].length) { // 流程长度
			byte action = stages[stage].eventActions[eventIndex][stepIndex]; // 流程位置
			subIndex = 0; // 显示文字页数初始化
			switch (stages[stage].actionKinds[action]) {
			case 1:// 章节结束
				// Chapter 0 ends on the main menu. Later chapters autosave to slot chapter + 101,
				// fade out and in, and load the next chapter, showing ERROR if that fails.
				if (chapter == 0) {
					TileMap.pixelBuffer = null;
					openMainMenu();
					return false;
				} else {
					moveCount = -5;
					autoSaving = 1;
					paintAndWait(300);
					// A slot of 100 or more saves no map records, and loadGame maps it back with %
					// 100 to the next chapter: ending chapter 1 saves 102, which loads chapter 2.
					saveGame((byte) (chapter + 101));
					autoSaving = 0;
					transitionStep = 1;
					while ((transitionStep <= 4)) {
						paintAndWait(100);
						transitionStep += 1;
					}
					transitionStep = 0;
					TileMap.pixelBuffer = null;
					screen = LOADING;
					TileMap.sprites = null;
					transitionStep = 4;

					while ((transitionStep >= 0)) {
						paintAndWait(100);
						transitionStep -= 1;
					}
					try {
						loadStage((byte) (chapter + 1));
					} catch (IOException ie) {
						screen = ERROR;
					}
					repaint();
					return false;
				}
			case 2:// 触发事件完成-启动/关闭
				if (inRange(stages[stage].actionArgs[action], eventFlags.length)) {
					eventFlags[stages[stage].actionArgs[action]] = (stages[stage].actionValues[action] != 0);
				}
				break;
			case 3:// 地图转向
				// Map change: args hold the target map, x, y and facing. A negative x leaves the
				// view at fixed points on maps 1 and 2. Events of the new map run at once only
				// when the map changed, and the step returns true with the event ended but not
				// marked spent.
				if (!inRange(stages[stage].actionArgs[action], stageCount)) {
					break;
				}
				moveCount = -5;
				byte previousStage = currentStage;
				currentStage = stages[previousStage].actionArgs[action]; // 目标地图
				playerX = stages[previousStage].actionValues[action]; // 地图坐标x
				playerY = stages[previousStage].actionFlags[action]; // 地图坐标y
				lastX = playerX;
				lastY = playerY;
				facing = stages[previousStage].actionExtra[action]; // 方向面对
				firstEntry = true;
				preloadStageSprites(currentStage);
				if (playerX >= 0) {
					stages[currentStage].viewX = playerX;
					stages[currentStage].viewY = playerY;
				} else if (currentStage == 1) {
					stages[1].viewX = 3;
					stages[1].viewY = 4;
				} else if (currentStage == 2) {
					stages[2].viewX = stages[2].viewY = 5;

				}
				eventIndex = -1;
				if (previousStage != currentStage) {
					triggerEvents();
				}
				paintAndWait(200);
				return true;
			case 4:// 角色移动
				byte toX = stages[stage].actionArgs[action];
				byte toY = stages[stage].actionValues[action];
				paintAndWait(200);
				// Walks one tile per 400 ms, along x first and then y. The step sign comes from
				// (to − from) / |to − from|, so going from 2 to 5 the player moves +1 three times.
				while (playerX != toX) {
					facing = (byte) (playerX > toX ? 1 : 5);
					playerX += (toX - playerX) / Math.abs(toX - playerX);
					stages[stage].viewX = playerX;
					stages[stage].viewY = playerY;
					paintAndWait(200);
					facing = (byte) (facing == 1 ? 0 : 4);
					lastX = playerX;
					paintAndWait(200);
				}
				while (playerY != toY) {
					facing = (byte) (playerY > toY ? 3 : 7);
					playerY += (toY - playerY) / Math.abs(toY - playerY);
					stages[stage].viewX = playerX;
					stages[stage].viewY = playerY;
					paintAndWait(200);
					facing = (byte) (facing == 3 ? 2 : 6);
					lastY = playerY;
					paintAndWait(200);
				}
				break;
			case 5:// 地图移动
				byte cameraX = stages[stage].actionArgs[action];
				byte cameraY = stages[stage].actionValues[action];
				// An x of -1 means the target is entity y's position, or the player when y is -1
				// or out of range. The view then pans one tile per 200 ms.
				if (cameraX == -1) { // 未指定坐标
					if (cameraY != -1 && inRange(cameraY, stages[stage].entityX.length)
							&& inRange(cameraY, stages[stage].entityY.length)) { // 跟随实体
						cameraX = stages[stage].entityX[cameraY]; // 实体X
						cameraY = stages[stage].entityY[cameraY]; // 实体Y
					} else {
						cameraX = playerX;
						cameraY = playerY;
					}
				}
				while (stages[stage].viewX > cameraX) { // 向左
					stages[stage].viewX--;
					paintAndWait(200);
				}
				while (stages[stage].viewX < cameraX) { // 向右
					stages[stage].viewX++;
					paintAndWait(200);
				}
				while (stages[stage].viewY > cameraY) { // 向上
					stages[stage].viewY--;
					paintAndWait(200);
				}
				while (stages[stage].viewY < cameraY) { // 向下
					stages[stage].viewY++;
					paintAndWait(200);
				}
				break;
			// Text, marker and key-wait steps stop here; handleGameKey resumes them with advance
			// set.
			case 6:// 对话文字
				subIndex = 0;
				paintAndWait(200);
				return false;
			case 7: // 等待按键
				subIndex = 0;
				paintAndWait(200);
				return false;
			case 8:// 等待按键
				subIndex = 0;
				paintAndWait(200);
				return false;
			case 9:// 修改地图图块
				if (inRange(stages[stage].actionArgs[action], stages[stage].tiles.length)
						&& inRange(stages[stage].actionValues[action],
								stages[stage].tiles[stages[stage].actionArgs[action]].length)) {
					stages[stage].tiles[stages[stage].actionArgs[action]][stages[stage].actionValues[action]] = stages[stage].actionFlags[action];
				}
				paintAndWait(200);
				break;
			case 10:// 实体状态转换
				if (inRange(stages[stage].actionArgs[action], stages[stage].entityState.length)) {
					stages[stage].entityState[stages[stage].actionArgs[action]] = stages[stage].actionValues[action];
				}
				cachedStage = -1;
				paintAndWait(200);
				break;
			case 11: // 实体更换精灵
				if (inRange(stages[stage].actionArgs[action], stages[stage].entitySprite.length)) {
					stages[stage].entitySprite[stages[stage].actionArgs[action]] = stages[stage].actionValues[action];
				}
				cachedStage = -1;
				// A run of consecutive sprite changes repaints once, after the last of them.
				if (stages[stage].eventActions[eventIndex].length == stepIndex + 1) {
					paintAndWait(200);
				} else if (stages[stage].actionKinds[stages[stage].eventActions[eventIndex][stepIndex + 1]] != 11) {
					paintAndWait(200);
				}
				break;
			case 12:// 增加东西
				// Args of 40 or more give gold in tens, so 45 adds 50 gold. Smaller args add one
				// item while the count is below 99.
				if (stages[stage].actionArgs[action] >= 40) {
					gold += (stages[stage].actionArgs[action] - 40) * 10;
				} else {
					if (inRange(stages[stage].actionArgs[action], itemCounts.length)
							&& (itemCounts[stages[stage].actionArgs[action]]) < 99)
						itemCounts[stages[stage].actionArgs[action]]++;
				}
				break;
			case 13: // 战斗
				if (!inRange(stages[stage].actionArgs[action], enemyStats.length)) {
					break;
				}
				startBattle(stages[stage].actionArgs[action], // 敌人
						stages[stage].actionValues[action] // 敌人图像
				);
				break;
			case 14:// 触发商店
				menuState = 9;
				menuCursor = stages[stage].actionArgs[action];
				listCursor = 0;
				return false;
			case 15:// 结束流程
				return false;

			case 17:// 增加属性
				// Arg 99 levels the partner up to the hero's level and sets the partner's
				// experience to that level's threshold. Other args add the value to that stats
				// slot.
				if (stages[stage].actionArgs[action] == 99) {
					while (stats[10] < stats[0]) {
						levelUpCharacter((byte) 1);
					}
					stats[31] = levelExp[stats[10]];
				} else if (inRange(stages[stage].actionArgs[action], stats.length)) {
					stats[stages[stage].actionArgs[action]] += stages[stage].actionValues[action];
				}
				break;
			case 18:// 方向面对
				facing = stages[stage].actionArgs[action];
				break;
			case 19:// 任务名称
				if (!inRange(stages[stage].actionArgs[action], stages[stage].textStart.length)
						|| !inRange(stages[stage].actionArgs[action], stages[stage].textEnd.length)) {
					break;
				}
				questName = stages[stage].text.substring(
						stages[stage].textStart[stages[stage].actionArgs[action]],
						stages[stage].textEnd[stages[stage].actionArgs[action]] + 1);
				break;

			case 20:// 技能获得
				if (inRange(stages[stage].actionArgs[action], unlockedFlags.length)) {
					unlockedFlags[stages[stage].actionArgs[action]] = 1;
				}
				break;
			case 21:// 队伍人数
				partySize = stages[stage].actionArgs[action];
				break;
			}
			stepIndex++;
		}

		if (stages[stage].eventKinds[eventIndex] == 0) {
			stages[stage].eventKinds[eventIndex] = -1;
		}
		eventIndex = -1;
		return true;
	}

	private static boolean inRange(int index, int length) {
		return index >= 0 && index < length;
	}

	/**
	 * Replaces the single save with two or three records. Record 1 has 168 bytes: slot, map,
	 * position, party size, quest name length, gold and each stat as hundreds and remainder,
	 * experience, item counts 1 to 31 at 52 to 82, equipment at 83, unlocks at 89, event flags at
	 * 103 and facing at 167. Record 2 holds the quest name in UTF form. Slots under 100 add record
	 * 3 with all tiles, entity states, sprites and event kinds. Any storage or stream error
	 * returns false.
	 */
	private boolean saveGame(byte slot) {
		byte[] recordData;
		try {
			RecordStore.deleteRecordStore("godRMS");
		} catch (RecordStoreException e) {
		}
		RecordStore save = null;
		try {// 存档空间1
			save = RecordStore.openRecordStore("godRMS", true);
			recordData = new byte[168];
			recordData[0] = slot;
			recordData[1] = currentStage;
			recordData[2] = playerX;
			recordData[3] = playerY;
			recordData[4] = partySize;
			recordData[5] = (byte) questName.getBytes().length;
			// Example: 1234 gold is stored as 12 and 34.
			recordData[6] = (byte) (gold / 100);
			recordData[7] = (byte) (gold % 100);
			for (int i = 0; i < 20; i++) {
				recordData[8 + i * 2] = (byte) (stats[i] / 100);
				recordData[8 + i * 2 + 1] = (byte) (stats[i] % 100);
			}
			recordData[48] = (byte) (stats[30] / 100);
			recordData[49] = (byte) (stats[30] % 100);
			recordData[50] = (byte) (stats[31] / 100);
			recordData[51] = (byte) (stats[31] % 100);
			for (int i = 1; i < itemCounts.length; i++) {
				recordData[51 + i] = itemCounts[i];
			}
			for (int i = 0; i < equipped.length; i++) {
				recordData[83 + i] = equipped[i];
			}
			for (int i = 0; i < unlockedFlags.length; i++) {
				recordData[89 + i] = unlockedFlags[i];
			}
			for (int i = 0; i < eventFlags.length; i++) {
				recordData[103 + i] = (byte) (eventFlags[i] ? 1 : 0);
			}
			recordData[167] = facing;
			save.addRecord(recordData, 0, recordData.length);

			// 存档空间2
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(bos);
			stream.writeUTF(questName);
			recordData = bos.toByteArray();
			save.addRecord(recordData, 0, recordData.length);

			if (slot < 100) {
				// 存档空间3
				bos.reset();
				for (int i = 0; i < stageCount; i++) {
					for (byte y = 0; y < stages[i].height; y++) {
						for (byte x = 0; x < stages[i].width; x++) {
							stream.writeByte(stages[i].tiles[y][x]);
						}
					}
					stream.write(stages[i].entityState);
					stream.write(stages[i].entitySprite);
					stream.write(stages[i].eventKinds);
				}
				recordData = bos.toByteArray();
				save.addRecord(recordData, 0, recordData.length);
			}
			return true;
		} catch (RecordStoreException rse) {
		} catch (IOException ie) {
		} finally {
			try {
				if (save != null) {
					save.closeRecordStore();
				}
			} catch (RecordStoreException rse) {
			}
		}
		return false;
	}

	// 读取进度
	private void loadGame() {
		// Reads the save if one exists and reloads the chapter from slot % 100. A manual save then
		// restores map, position, all flags and the map record. An autosave restores only flags 0
		// to 8 and starts at the chapter's own start. Stats are rebuilt from hundreds and
		// remainder, with the experience high byte read unsigned. Any failure shows the ERROR
		// screen.
		if (hasRecordStore("godRMS")) {
			// 如果有存档
			byte[] recordData;
			byte[] extraData;
			ByteArrayInputStream bis;
			DataInputStream stream;
			RecordStore save = null;
			try {
				save = RecordStore.openRecordStore("godRMS", false);
				recordData = save.getRecord(1);
				loadStage((byte) (recordData[0] % 100));
				if (recordData[0] < 100) {
					currentStage = recordData[1];
					playerX = recordData[2];
					playerY = recordData[3];
					for (int i = 0; i < eventFlags.length; i++) {
						eventFlags[i] = (recordData[103 + i] == 1);
					}
				} else {
					for (int i = 0; i < 9; i++) {
						eventFlags[i] = (recordData[103 + i] == 1);
					}
				}
				partySize = recordData[4];
				gold = (short) (recordData[6] * 100 + recordData[7]);

				for (int i = 0; i < 20; i++) {
					stats[i] = (short) (recordData[8 + i * 2] * 100 + recordData[8 + i * 2 + 1]);
				}
				stats[30] = (short) ((recordData[48] & 0xff) * 100 + recordData[49]);
				stats[31] = (short) ((recordData[50] & 0xff) * 100 + recordData[51]);
				facing = recordData[167];
				for (int i = 1; i < itemCounts.length; i++) {
					itemCounts[i] = recordData[51 + i];
				}
				for (int i = 0; i < equipped.length; i++) {
					equipped[i] = recordData[83 + i];
				}
				for (int i = 0; i < unlockedFlags.length; i++) {
					unlockedFlags[i] = recordData[89 + i];
				}
				extraData = save.getRecord(2);
				bis = new ByteArrayInputStream(extraData);
				stream = new DataInputStream(bis);
				questName = stream.readUTF();
				if (recordData[0] < 100) {
					extraData = save.getRecord(3);
					bis = new ByteArrayInputStream(extraData);
					stream = new DataInputStream(bis);
					for (int i = 0; i < stageCount; i++) {
						for (byte y = 0; y < stages[i].height; y++) {
							for (byte x = 0; x < stages[i].width; x++) {
								stages[i].tiles[y][x] = stream.readByte();
							}
						}
						stream.read(stages[i].entityState);
						stream.read(stages[i].entitySprite);
						stream.read(stages[i].eventKinds);
					}
				}
				lastX = playerX;
				lastY = playerY;
				stages[currentStage].viewX = playerX;
				stages[currentStage].viewY = playerY;
				preloadStageSprites(currentStage);
			} catch (IOException e) {
				// 读取失败
				screen = ERROR;
				repaint();
				if (keyReleasedFlag) {
					pendingKey = -1000;
				}
			} catch (RecordStoreException rse) {
				screen = ERROR;
				repaint();
			} finally {
				try {
					if (save != null) {
						save.closeRecordStore();
					}
				} catch (RecordStoreException rse) {
				}
			}
		}
	}

	/**
	 * Opens an HTTP connection for a chapter file and returns its stream, or null if opening
	 * fails; loadStage turns null into an IOException.
	 */
	private static InputStream openRemoteStream(String filename) {
		InputStream stream = null;
		HttpConnection connection;
		try {
			connection = (HttpConnection) Connector.open("http://download.example/game/" + filename);
			stream = connection.openInputStream();
		} catch (IOException ie) {
			return stream;
		}
		return stream;
	}

	/**
	 * Draws the current screen, then the scanline transition over it while transitionStep is
	 * positive.
	 */
	protected void paint(Graphics g) {
		g.setFont(font);
		switch (screen) {
		case GAME:
			drawScreen(g);
			break;

		case START:
			if (menuImage != null && menuIcon != null) {
				g.drawImage(menuImage, 0, 0, 20);
				g.drawImage(menuIcon, 20, 60 + mainMenuCursor * 17, 20);
			}

			// A registered game shows the top-left 50 × 30 pixels of the overlay image.
			if (registered) {
				g.setClip(0, 0, 50, 30);
				g.drawImage(overlay, 0, 0, 0);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			break;

		case BATTLE:
			if (needsRedraw) {
				drawBattle(g);
			} else {
				drawPlaceholder(g, battleMenuIndex);
			}
			if (showingMessage) {
				drawMessageBox(g, "你被打敗啦！");
			}
			break;

		case SPLASH:// 画启动画面
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(menuImage, screenWidth >> 1, screenHeight >> 1, 3);
			break;

		case PAGE:// 说明界面
			drawTextPage(g);
			break;

		case LOADING:// 读取界面
			drawLoading(g);
			break;

		case ERROR:// 错误界面
			drawErrorScreen(g);
			break;

		case 16:// 设置音乐
			drawSoundMenu(g);
			break;

		// The LICENSING screen draws the game underneath, then a black bar with the two scrolling
		// texts clipped between the soft-key captions. The second text follows the first at the
		// first one's estimated width.
		case LICENSING:// 激活系统,未激活时候的页面
			drawScreen(g);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, screenHeight - 25, screenWidth, 25);
			g.setColor(0xffffff);
			g.setClip(30, screenHeight - 25, screenWidth - 70, 25);
			g.drawString(this.helpText1, 120 - this.scrollX, screenHeight - 22, 0);
			g.setColor(0xff0000);
			g.drawString(this.helpText2, this.helpText1Width + 120 - this.scrollX, screenHeight - 22, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			g.drawString("操作", 0, screenHeight - 22, 0);
			g.drawString("取消", screenWidth - 30, screenHeight - 22, 0);
			break;

		}
		if (transitionStep > 0) {
			drawScanlines(g);
		}
	}

	private void drawSoundMenu(Graphics g) {
		drawPanel(g, 1, 1, screenWidth - 1, screenHeight - 1, true);
		g.setColor(0x5075FF);
		g.drawString(new StringBuffer("音樂:    ").append(soundOn ? "開" : "關")
				.toString(), screenWidth >> 1, (screenHeight >> 1) - 10, 17);
	}

	/**
	 * Repeats fill the same pending slot as presses, so holding a direction keeps walking.
	 */
	protected void keyRepeated(int keyCode) {
		pendingKey = keyCode;
		keyReleasedFlag = false;
	}

	protected void keyPressed(int keyCode) {
		if (inputLocked)
			return;
		pendingKey = keyCode;
		keyReleasedFlag = false;
	}

	/**
	 * Only marks the release; onKey clears the pending key after its next handling.
	 */
	protected void keyReleased(int keyCode) {
		keyReleasedFlag = true;
	}

	/**
	 * Handles one polled key. -1000 returns false unless firstEntry is set, so the loop sleeps,
	 * while entry events still get one pass. Number keys are mapped to arrows and confirm, and
	 * keys other than held walking keys are treated as released so they act once. Then the
	 * screen's handler runs, and a 200 ms paint follows before the pending key is cleared.
	 */
	private boolean onKey(int command) {
		if (command == -1000 && !firstEntry) {
			return false;
		}
		needsRedraw = true;
		// 数字键映射为方向键
		if (command == KEY_NUM2 || command == KEY_NUM3)
			command = -1;
		if (command == KEY_NUM4 || command == KEY_NUM1)
			command = -3;
		if (command == KEY_NUM6 || command == KEY_NUM9)
			command = -4;
		if (command == KEY_NUM8 || command == KEY_NUM7)
			command = -2;
		if (command == KEY_NUM5 || command == -10)
			command = -5;
		if (!(screen == GAME && menuState == 0 && (command == -3
				|| command == -4 || command == -1 || command == -2))) {
			keyReleasedFlag = true;
		}
		switch (screen) {
		case LICENSING:// 激活系统
			switch (command) {
			case -7:
				openMainMenu();
				repaint();
				break;
			case -5:
			case -6:
				final String imsi = "SERVICE_ID";
				final String key = "SERVICE_KEY";
				// The first successful check only increments licenseTries and leaves licensed
				// false, so a second confirmation must succeed before the game is marked
				// registered and play resumes. A failed check drops the checker and requests
				// garbage collection.
				if (!licensed) {
					this.inputLocked = true;
					licenseManager = LicenseChecker.getInstance();
					licenseManager.verify(imsi, key);
					if (licenseTries >= 1) {
						licensed = licenseManager.isLicensed();
					}
					if (licenseTries < 1) {
						licensed = licenseManager.isLicensed();
						if (licensed) {
							licenseTries++;
						}
						licensed = false;
					}

					this.inputLocked = false;
				}
				if (licensed) {
					this.registered = true;
					saveSettings();
					screen = GAME;// 如果验证成功,就进入游戏
					repaint();
				} else {// 验证不成功,释放激活系统
					licenseManager = null;
					System.gc();
				}
				break;
			default:
			}
			break;

		case START:
			switch (command) {
			case -5:
			case -6:
				switch (mainMenuCursor) {
				case 0:// 开始游戏
					idleTicks = 0;
					busy = true;
					menuImage = null;
					menuIcon = null;

					startNewGame();
					repaint();
					break;

				case 1:// 载入游戏
					idleTicks = 0;
					busy = true;
					menuImage = null;
					menuIcon = null;

					loadGame();
					break;

				case 2:// 说明
					screen = PAGE;
					Menu.init(0, menuLabels, null, 33);
					pageLines = wrapText(introTexts[0], 110, font, '\n');
					break;

				case 3:// 退出游戏
					if (soundOn && bgm != null) {
						bgm.stop();
						bgm = null;
					}
					RPGMIDlet.instance.notifyDestroyed();
					break;
				}
				break;

			// The load entry, 1, is skipped when no save store exists: with the cursor on 0, down
			// goes to 2.
			case -2:
				mainMenuCursor++;
				if (mainMenuCursor == 1 && !hasRecordStore("godRMS")) {
					mainMenuCursor++;
				}
				if (mainMenuCursor == 4) {
					mainMenuCursor = 0;
				}
				break;

			case -1:
				mainMenuCursor--;
				if (mainMenuCursor == 1 && !hasRecordStore("godRMS")) {
					mainMenuCursor--;
				}
				if (mainMenuCursor == -1) {
					mainMenuCursor = 3;
				}
				break;
			}
			break;

		case PAGE:
			switch (command) {
			case -1:
				if (listCursor > 0) {
					listCursor--;
				}
				break;
			case -2:
				// Scrolling stops when the last five lines are shown.
				if (listCursor < pageLines.length - 5) {
					listCursor++;
				}
				break;
			case -7:
				screen = START;
				pageLines = null;
				break;
			default:
				if (Menu.move(command)) {
					listCursor = 0;
					pageLines = wrapText(introTexts[Menu.selected], 110, font,
							'\n');
				}
				break;
			}
			break;

		// Any key on the splash, including the injected one, loads the registration flag and opens
		// the main menu.
		case SPLASH:
			loadSettings();
			openMainMenu();

			break;

		case GAME:
			// Each handled key on the map resets the loading bar and flag, so the next loadStage
			// starts the bar from 0 and waits for its own completion.
			loadingBar = 0;
			this.stageLoaded = 0;
			handleGameKey(command);
			break;

		case BATTLE:
			handleBattleKey(command);
			break;

		case ERROR:
			if (command == -7) {
				openMainMenu();
			}
			break;

		case 16:// 音乐设置
			switch (command) {
			case -5:
			case -6:
				soundOn = soundOn;
				try {
					RecordStore.deleteRecordStore("sound");
				} catch (RecordStoreException rse) {
				}

				try {
					RecordStore rs = RecordStore.openRecordStore("sound", true);

					byte[] record = new byte[1];
					record[0] = (byte) (soundOn ? 0x01 : 0x00);
					rs.addRecord(record, 0, record.length);
					rs.closeRecordStore();
				} catch (RecordStoreException rse) {
				}
				if (soundOn) {
					bgm.play(0);
				} else {
					bgm.stop();
				}
				break;

			case -7:
				screen = START;
			}
			break;

		}
		paintAndWait(200);
		if (keyReleasedFlag) {
			pendingKey = -1000;
		}
		return true;
	}

	// 打开主菜单
	private void openMainMenu() {
		// Loads the menu images and shows the START screen with the cursor on the first entry;
		// used after defeat, after errors and at the end of chapter 0.
		menuImage = loadImage("/menu.png");
		menuIcon = loadImage("/i.png");
		screen = START;
		mainMenuCursor = 0;
	}

	/**
	 * Resets the party and loads chapter 0 from the jar, showing ERROR when loading fails.
	 */
	private void startNewGame() {
		resetGameData();
		try {
			loadStage((byte) 0);
		} catch (IOException ex) {
			ex.printStackTrace();
			screen = ERROR;
			repaint();
			return;
		}
	}

	/**
	 * The thread started while screen is SPLASH loads the UI, waits up to 3 seconds for a key and
	 * creates the music player, playing it if sound is on. It then loops forever: counting idle
	 * ticks, switching to LICENSING at 200, scrolling that screen's text and passing the pending
	 * key to onKey. Threads started during loading skip all this and repaint every 500 ms until
	 * the screen leaves LOADING.
	 */
	public void run() {
		try {
			if (screen == SPLASH) {// 主线程
				loadUiImages();
				while (pendingKey == -1000 && startupTicks < 30) {
					startupTicks++;
					if (startupTicks > 10) {
						menuImage = loadImage("/l1.png");
						repaint();
					}
					Thread.sleep(100);
					if (startupTicks == 30) {
						pendingKey = -5;
					}
				}

				bgm = new Sound(RPGMIDlet.ringtone, 1);
				if (soundOn) {
					bgm.play(0);
				}
				while (true) {
					// 激活系统
					if (busy)
						idleTicks++;
					if (idleTicks == 200) {
						if (!this.registered) {
							screen = LICENSING;
							this.licensed = false;
							this.scrollX = 0;
						}
						if (this.registered) {
						}
						repaint();
					}
					if (screen == LICENSING) {
						if (this.scrollX < this.helpText1Width
								+ this.helpText2Width + screenWidth - 70) {
							this.scrollX += 5;
						}
						if (this.scrollX >= this.helpText1Width
								+ this.helpText2Width + screenWidth - 70) {
							this.scrollX = 0;
						}
						repaint();

					}
					// With no key, an idle battle command screen paints once more and then stops
					// full redraws; elsewhere the loop sleeps 100 ms.
					if (!onKey(pendingKey)) {
						if (screen == BATTLE && battlePhase == 0) {
							paintAndWait(300);
							needsRedraw = false;
						} else {
							Thread.sleep(100);
						}
					}

				}
			}
			while (screen == LOADING) {
				repaint();
				blink = !blink;
				Thread.sleep(500);
			}
		} catch (InterruptedException ie) {
		}
	}

	/**
	 * Paints synchronously, then sleeps for the rest of delay, so each call lasts at least delay:
	 * a 30 ms paint with delay 200 sleeps 170 ms. Scripted steps use it to pace animations on the
	 * calling thread.
	 */
	private void paintAndWait(int delay) {
		long startTime;
		long elapsed;
		startTime = System.currentTimeMillis();
		repaint();
		serviceRepaints();
		elapsed = System.currentTimeMillis() - startTime;
		if (elapsed < delay) {
			try {
				Thread.sleep(delay - elapsed);
			} catch (InterruptedException ie) {
			}
		}
	}

	/**
	 * The unsigned shift drops the sign bit, so the result lies in 0 to limit − 1; limit must be
	 * positive.
	 */
	private static int randomInt(int limit) {
		return (random.nextInt() >>> 1) % limit;
	}

	/**
	 * listRecordStores returns null when the application has no stores, which counts as absent.
	 */
	private static boolean hasRecordStore(String storeName) {
		String[] names = RecordStore.listRecordStores();
		if (names != null) {
			for (byte k = 0; k < names.length; k++) {
				if (names[k].equals(storeName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns null when the image cannot be read; paint checks the menu images before drawing
	 * them.
	 */
	public Image loadImage(String path) {
		Image image = null;
		try {
			image = Image.createImage(path);
		} catch (IOException ie) {
		}
		return image;
	}

	/**
	 * Breaks text into lines no wider than maxWidth and also at each newline char. A line grows
	 * until the next character is a newline, which is dropped, or until one more character would
	 * exceed the width. A leading newline yields an empty line, and a newline between ab and cd
	 * gives the lines ab and cd.
	 */
	public static String[] wrapText(String text, int maxWidth, Font font,
			char newline) {
		Vector lines = new Vector();
		int length = text.length();
		int lineStart = 0;
		while (lineStart < length) {
			if (text.charAt(lineStart) == newline) {
				lines.addElement("");
				lineStart++;
			} else {
				boolean foundBreak = false;
				for (int lineLength = 1; lineStart + lineLength < length; lineLength++) {
					if (text.charAt(lineStart + lineLength) == newline) {
						lines
								.addElement(text.substring(lineStart, lineStart
										+ lineLength));
						lineStart = lineStart + lineLength + 1;
						foundBreak = true;
						break;
					}
					if (font.charsWidth(text.toCharArray(), lineStart,
							lineLength + 1) > maxWidth) {
						lines
								.addElement(text.substring(lineStart, lineStart
										+ lineLength));
						lineStart += lineLength;
						foundBreak = true;
						break;
					}
				}
				if (!foundBreak) {
					lines.addElement(text.substring(lineStart));
					break;
				}
			}
		}
		int lineCount = lines.size();
		String[] result = new String[lineCount];
		for (int k = 0; k < lineCount; k++) {
			result[k] = (String) lines.elementAt(k);
		}
		return result;
	}

	/**
	 * When the canvas is hidden, the key counts as released and the music is stopped and dropped.
	 */
	protected void hideNotify() {
		keyReleasedFlag = true;
		if (soundOn && bgm != null) {
			bgm.stop();
			bgm = null;
		}
	}

	/**
	 * On return, restarts the music unless still on the splash, and forces a full repaint.
	 */
	protected void showNotify() {
		if (screen != SPLASH && soundOn) {
			if (bgm != null) {
				bgm = null;
			}
			bgm = new Sound(RPGMIDlet.ringtone, 1);
			bgm.play(0);
		}
		needsRedraw = true;
		repaint();
	}

	/**
	 * Stores registered as one boolean in record 1 of the SMS store, replacing that record when
	 * present.
	 */
	public void saveSettings() {
		try {
			this.smsStore = javax.microedition.rms.RecordStore.openRecordStore(
					"SMS", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream bdos = new DataOutputStream(baos);
			bdos.writeBoolean(this.registered);
			byte[] stmp = baos.toByteArray();
			if (this.smsStore.getNumRecords() > 0) {
				this.smsStore.setRecord(1, stmp, 0, stmp.length);
			} else
				this.smsStore.addRecord(stmp, 0, stmp.length);
			baos.close();
			this.smsStore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Can't save Role RMS");
		}
	}

	/**
	 * Reads that boolean back at the splash; when the store has no records, registered keeps its
	 * current value.
	 */
	public void loadSettings() {
		try {
			this.smsStore = javax.microedition.rms.RecordStore.openRecordStore(
					"SMS", true);
			if (this.smsStore.getNumRecords() > 0) {
				ByteArrayInputStream bais = new ByteArrayInputStream(
						this.smsStore.getRecord(1));
				DataInputStream bdis = new DataInputStream(bais);
				this.registered = bdis.readBoolean();
				bdis.close();
				bais.close();
			}
			this.smsStore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Can't load Role RMS");
		}
	}

}
