package w;

/**
 * A {@code Size2} object contains the width and height taking integer value.
 */
public final class Size2 {
	private final int width;
	private final int height;

	/**
	 * Create a new immutable Size instance.
	 *
	 * @param width  The width of the size
	 * @param height The height of the size
	 */
	public Size2(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Get the width of the size.
	 *
	 * @return width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Get the height of the size.
	 *
	 * @return height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Check if this size is equal to another size.
	 * <p/>
	 * Two sizes are equal if and only if both their widths and heights are
	 * equal.
	 * </p>
	 * <p/>
	 * A size object is never equal to any other type of object.
	 * </p>
	 *
	 * @return {@code true} if the objects were equal, {@code false} otherwise
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		// Only Size2 instances can be equal, which matches hashCode using the same two fields.
		if (obj instanceof Size2) {
			Size2 other = (Size2) obj;
			return width == other.width && height == other.height;
		}
		return false;
	}

	/**
	 * Return the size values in a string of the form {@code "wxh"}, e.g.
	 * {@code "3264x2448"}.
	 *
	 * @return string representation of the size
	 */
	@Override
	public String toString() {
		return width + "x" + height;
	}

	@Override
	public int hashCode() {
		return hashSize(width, height);
	}

	private static int hashSize(int width, int height) {
		// The width's 16-bit halves are swapped before XOR with height, so swapped dimensions hash
		// apart. For example, (1,2) gives 0x00010002 and (2,1) gives 0x00020001.
		return height ^ ((width << (Integer.SIZE / 2)) | (width >>> (Integer.SIZE / 2)));
	}
}
