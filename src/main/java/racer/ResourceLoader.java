package racer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the files at the root of the JAR.
 */
public final class ResourceLoader {
	private static ResourceLoader instance;

	private ResourceLoader() {
	}

	/** The one loader. */
	public static ResourceLoader getInstance() {
		if (instance == null) {
			instance = new ResourceLoader();
		}
		return instance;
	}

	/** Reads a resource to its end; null when it is missing or cannot be read. */
	public byte[] loadBytes(String name) {
		// The leading '/' makes the name absolute from the JAR root instead of relative to package
		// racer.
		InputStream in = ResourceLoader.class.getResourceAsStream("/" + name);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			// available() is not reliable on every device, so read until the end.
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			// A failing close is ignored, so the bytes read are still returned.
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/** Decodes a PNG resource; null when it is missing. */
	public static Image loadImage(String name) {
		byte[] data = getInstance().loadBytes(name);
		if (data == null) {
			return null;
		}
		// Undecodable data makes createImage throw IllegalArgumentException, which reaches the
		// caller.
		return Image.createImage(data, 0, data.length);
	}
}
