/*
 * Builds and draws the quest list for the leading run of nonzero ids in game.hotbar. The
 * constructor centres the menu background, loads the string table and adds one InfoEntry per
 * listed id to the shared InfoEntry.entries table. paint draws nested frames, then one row per id
 * with the selectedIndex row highlighted, then the title button. keyPressed moves selectedIndex
 * with key codes 1 and 2, and update sets texts and title to null.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Quest list screen: one row per nonzero entry of game.hotbar, stopping at the first zero, with
 * a highlighted row and a title button.
 */
public final class QuestScene extends Widget {

	/**
	 * Holds the hotbar array of quest ids; the constructor, paint and keyPressed each treat the
	 * first zero as the end of the list.
	 */
	private FrameTimer game;
	
	private StringTable texts;
	private int bgX;
	private int bgY;
	
	private String title = "任   务";
	
	/**
	 * Index into game.hotbar of the highlighted row, not a pixel offset.
	 */
	byte selectedIndex;
	
	byte topIndex;
	
	
	public QuestScene(FrameTimer game, GameScreen screen, int x, int y) {
		super();
		this.game = game;
		setOffset(x, y);
		SpriteSet.loadSprite("menubg", null, false, (byte)0);
		tileImage = SpriteSet.getSet("menubg", false).getFirstImage();
		
		// Centres the image: a 240-pixel screen and a 200-pixel image give (240-200)>>1 = 20.
		bgX = (FrameTimer.screenWidth - tileImage.getWidth()) >> 1;
		bgY = (FrameTimer.screenHeight - tileImage.getHeight()) >> 1;
		// tileImage is read before SpriteSet.clearAll runs, so paint uses this held reference.
		SpriteSet.clearAll();

		SpriteSet.loadSprite("arrow", null, false, (byte)0);
		SpriteSet.getSet("arrowup", false);
		SpriteSet.getSet("arrowdown", false);
		SpriteSet.clearAll();
		
		topIndex = 0;
		selectedIndex = 0;
		
		if (texts == null) {
			texts = InfoEntry.loadTable();
		}
		
		EntityDef.resetCache();
		
		// register an entry for every quest id up to the first empty slot
		int questLen = game.hotbar.length;
		for (int i=0; i<questLen; ++i) {
			if (game.hotbar[i] == 0) {
				break;
			}
			
			// The string table key is the id written in decimal, so id 7 looks up "7".
			String[] lines = texts.getStrings(new StringBuffer().append("").append(game.hotbar[i]).toString());
			byte questId = game.hotbar[i];
			
			try
			{
				if (InfoEntry.entries == null) {
					InfoEntry.entries = new Hashtable();
				}
				Byte key = new Byte(questId);
				// Ids already in the table keep their first entry, so duplicate ids or a second
				// construction add nothing new.
				if (!InfoEntry.entries.containsKey(key))
				{
					InfoEntry entry = new InfoEntry(questId, lines);
					InfoEntry.entries.put(key, entry);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final void update() {
		texts = null;
		title = null;
	}
	
	public final void paint(Graphics g) {
		g.drawImage(tileImage, bgX, bgY, 20);

		// List area starts one pixel below the 22-pixel title button drawn at ChoiceMenu.panelY.
		int yy = ChoiceMenu.panelY + 22 + 1;
		
		g.setColor(0xFFF799);
		// The frames are nested rectangles inset by 1, 3 and 15 pixels, and their heights leave
		// one font line below the panel.
		g.fillRect(posX + ChoiceMenu.panelX, yy, offsetX-1, offsetY - GameScreen.fontHeight-2);
		
		g.setColor(0x361D04);
		g.drawRect(posX + ChoiceMenu.panelX, yy, offsetX-1, offsetY - GameScreen.fontHeight-2);
		
		g.setColor(0xFFFFFF);
		g.drawRect(posX + ChoiceMenu.panelX + 1, yy+1, offsetX-3, offsetY - GameScreen.fontHeight - 4);
		
		g.setColor(0x754C23);
		g.fillRect(posX + ChoiceMenu.panelX + 3, yy+5, offsetX-1-3-3, offsetY - GameScreen.fontHeight-2 - 10);
		
		g.setColor(0x361D04);
		g.drawRect(posX + ChoiceMenu.panelX + 3, yy+5, offsetX-1-6, offsetY - GameScreen.fontHeight-2 - 10);
		
		g.setColor(0xA77538);
		g.drawRect(posX + ChoiceMenu.panelX + 1+3, yy+1+5, offsetX-3-6, offsetY - GameScreen.fontHeight - 4-10);
		
		g.setColor(0xFFF799);
		g.fillRect(posX + ChoiceMenu.panelX + 15, yy+15, 
				offsetX - 30, offsetY - GameScreen.fontHeight-30-2);
		
		g.setColor(0x000000);
		// Black lines along the bottom and right edges of the inner area give it a shadow.
		g.drawLine(posX + ChoiceMenu.panelX + 15 + 2, yy+15 + offsetY - GameScreen.fontHeight-30-2, 
				posX + ChoiceMenu.panelX + 15 + offsetX-30, yy+15 + offsetY - GameScreen.fontHeight-30-2);
		g.drawLine(posX + ChoiceMenu.panelX + 15 + offsetX-30, yy+15 + 2, 
				posX + ChoiceMenu.panelX + 15 + offsetX-30, yy+15 + offsetY - GameScreen.fontHeight-30-2 -1);
		
		int row = 0;
		int questLen = game.hotbar.length;
		for (int i=0; i<questLen; ++i) {
			if (game.hotbar[i] == 0) {
				break;
			}
			
			// The highlight compares the hotbar index i, while row carries the pixel offset.
			if (selectedIndex == i) {
				g.setColor(0xA77538);
			} else {
				g.setColor(0x796B0C);
			}
			g.fillRect(posX + ChoiceMenu.panelX + 20, yy+20 + row, 
					offsetX - 40, GameScreen.fontHeight + 2);
			
			g.setColor(0x000000);
			g.drawLine(posX + ChoiceMenu.panelX + 20 + 2, yy+20 + GameScreen.fontHeight + 2 + row, 
					posX + ChoiceMenu.panelX + 20 + offsetX-40, yy+20 + GameScreen.fontHeight + 2 + row);
			g.drawLine(posX + ChoiceMenu.panelX + 20 + offsetX-40, yy+20 + 2 + row, 
					posX + ChoiceMenu.panelX + 20 + offsetX-40, yy+20 + GameScreen.fontHeight + 2 + row);
			
			byte questId = game.hotbar[i];
			// The lookup key is byteCache indexed by the quest id, not the id itself, and the
			// result is used without a null check.
			InfoEntry entry = (InfoEntry) InfoEntry.entries.get(FrameTimer.byteCache[questId]);
			GameScreen.drawShadowTextPlain(entry.id, posX + ChoiceMenu.panelX + 20 +3, 
					yy+20 + row +1, 0xFFFFFF, 0x1F140B, 20, g);
			
			// Rows are 30 pixels apart, so the third quest starts at yy+20+60.
			row += 30;
		}
		
		
		// A 100-pixel button at half the screen width minus 50 sits centred.
		drawButton((FrameTimer.screenWidth >> 1) - 50, ChoiceMenu.panelY, 100, 22, g);
		
		// Centres a title three characters wide: with oneCharWidth 12 on a 240 screen, x =
		// (240-36)>>1 = 102.
		GameScreen.drawShadowText(title, (FrameTimer.screenWidth - (GameScreen.oneCharWidth << 1) - GameScreen.oneCharWidth) >> 1,
				ChoiceMenu.panelY + ((22 - GameScreen.fontHeight) >> 1), 0x5B3713, 0xFFFFFF, 20, g);
	}

	public final void keyPressed(int keyCode) {
		if (checkRepeat(keyCode)) {
			return;
		}
		
		if (keyCode == 1) {
			// At 0 the decrement gives -1, which is reset to 0.
			if (--selectedIndex < 0) {
				selectedIndex = 0;
				return;
			}
		} else if (keyCode == 2) {
			// Moving down needs the next slot to be in bounds and nonzero, so the selection never
			// lands on an empty slot.
			if (selectedIndex + 1 < game.hotbar.length && game.hotbar[selectedIndex + 1] != 0) {
				selectedIndex++;
			}
		}
		
	}
}
