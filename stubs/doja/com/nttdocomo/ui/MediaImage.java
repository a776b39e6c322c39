// Stand-in for the DoJa runtime's com.nttdocomo.ui.MediaImage: use() decodes the GIF or PNG at its URL
// (scratchpad, resource or http) with javax.imageio.
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.microedition.io.Connector;

public class MediaImage {
	private final String url;
	private Image image;

	MediaImage(String url) {
		this.url = url;
	}

	public void use() throws IOException {
		if (image == null) {
			final InputStream in = Connector.openInputStream(url);
			try {
				final BufferedImage read = ImageIO.read(in);
				if (read == null) {
					throw new IOException("no image at " + url);
				}
				image = new Image(read);
			} finally {
				in.close();
			}
		}
	}

	public void unuse() {
	}

	public void dispose() {
		image = null;
	}

	public Image getImage() {
		return image;
	}
}
