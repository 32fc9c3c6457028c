package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*
	Renders the tile map, units, menu and loading progress,
	and finds paths on the map.
*/
public final class MapRenderer implements Runnable
{
	//Tile size in pixels
	static int tileWidth = 24;
	static int tileHeight = 24;
	static int halfTileWidth = tileWidth >> 1;
	static int halfTileHeight = tileHeight >> 1;
	
	//Text drawn at the top right of the view.
	String message = "";
	
	//The width/height of the tile map.
	//Number of columns and rows.
	int columns;
	int rows;
	
	byte[][] tiles;
	private Image[][] sheetGrid = null;
	private byte[][] animTable;
	private Image[] mapSheets;
	private int[] tileRefs;
	private int[][] animFrames;
	public boolean showGrid = false;
	
	//Back buffer and loading screen sprites.
	private Image backBuffer;
	private Image[] loadFrames;
	static Image loadIcon;
	static int bannerX;
	static int bannerY; 
	static int bannerRightX;
	static int bannerBottomY;
	static int hintOffset;
	static int hintY;
	static int hintX;
	
	//Marker drawn on empty spawn points
	private Image deadImage;
	
	//Owning game and first visible tile.
	private FrameTimer game;
	private int startCol;
	private int startRow;
	
	//Viewport size.
	private int viewCols = 8;
	private int viewRows = 8;
	
	//Screen size.
	private int bufWidth;
	private int bufHeight;

	//Map size in pixels
	int mapWidth;
	int mapHeight;
	private DataInputStream mapStream = null;
	int blankTile = -1;
	private Image playerImage;
	private byte[] tileDepth;
	
	public boolean blinking = false;
	public boolean flashRed = false;
	public boolean flashWhite = false;
	public boolean dimScreen = false;
	static boolean holeVisible = false;
	private Image holeImage;
	private int holeWidth;
	private int holeHeight;
	static boolean shaking = false;
	private Image menuImage;
	private byte menuIndex;
	private static short[][] arrowOffsets = {new short[] {},new short[] {135, 200},new short[] {125, 135},
	new short[] {60, 190},new short[] {40, 240},new short[] {40, 240},new short[] {40, 240},new short[] {40, 240},
	new short[] {190, 200},new short[] {170, 150},new short[] {40, 130},new short[] {70, 80},new short[] {170, 80},new short[] {125, 30}};
	private Image arrowSprite;
	private boolean showUp, showDown, showLeft, showRight;
	private int offsetX, offsetY;
	private Graphics backGraphics = null;
	private long lastAnimTime;
	private long currentTime;
	static int shakeOffset;
	public static boolean transitionDone;
	private static boolean barsClosedFlag = false;
	private static int barHeight = 0;
	
	public final void setTile(int x, int y, int id)
	{
		if (x >= 0 && x < columns && y >= 0 && y < rows)
		{
			tiles[y][x] = (byte) id;
		}
	}
	
	public final void setViewport(int x, int y)
	{
		//Set viewport size measured in the number of tiles.
		viewCols = (x / tileWidth) + 2;
		viewRows = (y / tileHeight) + 2;
	}

////////
//Clean
////////
	public final void release()
	{
		playerImage = null;
		Unit.wall = null;
		deadImage = null;
		menuImage = null;
		cursorImage = null;
		holeImage = null;
		loadFrames = null;
		loadIcon = null;
		backBuffer = null;
		tiles = null;
		sheetGrid = null;
		animTable = null;
		animFrames = null;
		tileRefs = null;
		mapSheets = null;
		arrowSprite = null;
		overlayImage = null;
		frameImage = null;
		System.gc();
	}
	
//////
//Drawing
//////
	public final void renderTiles(int viewX, int viewY)
	{
		//Update viewport boundary values.
		game.viewX = viewX;
		game.viewY = viewY;
		
		//Calculate viewport column and row and the pixel offset of the first tile.
		startCol = viewX / tileWidth;
		startRow = viewY / tileHeight;
		// This offset is zero or negative. For viewX = 50 and 24-pixel tiles, startCol is 2 and
		// offsetX is -2.
		offsetX = (startCol * tileWidth) - viewX;
		offsetY = (startRow * tileHeight) - viewY;
		
		//Calculate tiles to be drawn in viewport area.
		int endRow = startRow + viewRows;
		if (endRow > rows) endRow = rows;
		int endCol = startCol + viewCols;
		if (endCol > columns) endCol = columns;
		
		// bufferY tracks the bottom edge of the row, which is why it starts one tile height down.
		for (int bufferY = (offsetY + tileHeight), row = startRow; row < endRow; row++, bufferY += tileHeight)
		{
			if (row < 0) continue;
			
			for (int bufferX = offsetX, col = startCol; col < endCol; col++, bufferX += tileWidth)
			{
				//Skip columns left of the map.
				if (col < 0) continue;
				
				//Only tiles no taller than a row go into the back buffer.
				int id = tiles[row][col] & 0x7F;
				// Tiles taller than a row are left out of the back buffer. paintAll draws them per
				// row, so units in later rows can overlap them.
				if (id == 0x7F || tileDepth[id] > tileHeight) continue;
				// Tiles are anchored at their bottom edge: y is the bottom of the row minus the
				// tile's height.
				backGraphics.drawRegion(mapSheets[tileRefs[id] >>> 24], (tileRefs[id] >> 16) & 0xFF, (tileRefs[id] >> 8) & 0xFF, tileWidth, tileRefs[id] & 0xFF, 0, bufferX, (bufferY - (tileDepth[id])), Graphics.TOP|Graphics.LEFT);
			}
		}
	}
	
	MapRenderer(byte backId, FrameTimer gc, byte mode)
	{
		initSize(gc);
		playerImage = GameScreen.loadImage("/" + backId  + ".png");
	  if (loadFrames == null) loadFrames = GameScreen.splitImage(GameScreen.loadImage("/sprite/load_0.bin"), 85, 66);
		if (loadIcon == null) loadIcon = GameScreen.loadImage("/sprite/load_1.bin");
		bannerX = (FrameTimer.screenWidth - loadFrames[0].getWidth()) >> 1;
		bannerY = (FrameTimer.screenHeight) >> 2;
		bannerRightX = bannerX + 9;
		bannerBottomY = bannerY + loadFrames[0].getHeight();
		if (deadImage == null) deadImage = GameScreen.loadImage("/sprite/dead.bin");
		hintX = (FrameTimer.screenWidth - 20);
		hintOffset = 10;
		hintY = (FrameTimer.screenHeight - 15);
		Thread thread = new Thread(this);
		thread.start();
		
		// The tile sizes are static, so this constructor changes them for every renderer. It runs
		// after the loading thread has started.
		tileWidth = 16;
		tileHeight = 16;
		halfTileWidth = (tileWidth >> 1);
		halfTileHeight = (tileHeight >> 1);
		
		// The grid fills the screen, with one extra column for a partial tile.
		columns = (FrameTimer.screenWidth / tileWidth) + 1;
		rows = (FrameTimer.screenHeight / tileHeight);
		viewCols = columns;
		viewRows = rows;
		tiles = new byte[rows][columns];
		
		mapWidth = columns * tileWidth;
		mapHeight = rows * tileHeight;
	}
	
	MapRenderer(String mapPath, FrameTimer gc)
	{
		try
		{
			// Resets the static tile size, which the menu constructor may have set to 16.
			tileWidth = 24;
			tileHeight = 24;
			
			halfTileWidth = (tileWidth >> 1);
			halfTileHeight = (tileHeight >> 1);
			
			initSize(gc);
		  if (loadFrames == null) loadFrames = GameScreen.splitImage(GameScreen.loadImage("/sprite/load_0.bin"), 85, 66);
			if (loadIcon == null) loadIcon = GameScreen.loadImage("/sprite/load_1.bin");
			
			//Initialize the rendering banner at the center position horizontally and a quarter vertically
			bannerX = (FrameTimer.screenWidth - loadFrames[0].getWidth()) >> 1;
			bannerY = (FrameTimer.screenHeight) >> 2;
			bannerRightX = bannerX + 9;
			bannerBottomY = bannerY + loadFrames[0].getHeight();
			
			hintX = (FrameTimer.screenWidth - 20);
			hintOffset = 10;
			hintY = (FrameTimer.screenHeight - 15);
			
			//open level data, and load map assets
			mapStream = new DataInputStream(gc.getClass().getResourceAsStream("/map/" + mapPath + ".me"));
			
			if (holeImage == null)
			{
				holeImage = GameScreen.loadImage("/sprite/hole.bin");
				holeWidth = holeImage.getWidth();
				holeHeight = holeImage.getHeight();
			}
			
			//Start the loading progress thread.
			Thread loadThread = new Thread(this);
			loadThread.start();
			
			//Load the map content into memory
			loadMap();
			
			//Set the map size in pixels.
			mapWidth = columns * tileWidth;
			mapHeight = rows * tileHeight;
			
			//Construct the depth object container.
			tileDepth = new byte[tileRefs.length];
			
			//The low byte of each tile reference is the tile's pixel height
			for (int i = 0; i < tileRefs.length; i++)
			{
				tileDepth[i] = (byte) tileRefs[i];
			}
			
			//Create off screen buffer and graphics for double buffering.
			backBuffer = Image.createImage(bufWidth, bufHeight);
			backGraphics = backBuffer.getGraphics();
			
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	MapRenderer(byte menuNum, FrameTimer gc)
	{
		menuIndex = menuNum;
		initSize(gc);
		//load used items of pause screen
		
		menuImage = GameScreen.loadImage("/3.png");
		menuX = (FrameTimer.screenWidth - menuImage.getWidth()) >> 1;
		menuY = (FrameTimer.screenHeight - menuImage.getHeight()) >> 1;
		cursorImage = GameScreen.loadImage("/r0.png");
		
		SpriteSet.loadSprite("arrow", null, false, ((byte) 0x0));
		arrowSprite = SpriteSet.getSet("arrowleft", false).getFirstImage();
		SpriteSet.clearAll();
		
		showUp = true;
		showDown = true;
		showLeft = true;
		showRight = true;
	}
	
	private void initSize(FrameTimer gc)
	{
		game = gc;
		//View size.
		bufWidth = FrameTimer.screenWidth;
		bufHeight = FrameTimer.screenHeight;
	}
	
	public final boolean canMoveX(int difference)
	{
		// The view must stay inside the map: a left edge of at least 0 and a right edge no further
		// than mapWidth.
		if (difference >= 0 && ((difference + bufWidth) <= mapWidth)) return true;
		return false;
	}
	
	public final boolean canMoveY(int difference)
	{
		if (difference >= 0 && ((difference + bufHeight) <= mapHeight)) return true;
		return false;
	}
	
////////
//Paint the game view
////////
	public final void paintAll(Graphics g)
	{
		//Calculate tiles to be drawn in viewport area.
		int viewEndRow = startRow + viewRows;
		if (viewEndRow > rows) viewEndRow = rows;
		int viewEndCol = this.startCol + viewCols;
		if (viewEndCol > columns) viewEndCol = columns;
		
		if (backBuffer != null)
		{
			g.drawImage(backBuffer, 0, (shaking ? shakeOffset : 0), Graphics.TOP|Graphics.LEFT);
		}
		
		// Each row is drawn in full before the units on that row. Rows further down therefore
		// overlap units above them.
		for (int tile, bufferY = offsetY + tileHeight, row = startRow; row < viewEndRow; row++, bufferY += tileHeight)
		{
			if (row < 0) continue;
			
			for (int bufferX = offsetX, col = this.startCol; col < viewEndCol; col++, bufferX += tileWidth)
			{
				if (col < 0) continue;
				
				//Get tile ID's
				tile = tiles[row][col];
				tile &= 0x7F;
				
				//Draw the tile once for every animation that uses it
				if (animFrames != null)
				{
					int animCount = animFrames.length;
					for (int i = 0; i < animCount; i++)
					{
						// Animated tiles are drawn by every animation whose connected tile matches
						// this id.
						if (animTable[i][2] == tile)
						{
							//Using screen shake it simply adds a vertical offset to the parameter y
							g.drawRegion(mapSheets[tileRefs[tile] >>> 24], (tileRefs[tile] >> 16) & 0xFF, (tileRefs[tile] >> 8) & 0xFF, tileWidth, tileRefs[tile] & 0xFF, 0, bufferX, (bufferY - (tileDepth[tile])) + (shaking ? shakeOffset : 0), Graphics.TOP|Graphics.LEFT);
						}
					}
				}
				if (tile == 0x7F) continue;
				//Tiles no taller than a row are already in the back buffer
				if (tileDepth[tile] <= tileHeight) continue;
				//Draw the tiles taller than a row
				g.drawRegion(mapSheets[tileRefs[tile] >>> 24], (tileRefs[tile] >> 16) & 0xFF, (tileRefs[tile] >> 8) & 0xFF, 24, tileRefs[tile] & 0xFF, 0, bufferX, (bufferY - (tileDepth[tile])) + (shaking ? shakeOffset : 0), Graphics.TOP|Graphics.LEFT);
			
			}
			
////////
//Draw units here between tiles
////////
			for (int col = this.startCol; col < viewEndCol; col++)
			{
				if (col < 0) continue;
				
				if (Unit.grid[row][col] != null)
				{
					if (!Unit.grid[row][col].alive) continue;
					if (Unit.grid[row][col].sideType == -2) continue;
					Unit.grid[row][col].paint(g);
					//set clip again to draw tiles
					g.setClip(0, 0, bufWidth + (shaking ? shakeOffset : 0), bufHeight);
				}
			}
		}
		
//////
//Draw hole
//////
		if (holeVisible)
		{
			g.setClip(0, 0, FrameTimer.screenWidth, FrameTimer.screenHeight);
			
			int holeX = (FrameTimer.screenWidth >> 1) + FrameTimer.units[0].slackY;
			int holeY = (FrameTimer.screenHeight >> 1) + FrameTimer.units[0].slackX - (tileHeight >> 1);
			
			g.drawImage(holeImage, holeX, holeY, Graphics.HCENTER|Graphics.VCENTER);
			
			// Four black rectangles cover everything outside the hole image, which is centred on
			// the first anchor.
			g.setColor(0x000000);
			g.fillRect(0, 0, FrameTimer.screenWidth, holeY - (holeHeight >> 1));
			g.fillRect(0, holeY + (holeHeight >> 1), FrameTimer.screenWidth, FrameTimer.screenHeight - (holeY) + (holeHeight >> 1));
			g.fillRect(0, 0, holeX - (holeWidth >> 1), FrameTimer.screenHeight);
			g.fillRect(holeX + (holeWidth >> 1), 0, FrameTimer.screenWidth - (holeX) + (holeWidth >> 1), FrameTimer.screenHeight);
		
		}
		
		if (showGrid)
		{
			for (int row = startRow; row < viewEndRow; row++)
			{
				if (row < 0) continue;
				
				for (int col = this.startCol; col < viewEndCol; col++)
				{
					if (col < 0) continue;
					
					//get a Unit instance
					
					if (Unit.grid[row][col] != null)
					{
						if (Unit.grid[row][col].alive && (Unit.grid[row][col].sideType == -2))
						{
							Unit.grid[row][col].paint(g);
							//set clip again to draw tiles
							g.setClip(0, 0, bufWidth + (shaking ? shakeOffset : 0), bufHeight);
						}
						//otherwise draw the linked unit, if any
						else if (Unit.grid[row][col].alive && (Unit.grid[row][col].sideType != -2))
						{
							if (Unit.grid[row][col].next != null)
							{
								Unit.grid[row][col].next.paint(g);
								g.setClip(0, 0, bufWidth + (shaking ? shakeOffset : 0), bufHeight);
							}
						}
					}
				}
			}
		}
		
////////
//Animate
////////
		if (animFrames != null)
		{
			currentTime = System.currentTimeMillis();
			// Animation frames advance at most once every 80 ms, however often the screen is
			// painted.
			if (currentTime - lastAnimTime >= 80)
			{
				//Loop through all animation sets used for animation frames
				int maxFrames = this.animFrames.length;
				for (int i = 0; i < maxFrames; i++)
				{
					//Get the current animation frame
					int frame = this.animTable[i][0];
					
					//Point the animated tile at its current frame
					tileRefs[this.animTable[i][2]] = this.animFrames[i][frame];
					
					//Increment to next frame or restart at 0
					if (++frame >= this.animTable[i][1]) frame = 0;
					
					//Store the new frame in the data
					this.animTable[i][0] = (byte) frame;
				}
				lastAnimTime = currentTime;
			}
		}
		
//////
//Draw transition bars
//////
		if (barsClosedFlag && !transitionDone)
		{
			g.setColor(0x000000);
			g.fillRect(0, 0, FrameTimer.screenWidth, barHeight);
			g.fillRect(0, FrameTimer.screenHeight - barHeight, FrameTimer.screenWidth, barHeight);
		}
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

//////
//Draw messages
//////
		GameScreen.drawBoldText(this.message, GameScreen.screenWidth - 2, 2, 0xFFFFFF, 0x000000, Graphics.TOP|Graphics.RIGHT, g);
	}
	
	public final void paintSprites(Graphics g)
	{
		//Calculate tiles to be drawn in viewport area.
		int endRow = startRow + viewRows;
		if (endRow > rows) endRow = rows;
		int endCol = startCol + viewCols;
		if (endCol > columns) endCol = columns;
		
		for (int row = startRow; row < endRow; row++)
		{
			for (int col = startCol; col < endCol; col++)
			{
				if (col < 0) continue;
				
					if (Unit.grid[row][col] != null)
					{
						if (!Unit.grid[row][col].alive) continue;
						if (Unit.grid[row][col].sideType == -2) continue;
						Unit.grid[row][col].paint(g);
						//set clip again to draw tiles
						g.setClip(0, 0, bufWidth + (shaking ? shakeOffset : 0), bufHeight);
					}
			}
		}
	}
	
	/**
	 * This call blocks while the bars animate. With add true, the bars open by 2 pixels per 20 ms
	 * until the height is negative, and the scene is repainted each step. With add false, the bars
	 * close until they are taller than one eighth of the screen height.
	 */
	public final void animateBars(Graphics g, boolean add)
	{
		g.setClip(0, 0, FrameTimer.screenWidth, FrameTimer.screenHeight);

		for (;;FrameTimer.sleep(20)) //animate bars
		{
			if (add)
			{
				//open the bars
				transitionDone = false;
				barsClosedFlag = false;
				
				//stop when offscreen
				if (barHeight < 0) break;
				
				barHeight -= 2;
				
				this.paintAll(g);
			}
			else
			{
				//Exit loop when closed
				if (barHeight > (FrameTimer.screenHeight >> 3))
				{
					barsClosedFlag = true;
				
					break;
				}
				
				barHeight += 2;
			}
			
			g.setColor(0x000000);
			g.fillRect(0, 0, FrameTimer.screenWidth, barHeight);
			g.fillRect(0, FrameTimer.screenHeight - barHeight, FrameTimer.screenWidth, barHeight);
		
			game.display.renderFrame();
		}
	}
	
//////
//Draw the scene image and its effects
//////
	private Image cursorImage;

	final void paintPlayer(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, FrameTimer.screenWidth, FrameTimer.screenHeight);
		// This centres the image within a 96-pixel band and shifts it down by 30.
		titleY = ((FrameTimer.screenHeight - 96) >> 1) + 30 - (playerImage.getHeight() >> 1);
		
		if ((game.effectKind == 2) && game.effectTimer > 0)
		{
			if (blinking)
			{
				// The image alternates 2 pixels up and 2 pixels down on each timer tick, which
				// shakes it.
				if (game.effectTimer % 2 == 0)
				{
					// The image is drawn left of centre and mirrored to the right of centre, so it
					// is symmetric.
					g.drawImage(playerImage, FrameTimer.screenWidth >> 1, titleY - 2, Graphics.TOP|Graphics.RIGHT);
					g.drawRegion(playerImage, 0, 0, playerImage.getWidth(), playerImage.getHeight(), 2, FrameTimer.screenWidth >> 1, titleY - 2, Graphics.TOP|Graphics.LEFT);

				}
				else
				{
					g.drawImage(playerImage, FrameTimer.screenWidth >> 1, titleY + 2, Graphics.TOP|Graphics.RIGHT);
					g.drawRegion(playerImage, 0, 0, playerImage.getWidth(), playerImage.getHeight(), 2, FrameTimer.screenWidth >> 1, titleY + 2, Graphics.TOP|Graphics.LEFT);
				}
			}
			
			if (--game.effectTimer == 0)
			{
				game.effectTimer = 0;
				blinking = false;
			}
		}
		else
		{
			g.drawImage(playerImage, FrameTimer.screenWidth >> 1, titleY, Graphics.TOP|Graphics.RIGHT);
			g.drawRegion(playerImage, 0, 0, playerImage.getWidth(), playerImage.getHeight(), 2, FrameTimer.screenWidth >> 1, titleY, Graphics.TOP|Graphics.LEFT);
		}
		
		if ((game.effectKind == 3) && game.effectTimer > 0)
		{
			if (flashRed)
			{
				g.setColor(0xFF0000);
				g.fillRect(0, 0, FrameTimer.screenWidth, FrameTimer.screenHeight);
			}
			if (flashWhite)
			{
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, FrameTimer.screenWidth, FrameTimer.screenHeight);
			}
			
			// When both flags start false, this makes the flashes alternate red and white each
			// frame.
			flashRed = !flashRed;
			flashWhite = !flashRed;
			
			game.effectTimer--;
		}
		
		if (dimScreen)
		{
			g.setColor(0x000000);
			g.fillRect(0, 0, FrameTimer.screenWidth, FrameTimer.screenHeight);
		}
		
		g.setClip(0, 0, FrameTimer.screenWidth, FrameTimer.screenHeight);
		
		for (int i = 0, max = game.enemySlots.length; i < max; i++)
		{
			if (game.enemySlots[i] != 0)
			{
				Unit stand = Unit.getUnitAt(game.formationSlots[i][0], game.formationSlots[i][1]);
				if (stand == null)
				{
					// The marker is anchored at the bottom of the spawn tile's row, which is why
					// the row is increased by 1.
					g.drawImage(deadImage, game.formationSlots[i][0] * tileWidth, (game.formationSlots[i][1] + 1) * tileHeight, Graphics.BOTTOM|Graphics.LEFT);
				}
			}
		}
	}
	
	private int titleY = 0;
	private byte blinkTimer;
	Image overlayImage;
	Image frameImage;
	
	final void paintMenu(Graphics g)
	{
		g.drawImage(menuImage, menuX, menuY, Graphics.TOP|Graphics.LEFT);
		
		//paint next arrows
		if (showUp && blinkTimer <= 10)
		{
			g.drawRegion(arrowSprite, 0, 0, arrowSprite.getWidth() >> 1, arrowSprite.getHeight(), Sprite.TRANS_ROT90,
												FrameTimer.screenWidth >> 1, 3, 
												Graphics.TOP | Graphics.HCENTER);
		}
		
		if (showDown && blinkTimer <= 10)
		{
			g.drawRegion(arrowSprite, 0, 0, arrowSprite.getWidth() >> 1, arrowSprite.getHeight(), Sprite.TRANS_ROT270,
												FrameTimer.screenWidth >> 1, FrameTimer.screenHeight - 3, 
												Graphics.BOTTOM | Graphics.HCENTER);
		}
		
		if (showLeft && blinkTimer <= 10)
		{
			g.drawRegion(arrowSprite, 0, 0, arrowSprite.getWidth() >> 1, arrowSprite.getHeight(), Sprite.TRANS_NONE,
												3, FrameTimer.screenHeight >> 1, 
												Graphics.LEFT | Graphics.VCENTER);
		}
		
		if (showRight && blinkTimer <= 10)
		{
			g.drawRegion(arrowSprite, 0, 0, arrowSprite.getWidth() >> 1, arrowSprite.getHeight(), Sprite.TRANS_ROT180,
												FrameTimer.screenWidth - 3, FrameTimer.screenHeight >> 1,
												Graphics.RIGHT | Graphics.VCENTER);
		}
		
		//Clip the cursor to its 24x24 cell
		g.setClip(menuX + arrowOffsets[menuIndex][0], menuY + arrowOffsets[menuIndex][1] - 2, 24, 24);
		
		if (blinkTimer < 10)
		{
			g.drawImage(cursorImage, menuX + arrowOffsets[menuIndex][0], menuY + arrowOffsets[menuIndex][1] - 2,
																Graphics.TOP|Graphics.LEFT);
		}
		else if (blinkTimer <= 20)
		{
			g.drawImage(cursorImage, menuX + arrowOffsets[menuIndex][0], menuY + arrowOffsets[menuIndex][1],
																Graphics.TOP|Graphics.LEFT);
			if (blinkTimer == 20) blinkTimer = 0;
		}
		
		blinkTimer++;
	}
	
	//Position of the menu image
	private int menuX;
	private int menuY;
	public final void moveMenu(int key)
	{
		//Large screens show the whole menu without scrolling
		if (FrameTimer.screenWidth > 240 && FrameTimer.screenHeight > 320)
		{
			showUp = false;
			showDown = false;
			showLeft = false;
			showRight = false;
			return;
		}
		
		switch (key)
		{
			case 8:
			// menuX stays between screenWidth minus the image width and 0. A step that would pass
			// a limit snaps to that limit instead.
			if (menuX - 10 > FrameTimer.screenWidth - menuImage.getWidth())
			{
				menuX -= 10;
				showLeft = true;
			}
			else
			{
				menuX = FrameTimer.screenWidth - menuImage.getWidth();
			}
			
			break;
			
			case 4:
			if (menuX + 10 < 0)
			{
				menuX += 10;
				showRight = true;
			}
			else
			{
				menuX = 0;
			}
			
			break;
			
			case 1:
			if (menuY + 10 < 0)
			{
				menuY += 10;
				showDown = true;
			}
			else
			{
				menuY = 0;
			}
			
			break;
			
			case 2:
			if (menuY - 10 > FrameTimer.screenHeight - menuImage.getHeight())
			{
				menuY -= 10;
				showUp = true;
			}
			else
			{
				menuY = FrameTimer.screenHeight - menuImage.getHeight();
			}
			
			break;
		}
		
		// An arrow is hidden once the menu reaches the edge in that direction.
		if (menuY == 0)
		{
			showUp = false;
		}
		
		if (menuY == FrameTimer.screenHeight - menuImage.getHeight())
		{
			showDown = false;
		}
		
		if (menuX == 0)
		{
			showLeft = false;
		}
		
		if (menuX == FrameTimer.screenWidth - menuImage.getWidth())
		{
			showRight = false;
		}
	}
	
//////
//A* path finder
//////
	public static Vector findPath(final int thisX, final int thisY, final int targetX,
																final int targetY, final boolean massive)
	{
		// A* search over the tile grid. The open and closed sets are hashtables keyed by (x << 16)
		// + y. For example, x = 3 and y = 5 gives the key 196613. The returned Vector runs from
		// the start tile to the target, one {x, y} byte pair per step, and it is empty when no
		// route is found.
		Hashtable openTable = new Hashtable();
		Hashtable closedTable = new Hashtable();
		Vector solution = new Vector();
		PathNode current = null;
		// Costs are kept in tenths. A straight step costs 10 and the heuristic is 10 times the
		// Manhattan distance. From (0,0) to (3,4) the first estimate is 70.
		PathNode first = new PathNode(thisX, thisY, 0,
																	10 * (Math.abs(targetX - thisX) + Math.abs(targetY - thisY)));
		addNode(first, openTable);
		boolean found = false;
		// These are (dy, dx) pairs read two at a time: up, left, right, down. Only the four
		// straight neighbours are tried.
		byte[] offsets = new byte[] {0, -1, -1, 0, 1, 0, 0, 1};
		
		//Copy the blocked map
		byte[][] blockedCopy = new byte[Unit.blocked.length][Unit.blocked[0].length];
		for (int i = 0, max = Unit.blocked.length; i < max; i++)
		{
			System.arraycopy(Unit.blocked[i], 0, blockedCopy[i], 0, blockedCopy[i].length);
		}
		
		while (openTable.size() > 0)
		{
			//Find lowest cost node
			current = lowestCost(openTable);
			// The node must leave the open table before it enters the closed one. Otherwise the
			// same key would be found in both tables.
			openTable.remove(new Integer((current.x << 16) + current.y));
			addNode(current, closedTable);

			//Finish search if path has been found
			if (current.x == targetX && (current.y == targetY))
			{
				found = true;
				
				break;
			}
			
			//Process adjacent nodes
			PathNode adjacent = null;
			int cost = 0;
			int estimate = 0;
			
			for (int dir = 0; dir < 8; dir += 2)
			{
				int y = current.y + offsets[dir];
				
				//Check for out of bounds
				if (y < 0 ||y >= Unit.mapHeight) continue;
				
				int x = (current.x + offsets[dir + 1]);
				
				if (x == current.x && y == current.y)
				{
					continue;
				}
				
				if (x < 0 || x >= Unit.mapWidth) continue;
				
				if (blockedCopy[y][x] < 0) continue;
				
				//Check if node is already closed
				if (getNode(x, y, closedTable) != null) continue;
				
				adjacent = getNode(x, y, openTable);
				
				if (adjacent == null)
				{
					estimate = 10 * (Math.abs(targetX - x) + Math.abs(targetY - y));
					
					if (x != current.x && y != current.y)
					{
						adjacent = new PathNode(x, y, current.cost + 14, estimate);
					}
					else
					{
						adjacent = new PathNode(x, y, current.cost + 10, estimate);
					}
					
					adjacent.parent = current;
					addNode(adjacent, openTable);
				}
				else
				{
					cost = 0;
					if (adjacent.x != current.x && adjacent.y != current.y)
					{
						cost = current.cost + 14;
					}
					else
					{
						cost = current.cost + 10;
					}

					//Check if current route is better than previously stored route
					if (adjacent.cost > cost)
					{
						adjacent.cost = cost;
						adjacent.parent = current;
						adjacent.total = adjacent.cost + adjacent.estimate;
					}
				}
				
			}
		}
		
		Vector reverse = new Vector();
		if (found)
		{
			current = getNode(targetX, targetY, closedTable);
			while (current != null)
			{
				// Coordinates are narrowed to byte here, so each path entry holds values from -128
				// to 127.
				reverse.addElement(new byte[] {(byte) current.x, (byte) current.y});
				current = current.parent;
			}
		}
		
		// The parent chain runs from the target back to the start, so it is reversed into the
		// solution.
		for (int i = reverse.size() - 1; i >= 0; i--)
		{
			solution.addElement(reverse.elementAt(i));
		}

		return solution;
	}
	
	private static void addNode(PathNode target, Hashtable into)
	{
		into.put(new Integer((target.x << 16) + target.y), target);
	}
	
	private static PathNode getNode(final int i, final int y, Hashtable from)
	{
		return (PathNode) from.get(new Integer((i << 16) + y));
	}
	
	private static PathNode lowestCost(Hashtable from)
	{
		PathNode lowest = null;
		Enumeration values = from.elements();
		PathNode current = null;
		
		while (values.hasMoreElements())
		{
			current = (PathNode) values.nextElement();
			if (lowest == null)
			{
				lowest = current;
				continue;
			}

			// Using >= means that among equal totals, the node enumerated last wins. Which node
			// that is depends on hashtable order.
			if (lowest.total >= current.total) lowest = current;
		
		}

		return lowest;
	}

////////
//IO
////////
	//Shows the loading progress while resources are loaded
	public final void run()
	{
		try
		{
			int step = 1;
			
			if (mapStream != null)
			{
				//Calculate the possible maximum for the progress bar.
				step = mapStream.available() + (MapScript.lengths[0] << 7);
				if (step <= 0) step = 1;
				
				//Set the current position to 0, so the progress bar works correctly.
				MapScript.positions[0] = 0;
			}
			
			//Show progress while the map stream is still being read.
			while (mapStream != null && mapStream.available() != 0)
			{
				// Progress equals the maximum minus what remains in both sources. It rises from
				// about 0 to step.
				int col = step - mapStream.available()
															 - ((MapScript.lengths[0] - MapScript.positions[0]) << 7);

				//Increases the increment of the status value for visualizing
				//the loading progress.
				game.drawProgress(0, col, step, loadFrames, message);
				FrameTimer.sleep(30);
			}
			
			//Show progress while the remaining data is loaded.
			while (MapScript.positions[0] >= 0 && MapScript.positions[0] < MapScript.lengths[0])
			{
				int col = step - ((MapScript.lengths[0] - MapScript.positions[0]) << 7);
				game.drawProgress(0, col, step, loadFrames, message);
				FrameTimer.sleep(30);
			}

			//Keep showing progress while pending moves remain
			while (FrameTimer.ready && game.loadStep != 0)
			{
				int col = game.loadStep;
				game.drawProgress(0, col, 16, loadFrames, message);
				FrameTimer.sleep(30);
			}
			
			//end loading sequence
			game.drawProgress(0, 1, 1, loadFrames, message);
			FrameTimer.sleep(30);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
////////
//Load level
////////
	private void loadMap() throws IOException
	{
		try
		{
			//Skip the first header byte
			mapStream.readByte();
			
			//Read map dimensions byte columns and rows
			columns = StringTable.toUnsignedInt(mapStream.readByte()) + 1;
			rows = StringTable.toUnsignedInt(mapStream.readByte()) + 1;
			
			//Skip two header bytes
			mapStream.readByte(); 
			mapStream.readByte();
			
			//Amount of sprite sheets and tile references to load
			int mapSheetCount = StringTable.toUnsignedInt(mapStream.readByte());
			int framesCount = StringTable.toUnsignedInt(mapStream.readByte());
			
			//Container for accessing a region of a sprite image
			mapSheets = new Image[mapSheetCount + 1];
			//Container for accessing the loaded tile regions and frames
			tileRefs = new int[framesCount + 1];
			int index = 0;
			
			//Load all tiles
			for (int i = 0; i < mapSheetCount; i++)
			{
				int tileWidth = StringTable.toUnsignedInt(mapStream.readByte());
				int tileHeight = StringTable.toUnsignedInt(mapStream.readByte());

				String fileName = mapStream.readUTF();
				
				//Load the current tile set and get it's size
				mapSheets[i] = GameScreen.loadImage("/map/" + fileName + ".png");
				
				int width = mapSheets[i].getWidth();
				int height = mapSheets[i].getHeight();

				//Add tile references for the current tile sheet with all their regions
				int ch = height / tileHeight;
				int cw = width / tileWidth;
				
				for (int r = 0; r < ch; r++)
				{
					for (int c = 0; c < cw; c++)
					{
						//Sheet index, x, y and height packed into one int
						tileRefs[index] = ((i << 24) | ((c * tileWidth) << 16)
																	| ((r * tileHeight) << 8) | tileHeight);

						index++;
					}
				}
			}
			
			//The position of the blank tile at the end of the array and
			//initialize the transparent tile
			tileRefs[tileRefs.length - 1] = (mapSheetCount << 24) | 24;
			mapSheets[mapSheets.length - 1] = GameScreen.loadImage("/map/41.png");
			//Determine the position of the blank tile on the array
			blankTile = tileRefs.length - 1;
			
			
			//Load animations
			int animations;
			// readByte is signed, so a count byte of 128 or more reads as negative and loads no
			// animations.
			if ((animations = mapStream.readByte()) > 0)
			{
				animFrames = new int[animations][];
				
				//Create animation table container to be able to control the frame intervals
				//Frame index of the animation	Amount of frames	Connected tile number with the first animation frame
				animTable = new byte[animations][3];
				
				byte startTileID;
				byte count;
				
				for (int i = 0; i < animations; i++)
				{
					//Get id of the first image that will be drawn
					startTileID = mapStream.readByte();
					
					//Amount of images that have to be drawn consecutively
					count = mapStream.readByte();
					
					//Set frames
					animTable[i][0] = 0; //Frame index / Column
					animTable[i][1] = (byte) count; //Amount of frames
					animTable[i][2] = startTileID; //Connected tile number with the first animation frame
					
					//Number buffer for transferring the current animation
					animFrames[i] = new int[count];
					
					//Add animation frames in correct order
					for (int j = 0; j < count; j++)
					{
						//The frames are the tile references from startTileID onward
						animFrames[i][j] = tileRefs[startTileID + j];
					}
				
				}
			}
			
			//Use new byte array for dimensions
			tiles = new byte[rows][columns];
			
			//Read tile data
			for (int y = 0; y < rows; y++)
			{
				//Read one row of tile ids
				mapStream.readFully(tiles[y]);
			}
			
			mapStream.close();
			// Clearing the stream ends the first progress loop in run().
			mapStream = null;
			
		}
		catch (Throwable anyError)
		{
			throw anyError;
		}
	}
}
