import javax.microedition.lcdui.Graphics;

//=== 关卡管理（加载/构建/更新/渲染）===
public final class StageManager {
	// --- 引用 ---
	public StageData stageData;
	private SpriteSet stageView; // 关卡精灵集/视图
	GameScreen game;

	// --- 状态 ---
	private int idCount; // 当前 ids 已收集数量
	/**
	 * Only the first idCount entries are valid; the array can be longer.
	 */
	public short[] ids; // 需要装载的精灵 id 列表
	public int worldWidth; // 关卡宽
	public int worldHeight; // 关卡高
	public int spriteCount;
	public int keyCode;
	public int unitSpeed;
	public int unitTotal;
	public int slotCount;
	public boolean loaded;
	public int unitIndex; // 当前已构建的单位索引
	public Sprite[] sprites; // 关卡内所有单位
	public int playerIndex = -1; // 当前操控的玩家单位下标
	public Effect[] effects; // 特效

	short currentAttr;

	public StageManager(GameScreen game) {
		this.game = game;
		stageData = new StageData(this);
		this.stageView = new SpriteSet(this);
	}

	// --- 收集需要的精灵id（只收集不同的） ---
	public void addId(short id)// 添加一个id
	{
		// The first id is stored directly because the search below reads ids[0] before comparing
		// against idCount. This needs ids to have at least one slot.
		if (idCount == 0) {
			ids[idCount] = id;
			idCount++;
		} else {
			short[] newIds;
			// 判断要加入的id是否已存在
			int index = 0;
			// Only the first idCount entries are compared. A match stops early; reaching idCount
			// means the id is new.
			while (id != ids[index]) {
				index++;
				if (index == idCount) {
					break;
				}
			}

			// 如果id还没被加入，则加入id
			if (index == idCount) {
				// 如果数组的长度不够，增加一个
				if (idCount == ids.length) {
					// The array grows by one slot per overflow, copying every entry. The fixed-id
					// paths size ids up front so this never runs there.
					newIds = ids; // 备份原来的
					// 增加一个id空间
					ids = new short[idCount + 1];
					// 恢复原有的id
					for (int i = 0; i < idCount; i++) {
						ids[i] = newIds[i];
					}
					newIds = null;
				}
				// 添加id
				ids[idCount] = id;
				idCount++;
			}
		}
	}

	// --- 释放资源 ---
	public void release() {
		// The null checks make a second call to release harmless.
		sprites = null;

		if (stageData != null) {
			stageData.release();
		}
		stageData = null;

		if (stageView != null) {
			stageView.release();
		}
		stageView = null;
	}

	// --- 初始化/加载容器 ---
	public void loadStage(int stageId) {
		// Loading is spread over successive loadStep values: 1 reads stage data and sizes ids to
		// unitCount, 2 builds sprites, 3 to 16 load sprite ids once per step, 17 wires sprite sets
		// and effects.
		if (game.loadStep == 1) {
			// 加载数据
			stageData.loadUnits(stageId);
			// 加载图标
			idCount = 0;
			ids = new short[stageData.unitCount];
		} else {
			// 构建单位
			buildUnits();
		}
	}

	// --- 设置单位属性，委托到 StageData ---
	public void updateGameOver(int x, int y, int z) {
		stageData.setUnitAttr(x, y, z);
	}

	// --- 渲染 ---
	public void render(Graphics graphics, int columnX, int spread, int highlightType) {
		stageData.render(graphics, columnX, spread, highlightType);
	}

	// --- 从文件数据构建单位 ---
	private void buildUnits() {
		if (game.loadStep == 2) {
			unitIndex = 0;
			// Only records that pass isUnitType take a slot, counted by unitIndex, and the five
			// spares sit at unitCount..unitCount+4. So slots from unitIndex up to unitCount stay
			// null, and the later loops touch only 0..unitIndex-1 and the spares.
			sprites = new Sprite[stageData.unitCount + 5];
			for (int i = 0; i < stageData.unitCount; i++) {
				// 获取记录类型
				currentAttr = stageData.recordTypes[i];

				// Records 99, 102 and 100 fill parallel arrays in game and get no sprite. Each one
				// bumps its own counter, so those arrays must hold every such record in the stage.
				if (currentAttr == 99) // 获取障碍物的信息
				{
					game.hintY[game.hintCount] = (short) stageData.recordValues[i];

					// 获取障碍物的种类,-12065代表障碍物种类
					for (int j = 0; j < stageData.attrCounts[i]; j++) {
						// One attribute id means a different field per record type: -12065 is
						// hintKind here, triggerValues on gates, flowHeight on traps and
						// startHp on sprites. If it appears twice in one record, the last
						// value wins.
						if (stageData.attrIds[i][j] == -12065) {
							game.hintKind[game.hintCount] = (byte) stageData.attrBytes[i][j];
						}
					}

					// 障碍物个数自增1
					game.hintCount++;
				} else if (currentAttr == 102) { // 获取门的信息
					// 获取门的横坐标
					game.triggerPositions[game.triggerCount] = (short) stageData.recordValues[i];

					// 获取门的张开程度
					for (int j = 0; j < stageData.attrCounts[i]; j++) {
						if (stageData.attrIds[i][j] == -12065) {
							game.triggerValues[game.triggerCount] = stageData.attrBytes[i][j];
						}

						else if (stageData.attrIds[i][j] == -22676) {
							// On a gate, -22676 writes game.backgroundVariant; on a sprite the same id
							// sets startState.
							game.backgroundVariant = stageData.attrShorts[i][j];
						}
					}

					// 门个数自增1
					game.triggerCount++;
				} else if (currentAttr == 100)// 获取陷阱的信息
				{
					game.flowY[game.flowCount] = (short) stageData.recordValues[i];

					for (int j = 0; j < stageData.attrCounts[i]; j++) {
						if (stageData.attrIds[i][j] == -12065) {
							game.flowHeight[game.flowCount] = stageData.attrBytes[i][j];
						} else if (stageData.attrIds[i][j] == 25459) {
							game.flowDirection[game.flowCount] = stageData.attrShorts[i][j];

						}
					}

					// 陷阱个数自增1
					game.flowCount++;
				}

				else if (stageData.isUnitType(currentAttr))// 判断是单位类型是否正确
				{
					// 判断是否为操纵角色
					if (currentAttr == 0) {
						// If several records have type 0, the last one becomes playerIndex. With
						// none, it keeps its earlier value (-1 at start).
						playerIndex = unitIndex;
					}

					if (currentAttr == 10) {
						game.goal10++;
					} else if (currentAttr == 11) {
						game.goal11++;
					} else if (currentAttr == 16) {
						game.goal16++;
					}

					// 创建一个精灵单位
					sprites[unitIndex] = new Sprite(currentAttr, game);

					// 保存坐标
					sprites[unitIndex].targetX = stageData.recordBytes[i];
					// x comes from recordBytes and y from recordValues of the same record.
					sprites[unitIndex].targetY = stageData.recordValues[i];

					// 装载指定id图标
					addId(currentAttr);

					// 设置单位属性
					for (int j = 0; j < stageData.attrCounts[i]; j++) {
						// applyAttribute writes into sprites[unitIndex], so it must run before
						// unitIndex is incremented.
						applyAttribute(i, j);// 具体的属性赋值在applyAttribute方法中实现
					}

					// 精灵数累积加1
					spriteCount = ++unitIndex;
				}
			}

			// 最后预留五个空精灵
			for (int i = stageData.unitCount; i < stageData.unitCount + 5; i++) {
				// 创建精灵
				sprites[i] = new Sprite((short) 0, game);
			}

			// 装载通用的精灵图标
			addId((short) 8);
			addId((short) 9);
			addId((short) 12);
			addId((short) 13);

			stageData.finishLoad();
		} else if (game.loadStep < 17) {
			// 装载已收集的精灵id
			stageView.loadIds(idCount, ids);
		} else if (game.loadStep == 17) {
			// 设置全部精灵的精灵集，然后保存状态
			for (int i = 0; i < unitIndex; i++) {
				// Only built sprites get restart(); the five spares get the sprite set but no
				// restart.
				sprites[i].setSpriteSet(stageView);

				sprites[i].restart();
			}

			// 预留的五个精灵
			for (int i = stageData.unitCount; i < stageData.unitCount + 5; i++) {
				// 设定精灵集
				sprites[i].setSpriteSet(stageView);
			}

			// 创建指定数量特效
			effects = new Effect[6];
			for (int i = 0; i < 6; i++) {
				effects[i] = new Effect(stageView, game);
			}
		}
	}

	// ----------------附加属性赋值
	private void applyAttribute(int i, int j) {
		// Each case reads attrShorts or attrBytes as listed. Unlisted ids are printed and leave
		// the unit unchanged.
		switch (stageData.attrIds[i][j]) {
			case -25200:
				sprites[unitIndex].startActionPeriod = stageData.attrShorts[i][j];
				break;
			case -22676:
				sprites[unitIndex].startState = stageData.attrShorts[i][j];
				break;
			case -21850:
				sprites[unitIndex].startAttackDamage = stageData.attrBytes[i][j];
				break;
			case -16702:
				sprites[unitIndex].startContactDamage = stageData.attrBytes[i][j];
				break;
			case -14664:
				sprites[unitIndex].startMovePattern = stageData.attrShorts[i][j];
				break;
			case -13029:
				sprites[unitIndex].startSpeed = stageData.attrShorts[i][j];
				break;
			case -12065:
				sprites[unitIndex].startHp = stageData.attrBytes[i][j];
				break;
			case -5993:
				sprites[unitIndex].startContactType = stageData.attrShorts[i][j];
				break;
			case 513:
				sprites[unitIndex].startPathWidth = stageData.attrBytes[i][j];
				break;
			case 8584:
				sprites[unitIndex].startPathHeight = stageData.attrBytes[i][j];
				break;
			case 10756:
				sprites[unitIndex].startAction = stageData.attrShorts[i][j];
				break;
			case 19515:
				sprites[unitIndex].startActionType = stageData.attrShorts[i][j];
				break;
			case 25459:
				sprites[unitIndex].startDirection = stageData.attrShorts[i][j];
				break;
			default:
				System.out.println("Attribute ID (" + stageData.attrIds[i][j] + ") not found.");
				break;
		}
	}

	// 使用默认配置初始化关卡（不读取关卡数据）
	public void initDefaults() {
		if (game.loadStep == 1) {
			idCount = 0;
			spriteCount = unitIndex = 29;
			stageData.unitCount = 30;
			// 15 slots hold the 13 ids step 2 adds (5 fixed, 2 from the random pair, 3 roster
			// picks, 3 more). No roster id repeats a fixed one, so the array never grows.
			ids = new short[15];
		} else if (game.loadStep == 2) {
			// 装载指定id图标
			addId((short) 0);
			addId((short) 8);
			addId((short) 9);
			addId((short) 12);
			addId((short) 13);

			// 随机选择其中一组
			if (BorderText.random(2) == 0) {
				addId((short) 1);
				addId((short) 2);
			} else {
				addId((short) 21);
				addId((short) 22);
			}

			// 每组随机选一种
			for (int i = 0; i < 3; i++) {
				// One id comes from each UNIT_ROSTER group, and the modulo keeps the index inside
				// that group.
				addId((short) (GameConfig.UNIT_ROSTER[i][BorderText.random(400) % GameConfig.UNIT_ROSTER[i].length]));
			}

			addId((short) 7);
			addId((short) 20);
			addId((short) 31);
		} else if (game.loadStep < 17) {
			// 装载已收集的精灵id
			stageView.loadIds(idCount, ids);
		} else if (game.loadStep == 17) {
			sprites = new Sprite[stageData.unitCount + 5];

			// 操纵角色
			sprites[0] = new Sprite((short) 0, game);
			sprites[0].setSpriteSet(stageView);
			playerIndex = 0;
			sprites[0].x = 120;
			sprites[0].y = 104;
			sprites[0].setAnim(5);
			sprites[0].state = 1;
			sprites[0].moveSpeed = 6;

			sprites[0].maxHp = 1000;

			sprites[0].hp = 1000;
			sprites[0].hitBox[2] = 20;
			sprites[0].hitBox[3] = 22;

			// 创建其他的sprite
			for (int i = 1; i < stageData.unitCount; i++) {
				// 创建精灵
				sprites[i] = new Sprite((short) 0, game);

				// 设定精灵集
				sprites[i].setSpriteSet(stageView);
			}

			// 预留的五个精灵
			for (int i = stageData.unitCount; i < stageData.unitCount + 5; i++) {
				sprites[i] = new Sprite((short) 0, game);

				// 设定精灵集
				sprites[i].setSpriteSet(stageView);
			}

			// 创建指定数量特效
			effects = new Effect[6];
			for (int i = 0; i < 6; i++) {
				effects[i] = new Effect(stageView, game);
			}
		}
	}

	// 使用默认配置初始化关卡（不读取关卡数据），并设置关卡宽高
	public void initExtended() {
		if (game.loadStep == 1) {
			idCount = 0;
			spriteCount = unitIndex = 29;
			stageData.unitCount = 30;
			// Step 2 here adds 14 distinct ids (6 fixed, 3 roster picks, 5 more), within the 15
			// slots.
			ids = new short[15];

			// 设置宽高
			this.worldWidth = 240;
			this.worldHeight = 272;
		} else if (game.loadStep == 2) {
			// 装载指定id图标
			addId((short) 0);
			addId((short) 8);
			addId((short) 9);
			addId((short) 12);
			addId((short) 13);
			addId((short) (36));

			// 每组随机选一种
			for (int i = 0; i < 3; i++) {
				addId((short) (GameConfig.UNIT_ROSTER[i][BorderText.random(400) % GameConfig.UNIT_ROSTER[i].length]));
			}

			addId((short) 7);
			addId((short) 20);
			addId((short) 31);
			addId((short) 10);
			addId((short) 11);
		} else if (game.loadStep < 17) {
			// 装载已收集的精灵id
			stageView.loadIds(idCount, ids);
		} else if (game.loadStep == 17) {
			sprites = new Sprite[stageData.unitCount + 5];

			// 操纵角色
			sprites[0] = new Sprite((short) 0, game);
			sprites[0].setSpriteSet(stageView);
			playerIndex = 0;
			sprites[0].x = 120;
			sprites[0].y = 104;
			sprites[0].setAnim(5);
			sprites[0].state = 1;
			sprites[0].moveSpeed = 6;

			sprites[0].maxHp = 1000;

			sprites[0].hp = 1000;
			sprites[0].hitBox[2] = 20;
			sprites[0].hitBox[3] = 22;

			// 创建其他的sprite
			for (int i = 1; i < stageData.unitCount; i++) {
				// 创建精灵
				sprites[i] = new Sprite((short) 0, game);

				// 设定精灵集
				sprites[i].setSpriteSet(stageView);
			}

			// 预留的五个精灵
			for (int i = stageData.unitCount; i < stageData.unitCount + 5; i++) {
				sprites[i] = new Sprite((short) 0, game);

				// 设定精灵集
				sprites[i].setSpriteSet(stageView);
			}

			// 创建指定数量特效
			effects = new Effect[6];
			for (int i = 0; i < 6; i++) {
				effects[i] = new Effect(stageView, game);
			}
		}
	}

	void setupUnit(Sprite unit, short spriteType, int x, int y) {
		// Every field is reset first so a reused sprite keeps nothing from its earlier type.
		boolean spawned = true;
		unit.targetX = x;
		unit.targetY = y;
		unit.startAction = 1;
		unit.startState = 1;
		unit.startSpeed = 0;
		unit.startContactType = 0;
		unit.startMovePattern = 0;
		unit.startContactDamage = 0;
		unit.startActionType = 0;
		unit.startAttackDamage = 0;
		unit.startHp = 0;
		unit.startActionPeriod = 0;
		unit.startPathWidth = 0;
		unit.startPathHeight = 0;

		switch (spriteType) {
			case 1:
			case 2:
			case 21:
			case 22:
				unit.startContactType = 1;
				break;
			case 3:
			case 26:
			case 27:
				// Starting from the reset 0, startAttackDamage becomes -200.
				unit.startAttackDamage -= 200;
				unit.startContactType = 6;
				break;
			// Type 4 falls through into 25, ending with startSpeed 4; type 25 ends with 3.
			case 4:
				unit.startSpeed++;
			case 25:
				unit.startSpeed += 3;
				unit.startContactType = 4;
				if (game.mode == -2) {
					unit.startDirection = 1;
					unit.startMovePattern = 1;
				}
				break;
			case 5:
			case 17:
			case 19:
			case 30:
				unit.startContactDamage = -150;
				unit.startPathWidth = (short) (60 + BorderText.random(40));
				unit.startPathHeight = (short) (BorderText.random(50));
				unit.startSpeed = (byte) (3 + BorderText.random(3));
				unit.startAction = 6;
				unit.startMovePattern = 3;
				break;
			// Type 6 sets startContactType 3 and then shares 18's setup; only 18 overrides
			// startContactType to 8.
			case 6:
				unit.startContactType = 3;
			case 18:
				if (spriteType == 18) {
					unit.startContactType = 8;
				}
				unit.startAction = 6;
				unit.startPathWidth = 75;
				unit.startPathHeight = 40;
				unit.startSpeed = 3;
				unit.startMovePattern = 2;
				unit.startHp = 12;
				if (game.mode == -2) {
					unit.startDirection = 1;
					unit.startMovePattern = 1;
				}
				break;
			case 7:
				unit.startContactType = 5;
				break;
			// Type 10 falls through into 11, ending with startHp 30; type 11 ends with 10.
			case 10:
				unit.startHp += 20;
			case 11:
				unit.startHp += 10;
				unit.startContactType = 2;
				break;
			case 20:
				unit.startActionType = 1;
				unit.startActionPeriod = 30;
				unit.startAttackDamage = -150;
				unit.startContactDamage = -50;
				break;
			case 31:
				unit.startContactType = 10;
				unit.startHp = 150;
				break;
			case 36:
				break;
			// Unlisted types get no sprite type or restart and end with state 0.
			default:
				spawned = false;
				break;
		}

		if (game.mode == -1) {
			// 放置在屏幕范围内
			if (unit.startPathWidth > 0) {
				// Only types 5, 17, 19, 30, 6 and 18 set startPathWidth. For example
				// startPathWidth 75 gives 32 + random(97).
				unit.targetX = 32 + BorderText.random(172 - unit.startPathWidth);
			}
		} else if (game.mode == -2) {
			if (unit.startMovePattern == 2) {
				unit.targetX = -30;
				unit.startPathWidth = (short) (worldWidth + 50);
				unit.startPathHeight = (short) (BorderText.random(150));
			}

			else if (unit.startMovePattern == 3) {
				// With width 240, startPathWidth becomes 290.
				unit.targetX = -30;
				unit.startPathWidth = (short) (worldWidth + 50);
				unit.startPathHeight = 0;
			} else if (unit.startMovePattern == 1) {
				// Under -2, types 4, 25, 6 and 18 carry startMovePattern 1 and start below the
				// bottom edge: y 312 for height 272.
				unit.targetY = worldHeight + 40;
			}
		}

		// This runs after the switch so per-type startAction values (6 for several types) are
		// used.
		unit.animState = unit.startAction;

		if (spawned) {
			unit.setSpriteType(spriteType);
			// restart() is called only after the type and all start fields are set.
			unit.restart();
		} else {
			// 隐藏
			unit.state = 0;
		}

		// 一半概率从屏幕右侧出现
		if (game.mode == -2) {
			// These changes come after restart(). With width 240 the start x is 270.
			if (BorderText.random(100) < 50) {
				if (unit.startMovePattern == 2) {
					unit.x = (short) (worldWidth + 30);
					unit.pathStep = 7;
					unit.direction = 4;
				}

				else if (unit.startMovePattern == 3) {
					unit.x = (short) (worldWidth + 30);
					unit.pathStep = 3;
					unit.setAnim(7);
					unit.direction = 4;
				}
			} else if (unit.startMovePattern == 2 || unit.startMovePattern == 3) {
				unit.direction = 2;
			}
		}
	}
}
