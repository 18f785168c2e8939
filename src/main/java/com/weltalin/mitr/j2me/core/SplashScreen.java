/*
 * Paints a startup screen: a background color, a tiled background image, a logo, a line of text
 * and an animated row of progress dots. initialize reads "/splashscreen.config" once into a
 * key/value table and overrides the defaults from it. It then starts a TickThread that targets
 * this screen and requests the first repaint; stopProgress clears that thread's running flag.
 * Images load on the first paint and stay cached.
 */
package com.weltalin.mitr.j2me.core;

import com.weltalin.mitr.cache.BaseScreen;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends BaseScreen {
	private Image backgroundImage;
	private Image logoImage;
	private int frame = 0;
	private TickThread updater;
	private String backgroundPath = "/startupScreen/bg.png";
	private String logoPath = "/startupScreen/mitrLogo.png";
	private int backgroundColor = 16777215;
	private String text = "Loading";
	private int textSize = 0;
	private int textColor = 0;
	private int progressColor = 1211312;
	int progressInterval = 1000;
	private Hashtable config = null;

	public final void initialize() {
		// The config is parsed only on the first call; later calls reapply the cached table and
		// start another TickThread.
		if (this.config == null) {
			try {
				this.config = new Hashtable();
				byte[] bytes;
				if ((bytes = com.weltalin.mitr.io.ResourceLoader.load("/splashscreen.config")) != null) {
					String remaining = new String(bytes);

					// Each line holds a "key=value" pair
					while (remaining != null && remaining.length() > 0) {
						// Example: "text=Hi\nprogtimegap=500" yields key "text", rest
						// "=Hi\nprogtimegap=500" and value "Hi", leaving "progtimegap=500". A line
						// without "=" makes substring throw; the error is caught and the pairs
						// parsed so far are kept.
						String key = remaining.substring(0, remaining.indexOf("=")).trim();
						String rest = remaining.substring(key.length());
						int newline;
						int lineEnd = (newline = rest.indexOf("\n")) < 0 ? rest.length() : newline;
						String value = rest.substring(rest.indexOf("=") + 1, lineEnd).trim();
						remaining = rest.substring(lineEnd).trim();
						this.config.put(key, value);
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		if (this.config.get("bgimg") != null) {
			this.backgroundPath = (String)this.config.get("bgimg");
		}

		if (this.config.get("bgimgcolor") != null) {
			// Colors are hexadecimal strings, e.g. "FF0000" parses to 16711680.
			this.backgroundColor = Integer.valueOf((String)this.config.get("bgimgcolor"), 16).intValue();
		}

		if (this.config.get("bgimgtile") != null) {
			((String)this.config.get("bgimgtile")).compareTo("true");
		}

		if (this.config.get("logoimg") != null) {
			this.logoPath = (String)this.config.get("logoimg");
		}

		if (this.config.get("text") != null) {
			this.text = (String)this.config.get("text");
		}

		if (this.config.get("textsize") != null) {
			// Maps 1, 2 and 3 to the MIDP Font sizes small (8), medium (0) and large (16); other
			// values pass through unchanged. A non-numeric value throws NumberFormatException out
			// of initialize, because this part lies outside the try.
			this.textSize = Integer.parseInt((String)this.config.get("textsize"));
			switch(this.textSize) {
				case 1:
					this.textSize = 8;
					break;
				case 2:
					this.textSize = 0;
					break;
				case 3:
					this.textSize = 16;
			}
		}

		if (this.config.get("textcolor") != null) {
			this.textColor = Integer.valueOf((String)this.config.get("textcolor"), 16).intValue();
		}

		if (this.config.get("progcolor") != null) {
			this.progressColor = Integer.valueOf((String)this.config.get("progcolor"), 16).intValue();
		}

		if (this.config.get("progtype") != null) {
			Integer.parseInt((String)this.config.get("progtype"));
		}

		if (this.config.get("progtimegap") != null) {
			this.progressInterval = Integer.parseInt((String)this.config.get("progtimegap"));
		}

		this.updater = new TickThread();
		this.updater.target = this;
		this.updater.start();
		this.repaintCanvas();
	}

	public final void stopProgress() {
		// Only clears the flag; the thread is neither joined nor interrupted here.
		this.updater.running = false;
	}

	public final void onSizeChanged(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	protected final void onPaint(Graphics graphics) {
		try {
			// The caller's color is saved here and restored at the end.
			int previousColor = graphics.getColor();
			graphics.setColor(this.backgroundColor);
			graphics.fillRect(0, 0, this.getCanvasWidth(), this.getCanvasHeight());
			graphics.setColor(previousColor);

			Font font;
			try {
				if (this.backgroundImage == null && this.backgroundPath != null && this.backgroundPath.length() > 0) {
					this.backgroundImage = Image.createImage(this.backgroundPath);
				}

				// Tile the background image over the whole canvas
				if (this.backgroundImage != null) {
					// One extra column and row cover the remainder; e.g. width 240 and tile width
					// 100 draw columns at 0, 100 and 200. Anchor 20 is TOP|LEFT.
					for (int column = 0; column < this.getCanvasWidth() / this.backgroundImage.getWidth() + 1; ++column) {
						for (int row = 0; row < this.getCanvasHeight() / this.backgroundImage.getHeight() + 1; ++row) {
							graphics.drawImage(this.backgroundImage, column * this.backgroundImage.getWidth(), row * this.backgroundImage.getHeight(), 20);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if (this.logoImage == null && this.logoPath != null && this.logoPath.length() > 0) {
					this.logoImage = Image.createImage(this.logoPath);
				}

				if (this.logoImage != null) {
					// The logo is centred horizontally and within the top two thirds; e.g. height
					// 320 and logo height 60 put its top at (213 - 60) / 2 = 76.
					graphics.drawImage(this.logoImage, (this.getCanvasWidth() - this.logoImage.getWidth()) / 2, (this.getCanvasHeight() * 2 / 3 - this.logoImage.getHeight()) / 2, 20);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Uses the system face (0), bold style (1) and the configured size.
			font = Font.getFont(0, 1, this.textSize);
			graphics.setColor(this.textColor);
			Font previousFont = graphics.getFont();
			graphics.setFont(font);
			// Anchor 17 is TOP|HCENTER, so the text is centred horizontally at three fifths of the
			// height.
			graphics.drawString(this.text, this.getCanvasWidth() / 2, this.getCanvasHeight() * 3 / 5, 17);
			graphics.setFont(previousFont);
			// A progtimegap of zero or less turns the dots off.
			if (this.progressInterval > 0) {
				graphics.setColor(this.progressColor);

				// Draw one more progress dot per frame, cycling through five
				for (int dot = 0; dot <= this.frame; ++dot) {
					// Draws frame + 1 squares of 5 pixels, spaced an eighth of the width apart
					// from a quarter of the width; at width 240 they sit at x = 60, 90, 120, 150
					// and 180.
					graphics.fillRect(this.getCanvasWidth() / 4 + dot * this.getCanvasWidth() / 8, this.getCanvasHeight() * 3 / 4, 5, 5);
				}

				// Each paint advances the animation, so it moves as fast as repaints arrive; frame
				// wraps from 4 back to 0.
				++this.frame;
				if (this.frame == 5) {
					this.frame = 0;
				}
			}

			graphics.setColor(previousColor);
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}
}
