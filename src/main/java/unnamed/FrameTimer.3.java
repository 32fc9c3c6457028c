package unnamed;

import talradex.GameMIDlet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives item use, skill learning, walking and paid purchases. units and battleActive are static,
 * so every instance shares them.
 */
public final class FrameTimer implements WidgetListener, Runnable, CanvasListener {

	private String currencyName = "huangjin";
	private boolean smsEnabled = false;
	GameScreen display;
	private GameMIDlet midlet;
	private MapRenderer battleField = null;
	private static byte battleStepped = 0;
	static int screenWidth;
	static int screenHeight;
	int frameCount;
	private ChatLog battleField2 = null;
	private MainMenuScene effectManager;
	private ShopPanel dialogBox;
	private Graphics graphics = null;
	static LootItem[] units;
	private byte[] generalIds;
	byte unitCount = 1; // Number of active units in the current team
	private byte[] itemSlots = new byte[128];
	/**
	 * Byte 0 is the entry count and (tag, count) pairs follow. 64 bytes hold at most 31 pairs.
	 */
	byte[] defeatRecord = new byte[64];
	int[] inventory = new int[128]; // Maps item IDs to their quantities
	public static StringBuffer textBuffer = new StringBuffer();
	private static byte selectedMode;
	private boolean hasFocus;
	private byte nextMapId;
	private String learnedText; // Names of the skills learnt while levelling up
	private ItemMenu overlay;
	private Unit actingUnit; // The acting unit during the current battle
	private String actingSuffix = " 行动中"; // Prompt text appended after the acting unit's name
	private Image sceneImage;
	private byte[] extraData = new byte[10];
	private Hashtable cache2;
	boolean battleEnded = false;
	public static boolean battleActive = false; // Battle state flag
	int enemyCount;
	private int playerCount;
	Image logoImage;
	Image iconImage;

	private boolean handleSmsOrder(byte itemId) {
		if (smsEnabled) {
			// Level-up purchase is refused once every unit is at the level cap
			if (itemId == 21) {
				boolean allMaxed = true;
				for (int i = 0; i < unitCount; i++) {
					if (units[i].stage < 80) {
						allMaxed = false;
						break;
					}
				}
				if (allMaxed) {
					showMessage("恭喜您，所有角色的等级已经到达极限,无需再升级了。", (byte) 0, (byte) 1, true, true, false);
					return true;
				}
			}
			// Build the order
			SmsOrder smsOrder = new SmsOrder(itemId, display);
			byte tempPrice = smsOrder.messageCount;
			int freeCount;
			if ((freeCount = SmsSender.countFor(itemId << 1, smsOrder.baseCount)) <= 0) {
				return false;
			}
			// pending is the number of messages still owed and sent is the number already
			// confirmed. For example, messageCount 3 with 2 remaining gives sent 1.
			int pending = SmsSender.remainingAfter(itemId, tempPrice);
			int sent = tempPrice - pending;
			// Confirm order
			if (displayMessage(screenHeight / GameScreen.fontHeight, smsOrder.title
					+ smsOrder.detail
					+ "已成功发送"
					+ sent
					+ "条信息，"
					+ "还需发送"
					+ (pending + (smsOrder.freeReceipt.number != null && smsOrder.freeReceipt.content != null ? 1
							: 0)) + "条，"
					+ (smsOrder.freeReceipt.number != null && smsOrder.freeReceipt.content != null
							&& freeCount == smsOrder.baseCount ? "第1条免费短信是用来接收免费游戏信息。" : "")
					+ "是否继续？", (byte) 3, (byte) 1, false, screenWidth, screenHeight) == 0) {
				// Send each SMS command
				int done = 0;
				while (done < pending) {
					byte sendResult;
					// take returns 0 on success. On failure done is not advanced, so confirming
					// the fail box retries the same message and any other answer abandons the
					// order.
					if ((sendResult = smsOrder.take(itemId, (byte) 1)) == 0) {
						// The purchase is applied only after the last owed message succeeds.
						// Earlier successes just record progress below.
						if (++done == pending) {
							// Apply the purchase
							switch (itemId) {
							default:
								return true;
							case 21:
								for (int k = 0; k < unitCount; k++) {
									// Three passes per unit. Each sets exp from the unit's current
									// stage and lets learnSkills raise the level, which never goes
									// past 80.
									for (int j1 = 0; j1 < 3; j1++) {
										units[k].exp = LootItem.expTableFor(units[k].stage);
										learnSkills(units[k], true);
										units[k].updateStatText();
									}
								}
								paint(graphics);
								showMessage(smsOrder.successText, (byte) 0, (byte) 1, true, true, false);
								SmsSender.record(21, 0);
								// Prompt to save game
								if (!battleActive
										&& showMessage("是否要立刻保存游戏？", (byte) 0, (byte) 1, true, true, true) == 0) {
									saveGame();
								}
								return true;
							case 25:
								battleEnded = false;
								paint(graphics);
								showMessage(smsOrder.successText, (byte) 0, (byte) 1, true, true, false);
								SmsSender.record(25, 0);
								Unit[] enemies = new Unit[enemyCount];
								int enemyIdx = 0;
								for (Enumeration e = Unit.units.elements(); e.hasMoreElements();) {
									Unit unit = (Unit) e.nextElement();
									if (unit.kind == 2) {
										enemies[enemyIdx++] = unit;
									}
								}
								for (int l1 = 0; l1 < enemies.length; l1++) {
									if (enemies[l1] != null) {
										enemies[l1].hp = 0;
										if (defeatRecord[0] > 0) {
											// Record entries are (tag, count) pairs after the entry count
											for (int j2 = 1; j2 < defeatRecord[0] * 2; j2++) {
												if (j2 % 2 == 1 && defeatRecord[j2] == enemies[l1].tag) {
													// Counts stop at 126 so a byte never wraps negative.
													if (defeatRecord[j2 + 1] < 126)
														defeatRecord[j2 + 1] += 1;
													break;
												}
											}
											enemyCount -= 1;
										}
									}
								}
								showVictory();
								return true;
							case 22:
								enableOption6((byte) 1);
								showMessage(smsOrder.successText, (byte) 0, (byte) 1, true, true, false);
								SmsSender.record(22, 0);

								if (showMessage("是否要立刻保存游戏？", (byte) 0, (byte) 1, true, true, true) == 0) {
									saveGame();
								}

								return true;
							case 15: {
								SmsSender.record(15, 0);
								paint(graphics);
								showMessage(smsOrder.successText, (byte) 0, (byte) 1, true, true, false);
							}
								return true;
							case 18:
								enableOption5((byte) 1);
								paint(graphics);
								showMessage(smsOrder.successText, (byte) 0, (byte) 1, true, true, false);
								SmsSender.record(18, 0);
								if (showMessage("是否要立刻保存游戏？", (byte) 0, (byte) 1, true, true, true) == 0) {
									saveGame();
								}
								return true;
							case 13:
								// Adds to the amount held at inventory index 0.
								inventory[0] += 20000;

								paint(graphics);
								showMessage(smsOrder.successText, (byte) 0, (byte) 1, true, true, false);
								SmsSender.record(13, 0);
								if (showMessage("是否要立刻保存游戏？", (byte) 0, (byte) 1, true, true, true) == 0) {
									saveGame();
								}
								return true;
							case 27:
								battleEnded = false;
								for (int k1 = 0; k1 < unitCount; k1++) {

									units[k1].exp = LootItem.expTableFor(units[k1].stage);

									learnSkills(units[k1], true);
									units[k1].updateStatText();
								}

								showMessage("所有角色已经复活，并升1级。获得了该场战斗的胜利！", (byte) 0, (byte) 1, true, true, false);
								SmsSender.record(27, 0);
								// Only units at stage 50 or above are refilled to full HP and MP.
								for (int i2 = 0; i2 < unitCount; i2++) {
									if (units[i2].stage >= 50) {
										units[i2].hp = units[i2].getMaxHp();
										units[i2].mp = units[i2].getMaxMp();
									}
								}
								Unit[] enemies2 = new Unit[enemyCount];
								int enemyIdx1 = 0;
								for (Enumeration e = Unit.units.elements(); e.hasMoreElements();) {
									Unit unit = (Unit) e.nextElement();
									if (unit.kind == 2) {
										enemies2[enemyIdx1++] = unit;
									}
								}
								for (int l1 = 0; l1 < enemies2.length; l1++) {
									if (enemies2[l1] != null) {
										enemies2[l1].hp = 0;
										if (defeatRecord[0] <= 0) {
											continue;
										}
										for (int j2 = 1; j2 < defeatRecord[0] * 2; j2++) {
											if (j2 % 2 == 1 && defeatRecord[j2] == enemies2[l1].tag) {
												if (defeatRecord[j2 + 1] < 126)
													defeatRecord[j2 + 1] += 1;
												break;
											}
										}
										enemyCount -= 1;
									}
								}
								return true;
							case 31:

								// Unlike the other items, 31 is recorded with its full message
								// count instead of 0.
								SmsSender.record(31, smsOrder.messageCount);

								paint(graphics);

								showMessage(smsOrder.successText, (byte) 0, (byte) 1, true, true, false);

								return true;
							}
						}

						// Record progress and ask whether to send the next message
						SmsSender.record(itemId, sent + done);
						if (displayMessage(screenHeight / GameScreen.fontHeight,
								smsOrder.title + "" + smsOrder.detail
								+ "您已成功发送" + (sent + done) + "条信息，"
								+ "还需发送"
								+ (pending - done
										+ (smsOrder.freeReceipt.number != null && smsOrder.freeReceipt.content != null ? 1
												: 0)) + "条"
								+ (smsOrder.freeReceipt.number != null && smsOrder.freeReceipt.content != null
										&& freeCount == smsOrder.baseCount ? "第1条免费短信是用来接收免费游戏信息。" : "")
								+ "是否继续？", (byte) 3, (byte) 1, false, screenWidth, screenHeight) != 0) {
							return false;
						}
						continue;
					}
					// Sending failed, prompt to retry
					if (showMessage(smsOrder.failText, (byte) 0, (byte) 1, true, true, false) != 0) {
						return false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * high, longShake and shortShake are not used. The box always opens on the first choice with 3
	 * columns. It returns 0 for yes and 1 otherwise.
	 */
	final int showMessage(String message, byte high, byte low, boolean longShake, boolean shortShake,
			boolean skipEvents) {
		if (displayMessage(3, message, (byte) 0, low, skipEvents, ChoiceMenu.panelWidth, ChoiceMenu.panelHeight) == 0) {
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * Maps the choice box result to 0 when showChoice returns true and 1 otherwise. Every caller
	 * treats 0 as confirmation.
	 */
	private int displayMessage(int columnCount, String message, byte defaultSelection, byte maxHP, boolean skipEvents,
			int panelWidth, int panelHeight) {
		if (MessageBox.showChoice(message, columnCount, defaultSelection, maxHP, (byte) 0, display, skipEvents,
				panelWidth, panelHeight))
			return 0;
		else {
			return 1;
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return;
	}

	// ---------------------------------------------------------------------------
	// Widget delegate implementations
	// ---------------------------------------------------------------------------

	public final void onSelect(Widget panel) {
		if (panel != effectManager) {
			if (panel == dialogBox) {
				dialogBox.confirmTrade();
				return;
			}
			if (panel == overlay && overlay.getSelectedItemId() != 0) {
				GameScreen.clearKeyStates();
				// The id is read before overlay is cleared, because useItem runs after the popup
				// is gone.
				byte itemId = overlay.getSelectedItemId();
				overlay = null;
				display.popPopup();
				useItem(idToSlot((byte) actingUnit.id), itemId);
			}
		}
	}

	public final void onCancel(Widget panel) {
		if (panel == effectManager) {
			effectManager = null;
			display.popPopup();
		} else if (panel == dialogBox) {
			dialogBox = null;
			display.popPopup();
			// Closing the trade dialog outside battle calls resumeBattle.
			if (!battleActive) {
				resumeBattle();
			}
		} else if (panel == overlay) {
			overlay = null;
			display.popPopup();
		}
	}

	public final void onConfirm(Widget panel) {
		onSelect(panel);
	}

	public final void update() {
		if (battleActive) {
			display.resetButtonIndices();
			return;
		}
		if (nextMapId != 100) {
			display.setButtonIndices((byte) 3, (byte) -1);
		} else {
			display.resetButtonIndices();
		}
		// Applied last, so when SMS is enabled it overrides the buttons set from nextMapId.
		if (smsEnabled) {
			display.setButtonIndices((byte) 3, (byte) 2);
		}
	}

	public final void cleanup() {
		System.out.println("finish");
		// Runs before units is cleared, because the shared static array is dropped last.
		releaseResources();
		if (units != null) {
			int numUnits = units.length;
			for (int i = 0; i < numUnits; i++) {
				units[i] = null;
			}
			units = null;
		}
		if (cache2 != null) {
			cache2.clear();
			cache2 = null;
		}
	}

	// ---------------------------------------------------------------------------
	// Cleanup helpers
	// ---------------------------------------------------------------------------

	private void releaseResources() {
		int count = 100;
		MidiPlayer.stop();
		SpriteSet.clearAll();
		SpriteSet.cache.clear();
		// The cache is cleared and then dropped. Later users must recreate it.
		SpriteSet.cache = null;
		System.gc();
		hasFocus = true;
		Unit.clearAll();
		StreamState.reset();
		ConfigEntry.clearRegistry();
		// battleField must be non-null here. It is nulled afterwards, so a second call would
		// throw.
		battleField.release();
		battleField = null;
		sceneImage = null;
		logoImage = null;
		iconImage = null;
		System.gc();
	}

	private static String[] describeItems(byte[] ids) {
		String[] descriptions = new String[ids.length];
		StringBuffer sbuf = new StringBuffer();
		for (int i = 0, cnt = descriptions.length; i < cnt; i++) {
			// Slots holding id 0 are left null. One buffer is reused and emptied after each entry.
			if (ids[i] != 0) {
				sbuf.append("说明:");
				sbuf.append(ConfigEntry.getDescription(ids[i]));
				sbuf.append("消耗");
				sbuf.append(ConfigEntry.getPrice(ids[i]));
				sbuf.append("点MP");
				descriptions[i] = sbuf.toString();
				sbuf.delete(0, sbuf.length());
			}
		}
		return descriptions;
	}

	private static boolean[] buildLockedFlags(byte[] ids, Unit u) {
		boolean[] lockedItems = new boolean[ids.length];
		for (int i = 0, cnt = lockedItems.length; i < cnt; i++) {
			ConfigEntry skill;
			// A skill is locked when it is unknown or costs more than the unit's current MP.
			if ((skill = ConfigEntry.find(ids[i])) == null || skill.price > u.mp) {
				lockedItems[i] = true;
			}
		}
		return lockedItems;
	}

	final Vector collectItems(Vector entityList, byte filterType) {
		if (entityList == null) {
			entityList = new Vector();
		}

		// Every inventory index from 0 to 127 is treated as an item id. A filterType of -1 accepts
		// all kinds. Results go into the given vector, or a new one when it is null.
		for (int counter = 0; counter < 128; counter++) {
			EventRule rule;
			if (inventory[counter] != 0 && ((rule = EventRule.findById((byte) counter)) != null)
					&& (rule.kind == filterType || filterType == -1)) {
				entityList.addElement(rule);
			}
		}
		return entityList;
	}

	static Vector collectItemsFrom(EventRule[] rules, Vector entityList, byte filterType) {
		if (entityList == null) {
			entityList = new Vector();
		}
		if (rules != null) {
			for (int iIndex = 0, simplyResult = rules.length; iIndex < simplyResult; iIndex++) {
				// Null rules and typeId 0 are skipped.
				if (rules[iIndex] != null && rules[iIndex].typeId != 0)
					if ((rules[iIndex].kind == filterType || filterType == -1)) {
						entityList.addElement(rules[iIndex]);
					}
			}
		}
		return entityList;
	}

	static byte[] vectorToIds(Vector entityList) {
		byte[] shopItems = new byte[entityList.size()];
		int size = entityList.size();
		for (int index = 0; index < size; index++) {
			// Every element must be an EventRule, otherwise the cast throws. Ids keep the vector's
			// order.
			shopItems[index] = ((EventRule) entityList.elementAt(index)).typeId;
		}
		return shopItems;
	}

	final boolean useItem(byte beneficiaryId, byte itemToEquip) {
		if (itemToEquip <= 0)
			return false;
		EventRule rule = EventRule.findById(itemToEquip);
		// -127 marks a unit with no slot and is refused.
		if (beneficiaryId == -127)
			return false;
		Unit beneficiary = units[(int) (beneficiaryId)];
		// Kind 0 is consumed; kinds 1, 2 and 5 are equipped
		if (rule.kind == 0) {
			removeStock(itemToEquip, 1);
			Unit prevEffect = null;
			// In battle the target is always findRole(3, 5), not beneficiary. Orders 5 and 1 fetch
			// it first, and the heal and MP steps reuse it.
			if (rule.sortOrder == 5 && battleActive) {
				if ((prevEffect = findRole(3, 5)) == null)
					return false;
				if (prevEffect.phase == 60) {
					prevEffect.stopAnim();
					++playerCount;
				}
			}
			// Sort order 1 clears the target's effects during battle
			if (rule.sortOrder == 1 && battleActive) {
				if ((prevEffect = findRole(3, 5)) == null)
					return false;
				if (prevEffect.phase != 60)
					prevEffect.clearEffect();
			}

			if (rule.threshold != 0) {
				if (battleActive) {
					if (rule.sortOrder != 5 && rule.sortOrder != 1)
						prevEffect = findRole(3, 5);
					if (prevEffect == null)
						return false;
					prevEffect.showText(prevEffect.heal(rule.threshold), true);
					prevEffect.updateStatText();
					// Blocks, animating every 18 ms, until the floating number finishes.
					while (prevEffect.showText) {
						Unit.updateAll();
						paint(graphics);
						display.renderFrame();
						sleep(18L);
					}
				} else {
					int healed = beneficiary.heal(rule.threshold);
					textBuffer.delete(0, textBuffer.length());
					textBuffer.append(beneficiary.name);
					textBuffer.append("的HP已恢复#b");
					textBuffer.append(Integer.toString(healed));
					textBuffer.append("#");

					showMessage(textBuffer.toString(), (byte) 0, (byte) -1, true, true, true);
				}
			}

			if (rule.count != 0) {
				if (battleActive) {
					if (rule.threshold == 0)
						prevEffect = findRole(3, 5);
					if (prevEffect == null)
						return false;
					prevEffect.showText(prevEffect.restoreMp(rule.count), false);
					prevEffect.updateStatText();
					while (prevEffect.showText) {
						Unit.updateAll();
						paint(graphics);
						display.renderFrame();
						sleep(18L);
					}
				} else {
					int restored = beneficiary.restoreMp(rule.count);
					textBuffer.delete(0, textBuffer.length());
					textBuffer.append(beneficiary.name);
					textBuffer.append("的MP已恢复#b");
					textBuffer.append(Integer.toString(restored));
					textBuffer.append("#");

					showMessage(textBuffer.toString(), (byte) 0, (byte) -1, true, true, true);
				}
			}

			// Using an item in battle spends the acting unit's turn.
			if (battleActive) {
				actingUnit.resetCooldown();
				actingUnit = null;
			}
			return true;
		} else {
			// Kinds other than 0, 1, 2 and 5 fall through and return false.
			if (rule.kind != 1 && rule.kind != 2) {
				if (rule.kind == 5) {
					if (rule.matches(beneficiary)) {
						equipItem(beneficiary.id, itemToEquip);
						showMessage(new StringBuffer().append(beneficiary.name).append("已经装备了").append(rule.name)
								.toString(), (byte) 0, (byte) -1, true, true, true);
						return true;
					}

					showMessage(new StringBuffer().append(beneficiary.name).append("还不能装备").append(rule.name)
							.append("！").toString(), (byte) 0, (byte) -1, false, false, true);
					return false;
				}
			} else {
				if (rule.matches(beneficiary)) {
					equipItem(beneficiary.id, itemToEquip);
					// effectManager must be open here for kinds 1 and 2.
					if (effectManager.roleScene != null) {
						effectManager.roleScene.updateDescription();
						effectManager.roleScene.useSelectedItem();
					}

					if (rule.kind == 1) {
						textBuffer.delete(0, textBuffer.length());
						textBuffer.append(beneficiary.name);
						textBuffer.append("已经装备了");
						textBuffer.append(rule.name);
						textBuffer.append(",防御力提升");
						// Kind 1 reports extraBonus as defence and kind 2 reports maxCount as
						// attack.
						textBuffer.append(Integer.toString(rule.extraBonus));

						showMessage(textBuffer.toString(), (byte) 0, (byte) -1, true, true, true);
					} else if (rule.kind == 2) {
						textBuffer.delete(0, textBuffer.length());
						textBuffer.append(beneficiary.name);
						textBuffer.append("已经装备了");
						textBuffer.append(rule.name);
						textBuffer.append(",攻击力提升");
						textBuffer.append(Integer.toString(rule.maxCount));

						showMessage(textBuffer.toString(), (byte) 0, (byte) -1, true, true, true);
					}

					return true;
				}

				textBuffer.delete(0, textBuffer.length());
				textBuffer.append(beneficiary.name);
				textBuffer.append("还不能装备#r");
				textBuffer.append(rule.name);
				textBuffer.append("#！请重新查看#r装备信息#");

				showMessage(textBuffer.toString(), (byte) 0, (byte) -1, false, false, true);
				return false;
			}

		}
		return false;
	}

	private boolean learnSkills(Unit actor, boolean playLevelUpSound) {
		boolean leveledUp = false;
		StringTable dataBlock = ConfigEntry.openDataFile();
		// Levels repeatedly while exp covers scaleCost of the current stage, stopping at 80.
		// playLevelUpSound is not used.
		while (actor.stage < 80 && (actor.exp >= Unit.scaleCost(actor.stage))) {
			leveledUp = true;
			++actor.stage;
			byte[] buffer;
			actor.applyStats(buffer = bufferFor(actor.id, actor.stage));
			byte skillId;
			// The last byte of the level data is the skill learnt at this level
			if ((skillId = buffer[buffer.length - 1]) != 0) {
				ConfigEntry.register(skillId, dataBlock.getStrings(new StringBuffer().append("").append(skillId).toString()));
				ConfigEntry skill = ConfigEntry.find(skillId);
				// learnedText keeps growing across calls, joined by "、", and is never reset here.
				if (learnedText == null)
					learnedText = new StringBuffer().append("学会了#r").append(skill.name)
							.append("#").toString();
				else
					learnedText = new StringBuffer().append(learnedText).append("、#r").append(skill.name)
							.append("#").toString();
				actor.addSkill(skillId);
			}
		}

		return leveledUp;
	}

	private void movePlayer(byte[][] forbidden, Unit player, byte colRestrict, byte rowRestrict,
			Vector currentPath, boolean shouldEmitWakeSignal) {
		PathFinder finder;
		if (currentPath == null)
			currentPath = (finder = new PathFinder((byte) battleField.columns, (byte) battleField.rows, battleField.tiles,
					this)).findPath(null, (byte) player.col, (byte) player.row, colRestrict, rowRestrict);
		for (int count = currentPath.size(), i = 0; i < count; i++) {
			byte[] point;
			// Points equal to the current tile are skipped. Each real step blocks until the walk
			// phase returns to 0.
			if ((point = (byte[]) currentPath.elementAt(i))[0] != player.col
					|| point[1] != player.row) {
				player.startWalk(compareDirection((int) ((byte) player.col), (int) ((byte) player.row), (int) point[0],
						(int) point[1]));
				while (player.phase != 0) {
					sleep(20L);
					if (shouldEmitWakeSignal)
						player.tryStep();
					Unit.updateAll();
					paint(graphics);
					display.renderFrame();
				}
			}
		}
		player.phase = 0;
		player.updateIdle();
		sleep(17L);
		return;
	}

	/**
	 * 0 when the target row is smaller and 1 when it is larger or equal. 2 for a smaller column
	 * and 3 for a larger one. Points differing on both axes return 0.
	 */
	private static int compareDirection(int sourceX, int sourceY, int targetX, int targetY) {
		if (sourceX == targetX) {
			if (sourceY > targetY)
				return 0;
			else
				return 1;
		} else if (sourceY == targetY) {
			if (sourceX > targetX)
				return 2;
			else
				return 3;
		}
		return 0;
	}

}
