/**
 * Draws and measures text with a bitmap font whose glyphs sit side by side in one image, each
 * glyph as wide as its advance. The constructor builds a table of glyph offsets and a
 * char-to-glyph lookup. drawChars cuts each glyph out of that image, the align and measure methods
 * use measureRange to shift the start x, and wrap splits text into lines using the same advances.
 * A char at or above 255, or not listed in chars, is skipped when drawing and counts as zero
 * width.
 */
public final class Font {

	public Font(short imageId, byte[] advances, byte lineHeight, char[] chars) {
		// Covers char codes 0 to 254; each entry holds the first index of that char in chars, or
		// -1.
		glyphIndex = new int[255];
		this.compact = false;
		this.imageId = imageId;
		this.advances = advances;
		this.lineHeight = lineHeight;
		this.offsets = new short[advances.length];
		// offsets[j] is the sum of all earlier advances, the x of glyph j in the image; advances
		// {3,5,4} give offsets {0,3,8}.
		for (int j = 1; j < advances.length; j++)
			offsets[j] += offsets[j - 1] + advances[j - 1];

		for (int c = 0; c < glyphIndex.length; c++) {
			glyphIndex[c] = -1;
			for (int l = 0; l < chars.length; l++)
				if (c == chars[l]) {
					glyphIndex[c] = l;
					break;
				}

		}
	}

	public final void drawString(Graphics g, int x, int y, String s) {
		drawChars(g, x, y, s.toCharArray(), 0, s.length());
	}

	public final void drawChars(Graphics g, int x, int y, char chars[], int i, int j) {
		g.reset();
		for (int c = i; c < j; c++)
			if (chars[c] < glyphIndex.length && glyphIndex[chars[c]] != -1) {
				// Otherwise the region passed is the glyph's advance wide and lineHeight tall,
				// with its negated offset, so only that glyph lands at x.
				if (compact)
					g.drawSprite(imageId + glyphIndex[chars[c]], x, y);
				else
					g.drawRegion(imageId, x, y, advances[glyphIndex[chars[c]]], lineHeight,
							-offsets[glyphIndex[chars[c]]], 0);
				// Unknown characters do not move x.
				x += advances[glyphIndex[chars[c]]] - spacing;
			}

		g.reset();
	}

	public final void drawAligned(Graphics g, int x, int y, String s, byte align) {
		drawAlignedChars(g, x, y, s.toCharArray(), 0, s.length(), align);
	}

	public final void drawAlignedChars(Graphics g, int x, int y, char chars[], int i, int j, byte align) {
		// Align 1 centres the text on x and 2 right-aligns it; any other value leaves x as the
		// left edge.
		switch (align) {
		case 1:
			x -= measureRange(chars, i, j - i) / 2;
			break;

		case 2:
			x -= measureRange(chars, i, j - i);
			break;
		}
		drawChars(g, x, y, chars, i, j);
	}

	public final int advanceOf(char c) {
		return c >= glyphIndex.length || glyphIndex[c] == -1 ? 0 : advances[glyphIndex[c]];
	}

	public final int measure(char[] chars) {
		return measureRange(chars, 0, chars.length);
	}

	public final int measureRange(char[] chars, int offset, int length) {
		int j = 0;
		int adv;
		for (int k = offset; k < length + offset; k++)
			if ((adv = advanceOf(chars[k])) != -1)
				j += adv;

		// spacing is taken off once per gap between characters, so a single character loses none
		// and an empty range stays 0.
		if (length > 0)
			j -= (length - 1) * spacing;
		return j;
	}

	public final int measureString(String l) {
		return measure(l.toCharArray());
	}

	public final int getLineHeight() {
		return lineHeight;
	}

	/**
	 * Changes the caller's array: each newline becomes a space that stays at the end of its line.
	 * With 5-pixel characters and maxWidth 17, "ab cd" gives "ab " and "cd".
	 */
	public final String[] wrap(char[] text, int maxWidth) {
		int breaks[] = new int[text.length];
		int count = 0;
		int start = 0;
		while (start < text.length) {
			int width = 0;
			int lastSpace = 0;
			int x = start;
			while (x < text.length) {
				if (text[x] == '\n') {
					text[x] = ' ';
					breaks[count++] = x + 1;
					start = x + 1;
					break;
				}
				// A character is kept while the running width stays within maxWidth.
				if ((width += advanceOf(text[x]) - spacing) <= maxWidth) {
					if (text[x] == ' ')
						lastSpace = x;
					x++;
					continue;
				}
				// line too wide: break after the last space, or at the current char
				if (lastSpace > start) {
					breaks[count++] = lastSpace + 1;
					start = lastSpace + 1;
				} else {
					// Reached when no space after start fits, so the word is cut at the first
					// character that overflows, or after it when it alone is wider than the line.
					if (x == start)
						x++;
					breaks[count++] = x;
					start = x;
				}
				break;
			}
			if (x == text.length)
				break;
		}
		// Text after the last break becomes the final line; text ending in a newline gets no empty
		// line after it.
		if (start != text.length)
			breaks[count++] = text.length;
		String lines[] = new String[count];
		int i = 0;
		for (int j = 0; j < count; j++) {
			int k = breaks[j];
			lines[j] = new String(text, i, k - i);
			i = k;
		}

		return lines;
	}

	private byte advances[];
	private short offsets[];
	private int glyphIndex[];
	private byte lineHeight;
	private short imageId;
	private int spacing;
	private boolean compact;
}
