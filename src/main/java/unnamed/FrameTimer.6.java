package unnamed;

import talradex.GameMIDlet;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏主控制类：处理剧情事件、商店、过场、对话等流程。
 */
public final class FrameTimer implements WidgetListener, Runnable,
		CanvasListener {
	/**
	 * 游戏画面显示对象
	 */
	GameScreen display;
	private GameMIDlet midlet;
	/**
	 * 地图数据
	 */
	private MapRenderer battleField = null;
	/**
	 * 临时变量
	 */
	private static byte pendingAction = 0;
	/**
	 * 屏幕宽度
	 */
	static int screenWidth;
	/**
	 * 屏幕高度
	 */
	static int screenHeight;
	int offsetX;
	int offsetY;
	private byte mapId;
	private Unit activeUnit;
	/**
	 * 队伍中单位数组
	 */
	static Hero[] units;
	/**
	 * 队伍中单位id
	 */
	private byte[] generalIds;
	/**
	 * 队伍中单位数量
	 */
	byte unitCount = 1;
	private byte mapIndex;
	private byte[] flags = new byte[128];
	byte[] itemSlots = new byte[64];

	private byte[] buffRecord = new byte[64];
	byte[] conditions = new byte[64];
	private byte[] bufferBytes = new byte[10];
	/**
	 * 已开启的宝箱及已移除角色的位置记录
	 */
	private int[] actionCodes;
	/**
	 * 记录被移除角色的id
	 */
	private byte[] scratch;
	/**
	 * 存放主角们的钱、粮草，购买的物品等数据
	 */
	int[] inventory = new int[128];
	private Vector pendingItems = null;
	private Hashtable cache2;
	/**
	 * 玩家使用的钱币名称
	 */
	private String currencyName = "huangjin";
	/**
	 * 为false时不询问直接允许返回
	 */
	private boolean autoReturn = false;
	// 保存所有出战的部队信息
	byte[] deckIds = new byte[12];

	private ShopPanel dialogBox;
	static byte currentKind = (byte) -1;
	public static boolean autoPlay = false;
	/**
	 * 绘图对象
	 */
	private Graphics graphics = null;
	private String pendingText;
	/**
	 * 最近补加数值的单位
	 */
	private static Unit pendingEntry;
	private byte cursorCol;
	public static StringBuffer logBuffer = new StringBuffer();
	public static Byte[] buttonMap;
	int posX = 0;
	public static boolean battleActive;
	boolean busy;
	private static int margin;
	/**
	 * 角色位置编码
	 */
	private int frameCounter = 0;

	/**
	 * 绘制方格过渡效果
	 * @return true表示效果已结束
	 */
	private static boolean drawTiles(Graphics g, int w, int h, int n, int m,
			int matrics, int style, boolean aa) {
		g.setColor(0);
		int left = w / 6;
		int right = h / 10;
		int k1 = left / 20;
		int k2 = right / 20;
		if (k1 <= 0) {
			k1 = 1;
		}
		if (k2 <= 0) {
			k2 = 1;
		}
		int startX = 0;
		int startY = 0;
		int width = 0;
		int height = 0;
		if (aa) {
			// When aa is set, each cell's filled square grows outward from the cell centre;
			// otherwise it shrinks inward from the cell edges. With w=240 the cell is 40 wide,
			// k1=2, and margin 5 gives startX 10 and width 20.
			startX = (left >> 1) - margin * k1;
			startY = (right >> 1) - margin * k2;
			width = 2 * margin * k1;
			height = 2 * margin * k2;
			if (startX <= 0 && startY <= 0) {
				return true;
			}
		} else {
			startX = margin * k1;
			startY = margin * k2;
			width = left - 2 * margin * k1;
			height = right - 2 * margin * k2;
			if (width <= 0 && height <= 0) {
				return true;
			}
		}

		// The screen is covered by a grid of 6 columns by 10 rows, one rectangle per cell.
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 6; j++) {
				g.fillRect(startX + j * left, startY + i * right, width,
						height);
			}
		}
		return false;
	}

	/**
	 * 检查指定唯一标识部队的回合状态
	 */
	final boolean isIdleAt(byte byXcp, byte byYcp, int lUniqueID) {
		// The grid is indexed row first, then column.
		if (Unit.grid[byYcp][byXcp] == null) {
			return false;
		}
		if (busy
				&& Unit.grid[byYcp][byXcp].id == lUniqueID
				&& Unit.grid[byYcp][byXcp].phase == 0) {
			return true;
		}
		return false;
	}

	static boolean rotateActor(byte bFigure) {
        PlainItem mapRole;

        if ((mapRole = (PlainItem) Unit.getUnit(bFigure)) != null
                && units[0].target == mapRole) {
            units[0].target = mapRole;

            PlainItem dstRole_copy = (PlainItem) units[0].target;
            int byOriDirect = units[0].dir;
            PlainItem view = dstRole_copy;

            if ( view.alive) {
            	PlainItem dstRole = view;
    			int index = 0;

    			// 转向与主角相对的方向
    			switch (byOriDirect) {
    			// The target turns to face the leader: 0 and 1 swap, as do 2 and 3. Any other
    			// direction falls through to 0.
    			case 0:
    				index = 1;
    				break;

    			case 1:
    				index = 0;
    				break;

    			case 2:
    				index = 3;
    				break;

    			case 3:
    				index = 2;
    				break;
    			}

    			// Saves facing, animation frame, awareness and phase into spare fields, so
    			// cancelTarget can restore them after the dialogue.
    			dstRole.sortWeight = dstRole.dir;

    			dstRole.posX = dstRole.anim.getIndex();
    			dstRole.posY = dstRole.anim.currentIndex;
    			dstRole.visible = dstRole.aware;
    			dstRole.rank = dstRole.phase;

    			dstRole.setDir(index);
    			dstRole.aware = false;
    			dstRole.phase = 0;
            }

            return true;
        }

        return false;
    }

	/**
	 * 与玩家互动脚本（类似存盘、换座位等），选项为“是/否”型
	 */
	final boolean checkScript(String msg) {
		if (showMessage(msg, (byte) 0, (byte) 1, false, false, true) == 0) {
			return true;
		} else {
			return false;
		}
	}

	final boolean hasFlag(byte events, byte fID) {
		if (flags[events] == fID) {
			return true;
		} else {
			return false;
		}
	}

	final boolean hasMember(byte id) {
		for (int i = 0; i < unitCount; i++) {
			if (generalIds[i] == id) {
				return true;
			}
		}

		return false;
	}

    static boolean canAfford(byte role, byte percent) {
        int rdHP;
        int checkHP;
        Unit mapRole;

        if ((mapRole = Unit.getUnit(role)) == null) {
            return true;
        }

        // A positive value is an absolute hp threshold; a negative value is a percentage of maxHp.
        // A missing unit counts as meeting the threshold.
        if (percent > 0) {
            rdHP = percent;

            if (mapRole.hp <= rdHP) {
                return true;
            }
        } else {
            percent = (byte) -percent;
            // For -25 and maxHp 400 this gives 25*400*10000/100/10000 = 100. The product
            // percent*maxHp*10000 has to stay within int range.
            checkHP = (percent * mapRole.maxHp * 10000 / 100) / 10000;

            if (mapRole.hp <= checkHP) {
                return true;
            }
        }

        return false;
    }

	static boolean hasOwner(byte ID, byte heroID) {
		Unit mapRole;

		if ((mapRole = Unit.getUnit(ID)).dir == heroID) {
			return true;
		}
		return false;
	}

	final boolean isBelow(byte flagID, byte value) {
		if (flags[flagID] < value) {
			return true;
		} else {
			return false;
		}
	}

	final boolean isAbove(byte flagID, byte value) {
		if (flags[flagID] > value) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 进剧情判断，有没可能领取奖励（物品或金钱）
	 */
	final boolean stepAndReward(byte byXcp, byte byYcp, byte byBoxID,
			byte byPassing, short byContent) {
		int nX = units[0].col;
		int nY = units[0].row;
		int i = units[0].dir;

		// 判断是否满足该事件的发生条件
		// 事件发生的条件有4个:
		// 1.行走方向(不允许斜走)
		// 2.开启坐标
		// 3.是否越界
		// 4.是否已经开启过
		// 行走方向 向上
		if (i == 0) {
			nY--;
			if (nY < 0) {
				return false;
			}
		} else if (i == 1) // 向下
		{
			nY++;
			if (nY >= battleField.rows) {
				return false;
			}
		} else if (i == 2) // 向左
		{
			nX--;
			if (nX < 0) {
				return false;
			}
		} else if (i == 3) // 向右
		{
			nX++;
			if (nX >= battleField.columns) {
				return false;
			}
		}

		if (byXcp == nX && byYcp == nY) {
			// 要判断是否已经开启过
			int n = mapId << 24;
			n |= ((int) StringTable.toSignedByte(byXcp) << 16);
			n |= ((int) StringTable.toSignedByte(byYcp) << 8);

			if (actionCodes == null) {
				actionCodes = new int[1];
				actionCodes[0] = n | byBoxID;
			} else {
				// Both box types 1 and 2 are matched, so a tile pays out once whichever type was
				// stored for it.
				int openedA = n | 1;
				int openedB = n | 2;

				for (int j = 0, len = actionCodes.length; j < len; j++) {
					if ((actionCodes[j] == openedA) || (actionCodes[j] == openedB)) {
						return false;
					}
				}

				int[] other = new int[actionCodes.length + 1];
				System.arraycopy(actionCodes, 0, other, 0,
						actionCodes.length);
				other[other.length - 1] = n | byBoxID;

				actionCodes = other;
			}

			// 打开该箱子
			String szText = "你获得";
			String szUnit = "G金钱";

			String szLoc = "";
			if (byPassing == 0) {
				// Slot 0 of inventory holds the money.
				inventory[0] += byContent;

				szLoc = szText + byContent + szUnit;
			} else {
				Buff item = Buff.findById(byPassing);
				addStock(byPassing, byContent);

				szLoc = szText + item.name + byContent + "个";
			}

			// Only type 1 boxes are swapped for the blank tile; other types stay drawn after being
			// opened.
			if (byBoxID == 0x01) {
				battleField.setTile(byXcp, byYcp, battleField.blankTile);
			}

			showMessage(szLoc, (byte) 0, (byte) -1, false,
					false, true);

			// 箱子观察移动
			centerOnUnit(units[0], 4);
		}

		return false;
	}

	final boolean trySelect(byte role, byte type) {
		Unit rt;

		if ((rt = Unit.getUnit(role)) != null) {
			// 主角
			Unit other = units[0];

			// Selection only works while the leader's phase is 0 and the role stands in the 3x3
			// block around the leader.
			if (units[0].phase == 0) {
				// 角色在主角周围一格之内
				if ((rt.col >= other.col - 1) && (rt.col <= other.col + 1)
						&& (rt.row >= other.row - 1)
						&& (rt.row <= other.row + 1)) {
					frameCounter = 0;

					// A nonzero type builds a record with low byte 0x11, using the same packing as
					// opened boxes. Type 0 stores the id in scratch[0] instead. addRoleIfAbsent
					// checks both before spawning.
					if (type != 0) {
						frameCounter = mapId << 24;

						frameCounter |= ((int) StringTable.toSignedByte(rt.homeCol) << 16);
						frameCounter |= ((int) StringTable.toSignedByte(rt.homeRow) << 8);
						frameCounter |= 0x11;
					} else {
						scratch[0] = role;
					}

					rt.aware = false;
					rt.phase = 0;
					return true;
				}
			}
		}

		return false;
	}

	final boolean hasAtLeast(byte itemID, byte count) {
		if (inventory[itemID] >= count) {
			return true;
		} else {
			return false;
		}
	}

	final boolean focusRole(byte rtID) {
		PlainItem rt;

		if ((rt = (PlainItem) Unit.getUnit(rtID)) != null) {
			if (units[0].target == rt) {
				frameCounter = 0;
				frameCounter = mapId << 24;

				frameCounter |= ((int) StringTable.toSignedByte(rt.homeCol) << 16);
				frameCounter |= ((int) StringTable.toSignedByte(rt.homeRow) << 8);
				frameCounter |= 0x11;

				return true;
			}
		}

		return false;
	}

	final boolean spend(byte slot, byte amount) {
		// Nothing is deducted when the amount is short; there is no partial spend.
		if (inventory[slot] >= amount) {
			inventory[slot] -= amount;
			return true;
		}

		return false;
	}

	final boolean containsSlot(byte setSlot, byte slotID) {
		// deckIds holds two sets of six; setSlot picks set 0 or 1.
		if ((deckIds[setSlot * 6] == slotID)
				|| (deckIds[setSlot * 6 + 1] == slotID)
				|| (deckIds[setSlot * 6 + 2] == slotID)
				|| (deckIds[setSlot * 6 + 3] == slotID)
				|| (deckIds[setSlot * 6 + 4] == slotID)
				|| (deckIds[setSlot * 6 + 5] == slotID)) {
			return true;
		}

		return false;
	}

	final boolean hasCapacity(byte maxCount) {
		// True once the party has reached maxCount.
		if (unitCount >= maxCount) {
			return true;
		}
		return false;
	}

	/**
	 * 自动返回处理
	 */
	final boolean checkPrompt(byte type) {
		// With autoReturn off, every type is allowed without asking. Types other than 0x0a to 0x0c
		// are also allowed.
		if (!autoReturn) {
			return true;
		}

		if (type == 0x0a) {
			if (handleSmsOrder((byte) 31)) {
				return true;
			} else {
				return false;
			}
		} else if (type == 0x0b) {
			if (displayMessage(
					7,
					"是否让主角们直接条回将军府,首次免费？",
					(byte) 0,
					(byte) 1, false, screenWidth,
					screenHeight) == 0) {
				return true;
			} else {
				return false;
			}
		} else if (type == 0x0c) {
			if (displayMessage(
					7,
					"是否让主角们直接条回将军府？",
					(byte) 0,
					(byte) 1, false, screenWidth,
					screenHeight) == 0) {
				if (handleSmsOrder((byte) 15)) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		return true;
	}


    static boolean hasItem(byte byRoleID, byte item) {
        Unit role;

        if ((role = Unit.getUnit(byRoleID)) == null) {
            return false;
        }

        for (int i = 0, nLen = role.skills.length; i < nLen; i++) {
            if (role.skills[i] == item) {
                return true;
            }
        }

        return false;
    }

	final boolean setFlag(byte events, byte fID) {
		flags[events] = fID;
		return true;
	}

	final boolean checkBranch(byte slot) {
		// itemSlots[0] is the entry count. Entries are triples from index 1: id, current,
		// required. Two entries start at indices 1 and 4, and the loop bound is 6.
		int nNum = (itemSlots[0] << 1) + itemSlots[0];

		for (int i = 1; i < nNum; i++) {
			if ((i % 3 == 1) && (itemSlots[i] == slot)) {
				if (itemSlots[i + 1] >= itemSlots[i + 2]) {
					return true;
				} else {
					return false;
				}
			}
		}

		// 没有找到此项
		return false;
	}

	final boolean checkChoice(byte slot, byte Level) {
		// conditions[0] is the pair count. Pairs (id, level) start at index 1, and pairs whose
		// level is 0 are ignored. The first live match decides the result.
		int nNum = (((int) conditions[0]) << 1);

		for (int i = 1; i < nNum; i++) {
			if ((i % 2 == 1) && (conditions[i] == slot)
					&& (conditions[i + 1] != 0)) {
				if (conditions[i + 1] <= Level) {
					return true;
				} else {
					return false;
				}
			}
		}

		// 没有找到此项
		return false;
	}

	final void showMessage(String szText) {
		showMessage2(szText);
	}

	final void enterStage(byte stage, int iX, int iY, byte iDirect) {
		this.mapIndex = iDirect;
		GameScreen.resetKeyState();
		// Fade, release and collect before placing the leader, so the old map's resources are gone
		// before enterMap loads the new one.
		fadeOut(graphics);
		releaseResources();
		System.gc();
		sleep(80);
		// 将此部队加入地图
		units[0].col = iX;
		units[0].row = iY;
		units[0].setDir(this.mapIndex);
		enterMap(stage, false);
		releaseOverlay();
	}

	final void addRole( // 参数
			String szMonsterName, // 名称
			int iMonsterID, // ID
			byte iMonsterImageID, // 形象
			byte iX, // 出现的横坐标
			byte iY, // 出现的纵坐标
			byte iDirect, // 默认朝向
			boolean displayHP, // 有否血条
			byte dieType // 阵营类型
	) {
		// 指定新部队
		PlainItem role;

		// 产生角色
		role = new PlainItem(szMonsterName, iMonsterID, iMonsterImageID, iX,
				iY, iDirect, displayHP, true);

		// 设置敌我方
		role.sideType = dieType;
		role.step = 2;
		if (dieType == -2) {
			battleField.showGrid = true;
			role.step = 1;
		}
		if (iMonsterImageID == -1) {
			role.alive = false;
		}
		// 加入地图
		Unit.addUnit(role);

		// buffRecord uses the same layout: count at 0, then (role id, aura code) pairs. Code -1
		// loads "bqa", -2 loads "bqb", and any other code leaves the halo null. Only the first
		// matching pair is used.
		if (buffRecord[0] > 0) {
			for (int i = 1, nPropNum = buffRecord[0] << 1; i < nPropNum; i++) {
				if (i % 2 != 1) {
					continue;
				}

				if (buffRecord[i] == role.id) {
					SpriteSet targetAura = null;

					if (buffRecord[i + 1] == -1) {
						SpriteSet.loadSprite("bqa", null,
								false, (byte) 0);
						targetAura = SpriteSet.getSet("bqa_0", true);
					} else if (buffRecord[i + 1] == -2) {
						SpriteSet.loadSprite("bqb", null,
								false, (byte) 0);
						targetAura = SpriteSet.getSet("bqb_0", true);
					}

					role.setHalo(targetAura);
					break;
				}
			}
		}

		System.gc();
		return;
	}

	final void addRoleIfAbsent( // 参数
			String szMonsterName, // 名称
			int iMonsterID, // ID
			byte iMonsterImageID, // 形象
			byte iX, // 出现的横坐标
			byte iY, // 出现的纵坐标
			byte iDirect, // 默认朝向
			boolean displayHP, // 有否血条
			byte dieType // 阵营类型
	) {
		if (actionCodes != null && actionCodes.length > 0) {
			int nMapID = 0;
			int nX = 0;
			int nY = 0;

			// 查看该地图已记录的角色位置
			for (int i = 0, nKeyNum = actionCodes.length; i < nKeyNum; i++) {
				// Only records for the current map with low byte 0x11 mark a removed role;
				// matching coordinates suppress the spawn.
				nMapID = actionCodes[i] >>> 24;
				if (nMapID == this.mapId
						&& (actionCodes[i] & 0xFF) == 0x11) {
					nX = StringTable.toUnsignedInt((actionCodes[i] >> 16) & 0xFF);
					nY = StringTable.toUnsignedInt((actionCodes[i] >> 8) & 0xFF);

					if (nX == iX && nY == iY) {
						return;
					}
				}
			}
		}

		// 跳过已记录的角色
		if (iMonsterID == scratch[0]) {
			return;
		}
		// 指定新部队
		PlainItem role;
		// 产生角色
		role = new PlainItem(szMonsterName, iMonsterID, iMonsterImageID, iX,
				iY, iDirect, displayHP, true);
		// 设置敌我方
		role.sideType = dieType;
		role.step = 2;
		// 加入地图
		Unit.addUnit(role);
		System.gc();
		return;
	}

	final void setOption(byte byteCp, byte byteCnt) {
		bufferBytes[byteCp] = byteCnt;
	}

	final void runDialog(int ID, String text, byte cntAction) {
		TextBox selFrame;
		Unit rt;
		SpriteSet zhaun = null;
		// 获取角色
		if ((rt = Unit.getUnit(ID)) != null) {
			// 创建对话框
			selFrame = new TextBox(display);
			// 设置监听
			selFrame.setListener(this);
			// 设置内容
			selFrame.setText(text, 2, 10);
			// 位置
			selFrame.setPosition(0, screenHeight - Widget.frameHeight);
			if (rt.sideType >= 0) {
				zhaun = rt.loadSkillAnim(cntAction);
			}
			// 设置当前操作Widget
			display.pushPopup(selFrame);
			// 将此部队设置为动作后等待
			applyUnitEffect((byte) ID, (byte) 3);
			int curKey = 0;
			// 循环直到对话结束
			while (true) {
				// 更新所有的角色动画
				Unit.updateAll();
				// 绘制画面
				paint(graphics);
				// dialog process engine
				int keyState = 0;
				// 当前时刻的按键
				if ((keyState = GameScreen.getKeyState()) != 0) {
					// curKey is cleared on any key, so keyPressed runs once on the first frame and
					// afterwards only on frames with a key down.
					curKey = 0;
				}
				if (keyState == 16 || keyState == 25) {
					TextBox local = selFrame;
					if (selFrame.position >= local.length - local.visibleChars) {
						break;
					}
				}
				if (curKey == 0) {
					selFrame.keyPressed(keyState);

					curKey = 1;
				}
				Widget.drawBar(0, screenHeight - Widget.frameHeight
						- GameScreen.fontHeight - 6, GameScreen.oneCharWidth
						* 2
						+ GameScreen.oneCharWidth + 32,
						GameScreen.fontHeight + 6, graphics);
				GameScreen.drawShadowTextPlain(rt.name, (GameScreen.oneCharWidth
						* 2 + GameScreen.oneCharWidth + 32) >> 1, selFrame
						.getPosY() - 2, 0x5b3713, 0xffffff,
						33,
						graphics);
				if (zhaun != null) {
					graphics.setClip(0, 0, screenWidth, screenHeight);
					zhaun.paintMetrics(screenWidth - 50,
							screenHeight - Widget.frameHeight + 4, graphics);
				}
				display.renderFrame();
				sleep(20);
			}
			// 清除动画
			rt.setAura((SpriteSet) null);
			// 释放屏幕
			display.popPopup();
			// 取消目标
			cancelTarget();
		}
		// 资源释放余地
		releaseOverlay();
	}

	final void cancelTarget() {
		if (units[0].target != null) {
			PlainItem monster;

			if ((monster = (PlainItem) units[0].target).alive) {
				monster.setDir(monster.sortWeight);

				// 恢复原来的状态
				monster.anim.setIndex((byte) monster.posX);
				monster.anim.currentIndex = (byte) monster.posY;
				monster.aware = monster.visible;
				monster.phase = monster.rank;
			}

			// 执行完该指令，只执行一次
			units[0].target = null;
		}
		// 释放余地
		releaseOverlay();
	}

	final void queueItem(byte itemIndex) {
		if (pendingItems == null) {
			pendingItems = new Vector();
		}
		pendingItems.addElement(new Byte(itemIndex));
	}

	final void openShop() {
		byte o = 0;
		if (!battleActive) {
			String[] content = { "购买", "卖出" };
			byte[] contentMsg = { 0, 1 };
			ChoiceMenu selFrame = new ChoiceMenu(
					ChoiceMenu.panelWidth, content.length + 1,
					"商店", content, null, contentMsg, display, this, null);
			// 设置方向
			selFrame.setDirection((byte) 0, (byte) 1);
			o = selFrame.runSelection(true, selFrame, this.display);
		}

		// pendingItems must have been filled through queueItem first. It is emptied and dropped at
		// the end, so each queue serves one shop.
		Buff[] getFirst = new Buff[pendingItems.size()];

		for (int i = 0, len = pendingItems.size(); i < len; i++) {
			byte bt = ((Byte) pendingItems.elementAt(i)).byteValue();

			getFirst[i] = Buff.findById(bt);
		}

		Vector syn = null;
		Buff[] getSecond = new Buff[(syn = collectItems((Vector) null, (byte) -1)).size()];

		syn.copyInto(getSecond);

		if (getFirst.length == 0) {
			getFirst = null;
		}

		if (getSecond.length == 0) {
			getSecond = null;
		}

		if (!battleActive) {
			// During battle the buy/sell menu is skipped and o stays 0, so only the buy panel
			// opens, centred.
			if (o == 0) {
				// 创建商店窗口
				dialogBox = new ShopPanel(this, display, getFirst,
						getSecond, false);
				// 设置方向
				dialogBox.setDirection((byte) 0, (byte) 1);
				// set cmd and key listener
				dialogBox.setListener(this);
				// 设置当前操作
				this.display.pushPopup(dialogBox);
			}
			// 卖出
			else if (o == 1) {
				// 创建商店窗口
				dialogBox = new ShopPanel(this, display, getFirst,
						getSecond, true);
				// 设置方向
				dialogBox.setDirection((byte) 0, (byte) 1);
				// set cmd and key listener
				dialogBox.setListener(this);
				// 设置当前操作
				this.display.pushPopup(dialogBox);
			}
		} else {
			// 创建商店窗口前将位置置为中间
			if (display.getWidth() > ChoiceMenu.panelWidth) {
				ChoiceMenu.offsetX2 = (display.getWidth() - ChoiceMenu.panelWidth) >> 1;
			}
			if (display.getHeight() > ChoiceMenu.panelHeight) {
				ChoiceMenu.offsetY2 = (display.getHeight() - ChoiceMenu.panelHeight) >> 1;
			}

			// 创建商店窗口
			dialogBox = new ShopPanel(this, display, getFirst, getSecond,
					false);
			// 设置方向
			dialogBox.setDirection((byte) 0, (byte) 1);
			// set cmd and key listener
			dialogBox.setListener(this);
			// 设置当前操作
			this.display.pushPopup(dialogBox);
		}

		pendingItems.removeAllElements();
		pendingItems = null;
	}

	final void setState(byte eventID, byte fID) {
		flags[eventID] = fID;
		return;
	}

	final void loadSide(String szTalkText, byte bByWho) {
		try {
			// 指定新部队
			byte i = 0;
			// 角色0放在队首，其余角色后移
			if (bByWho == 0) {
				// Inserting role 0 shifts every member one slot to the right. units and generalIds
				// need room for unitCount+1 entries.
				for (i = unitCount; i > 0; i--) {
					units[i] = units[i - 1];
					generalIds[i] = generalIds[i - 1];
				}
				i = 0;
			} else {
				i = unitCount;
			}

			// 产生角色
			DataInputStream dis = openSlotStream(bByWho);

			// A cached hero is taken out of cache2, so each cached entry is reused only once.
			if (cache2 != null && cache2.containsKey(new Byte(bByWho))) {
				units[i] = (Hero) cache2.remove(new Byte(bByWho));
			} else {
				if (dis == null) {
					// Default names are used only when no saved stream exists, and they cover ids
					// 0 to 3.
					String[] fFname = { "王越", "童渊", "杜文雁", "颜雨" };
					units[i] = new Hero(bByWho, fFname[bByWho], bByWho,
							buildStats(bByWho, 1), false);
				} else {
					units[i] = new Hero(dis, false);
				}
			}
			units[i].sideType = units[i].kind;
			generalIds[i] = bByWho;
			// unitCount grows only when construction succeeds. An exception is printed and the
			// party is left unchanged.
			unitCount++;
			if (!"".equals(szTalkText)) {
				showMessage(szTalkText, (byte) 0,
						(byte) -1, true, true, true);
			}
			return;
		} catch (Exception ex) {
			ex.printStackTrace();

		}
		return;
	}

	final void addStat(byte idj, short valueHP) {
		pendingEntry = null;
		// 查找该单位
		for (int i = 0; i < unitCount; i++) {
			if (generalIds[i] == idj) {
				pendingEntry = units[i];
			}
		}

		int p = 0 + valueHP;
		// 处理血补加
		if (pendingEntry != null) {
			pendingEntry.heal(p);
		}
		return;
	}

	final void setStatA(byte idj, short valueHP) {
		Unit pendingEntry = null;
		// 查找该单位
		for (int i = 0; i < unitCount; i++) {
			if (generalIds[i] == idj) {
				pendingEntry = units[i];
			}
		}

		int p = 0 + valueHP;
		// 处理补加
		if (pendingEntry != null) {
			pendingEntry.restoreMp(p);
		}
	}

	final void setStatB(byte idj, short valueHP) {
		Unit unit = null;
		// 查找该单位
		for (int i = 0; i < unitCount; i++) {
			if (generalIds[i] == idj) {
				unit = units[i];
			}
		}

		int p = 0 + valueHP;
		// 处理补加
		if (unit != null) {
			unit.restoreMana(p);
		}
	}

}
