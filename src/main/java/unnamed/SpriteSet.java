package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite system used to keep track of memory allocated for sprite sets.
 */
public final class SpriteSet {
	
	public static Hashtable loadedNames, registry, cache;
	
	static {
		loadedNames = new Hashtable();
		registry = new Hashtable();
		cache = new Hashtable();
	}
	
	// caches for the set creation process
	private static Hashtable frameCache = new Hashtable();
	private static Hashtable imageCache = new Hashtable();
	
	// stored sprite set resources
	private Image[] images = null;
	private byte[][] frameData;
	
	/**
	 * Each frame part is 6 bytes: image index, a 16-bit frameData offset split low byte then high
	 * byte, x offset, y offset, and anchor.
	 */
	private byte[][][] animations; // <animation, <frame part: image, offset (2 bytes), x, y, anchor> >
	public byte[] loopFlags;
	
	/**
	 * The index of the animation that is currently being played.
	 */
	public byte currentIndex;
	
	/**
	 * Total amount of loaded sprite animations.
	 */
	public byte count;
	
	/**
	 * Whether the animation is drawn mirrored horizontally.
	 */
	public boolean mirrored = false;
	
	
	SpriteSet() {}
	
	private SpriteSet(String name, byte size) {
		count = size;
		animations = new byte[size][][];
		loopFlags = new byte[size];
	}
	
	/**
	 * Returns an existing sprite set object of the given name.
	 */
	public static SpriteSet getSet(String name, boolean cloneIt) {
		// A clone shares the images, frame data, animations and loop flags arrays with the
		// registered set. Only currentIndex and mirrored are its own, so several clones can play
		// different animations over one copy of the data.
		SpriteSet source = (SpriteSet)registry.get(name);
		if (cloneIt) {
			if (source != null) {
				SpriteSet clone = new SpriteSet();
				clone.images = source.images;
				clone.frameData = source.frameData;
				clone.animations = source.animations;
				clone.loopFlags = source.loopFlags;
				clone.count = source.count;
				return clone;
			}
			else { return null; }
		}
		else { return source; }
	}
	
	/**
	 * Returns the first unsigned frame value of the last frame part in the currently active animation.
	 */
	public final int getSize() {
		int width = 0;
		int image, length;
		byte[][] activeAnim = animations[currentIndex];
		for (int i = 0, offset; i < activeAnim.length; i++) {
			image = activeAnim[i][0];
			// This rebuilds the little-endian offset stored at readSet time. For example, bytes
			// 0x0C and 0x00 give 12, which is the fourth 4-byte rectangle.
			offset = (activeAnim[i][1] & 0xFF) | ((activeAnim[i][2] & 0xFF) << 8);
			length = frameData[image][offset] & 0xFF;
			width = length;
		}
		return width;
	}
	
	/**
	 * Returns the first unsigned frame value of the last frame part in the currently active animation.
	 */
	public final int getExtent() {
		int w = 0;
		int image, length;
		byte[][] activeAnim = animations[currentIndex];
		
		for (int i = 0, offset; i < activeAnim.length; i++) {
			image = activeAnim[i][0];
			offset = (activeAnim[i][1] & 0xFF) | ((activeAnim[i][2] & 0xFF) << 8);
			length = frameData[image][offset] & 0xFF;
			
			w = length;
		}
		
		return w;
	}

	/**
	 * Loads and parses a sprite set file, marking its name in 'loadedNames' when no target hashtable is given.
	 */
	public static SpriteSet loadSprite(String name, Hashtable targetHash, boolean ignoreCache, byte costume) {
		try {
			// the file was loaded before
			if (loadedNames.containsKey(name))
				return getSet(name, ignoreCache);
			else {
				// create sprite header file path
				FrameTimer.textBuffer.delete(0, FrameTimer.textBuffer.length());
				FrameTimer.textBuffer.append("/sprite/");
				FrameTimer.textBuffer.append(name);
				FrameTimer.textBuffer.append(".dat");
				// The path is rebuilt in a shared StringBuilder. Concurrent loads would corrupt
				// each other's path.
				FrameTimer.pendingText = null;
				FrameTimer.pendingText = FrameTimer.textBuffer.toString();
				
				// open sprite header file
				DataInputStream stream = new DataInputStream(loadedNames.getClass().getResourceAsStream(FrameTimer.pendingText));
				readSet(stream, targetHash, costume);
				stream.close();
				
				// Only loads into the registry are remembered. A load into targetHash is parsed
				// again on every call, and the getSet lookup that follows only looks in the
				// registry.
				if (targetHash == null) loadedNames.put(name, "");
				return getSet(name, ignoreCache);
			}
		} catch (Exception e) { e.printStackTrace(); }
		return null;
	}
	
	/**
	 * Removes all loaded data.
	 */
	public static void clearAll() {
		// The arrays of each registered set are nulled so the images become collectable. Clones
		// made by getSet still hold their own references to those arrays.
		loadedNames.clear();
		imageCache.clear();
		frameCache.clear();
		Enumeration enum_ = registry.elements();
		while (enum_.hasMoreElements()) {
			SpriteSet set = (SpriteSet)enum_.nextElement();
			set.frameData = null;
			set.loopFlags = null;
			set.images = null;
			set.animations = null;
		}
		registry.clear();
		System.gc();
	}
	
	/**
	 * Sets the current sprite animation.
	 */
	public final void setIndex(byte index) { currentIndex = index; }

	/**
	 * Advances to the next animation.
	 */
	public final void nextIndex() { currentIndex = (++currentIndex == count) ? 0 : currentIndex; }
	
	/**
	 * Advances to the next animation, but doesn't keep looping.
	 */
	public final void advance() {
		// Unlike nextIndex, this does not wrap. The caller must stop before currentIndex reaches
		// count, or animations[currentIndex] will throw.
		++currentIndex;
	}
	
	/**
	 * Gets the index of the current animation.
	 */
	public final byte getIndex() { return currentIndex; }
	
	/**
	 * Gets the animation count of the sprite set.
	 */
	public final int getCount() { return count; }
	
	/**
	 * Maps a signed byte back to 0..255. For example, -1 becomes 255 and -56 becomes 200.
	 */
	private static int toUnsigned(int signed) { return (signed < 0) ? 256 + signed : signed; }

	/**
	 * Parses a stream to create animations, images and a hashtable containing them.
	 */
	private static void readSet(DataInputStream stream, Hashtable targetHash, byte costume) {
		try {
			int len;
			// read image references
			String imageName;
			byte imCount = stream.readByte();
			Image[] images = new Image[imCount];
			byte[][] framesData = new byte[imCount][];
			for (byte i = 0; i < imCount; i++) {
				byte index = stream.readByte();
				imageName = stream.readUTF();
				
				// costume-specific image replacement
				if (imageName.equals("r0j_0") && (costume >= 37 && costume <= 45)) imageName = "j_"+costume;
				if (imageName.equals("r1j_0") && (costume >= 46 && costume <= 54)) imageName = "j_"+costume;
				if (imageName.equals("r2j_0") && (costume >= 55 && costume <= 63)) imageName = "j_"+costume;
				if (imageName.equals("r3j_0") && (costume >= 64 && costume <= 72)) imageName = "j_"+costume;
				
				// read individual frame rectangles from the resource
				DataInputStream frameStream = new DataInputStream(
						stream.getClass().getResourceAsStream("/sprite/"+imageName+".bin"));
				// The .bin file starts with the frame rectangle table, and the remaining bytes are
				// the encoded image. The table must be read first so that available() covers only
				// the image data.
				framesData[index] = readFrameData(frameStream);
				
				// read image data into the images array
				len = frameStream.available();
				byte[] imageData = new byte[len];
				frameStream.readFully(imageData);
				frameStream.close();
				Image img = Image.createImage(imageData, 0, len);
				images[index] = img;
			}
			
			// get the array of animations
			int aCount = toUnsigned(stream.readByte());
			byte[][][] animations = new byte[aCount][][];
			byte[] loopFlags = new byte[aCount];
			for (int i = 0, index, frameCount; i < aCount; i++) {
				index = toUnsigned(stream.readByte());
				stream.readByte(); // unused
				byte loop0 = stream.readByte();
				stream.readByte(); // unused
				byte loop1 = stream.readByte();
				
				// check if the loop offsets are 0, which means it should loop
				if (loop0 == 0 && loop1 == 0)
					loopFlags[index] = 1;
				else loopFlags[index] = 0;
				
				// read the array of frames for a particular animation
				frameCount = toUnsigned(stream.readByte());
				animations[index] = new byte[frameCount][6];
				for (int j = 0; j < frameCount; j++) {
					animations[index][j][0] = stream.readByte(); // image index (per frame)
					// Each rectangle takes 4 bytes in frameData, so the frame number is multiplied
					// by 4. For example, frame 3 gives offset 12.
					short offset = (short)((stream.readByte()) << 2);
					animations[index][j][1] = (byte)(offset);
					animations[index][j][2] = (byte)(offset >> 8);
					animations[index][j][3] = stream.readByte(); // x offset (per frame)
					animations[index][j][4] = stream.readByte(); // y offset (per frame)
					animations[index][j][5] = stream.readByte(); // anchor (per frame)
				}
			}
			
			// create the corresponding object references (SpriteSet objects) and add them to the output hashtable
			int count = stream.readByte();
			for (int i = 0, cnt; i < count; i++) {
				String key = stream.readUTF();
				cnt = stream.readByte();
				// A set's animation j is a reference into the shared animations table, chosen by
				// the stored index. Sets from one file therefore share frame arrays and images.
				SpriteSet set = new SpriteSet(key, (byte)cnt);
				for (int j = 0, index; j < cnt; j++) {
					index = toUnsigned(stream.readByte()); // animation reference index
					set.animations[j] = animations[index];
					set.loopFlags[j] = loopFlags[index];
				}
				set.images = images;
				set.frameData = framesData;
				if (targetHash == null) registry.put(key, set);
				else targetHash.put(key, set);
			}
			
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Returns a byte-array containing the precalculated information on how a stream of sprites is structured.
	 */
	private static byte[] readFrameData(DataInputStream stream) throws IOException {
		int count = stream.readByte();
		// This allocates 4 bytes per frame, read back by the paint methods as height, width, source
		// x, source y.
		// The leading per-frame byte is skipped.
		byte[] data = new byte[count << 2];
		int index;
		for (int i = 0; i < count; i++) {
			index = i << 2;
			stream.readByte(); // image index
			for (int j = index; j < index + 4; j++) data[j] = stream.readByte(); // read frame coordinates
		}
		return data;
	}
	
	/**
	 * Paints the current animation frame at the specific coordinates on the specific graphics object.
	 */
	public final void paint(int x, int y, Graphics g) {
		int index, offset;
		int width, height, srcX, srcY;
		
		byte[] currentFrame;
		try {
			byte[][] usedFrames = animations[currentIndex];
			for (int i = 0, count = usedFrames.length; i < count; i++) {
				// get the rectangles & image to draw
				index = usedFrames[i][0];
				offset = (usedFrames[i][1] & 0xFF) | ((usedFrames[i][2] & 0xFF) << 8);
				currentFrame = frameData[index];
				// The height and width stay signed, while the source x and y are read unsigned so
				// positions up to 255 are kept.
				height = currentFrame[offset++];
				width = currentFrame[offset++];
				srcX = toUnsigned(currentFrame[offset++]);
				srcY = toUnsigned(currentFrame[offset]);
				// When mirrored, the part's x offset is negated and its width is subtracted, so
				// parts land on the opposite side of x.
				if (mirrored) {
					// draw the image mirrored horizontally (hence the minus sign)
					GameScreen.drawRotatedImage(images[index],
							srcX, srcY, width, height,
							usedFrames[i][5], mirrored,
							0 - usedFrames[i][3] + x - width,
							usedFrames[i][4] + y, g);
				} else {
					GameScreen.drawRotatedImage(images[index],
							srcX, srcY, width, height,
							usedFrames[i][5], mirrored,
							usedFrames[i][3] + x,
							usedFrames[i][4] + y, g);
				}
			}
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Paints the current animation frame, reading the frame offsets as unsigned values.
	 */
	public final void paintMetrics(int x, int y, Graphics g) {
		byte[][] usedFrames = animations[currentIndex];
		int index, offset;
		int width, height, srcX, srcY;
		byte rawWidth, rawHeight;

		byte[] currentFrame;
		try {
			for (int i = 0, count = usedFrames.length; i < count; i++) {
				index = usedFrames[i][0];
				offset = (usedFrames[i][1] & 0xFF) | ((usedFrames[i][2] & 0xFF) << 8);
				currentFrame = frameData[index];
				rawHeight = currentFrame[offset++];
				rawWidth = currentFrame[offset++];
				srcX = currentFrame[offset++];
				srcY = currentFrame[offset];
				// Unlike paint, the width and height are read unsigned here too. For example, 0xF0
				// becomes 240 instead of -16.
				width = toUnsigned(rawWidth);
				height = toUnsigned(rawHeight);
				srcX = toUnsigned(srcX);
				srcY = toUnsigned(srcY);
				
				if (mirrored) {
					// draw the image mirrored horizontally (hence the minus sign)
					GameScreen.drawRotatedImage(images[index],
							srcX, srcY, width, height,
							usedFrames[i][5], mirrored,
							0 - usedFrames[i][3] + x - width,
							usedFrames[i][4] + y, g);
				} else {
					GameScreen.drawRotatedImage(images[index],
							srcX, srcY, width, height,
							usedFrames[i][5], mirrored,
							usedFrames[i][3] + x,
							usedFrames[i][4] + y, g);
				}
			}
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Paints the current animation frame at the specific coordinates on the specific graphics object.
	 */
	public final void paintFrame(int x, int y, Graphics g) {
		int index, offset;
		int width, height, srcX, srcY;

		byte[] currentFrame;
		try {
			byte[][] usedFrames = animations[currentIndex];
			for (int i = 0, count = usedFrames.length; i < count; i++) {
				index = usedFrames[i][0];
				offset = (usedFrames[i][1] & 0xFF) | ((usedFrames[i][2] & 0xFF) << 8);
				currentFrame = frameData[index];
				height = currentFrame[offset++];
				width = currentFrame[offset++];
				srcX = toUnsigned(currentFrame[offset++]);
				srcY = toUnsigned(currentFrame[offset]);
				if (mirrored) {
					// draw the image mirrored horizontally (hence the minus sign)
					GameScreen.drawRotatedImage(images[index],
							srcX, srcY, width, height,
							usedFrames[i][5], mirrored,
							0 - usedFrames[i][3] + x - width,
							usedFrames[i][4] + y, g);
				} else {
					GameScreen.drawRotatedImage(images[index],
							srcX, srcY, width, height,
							usedFrames[i][5], mirrored,
							usedFrames[i][3] + x,
							usedFrames[i][4] + y, g);
				}
			}
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Creates an image for each part of the current frame and returns the last one.
	 */
	public final Image createFrameImage() {
		byte[][] usedFrames = animations[currentIndex];
		int index, offset;
		int width, height, srcX, srcY;
		Image output = null;

		byte[] currentFrame;
		for (int i = 0, count = usedFrames.length; i < count; i++) {
			index = usedFrames[i][0];
			offset = (usedFrames[i][1] & 0xFF) | ((usedFrames[i][2] & 0xFF) << 8);
			currentFrame = frameData[index];
			height = toUnsigned(currentFrame[offset++]);
			width = toUnsigned(currentFrame[offset++]);
			srcX = toUnsigned(currentFrame[offset++]);
			srcY = toUnsigned(currentFrame[offset]);
			// An image is created for every part, but only the last one is returned. A failed part
			// leaves the previous result in place.
			try { output = GameScreen.rotateImage(images[index], srcX, srcY, width, height, usedFrames[i][5]); }
			catch (Exception e) { e.printStackTrace(); }
		}

		return output;
	}
	
	/**
	 * Obtains the first referenced image of the current active sprite frame.
	 */
	public final Image getFirstImage() {
		byte[][] usedFrames = animations[currentIndex];
		// An animation with no parts yields null.
		if (usedFrames.length > 0) {
			int index = usedFrames[0][0];
			return images[index];
		}
		
		return null;
	}
}
