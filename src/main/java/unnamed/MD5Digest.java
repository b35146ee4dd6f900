/*
 * Computes MD5 digests and also runs a connection test and collects version parts, each role set
 * up by a different constructor. For hashing, update and updateByte gather bytes into four-byte
 * little-endian words, addWord fills a 16-word block, and processBlock mixes it into stateA to
 * stateD. finishDigest then pads, appends the bit length, writes 16 bytes and resets. For the
 * test, run saves ChatConnectionManager's listener, installs this object and starts a connection;
 * the callbacks restore savedListener and report a status to the controller, using bufferLength
 * and wordCount as progress flags.
 */
package unnamed;


import java.util.Hashtable;

public class MD5Digest implements StateListener, ValueListener, ConnectionListener, Runnable {

	private ChatConnectionManager manager;
	private int bufferLength;
	private int[] words;
	private String currentKey;
	private long totalBytes;
	private byte[] buffer;
	private byte majorVersion;
	private int wordCount;
	private byte minorVersion;
	private byte buildVersion;
	private int stateA;
	private int stateB;
	private int stateC;
	private int stateD;
	ConnectionListener savedListener;

	public int getDigestLength() {
		return 16;
	}
	
	/**
	 * Writes the lowest byte first, so 0x01020304 becomes the bytes 04, 03, 02, 01 starting at
	 * offset.
	 */
	private void writeIntLittleEndian(int value, byte[] out,
			int offset) {
		out[offset] = ((byte) value);
		out[(offset + 1)] = ((byte) (value >>> 8));
		out[(offset + 2)] = ((byte) (value >>> 16));
		out[(offset + 3)] = ((byte) (value >>> 24));
	}

	// MD5 auxiliary functions
	private int roundI(int x, int y, int z) {
		return y ^ (x | (z ^ 0xFFFFFFFF));
	}

	private int roundG(int x, int y, int z) {
		return x & z | y & (z ^ 0xFFFFFFFF);
	}

	private int roundF(int x, int y, int z) {
		return x & y | (x ^ 0xFFFFFFFF) & z;
	}

	/**
	 * The unsigned shift brings the high bits back in at the bottom. The shifts used in
	 * processBlock lie between 4 and 23.
	 */
	private int rotateLeft(int value, int shift) {
		return value << shift | value >>> 32 - shift;
	}

	/**
	 * The dispatcher argument is ignored. This and the private constructor set only manager, so
	 * objects built this way serve the connection test and cannot hash.
	 */
	MD5Digest(ChatConnectionManager manager, Object dispatcher) {
		this(manager);
	}

	public void setCurrentKey(String key, Hashtable attributes) {
		this.currentKey = key;
	}

	// packs four little-endian bytes into the next word of the block
	protected void addWord(byte[] in, int offset) {
		// When the 16th word lands, processBlock runs, which also sets wordCount back to 0 for the
		// next block.
		this.words[(this.wordCount++)] = (in[offset] & 0xFF
				| (in[(offset + 1)] & 0xFF) << 8
				| (in[(offset + 2)] & 0xFF) << 16 | (in[(offset + 3)] & 0xFF) << 24);
		if (this.wordCount == 16) {
			processBlock();
		}
	}

	public void onConnectionLost(boolean busy) {
		ChatConnectionManager.setListener(savedListener);
	}

	public void onMessage(String message) {
	}

	public void onChoice(int result) {
	}

	public void onStatusCode(int code) {
	}

	public void onRosterUpdate(Contact[] contacts) {
	}

	public void onConfirm(int event) {
		ChatApp.handleEvent();
	}

	public void onReset() {
	}

	/**
	 * This is the only constructor that allocates words and buffer and loads the initial state, so
	 * the hashing methods need an object built here.
	 */
	public MD5Digest() {
		this.words = new int[16];
		this.buffer = new byte[4];

		resetState();
	}

	private MD5Digest(ChatConnectionManager manager) {
		this.manager = manager;
	}

	/**
	 * currentKey starts as "" so parseVersionPart's equals checks work before setCurrentKey is
	 * called. The value -1 marks each version part as not yet seen.
	 */
	MD5Digest(App midlet) {
		this.currentKey = "";

		this.majorVersion = -1;

		this.minorVersion = -1;

		this.buildVersion = -1;
	}

	/**
	 * Byte.parseByte throws NumberFormatException for text that is not a number from -128 to 127.
	 * The version string is only built once all three parts are set. For example, major 2, minor 0
	 * and build 5 give "2.0.5", in any order of arrival. A part parsed as -1 counts as unset.
	 */
	public void parseVersionPart(String value) {
		if (this.currentKey.equals("major")) {
			this.majorVersion = Byte.parseByte(value);
		}
		if (this.currentKey.equals("minor")) {
			this.minorVersion = Byte.parseByte(value);
		}
		if (this.currentKey.equals("build")) {
			this.buildVersion = Byte.parseByte(value);
		}
		if (this.currentKey.equals("descriptive_url")) {
			App.descriptiveUrl = value;
		}
		if ((this.majorVersion != -1) && (this.minorVersion != -1)
				&& (this.buildVersion != -1)) {
			App.versionString = "" + this.majorVersion + "." + this.minorVersion
					+ "." + this.buildVersion;
		}
	}

	/**
	 * Works in three phases: finish any partly filled word byte by byte, take whole words straight
	 * from in, then buffer the tail. With an empty buffer and 10 bytes, words are taken at offsets
	 * 0 and 4, and the last 2 bytes are buffered. The strict greater-than means exactly 8 bytes
	 * take one word directly and the second word through updateByte.
	 */
	public void update(byte[] in) {
		int i = in.length;
		int j = 0;

		while ((this.bufferLength != 0) && (i > 0)) {
			updateByte(in[j]);

			i--;
			j++;
		}

		while (i > this.buffer.length) {
			addWord(in, j);

			j += this.buffer.length;
			i -= this.buffer.length;

			this.totalBytes += this.buffer.length;
		}

		while (i > 0) {
			updateByte(in[j]);

			j++;
			i--;
		}
	}

	/**
	 * The bit length is taken before padding because updateByte also counts the padding bytes.
	 * Padding is one 0x80 byte, then zeros up to a word boundary. If more than 14 words are in
	 * use, the length cannot fit, so that block is processed and the length goes into a fresh
	 * zeroed block. For example, 3 bytes give 24 bits: one word holds the data plus 0x80,
	 * words[14] is 24, and words[15] is 0. out needs 16 bytes from offset, and the object is reset
	 * for reuse.
	 */
	public int finishDigest(byte[] out, int offset) {
		long bitLength = this.totalBytes << 3;

		updateByte((byte) -128);

		while (this.bufferLength != 0) {
			updateByte((byte) 0);
		}

		if (this.wordCount > 14) {
			processBlock();
		}

		this.words[14] = (int) (bitLength & 0xFFFFFFFF);
		this.words[15] = (int) (bitLength >>> 32);

		processBlock();

		writeIntLittleEndian(this.stateA, out, offset);
		writeIntLittleEndian(this.stateB, out, offset + 4);
		writeIntLittleEndian(this.stateC, out, offset + 8);
		writeIntLittleEndian(this.stateD, out, offset + 12);

		resetState();

		return 16;
	}

	/**
	 * Runs the 64 steps in four groups of 16, using roundF, roundG, plain xor and roundI in turn,
	 * then adds the result into the running state. Clearing words afterwards is what finishDigest
	 * relies on for the zero words between the data and the length.
	 */
	protected void processBlock() {
		int a = this.stateA;
		int b = this.stateB;
		int c = this.stateC;
		int d = this.stateD;

		a = rotateLeft(a + roundF(b, c, d) + this.words[0] - 680876936, 7)
				+ b;
		d = rotateLeft(d + roundF(a, b, c) + this.words[1] - 389564586, 12)
				+ a;
		c = rotateLeft(c + roundF(d, a, b) + this.words[2] + 606105819, 17)
				+ d;
		b = rotateLeft(b + roundF(c, d, a) + this.words[3] - 1044525330, 22)
				+ c;

		a = rotateLeft(a + roundF(b, c, d) + this.words[4] - 176418897, 7)
				+ b;
		d = rotateLeft(d + roundF(a, b, c) + this.words[5] + 1200080426, 12)
				+ a;
		c = rotateLeft(c + roundF(d, a, b) + this.words[6] - 1473231341, 17)
				+ d;
		b = rotateLeft(b + roundF(c, d, a) + this.words[7] - 45705983, 22)
				+ c;

		a = rotateLeft(a + roundF(b, c, d) + this.words[8] + 1770035416, 7)
				+ b;
		d = rotateLeft(d + roundF(a, b, c) + this.words[9] - 1958414417, 12)
				+ a;
		c = rotateLeft(c + roundF(d, a, b) + this.words[10] - 42063, 17)
				+ d;
		b = rotateLeft(b + roundF(c, d, a) + this.words[11] - 1990404162, 22)
				+ c;

		a = rotateLeft(a + roundF(b, c, d) + this.words[12] + 1804603682, 7)
				+ b;
		d = rotateLeft(d + roundF(a, b, c) + this.words[13] - 40341101, 12)
				+ a;
		c = rotateLeft(c + roundF(d, a, b) + this.words[14] - 1502002290, 17)
				+ d;
		b = rotateLeft(b + roundF(c, d, a) + this.words[15] + 1236535329, 22)
				+ c;

		a = rotateLeft(a + roundG(b, c, d) + this.words[1] - 165796510, 5)
				+ b;
		d = rotateLeft(d + roundG(a, b, c) + this.words[6] - 1069501632, 9)
				+ a;
		c = rotateLeft(c + roundG(d, a, b) + this.words[11] + 643717713, 14)
				+ d;
		b = rotateLeft(b + roundG(c, d, a) + this.words[0] - 373897302, 20)
				+ c;

		a = rotateLeft(a + roundG(b, c, d) + this.words[5] - 701558691, 5) + b;
		d = rotateLeft(d + roundG(a, b, c) + this.words[10] + 38016083, 9)
				+ a;
		c = rotateLeft(c + roundG(d, a, b) + this.words[15] - 660478335, 14)
				+ d;
		b = rotateLeft(b + roundG(c, d, a) + this.words[4] - 405537848, 20)
				+ c;

		a = rotateLeft(a + roundG(b, c, d) + this.words[9] + 568446438, 5) + b;
		d = rotateLeft(d + roundG(a, b, c) + this.words[14] - 1019803690, 9)
				+ a;
		c = rotateLeft(c + roundG(d, a, b) + this.words[3] - 187363961, 14)
				+ d;
		b = rotateLeft(b + roundG(c, d, a) + this.words[8] + 1163531501, 20)
				+ c;

		a = rotateLeft(a + roundG(b, c, d) + this.words[13] - 1444681467, 5)
				+ b;
		d = rotateLeft(d + roundG(a, b, c) + this.words[2] - 51403784, 9) + a;
		c = rotateLeft(c + roundG(d, a, b) + this.words[7] + 1735328473, 14)
				+ d;
		b = rotateLeft(b + roundG(c, d, a) + this.words[12] - 1926607734, 20)
				+ c;

		a = rotateLeft(a + (b ^ c ^ d) + this.words[5] - 378558, 4) + b;
		d = rotateLeft(d + (a ^ b ^ c) + this.words[8] - 2022574463, 11) + a;
		c = rotateLeft(c + (d ^ a ^ b) + this.words[11] + 1839030562, 16)
				+ d;
		b = rotateLeft(b + (c ^ d ^ a) + this.words[14] - 35309556, 23) + c;

		a = rotateLeft(a + (b ^ c ^ d) + this.words[1] - 1530992060, 4) + b;
		d = rotateLeft(d + (a ^ b ^ c) + this.words[4] + 1272893353, 11) + a;
		c = rotateLeft(c + (d ^ a ^ b) + this.words[7] - 155497632, 16) + d;
		b = rotateLeft(b + (c ^ d ^ a) + this.words[10] - 1094730640, 23)
				+ c;

		a = rotateLeft(a + (b ^ c ^ d) + this.words[13] + 681279174, 4) + b;
		d = rotateLeft(d + (a ^ b ^ c) + this.words[0] - 358537222, 11) + a;
		c = rotateLeft(c + (d ^ a ^ b) + this.words[3] - 722521979, 16) + d;
		b = rotateLeft(b + (c ^ d ^ a) + this.words[6] + 76029189, 23) + c;

		a = rotateLeft(a + (b ^ c ^ d) + this.words[9] - 640364487, 4) + b;
		d = rotateLeft(d + (a ^ b ^ c) + this.words[12] - 421815835, 11) + a;
		c = rotateLeft(c + (d ^ a ^ b) + this.words[15] + 530742520, 16) + d;
		b = rotateLeft(b + (c ^ d ^ a) + this.words[2] - 995338651, 23) + c;

		a = rotateLeft(a + roundI(b, c, d) + this.words[0] - 198630844, 6)
				+ b;
		d = rotateLeft(d + roundI(a, b, c) + this.words[7] + 1126891415, 10)
				+ a;
		c = rotateLeft(c + roundI(d, a, b) + this.words[14] - 1416354905, 15)
				+ d;
		b = rotateLeft(b + roundI(c, d, a) + this.words[5] - 57434055, 21)
				+ c;

		a = rotateLeft(a + roundI(b, c, d) + this.words[12] + 1700485571, 6)
				+ b;
		d = rotateLeft(d + roundI(a, b, c) + this.words[3] - 1894986606, 10)
				+ a;
		c = rotateLeft(c + roundI(d, a, b) + this.words[10] - 1051523, 15)
				+ d;
		b = rotateLeft(b + roundI(c, d, a) + this.words[1] - 2054922799, 21)
				+ c;

		a = rotateLeft(a + roundI(b, c, d) + this.words[8] + 1873313359, 6)
				+ b;
		d = rotateLeft(d + roundI(a, b, c) + this.words[15] - 30611744, 10)
				+ a;
		c = rotateLeft(c + roundI(d, a, b) + this.words[6] - 1560198380, 15)
				+ d;
		b = rotateLeft(b + roundI(c, d, a) + this.words[13] + 1309151649, 21)
				+ c;

		a = rotateLeft(a + roundI(b, c, d) + this.words[4] - 145523070, 6) + b;
		d = rotateLeft(d + roundI(a, b, c) + this.words[11] - 1120210379, 10)
				+ a;
		c = rotateLeft(c + roundI(d, a, b) + this.words[2] + 718787259, 15)
				+ d;
		b = rotateLeft(b + roundI(c, d, a) + this.words[9] - 343485551, 21)
				+ c;

		this.stateA += a;
		this.stateB += b;
		this.stateC += c;
		this.stateD += d;

		this.wordCount = 0;

		int n = 0;
		while (n != this.words.length) {
			this.words[n] = 0;
			n++;
		}
	}

	/**
	 * Loads the standard MD5 initial state and clears all counters, the byte buffer and the block.
	 * It is called after every finishDigest.
	 */
	public void resetState() {
		this.totalBytes = 0L;
		this.bufferLength = 0;
		this.wordCount = 0;

		this.stateA = 1732584193;
		this.stateB = -271733879;
		this.stateC = -1732584194;
		this.stateD = 271733878;

		int i = 0;
		while (i < this.buffer.length) {
			this.buffer[i] = 0;
			i++;
		}

		for (int j = 0; j != this.words.length; j++)
			this.words[j] = 0;
	}

	/**
	 * Every fourth byte completes a word and empties the buffer. totalBytes counts every byte
	 * passed, including padding.
	 */
	public void updateByte(byte value) {
		this.buffer[(this.bufferLength++)] = value;

		if (this.bufferLength == this.buffer.length) {
			addWord(this.buffer, 0);
			this.bufferLength = 0;
		}

		this.totalBytes += 1L;
	}

	/**
	 * Acts only when the controller reports it is finished. A zero bufferLength means the first
	 * attempt started by run, so a second attempt is made through connect. Otherwise, if no status
	 * was reported yet (wordCount 0), wordCount becomes 2 so later calls do nothing; the listener
	 * is then restored, the status reported and the connection dropped.
	 */
	public void onCancel(int action) {
		boolean finished = ChatConnectionManager.getController().isFinished();
		if (finished) {
			if (this.bufferLength == 0) {
				connect();
			} else if (this.wordCount == 0) {
				this.wordCount = 2;
				ChatConnectionManager.setListener(savedListener);
				ChatConnectionManager.getController().handleSocketStatus(this.bufferLength, this.wordCount);
				this.manager.disconnect();
			}
		}
	}

	/**
	 * On the first attempt, a disconnect triggers the second attempt. On a later one, it restores
	 * the listener and reports (bufferLength, 2), but only if no status was reported yet.
	 */
	public void onDisconnected() {
		if (this.bufferLength != 0) {
			if (this.wordCount == 0) {
				ChatConnectionManager.setListener(savedListener);
				ChatConnectionManager.getController().handleSocketStatus(this.bufferLength, 2);
			}
		} else
			connect();
	}

	/**
	 * A successful connection is only a probe, so it is dropped at once and the attempt count is
	 * set to 1. The status sent is (1, 0) on the first attempt, or (bufferLength, 1) on a later
	 * one if none was reported yet.
	 */
	public void onConnected() {
		this.manager.disconnect();

		ChatConnectionManager.setAttemptCount(1);

		ChatConnectionManager.setListener(this.savedListener);
		if (this.bufferLength != 0) {
			if (this.wordCount == 0)
				ChatConnectionManager.getController().handleSocketStatus(this.bufferLength, 1);
		} else
			ChatConnectionManager.getController().handleSocketStatus(1, 0);
	}

	/**
	 * Starts the second attempt, marked by bufferLength 2. It resets the connection flags,
	 * restores and reports, then saves the listener again, forces connection type 2, reinstalls
	 * this object, and starts the task with text 300 before connecting. An OutOfMemoryError ends
	 * the attempt after garbage collection.
	 */
	private void connect() {
		this.manager.disconnect();

		this.bufferLength = 2;

		ChatConnectionManager.setConnecting(false);
		ChatConnectionManager.setConnected(false);

		ChatConnectionManager.setListener(this.savedListener);
		ChatConnectionManager.getController().handleSocketStatus(2, 0);
		try {
			this.savedListener = ChatConnectionManager.getListener();
			if (this.bufferLength != 1) {
				ChatConnectionManager.setConnectionTypeOf(this.manager, 2);
				ChatConnectionManager.setListener(this);
				ChatConnectionManager.getController().startContactPairTask(1, null, null, App.getText((short)300), this);
				ChatConnectionManager.startConnection(this.manager);
			}
		} catch (OutOfMemoryError e) {
			MainController.collectGarbage();
		}
	}

	/**
	 * Saves the current listener in savedListener so the callbacks can restore it. Null settings
	 * skip the type choice, and connection types 1 and 4 both map to type 1.
	 */
	public void run() {
		try {
			ChatConnectionManager.testingConnection = true;

			// bufferLength 0 marks the first attempt. The callbacks check it to choose between
			// retrying through connect and reporting a status.
			this.bufferLength = 0;
			Settings connectionSettings = App.getConnectionSettings();
			if(connectionSettings != null) {
				switch (connectionSettings.connectionType) {
				case 1:
					ChatConnectionManager.setConnectionTypeOf(this.manager, 1);
					break;
				case 2:
					ChatConnectionManager.setConnectionTypeOf(this.manager, 2);
					break;
				case 4:
					ChatConnectionManager.setConnectionTypeOf(this.manager, 1);
					break;
				default:
					// The exception reaches the outer catch, so App.handleThrowable gets it and no
					// connection is started.
					throw new RuntimeException("TestConnectionThread: connection type unknown! " + connectionSettings.connectionType);
				}
			}
			try {
				this.savedListener = ChatConnectionManager.getListener();
				ChatConnectionManager.setListener(this);

				ChatConnectionManager.startConnection(this.manager);

			} catch (SecurityException e) {
				// A SecurityException from starting the connection is reported as task 33 with
				// text 288, with the controller as its listener.
				ChatConnectionManager.getController().startContactPairTask(33, null, null, App.getText((short)288),
						ChatConnectionManager.getController());
			}
		} catch (Throwable t) {
			App.handleThrowable(t);
		}
	}
}
