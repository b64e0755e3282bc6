package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

	private short[] shortTable;
	static int originX;
	private int counterValue;
	private int boardOffsetY;
	private boolean toggleOn;
	private byte byteFlag;
	private int stateValue;

	private static String[] resourceNames;
	private Image backgroundImage;
	private int flashCounter;
	private static MIDlet midletInstance;
	private static byte[] data;
	private byte inputDelay = 2;
	private static int renderFlags;

	private static int seedPart2 = 19526;
	private static long seedPart5 = 335468100;
	private static long seedPart19 = 1402502940;

	// Draws the left and right soft key labels in the bottom corners of the screen.
	private void drawSoftKeys() {
		SpriteSheet sheet = Assets.sprites[0];
		byte leftKey = Screen.leftSoftKey;
		byte rightKey = Screen.rightSoftKey;
		int baseHeight = sheet.getFrameHeight(0, 0);
		int iconSize = sheet.getFrameHeight(8, 0);
		int leftY = Screen.height - baseHeight;
		// Key -1 draws nothing. 5 shows the counter, and values of 100 or more show frame 11 of
		// sprite 19 in place of digits. 7 shows the toggle state; any other key uses frame key +
		// 2.
		if (leftKey != -1) {
			if (leftKey == 5) {
				int counterHeight = sheet.getFrameHeight(7, 0);
				int counterY = Screen.height - counterHeight;
				sheet.drawFrame(7, 0, counterY, 0);
				sheet.drawFrame(8, 3, counterY, 0);
				if (counterValue < 100) {
					Screen.drawNumber((long) counterValue, iconSize + 3 + 2, counterY + 5);
				} else {
					Assets.sprites[19].drawFrame(11, iconSize + 3 + 2, counterY + 5, 0);
				}
			} else if (leftKey == 7) {
				sheet.drawFrame(0, 0, leftY, 0);
				if (toggleOn) {
					sheet.drawFrame(9, 0, leftY, 0);
				} else {
					sheet.drawFrame(10, 0, leftY, 0);
				}
			} else {
				sheet.drawFrame(0, 0, leftY, 0);
				sheet.drawFrame(leftKey + 2, 0, leftY, 0);
			}
		}
		int baseWidth = sheet.getFrameWidth(0, 0);
		int rightBaseHeight = sheet.getFrameHeight(0, 0);
		int rightY = Screen.height - rightBaseHeight;
		if (rightKey != -1) {
			int rightX = Screen.width - baseWidth;
			if (rightKey == 5) {
				int counterHeight = sheet.getFrameHeight(7, 0);
				int counterWidth = sheet.getFrameWidth(7, 0);
				int screenWidth = Screen.width;
				int counterY = Screen.height - counterHeight;
				sheet.drawFrame(7, screenWidth, counterY, 1);
				int counterX = Screen.width - counterWidth;
				sheet.drawFrame(8, counterX + 3, counterY, 0);
				if (counterValue < 100) {
					Screen.drawNumber((long) counterValue, counterX + iconSize + 3 + 2, counterY + 5);
					return;
				}
				Assets.sprites[19].drawFrame(11, counterX + iconSize + 3 + 2, counterY + 5, 0);
				return;
			}
			if (rightKey == 7) {
				sheet.drawFrame(1, rightX, rightY, 0);
				if (toggleOn) {
					sheet.drawFrame(9, rightX, rightY, 0);
					return;
				}
				sheet.drawFrame(10, rightX, rightY, 0);
				return;
			}
			sheet.drawFrame(1, rightX, rightY, 0);
			sheet.drawFrame(rightKey + 2, rightX, rightY, 0);
		}
	}

	public static long currentMillis() {
		return renderFlags<1?0:System.currentTimeMillis();
	}

	public static InputStream getResourceStream(Class cls, String path) {
		if (renderFlags >= 1) {
			if (cls != null) {
				return cls.getResourceAsStream(path);
			}
			// Without a class, a leading "/" makes the name absolute; otherwise it would resolve
			// relative to java.lang.
			if (!path.startsWith("/")) {
				path = "/" + path;
			}
			return "".getClass().getResourceAsStream(path);
		}
		return null;
	}

	private final byte[] keyState = new byte[256];
	private int mapWidth;
	private int mapHeight;

	// RC4 key schedule
	private void initKeyState(byte[] key) {
		for (int i = 0; i < 256; i++) {
			this.keyState[i] = (byte) i;
		}
		int stateIndex = 0;
		for (int i = 0; i < 256; i++) {
			int keyIndex = i % key.length;
			// Bytes are signed, but the & 0xFF masks the sum so the index wraps correctly modulo
			// 256 either way.
			stateIndex = (stateIndex + this.keyState[i] + key[keyIndex]) & 0xFF;
			byte tmp = this.keyState[i];
			this.keyState[i] = this.keyState[stateIndex];
			this.keyState[stateIndex] = tmp;
		}
		// mapWidth and mapHeight hold the RC4 i and j between crypt calls. Resetting them here
		// restarts the keystream.
		this.mapWidth = 0;
		this.mapHeight = 0;
	}

	private static final int hashString(String s) {
		byte[] bytes = s.getBytes();
		int hash = 147;
		try {
			for (int i = bytes.length; i > 0;) {
				// Walks bytes from last to first; * binds before ^. Signed bytes sign-extend
				// before the XOR, and overflow wraps. An empty string returns 147.
				hash = hash * 147 ^ bytes[--i];
			}
			return hash;
		} catch (Exception e) {
			return hash;
		}
	}

	// Reverses the simple per-character string encoding.
	private String obfu(String s) {
		char[] c = new char[s.length()];
		s.getChars(0, s.length(), c, 0);
		int x = (char) 0;
		for (int len = 0; len < c.length; len++) {
			// Parsed as (c - 1) ^ index, so each character's key depends on its position.
			c[len] = (char) (c[len] - 1 ^ x++);
		}
		return new String(c);
	}

	// RC4 keystream applied to the input
	private void crypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) {
		int i = mapWidth;
		int stateIndex = mapHeight;
		int inputIndex;
		int outputIndex;
		for (int k = 0; k<length; k++) {

			i = (i + 1) & 0xFF;
			stateIndex = (stateIndex + this.keyState[i]) & 0xFF;
			byte tmp = this.keyState[i];
			this.keyState[i] = this.keyState[stateIndex];

			this.keyState[stateIndex] = tmp;
			inputIndex = inputOffset + k;
			outputIndex = outputOffset + k;
			output[outputIndex] = (byte) (input[inputIndex] ^ this.keyState[(this.keyState[i] + this.keyState[stateIndex]) & 0xFF]);
		}
		// Saving i and j lets a later crypt call continue the same keystream.
		this.mapWidth = i;
		this.mapHeight = stateIndex;
	}

	private int cellWidth;
	private int cellHeight;
	private int cellCount;
	private int cellRowStride;
	private int cellColStride;
	private long seedMillis;
	private int shuffleCount;
	private byte[] shuffleBuffer;
	private int[] shuffleOrder;

	// SHA-1 initial state
	private final void resetHash() {
		this.cellWidth = 1732584193;
		this.cellHeight = 0xEFCDAB89;
		this.cellCount = 0x98BADCFE;
		this.cellRowStride = 271733878;
		this.cellColStride = 0xC3D2E1F0;
		this.seedMillis = 0L;
		this.shuffleCount = 0;
		this.shuffleBuffer = new byte[64];
		this.shuffleOrder = new int['P'];
	}

	private static void writeInt(byte[] dst, int offset, int value) {
		dst[offset] = (byte) (value >>> 24);
		dst[(offset + 1)] = (byte) (value >>> 16);
		dst[(offset + 2)] = (byte) (value >>> 8);
		dst[(offset + 3)] = (byte) value;
	}
	
	// SHA-1 compression of one 64-byte block
	private void processBlock(byte[] block, int offset) {
		int[] words = this.shuffleOrder;
		for (int i = 0; i < 16; i++) {
			// The first byte needs no mask, since << 24 pushes its sign bits out of the int.
			words[i] = ((block[offset] << 24) | ((block[(offset + 1)] & 0xFF) << 16) 
					| ((block[(offset + 2)] & 0xFF) << 8) | (block[(offset + 3)] & 0xFF));
			offset += 4;
		}
		for (int i = 16; i < 80; i++) {
			words[i] = (words[(i - 3)] ^ words[(i - 8)] ^ words[(i - 14)] ^ words[(i - 16)]);
			words[i] = (words[i] << 1 | words[i] >>> 31);
			
		}
		int a = this.cellWidth;
		int b = this.cellHeight;
		int c = this.cellCount;
		int d = this.cellRowStride;
		int e = this.cellColStride;
		int i = 0;
		while (i < 20) {
			int t = (a << 5 | a >>> 27) + (b & c | (b ^ 0xFFFFFFFF) & d) + e + words[(i++)] + 1518500249;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = t;
		}
		while (i < 40) {
			int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[(i++)] + 1859775393;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = t;
		}
		while (i < 60) {
			int t = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[(i++)] - 1894007588;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = t;
		}
		while (i < 80) {
			int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[(i++)] - 899497514;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = t;
		}
		this.cellWidth += a;
		this.cellHeight += b;
		this.cellCount += c;
		this.cellRowStride += d;
		this.cellColStride += e;
		// seedMillis counts message bits: 512 per 64-byte block.
		this.seedMillis += 512L;
	}

	private final void finishHash(byte[] output, int offset) {
		if (this.shuffleBuffer != null) {
			int bufferLength = this.shuffleCount;
			int i = 56;
			// Bit length is the processed blocks plus the buffered bytes times 8. Example: 3
			// buffered bytes after one block gives 512 + 24 = 536.
			long bitLength = this.seedMillis + (bufferLength << 3);
			this.shuffleBuffer[(bufferLength++)] = Byte.MIN_VALUE;
			// With more than 56 bytes used, the 8-byte length no longer fits, so one extra
			// zero-padded block is processed first.
			if (bufferLength > 56) {
				while (bufferLength < 64) {
					this.shuffleBuffer[(bufferLength++)] = 0;
				}
				processBlock(this.shuffleBuffer, 0);
				bufferLength = 0;
			}
			while (bufferLength < i) {
				this.shuffleBuffer[(bufferLength++)] = 0;
			}
			i = 60;
			writeInt(this.shuffleBuffer, i - 4, (int) (bitLength >> 32));
			writeInt(this.shuffleBuffer, i, (int) bitLength);
			processBlock(this.shuffleBuffer, 0);
			// Buffers are dropped after finishing. A repeat call only rewrites the final state,
			// and updateHash needs resetHash before reuse.
			this.shuffleBuffer = null;
			this.shuffleOrder = null;
		}
		writeInt(output, offset, this.cellWidth);
		writeInt(output, offset + 4, this.cellHeight);
		writeInt(output, offset + 8, this.cellCount);
		writeInt(output, offset + 12, this.cellRowStride);
		writeInt(output, offset + 16, this.cellColStride);
	}
	
	private final byte[] digest() {
		byte[] output = new byte[20];
		finishHash(output, 0);
		return output;
	}

	private final void updateHash(byte[] data, int offset, int length) {
		int i;
		// Fill a partial buffer first. If the new bytes still fall short of a block, they are all
		// appended by the copy below.
		if (this.shuffleCount > 0) {
			i = 64 - this.shuffleCount;
			if (length >= i) {
				System.arraycopy(data, offset, this.shuffleBuffer, this.shuffleCount, i);
				processBlock(this.shuffleBuffer, 0);
				this.shuffleCount = 0;
				offset += i;
				length -= i;
			}
		}
		while (length >= 64) {
			processBlock(data, offset);
			offset += 64;
			length -= 64;
		}
		System.arraycopy(data, offset, this.shuffleBuffer, this.shuffleCount, length);
		this.shuffleCount += length;
	}

	public static Displayable getCurrentDisplayable() {
		Displayable d = Display.getDisplay(midletInstance).getCurrent();
		if(d==null)
			return null;
		return renderFlags<1?null:Display.getDisplay(midletInstance).getCurrent();
	}

	private void enableRender() {
		renderFlags++;
	}

	private static int readInt(byte[] data, int offset) {
		return ((data[offset] & 0xFF) << 24 | (data[(offset + 1)] & 0xFF) << 16
				| (data[(offset + 2)] & 0xFF) << 8 | data[(offset + 3)] & 0xFF);
	}

	// Decrypts a payload (version byte, salt, RC4 body) and verifies its trailing SHA-1.
	private byte[] decryptData(byte[] key, byte[] enc) {
		// Layout: byte 0 must equal inputDelay (2), bytes 1-7 are salt, the rest is RC4
		// ciphertext. 36 is the minimum: 8 header bytes, then an 8-byte inner header and a 20-byte
		// SHA-1 trailer inside the plaintext.
		int length = enc.length;
		if ((length < 36) || (enc[0] != inputDelay)) {
			throw new IllegalArgumentException();
		}
		resetHash();
		// RC4 key is SHA-1(salt + key), so the keystream differs per salt even with the same key.
		updateHash(enc, 1, 7);
		updateHash(key, 0, key.length);
		initKeyState(digest());
		byte[] opengl2 = new byte[length - 8];
		crypt(enc, 8, opengl2, 0, length - 8);
		// A second reset is required because finishHash drops the buffers; the check hash covers
		// the 8 header bytes plus all plaintext before the 20-byte trailer.
		resetHash();
		updateHash(enc, 0, 8);
		updateHash(opengl2, 0, length - 28);
		byte[] hash = digest();
		for (int i = 0; i < 20; ++i) {
			if (hash[i] != opengl2[(length - 28 + i)]) {
				throw new IllegalArgumentException();
			}
		}
		// The inner header is a big-endian length, then a word that must be -1. The copy takes
		// length-36 bytes, so dataLength below that makes arraycopy throw; above it leaves
		// trailing zeros.
		int dataLength = readInt(opengl2, 0);
		int reserved = readInt(opengl2, 4);
		byte[] resultData = new byte[dataLength];
		if (reserved != -1) {
			throw new IllegalArgumentException();
		}
		System.arraycopy(opengl2, 8, resultData, 0, length - 36);
		return resultData;
	}

	private byte[] loadKey() {
		try {
			byte[] key = new byte[16];
			System.arraycopy(obfu("89212g?f").getBytes(), 0, key, 0, 8);
			System.arraycopy(obfu("2ab45266").getBytes(), 0, key, 8, 8);
			return decryptData(key, data);
		} catch (Exception e) {
			return null;
		}
	}

	private void loadResources() {
		try {
			data = loadKey();
			int offset = 0;
			for (int i = 0; i < resourceNames.length; ++i) {
				// The first 80 bytes hold packed big-endian values, one per resource name. The
				// image data starts at byte 80.
				resourceNames[i] = ((data[offset] & 0xFF) << 24 | (data[(offset + 1)] & 0xFF) << 16 
						| (data[(offset + 2)] & 0xFF) << 8 | data[(offset + 3)] & 0xFF) + "";
				offset += 4;
			}
			backgroundImage = Image.createImage(data, 80, data.length - 80);
			data = null;
			if (backgroundImage == null) {
				midletInstance.notifyDestroyed();
			}
		} catch (Exception e) {
			data = null;
			midletInstance.notifyDestroyed();
		}
	}

	private static final void DrawEffect(Graphics g, String str, int x, int y) {
		// Four black copies offset by one pixel give a 1-pixel outline under the white text.
		// Anchor 20 is TOP | LEFT.
		g.setColor(0);
		g.drawString(str, x, y - 1, 20);
		g.drawString(str, x - 1, y, 20);
		g.drawString(str, x + 1, y, 20);
		g.drawString(str, x, y + 1, 20);
		g.setColor(16777215);
		g.drawString(str, x, y, 20);
	}
	
	public GameCanvas(MIDlet midlet){
		midletInstance = midlet;
		this.gemSeed = 64;
		this.randomState = 2048L;
		this.baseSeed = 0L;
		loadResources();
		setFullScreenMode(true);
		Display.getDisplay(midletInstance).setCurrent(this);
	}
	
	private int gemSeed;
	private long randomState;
	private static long baseSeed;

	public void run() {
		// Time counts only while shown, 64 per frame up to 2048, so 32 shown frames. Each frame
		// sleeps to fill 64 ms. baseSeed ends at 2048, which the check methods subtract.
		while (baseSeed < randomState) {
			if (isShown()) {
				long currentTime = System.currentTimeMillis();
				tickFrame();
				repaint();
				serviceRepaints();
				int remaining = (int) (System.currentTimeMillis() - currentTime);
				if (remaining < gemSeed) {
					try {
						Thread.sleep(gemSeed - remaining);
					} catch (Exception e) {
					}
				}
				baseSeed += gemSeed;
			}
		}
		// After this, currentMillis, getResourceStream and getCurrentDisplayable stop returning 0
		// or null, and paint stops drawing.
		enableRender();
		try {
			startMidlet();
		} catch (Exception e) {
		}
	}
	
	public void startMidlet() throws Exception
	{
		((SDKMIDlet) midletInstance)._a_a();
		((SDKMIDlet) midletInstance)._b_b();
	}
	
	private void tickFrame() {
		
	}
	
	public void start(){
		Thread gt = new Thread(this);
		gt.start();
	}
	
	public void paint(Graphics g) {
		if(renderFlags<1) {
			// Decodes one name per frame, 20 in all. The 32 frames of the wait loop leave time to
			// finish before the checks read entries 2, 5 and 19.
			if (flashCounter < 20) {
				resourceNames[flashCounter] = obfu(resourceNames[flashCounter]);
				++flashCounter;
			}
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(16777215);
			if (backgroundImage != null) {
				// Anchor 3 is HCENTER | VCENTER, centring the image on screen.
				g.drawImage(backgroundImage, getWidth() / 2, getHeight() / 2, 3);
			}
			return;
		}
	}

	// True when the decoded value no longer matches its stored check value.
	public static boolean checkSeedPart19() {
		return seedPart19 != hashString(resourceNames[19]) - baseSeed;
	}

	/**
	 * Same mismatch test for entry 2. Like the others, it expects baseSeed to have reached its
	 * final value.
	 */
	public static boolean checkSeedPart2() {
		return seedPart2 != hashString(resourceNames[2]) - baseSeed;
	}

	public static boolean checkSeedPart5() {
		return seedPart5 != hashString(resourceNames[5]) - baseSeed;
	}


}
