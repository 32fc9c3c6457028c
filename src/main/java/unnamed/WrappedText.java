package unnamed;

import java.util.Vector;

/**
 * Wraps a piece of text into lines for a {@link TextBox}.
 */
final class WrappedText {

	/**
	 * an array of wrapped text.
	 */
	String[] lines;

	/**
	 * the colour index given by the caller for this text.
	 */
	int colorIndex;

	/**
	 * the width taken by the last line, or the full line width when the text
	 * ends with a line break.
	 */
	int lastLineWidth;

	/**
	 * the space left on the last line; 0 when less than one character fits.
	 */
	int leftover;

	/**
	 * line numbers assigned by {@link #assignLineNumbers(int)}.
	 */
	int[] lineNumbers;

	/**
	 * the width of one character, used as a margin.
	 */
	private int padding = GameScreen.oneCharWidth;

	/**
	 * Constructor.
	 * 
	 * @param textBox
	 *            the owning text box.
	 * @param colorIndex
	 *            the colour index stored for this text.
	 * @param text
	 *            the text to wrap.
	 * @param freeWidth
	 *            the width still free on the first line.
	 * @param usedWidth
	 *            the offset added to the width when the text fits on one line.
	 * @param lineWidth
	 *            the full width of a line.
	 */
	WrappedText(TextBox textBox, int colorIndex, String text, int freeWidth,
			int usedWidth, int lineWidth) {

		this.colorIndex = colorIndex;
		Vector wrapped = new Vector();

		String firstLine = null;

		// When less than one character of width is left on the current line, all text starts on
		// fresh full-width lines and firstLine stays null.
		if (freeWidth < padding) {
			// no room left on the current line: wrap everything at full width
			GameScreen.wrapText(wrapped, text, lineWidth - padding);
		} else {
			GameScreen.wrapText(wrapped, text, freeWidth);
			// saves the first line
			firstLine = (String) wrapped.elementAt(0);
		}

		if (freeWidth < padding) {
			lines = new String[wrapped.size()];
			wrapped.copyInto(lines);
		} else if (wrapped.size() > 1) {
			// wrap the rest of the message.
			text = text.substring(firstLine.length(), text.length());
			// redo the rest of the message at full width.
			wrapped.removeAllElements();
			wrapped.addElement(firstLine);
			GameScreen.wrapText(wrapped, text, lineWidth - padding);

			// set new messages.
			lines = new String[wrapped.size()];
			wrapped.copyInto(lines);
		} else {
			lines = new String[] { firstLine };
		}

		// Here text may be only the remainder after the first line; a trailing newline marks the
		// last line as full.
		if (text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
			this.lastLineWidth = lineWidth;
		} else {
			if (lines.length == 1) {
				// A single line shares the caller's line, so the width already used there is added
				// in.
				this.lastLineWidth = GameScreen.measureString(lines[lines.length - 1])
						+ usedWidth;
			} else {
				this.lastLineWidth = GameScreen.measureString(lines[lines.length - 1]);
			}
		}

		leftover = lineWidth - this.lastLineWidth - padding;
		// If less than one character fits on the last line, it counts as full, and
		// assignLineNumbers then does not reuse that line number.
		if (leftover < padding) {
			leftover = 0;
			this.lastLineWidth = 0;
		}
	}

	public final String toString() {
		String s = lineNumbers[0] + ":" + lines[0];
		for (int i = 1, len = lines.length; i < len; i++) {
			s += ("\n" + lineNumbers[i] + ":" + lines[i]);
		}
		return s + " ";
	}

	final int assignLineNumbers(int startNumber) {
		lineNumbers = new int[lines.length];
		for (int i = 0, len = lines.length; i < len; i++) {
			lineNumbers[i] = startNumber++;
		}
		if (leftover == 0) {
			return startNumber;
		} else {
			// The next text continues on this text's last line, so that number is handed out
			// again.
			return startNumber - 1;
		}
	}
}
