/*
 * Loads jar resources by numeric id and caches the bytes or images in one table per stage, so
 * releaseStage frees a whole stage at once. init must create the tables before any load, and
 * loadTexts must run before loadString.
 */
package Game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// Resources are files in the jar, /res/<id>. What a stage loads is kept until that stage is released.
// Stages: 0 start, 1 common, 2 intro, 3 menu, 4 briefing, 5 mission.
public final class Device {
	private static final Hashtable[] stages = new Hashtable[6];
	private static String[] texts;

	/**
	 * Replaces the tables from this stage to the last, dropping their caches while lower stages
	 * keep theirs. init(0) is therefore needed before the first load.
	 */
	public static void init(int stage) {
		for (int i = stage; i < stages.length; ++i) {
			stages[i] = new Hashtable();
		}
	}

	public static void releaseStage(int stage) {
		stages[stage].clear();
	}

	/**
	 * Any failure returns null instead of throwing. For a missing resource, getResourceAsStream
	 * gives null and the read then fails inside the try.
	 */
	private static byte[] read(String name) {
		try {
			InputStream in = Device.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];

			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}

			in.close();
			return out.toByteArray();
		} catch (Exception ex) {
			return null;
		}
	}

	public static byte[] loadBytes(int id, int stage) {
		Integer key = new Integer(id);
		byte[] bytes = (byte[]) stages[stage].get(key);

		// A read that fails is not cached, so each later call tries the read again.
		if (bytes == null && (bytes = read("/res/" + id)) != null) {
			stages[stage].put(key, bytes);
		}

		return bytes;
	}

	public static Image loadImage(int id, int stage) {
		Integer key = new Integer(id);
		Image image = (Image) stages[stage].get(key);

		// Only the decoded Image is stored, so a cache hit returns the same Image object.
		if (image == null) {
			byte[] bytes = read("/res/" + id);

			if (bytes != null) {
				image = Image.createImage(bytes, 0, bytes.length);
				stages[stage].put(key, image);
			}
		}

		return image;
	}

	// Language n's texts: line i is text i, "\n" in a line is a line break.
	public static void loadTexts(int language) {
		byte[] bytes = read("/res/texts" + language);
		String all;

		try {
			all = new String(bytes, "UTF-8");
		} catch (Exception ex) {
			all = new String(bytes);
		}

		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();

		for (int i = 0; i < all.length(); ++i) {
			char c = all.charAt(i);

			if (c == '\n') {
				lines.addElement(line.toString());
				line.setLength(0);
			} else if (c == '\\' && i + 1 < all.length() && all.charAt(i + 1) == 'n') {
				line.append('\n');
				++i;
			} else if (c != '\r') {
				line.append(c);
			}
		}

		// The text after the last newline becomes one more line, so a file that ends in a newline
		// yields a trailing empty string.
		lines.addElement(line.toString());
		texts = new String[lines.size()];
		lines.copyInto(texts);
	}

	/**
	 * stage is ignored; id indexes the array filled by loadTexts directly.
	 */
	public static String loadString(int id, int stage) {
		return texts[id];
	}
}
