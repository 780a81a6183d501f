//游戏配置管理类
public final class GameConfig {
	//=================== 常量定义 ===================//
	public static final byte MODE_NEG_2 = (byte) -2;
	/**
	 * The MODE constants run from -1 down to -10 as bytes. StageManager.setupUnit tests game.mode
	 * against the literals -1 and -2, the values of MODE_NEG_1 and MODE_NEG_2, so editing these
	 * constants does not change that method's branches.
	 */
	public static final byte MODE_NEG_3 = (byte) -3;
	public static final byte MODE_NEG_4 = (byte) -4;
	public static final byte MODE_NEG_5 = (byte) -5;
	public static final byte MODE_NEG_6 = (byte) -6;
	public static final byte MODE_NEG_7 = (byte) -7;
	public static final byte MODE_NEG_8 = (byte) -8;
	public static final byte MODE_NEG_9 = (byte) -9;
	public static final byte MODE_NEG_10 = (byte) -10;
	/**
	 * Under mode -1, setupUnit redraws targetX only for units with a positive startPathWidth.
	 * Under mode -2 it instead sets targetX to -30 for startMovePattern 2 or 3, and for
	 * startMovePattern 1 places the unit below the bottom edge.
	 */
	public static final byte MODE_NEG_1 = (byte) -1;

	public static final byte PHASE_0 = (byte) 0;
	public static final byte PHASE_1 = (byte) 1;
	public static final byte PHASE_2 = (byte) 2;
	public static final byte PHASE_3 = (byte) 3;
	public static final byte PHASE_4 = (byte) 4;

	public static final byte HIT_TYPE_0 = (byte) 0;
	public static final byte HIT_TYPE_1 = (byte) 1;
	public static final byte HIT_TYPE_2 = (byte) 2;
	public static final byte HIT_TYPE_3 = (byte) 3;
	public static final byte HIT_TYPE_4 = (byte) 4;
	public static final byte HIT_TYPE_5 = (byte) 5;
	public static final byte HIT_TYPE_6 = (byte) 6;
	/**
	 * HIT_TYPE_9A and HIT_TYPE_9 both equal 9, so the two cannot label separate cases of one
	 * switch, and any test for 9 matches both names.
	 */
	public static final byte HIT_TYPE_9A = (byte) 9;
	public static final byte HIT_TYPE_7 = (byte) 7;
	public static final byte HIT_TYPE_8 = (byte) 8;
	public static final byte HIT_TYPE_9 = (byte) 9;
	public static final byte HIT_TYPE_10 = (byte) 10;
	public static final byte HIT_TYPE_11 = (byte) 11;

	public static final byte CODE_40 = (byte) 40;
	public static final byte CODE_41 = (byte) 41;
	public static final byte CODE_42 = (byte) 42;
	public static final byte CODE_43 = (byte) 43;
	public static final byte CODE_44 = (byte) 44;
	public static final byte CODE_45 = (byte) 45;
	public static final byte CODE_46 = (byte) 46;
	public static final byte CODE_47 = (byte) 47;

	/**
	 * The direction values step by 2 from 2 to 10. In mode -2, setupUnit sets direction to the
	 * literal 4 for startMovePattern 2 or 3 units moved to x worldWidth + 30, and to 2 for the
	 * other units with those patterns. These are the values of DIR_4 and DIR_2.
	 */
	public static final byte DIR_2 = (byte) 2;
	public static final byte DIR_4 = (byte) 4;
	public static final byte DIR_6 = (byte) 6;
	public static final byte DIR_8 = (byte) 8;
	public static final byte DIR_10 = (byte) 10;

	public static final byte SLOT_3 = (byte) 3;
	public static final byte SLOT_5 = (byte) 5;
	public static final byte SLOT_6 = (byte) 6;

	public static final byte LAYER_1 = (byte) 1;
	public static final byte LAYER_2 = (byte) 2;
	public static final int TYPE_1 = 1;
	public static final int TYPE_2 = 2;

	/**
	 * INDEX_0 to INDEX_4 are five consecutive values, enough to address every slot of a length-5
	 * array.
	 */
	public static final byte INDEX_0 = (byte) 0;
	public static final byte INDEX_1 = (byte) 1;
	public static final byte INDEX_2 = (byte) 2;
	public static final byte INDEX_3 = (byte) 3;
	public static final byte INDEX_4 = (byte) 4;

	public static final int FRAME_RATE = 60;
	public static final int EXIT_DELAY = 2;
	/**
	 * RIGHT_BOUND and LEFT_BOUND leave 156 between them and add to 160, so they lie equally far
	 * from 80.
	 */
	public static final int RIGHT_BOUND = 158;
	public static final int LEFT_BOUND = 2;

	public static final byte GRADE_6 = (byte) 6;
	public static final byte GRADE_5 = (byte) 5;
	public static final int CODE_50 = 50;
	public static final int CODE_51 = 51;
	public static final int CODE_52 = 52;

	public static final int FLAG_0 = 0;
	public static final byte OPTION_0 = (byte) 0;
	public static final byte OPTION_1 = (byte) 1;
	public static final byte OPTION_2 = (byte) 2;
	public static final int FLAG_1 = 1;

	//=================== 资源名 ===================//
	public static final String RES_TITLE = "title";
	/**
	 * Each value is the literal key of a resource, so changing a string changes which resource its
	 * constant names while code that uses the constant stays unchanged.
	 */
	public static final String RES_PRESS = "press";
	public static final String RES_BG = "bg";
	public static final String RES_UI_KUANG2 = "ui_kuang2";
	public static final String RES_UI_BG = "ui_bg";
	public static final String RES_UI_BG2 = "ui_bg2";
	public static final String RES_UI_KUANG = "ui_kuang";
	public static final String RES_WORD = "word";
	public static final String RES_WORD2 = "word2";
	public static final String RES_FUHAO = "fuhao";
	public static final String RES_NUMBER = "number";
	public static final String RES_DITU = "ditu";
	public static final String RES_CHUAN = "chuan";
	public static final String RES_QICAO = "qicao";
	public static final String RES_YUN = "yun";
	public static final String RES_ANNIU = "anniu";
	public static final String RES_GAMEOVER = "gameover";
	public static final String RES_SHUAPIN = "shuapin";
	public static final String RES_SHUILIU = "shuiliu";
	public static final String RES_JINBI = "jinbi";
	public static final String RES_FUHAO2 = "fuhao2";
	public static final String RES_JIANGBEI = "jiangbei";
	public static final String RES_XIANJIE = "xianjie";
	public static final String RES_TOUXIANG = "touxiang";
	public static final String RES_TOUXIANG2 = "touxiang2";
	public static final String RES_END = "end";

	/**
	 * Three keys, so an index into this array must be 0, 1 or 2.
	 */
	public static final String[] HAZARD_IMAGES ={ "yanshi", "dushui", "tieban" };

	//=================== 数据表 ===================//
	public static final short[][] MAP_POINTS ={ { 94, 39, 24, 64, 55, 6, 104, 71, 36, 88, 91, 20,
			76, 107, 32,
			96, 123, 44, 82, 139, 30, 96, 155, 50 }, { 105, 70, 30, 74, 110, 15 } };

	/**
	 * Twenty entries. The largest, 10000, sits below the short maximum of 32767, so a value beyond
	 * that would need a wider array type.
	 */
	public static final short[] SCORE_TABLE ={ 200, 500, 100, 1000, 600, 900, 100, 4000, 1200,
			1800, 100, 6000,
			5000, 100, 100, 8000, 2000, 100, 6000, 10000 };

	/**
	 * Forty values; read two at a time as x, y they give 20 points, as many as SCORE_TABLE has
	 * entries.
	 */
	public static final short[] COORD_PAIRS ={ 26, 92, 35, 100, 36, 112, 31, 121, 64, 135, 74,
			140, 84, 147, 73,
			152, 187, 172, 185, 161, 194, 155, 204, 160, 107, 44, 118, 42, 130,
			46, 140, 41,
			135, 81, 147, 81, 154, 93, 143, 102 };

	/**
	 * Map decorations: x, y pairs (top-left, map coordinates) where ditu1 (TOP_TILES) and ditu2
	 * (BOTTOM_TILES) are drawn on the 240-px-wide stage map. No more than 104 px apart, so each row
	 * keeps one on screen at every scroll (0..112); they stay clear of the COORD_PAIRS icons.
	 */
	public static final short[] TOP_TILES ={ 0, 30, 72, 30, 168, 30 };
	/**
	 * Even indexes hold x and odd ones y. Here x runs 0, 96, 192, 96 apart, and every y is 112,
	 * while TOP_TILES uses y 30 with x gaps of 72 and 96.
	 */
	public static final short[] BOTTOM_TILES ={ 0, 112, 96, 112, 192, 112 };

	// 单位类型分组，每组随机选一种
	public static final byte[][] UNIT_ROSTER ={ { 3,
			26, 27 }, { 5,
					17, 19, 30 }, { 4, 25, 6, 18 } };

	// 精灵ID
	public static final byte[] SPRITE_IDS = { 0, 1, 2, 3, 4, //
			5, 6, 7, 8, 9, //
			10, 11, 12, 13, 14, //
			15, 16, 17, 18, 19, //
			20, 21, 22, 23, 24, //
			25, 26, 27, 28, 30, //
			31, 32, 33, 34, 35, //
			36, 50 };

	// 图标key
	public static final String[] SPRITE_IMAGES ={ "hero", "shitou1", "shitou2", "bianyu",
			"shuimu", "ciyu",
			"zhangyu", "xuanwo", "paopao1", "paopao2", "jinbi", "yinbi",
			"texiao1", "texiao2",
			"haishe1", "haishe2", "zhuanshi", "dianman", "nianye", "haiguyu",
			"jijuxie", "gangguan1",
			"gangguan2", "dianjibang1", "dianjibang2", "duyaopao", "haixing",
			"shuilei",
			"shuiguan", "shirenyu", "toukui", "jianyuda", "jianyuxiao", "baoxiang",
			"jiantou", "texiao4",
			"luopan" };

	/**
	 * Only one entry, so index 0 is the only valid one.
	 */
	public static final String[] TEXTS = { "" };

	// 其它常量
	public static final int VALUE_0 = 0;
	public static final int VALUE_90 = 90;
	public static final int VALUE_1 = 1;
}
