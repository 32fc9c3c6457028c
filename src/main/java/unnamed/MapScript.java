/*
 * Loads one map's event script into memory and runs it each time a trigger fires, calling
 * FrameTimer helpers as conditions and actions. open reads the whole resource and stop discards
 * it. Both bump a generation counter that a running pass checks after every opcode, so loading or
 * clearing a script mid-run ends the old pass. setState rescans the bytes from the start on each
 * trigger. It uses call to read each opcode's arguments whether or not the event is live, which
 * keeps the stream aligned. The leader's last tile, kept across calls, limits step triggers to one
 * firing per new idle tile.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs the events of the current map, read from /map/s<n>.dat:
 * byte eventCount, then per event: byte trigger (0 map entered, 1 action key, 2 a step ended),
 * byte condCount, condCount conditions, byte actCount, actCount actions. Each condition or
 * action is an opcode byte followed by the arguments of its FrameTimer helper, in parameter
 * order (boolean as a byte, String as UTF). An event runs when its trigger fires and all its
 * conditions hold, checked in order.
 */
public final class MapScript {
	static int[] lengths = new int[1];
	static int[] positions = new int[1];
	/**
	 * The FrameTimer given to the latest open; call sends every instance helper to it.
	 */
	private static FrameTimer game;
	/**
	 * Whole script file as bytes, or null when none is loaded, the resource is missing or reading
	 * failed; setState does nothing while it is null.
	 */
	private static byte[] script;
	/**
	 * Incremented by open and stop; setState remembers the value it started with and quits as soon
	 * as it differs.
	 */
	private static int generation;
	/**
	 * Leader tile recorded by the last trigger 0 or accepted trigger 2; -1 until the first one
	 * records a tile.
	 */
	private static int lastCol = -1;
	private static int lastRow = -1;

	/**
	 * Clearing script and bumping generation come before the read, so a failed or missing load
	 * leaves no script and still stops any pass in progress. The resource is found through the
	 * owner's class and copied in 256-byte chunks until read returns 0 or less.
	 */
	static void open(String path, FrameTimer owner) {
		game = owner;
		script = null;
		generation++;
		try {
			InputStream in = owner.getClass().getResourceAsStream(path);
			if (in == null) {
				// A missing resource means the map has no events.
				return;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[256];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			script = out.toByteArray();
		} catch (Exception e) {
			// On a read error script stays null, because it is only assigned once the stream has
			// been fully copied.
			e.printStackTrace();
		}
	}

	/**
	 * Discards the script and ends any running pass the same way a new open does, and zeroes the
	 * first entries of lengths and positions.
	 */
	static void stop() {
		script = null;
		generation++;
		lengths[0] = 0;
		positions[0] = 0;
	}

	/**
	 * Fires the events of one trigger. Step events fire once each time the leader stands idle on
	 * a new tile.
	 */
	static void setState(byte trigger) {
		if (script == null) {
			return;
		}
		// Slot 0 of FrameTimer.units is the leader whose tile drives the step trigger.
		Unit leader = FrameTimer.units[0];
		// Entering a map records the starting tile, so standing still there does not fire a step
		// event.
		if (trigger == 0) {
			lastCol = leader.col;
			lastRow = leader.row;
		} else if (trigger == 2) {
			// Step events wait until the leader's state is 0 on a tile other than the recorded
			// one. For example, walking from (3,5) to (4,5) fires once when the step ends, and
			// later calls at (4,5) return here.
			if (leader.state != 0 || (leader.col == lastCol && leader.row == lastRow)) {
				return;
			}
			lastCol = leader.col;
			lastRow = leader.row;
		}
		// Captured so that a condition or action that leads to open or stop ends this loop instead
		// of reading on in bytes that no longer belong to the loaded script.
		int running = generation;
		try {
			// Each call rescans from byte 0; events of other triggers are still parsed, with run
			// false, to reach the next event.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(script));
			// Counts are signed bytes from readByte: values 0 to 127 loop as written, and larger
			// ones read negative and skip the loop.
			for (int events = in.readByte(), i = 0; i < events; i++) {
				// An event whose trigger byte differs starts with run false, so none of its
				// helpers are called.
				boolean run = in.readByte() == trigger;
				for (int conds = in.readByte(), j = 0; j < conds; j++) {
					// call is evaluated first, so its arguments are consumed even when run is
					// already false. Once a condition fails, run stays false and call skips the
					// remaining helpers. A side-effecting condition such as spend therefore runs
					// only if every earlier one held.
					run = call(in.readByte(), in, run) && run;
					if (running != generation) {
						return;
					}
				}
				for (int acts = in.readByte(), j = 0; j < acts; j++) {
					// Actions always return true; their helper runs only when every condition
					// held.
					call(in.readByte(), in, run);
					if (running != generation) {
						return;
					}
				}
			}
		} catch (IOException e) {
			// A truncated script or an unknown opcode lands here and drops the remaining events of
			// this trigger.
			e.printStackTrace();
		}
	}

	/**
	 * Reads the arguments of one opcode and, when run is set, calls its helper; returns the
	 * helper's answer, true for actions.
	 */
	private static boolean call(byte op, DataInputStream in, boolean run) throws IOException {
		// Every case reads all of its arguments before testing run, keeping the stream aligned for
		// the next opcode. For example, op 16 always consumes four bytes and a short, 6 bytes in
		// all, even when skipped.
		FrameTimer g = game;
		// Opcodes 1 to 21 are conditions that return the helper's answer, and 30 to 80 are actions
		// that return true. Any other byte, including 22 to 29, throws.
		switch (op) {
			case 1: { byte a = in.readByte(), b = in.readByte(); return run && g.hasFlag(a, b); }
			case 2: { byte a = in.readByte(), b = in.readByte(); return run && g.isBelow(a, b); }
			case 3: { byte a = in.readByte(), b = in.readByte(); return run && g.isAbove(a, b); }
			case 4: { byte a = in.readByte(); return run && g.hasMember(a); }
			case 5: { byte a = in.readByte(); return run && g.hasCapacity(a); }
			case 6: { byte a = in.readByte(), b = in.readByte(); return run && g.hasAtLeast(a, b); }
			case 7: { byte a = in.readByte(), b = in.readByte(); return run && g.spend(a, b); }
			case 8: { byte a = in.readByte(), b = in.readByte(); return run && g.containsSlot(a, b); }
			case 9: { byte a = in.readByte(), b = in.readByte(); return run && FrameTimer.hasItem(a, b); }
			case 10: { byte a = in.readByte(), b = in.readByte(); return run && FrameTimer.isHpAtMost(a, b); }
			case 11: { byte a = in.readByte(), b = in.readByte(); return run && FrameTimer.isFacing(a, b); }
			case 12: { byte a = in.readByte(), b = in.readByte(); return run && g.trySelect(a, b); }
			case 13: { byte a = in.readByte(); return run && g.focusRole(a); }
			case 14: { byte a = in.readByte(); return run && FrameTimer.rotateActor(a); }
			// The third argument here is a 4-byte int, unlike the byte arguments around it.
			case 15: { byte a = in.readByte(), b = in.readByte(); int c = in.readInt(); return run && g.isIdleAt(a, b, c); }
			case 16: {
				byte a = in.readByte(), b = in.readByte(), c = in.readByte(), d = in.readByte();
				short e = in.readShort();
				return run && g.stepAndReward(a, b, c, d, e);
			}
			case 17: { byte a = in.readByte(); return run && g.checkBranch(a); }
			case 18: { byte a = in.readByte(), b = in.readByte(); return run && g.checkChoice(a, b); }
			case 19: { String a = in.readUTF(); return run && g.checkScript(a); }
			case 20: { byte a = in.readByte(); return run && g.checkPrompt(a); }
			case 21: { byte a = in.readByte(), b = in.readByte(); return run && g.setFlag(a, b); }
			case 30: { String a = in.readUTF(); if (run) g.showMessage(a); return true; }
			case 31: {
				int a = in.readInt();
				String b = in.readUTF();
				byte c = in.readByte();
				if (run) g.runDialog(a, b, c);
				return true;
			}
			case 32: if (run) g.cancelTarget(); return true;
			// 33 and 34 share one argument layout and differ only in the helper they call.
			case 33:
			case 34: {
				String name = in.readUTF();
				int id = in.readInt();
				byte kind = in.readByte(), x = in.readByte(), y = in.readByte(), dir = in.readByte();
				// readBoolean takes one byte, and any nonzero value means true.
				boolean hp = in.readBoolean();
				byte side = in.readByte();
				if (run && op == 33) g.addRole(name, id, kind, x, y, dir, hp, side);
				if (run && op == 34) g.addRoleIfAbsent(name, id, kind, x, y, dir, hp, side);
				return true;
			}
			case 35: { byte a = in.readByte(); if (run) FrameTimer.removeUnit(a); return true; }
			case 36: {
				byte a = in.readByte();
				int b = in.readInt(), c = in.readInt();
				byte d = in.readByte();
				if (run) g.enterStage(a, b, c, d);
				return true;
			}
			case 37: { byte a = in.readByte(); if (run) g.queueItem(a); return true; }
			case 38: if (run) g.openShop(); return true;
			case 39: { byte a = in.readByte(), b = in.readByte(); if (run) g.setOption(a, b); return true; }
			case 40: { short a = in.readShort(); if (run) g.startBattle(a); return true; }
			case 41: { String a = in.readUTF(); byte b = in.readByte(); if (run) g.loadSide(a, b); return true; }
			case 42: { byte a = in.readByte(); if (run) g.removeMember(a); return true; }
			case 43: { byte a = in.readByte(); short b = in.readShort(); if (run) g.healHero(a, b); return true; }
			case 44: { byte a = in.readByte(); short b = in.readShort(); if (run) g.restoreHeroMp(a, b); return true; }
			case 45: { byte a = in.readByte(); short b = in.readShort(); if (run) g.restoreHeroMana(a, b); return true; }
			case 46: { byte a = in.readByte(), b = in.readByte(); if (run) g.advanceUnitSteps(a, b); return true; }
			case 47: {
				byte a = in.readByte(), b = in.readByte(), c = in.readByte();
				if (run) g.applyDamage(a, b, c);
				return true;
			}
			case 48: { byte a = in.readByte(), b = in.readByte(); if (run) g.applyEffect(a, b); return true; }
			case 49: { int a = in.readInt(); if (run) g.adjustMorale(a); return true; }
			case 50: { boolean a = in.readBoolean(); byte b = in.readByte(); if (run) g.updateHotbar(a, b); return true; }
			case 51: { boolean a = in.readBoolean(); byte b = in.readByte(); if (run) g.updateItemList(a, b); return true; }
			case 52: {
				byte a = in.readByte(), b = in.readByte();
				String c = in.readUTF(), d = in.readUTF();
				if (run) g.showDialog(a, b, c, d);
				return true;
			}
			case 53: { byte a = in.readByte(), b = in.readByte(); if (run) g.rollRandomValue(a, b); return true; }
			case 54: {
				short a = in.readShort();
				byte b = in.readByte(), c = in.readByte();
				if (run) g.setActionLevel(a, b, c);
				return true;
			}
			case 55: { byte a = in.readByte(), b = in.readByte(); if (run) g.setUnitEffect(a, b); return true; }
			case 56: { byte a = in.readByte(), b = in.readByte(); if (run) FrameTimer.setUnitStatus(a, b); return true; }
			case 57: { byte a = in.readByte(), b = in.readByte(); if (run) FrameTimer.faceUnit(a, b); return true; }
			case 58: { byte a = in.readByte(); String b = in.readUTF(); if (run) FrameTimer.setUnitName(a, b); return true; }
			case 59: {
				byte a = in.readByte(), b = in.readByte(), c = in.readByte(), d = in.readByte(), e = in.readByte();
				if (run) g.playAnimationAt(a, b, c, d, e);
				return true;
			}
			case 60: {
				byte a = in.readByte(), b = in.readByte(), c = in.readByte(), d = in.readByte(), e = in.readByte();
				if (run) g.moveUnit(a, b, c, d, e);
				return true;
			}
			case 61: if (run) g.runTurnLoop(); return true;
			// 62 and 63 share a layout of a byte, a boolean, then three bytes.
			case 62:
			case 63: {
				byte a = in.readByte();
				boolean b = in.readBoolean();
				byte c = in.readByte(), d = in.readByte(), e = in.readByte();
				if (run && op == 62) g.walkUnit(a, b, c, d, e);
				if (run && op == 63) g.slideUnit(a, b, c, d, e);
				return true;
			}
			case 64: {
				byte a = in.readByte(), b = in.readByte(), c = in.readByte();
				if (run) FrameTimer.placeUnit(a, b, c);
				return true;
			}
			case 65: {
				byte a = in.readByte(), b = in.readByte(), c = in.readByte();
				if (run) g.scrollToTile(a, b, c);
				return true;
			}
			case 66: {
				boolean a = in.readBoolean();
				byte b = in.readByte(), c = in.readByte();
				if (run) g.setTerrainFlag(a, b, c);
				return true;
			}
			case 67: { String a = in.readUTF(); if (run) g.showBanner(a); return true; }
			case 68: { String a = in.readUTF(); if (run) g.showTip(a); return true; }
			case 69: { String a = in.readUTF(); if (run) g.setBattleName(a); return true; }
			case 70: if (run) g.drawMap(); return true;
			case 71: if (run) g.drawMapFull(); return true;
			case 72: { byte a = in.readByte(), b = in.readByte(); if (run) g.playTransition(a, b); return true; }
			case 73: { byte a = in.readByte(), b = in.readByte(); if (run) FrameTimer.playMusicTrack(a, b); return true; }
			case 74: { byte a = in.readByte(); if (run) FrameTimer.stopMusic(a); return true; }
			case 75: if (run) g.exitBattle(); return true;
			case 76: if (run) g.showMainMenu(); return true;
			// This is FrameTimer's own setState(byte, byte), not this class's trigger method.
			case 77: { byte a = in.readByte(), b = in.readByte(); if (run) g.setState(a, b); return true; }
			case 78: if (run) g.showVictory(); return true;
			case 79: if (run) g.showDefeat(); return true;
			case 80: if (run) g.endBattle(); return true;
			default:
				// Ends the current setState pass through its IOException handler.
				throw new IOException("unknown opcode " + op);
		}
	}
}
