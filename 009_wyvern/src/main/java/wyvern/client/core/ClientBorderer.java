/*
 * Loads border images for the shared Borderer, building a path from the name and passing the name
 * to Timestamps.requestImage when loading returns null.
 */
package wyvern.client.core;

import java.awt.Image;

import wyvern.common.config.Wyvern;
import wyvern.common.util.Borderer;

public final class ClientBorderer extends Borderer {
	protected final Image loadImage(String name) {
		String path = null;
		// Names prefixed wiz/ use the relative root instead of the art root.
		if (name.startsWith("wiz/")) {
			path = new StringBuffer().append(Wyvern.getRelativeRoot()).append(name).toString();
		} else {
			path = new StringBuffer().append(Wyvern.getRelativeArtRoot()).append(name).toString();
		}
		Image img = Wyvern.loadImage(path);
		if (img == null) {
			Timestamps.requestImage(name);
		}
		return img;
	}
}
