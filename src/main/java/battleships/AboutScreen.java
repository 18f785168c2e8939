/*
 * Builds and shows the about screen. It puts a hidden header widget, a body of styled text lines
 * and a back icon into one ScreenManager, then shows it. The back icon's event and command 102
 * share one path back to MainMenuScreen, which receives the fromMenu flag given at construction.
 * onReset shows the built form again only while the screen height still equals the display's "ch"
 * property; otherwise a popup takes its place.
 */
package battleships;

import com.weltalin.mitr.j2me.core.DefaultHandler;
import com.weltalin.mitr.j2me.dispatch.serial.MitrInteger;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;
import com.weltalin.mitr.j2me.ui.LayoutStateBuilder;
import com.weltalin.mitr.j2me.ui.ScreenManager;
import com.weltalin.mitr.j2me.ui.SoftKeys;
import com.weltalin.mitr.j2me.ui.widget.TextWidget;
import com.weltalin.mitr.j2me.ui.widget.Widget;
import com.weltalin.mitr.j2me.ui.widget.WrappedText;

public final class AboutScreen extends DefaultHandler {
        /**
         * Passed unchanged to MainMenuScreen when the screen is left.
         */
        private boolean fromMenu;
		private ScreenManager form;
		private int top;

		public AboutScreen(boolean b) {
			fromMenu=b;
			top = GameConfig.headerHeight;
			form = new ScreenManager();
			
		}

		public final void onFinish() {
			LayoutStateBuilder txt = new LayoutStateBuilder();
			txt.setProperty(1, 0xffffff);
			LayoutStateBuilder cmd = new LayoutStateBuilder();
			cmd.setProperty(1, 0x47bdfb);
			MitrVector styles, text;
			text = new MitrVector();
			text.add(new MitrString("Acme Games Ltd. (c)2010"+SoftKeys.getNewline()));
			text.add(new MitrString("www.acmegames.example" + SoftKeys.getNewline()));
			// The version line is added only when the display reports a MIDlet-Version, so text
			// holds two or three entries while styles always holds three. Entries pair with styles
			// by position, so the second line gets the cmd style.
			String ver = Game.display.getProperty("MIDlet-Version");
			if (ver != null) {
				text.add(new MitrString("Battleships v" + ver));
			}
			styles = new MitrVector();
			styles.add(txt.toLayoutState());
			styles.add(cmd.toLayoutState());
			styles.add(txt.toLayoutState());
			// set up style for header
			LayoutStateBuilder header = new LayoutStateBuilder();
			header.setString(19, "about-txt.png");
			header.setProperty(2, 0x101840);
			header.setProperty(15, 1);
			header.setProperty(16, 2);
			WrappedText headerText = new WrappedText("", ScreenManager.getScreenWidth(), top, 2,
					header.toLayoutState(), null, "HeaderText", false);
			headerText.setHidden(true);
			form.addWidget(headerText);

			// set up style for body
			LayoutStateBuilder body = new LayoutStateBuilder();
			body.setProperty(1, 0xffffff);
			body.setProperty(6, 4);
			// The starting value is one eighth of the screen width: a width of 240 gives
			// 240*125/1000 = 30. On large screens it is replaced below.
			body.setProperty(8, ScreenManager.getScreenWidth() * 125 / 1000);
			body.setProperty(15, 1);
			WrappedText bodyText = new WrappedText(text, ScreenManager.getScreenWidth(), 1, 2,
					body.toLayoutState(), null, "BodyText", true, true, styles);
			if (GameConfig.largeScreen) {
				// Property 16 is set only after bodyText was built, so it reaches the widget only
				// through the setStyle call below. It is already in the state used to measure the
				// line height.
				body.setProperty(16, 2);
				int numLines = WrappedText.countLinesOf(text, styles,
						ScreenManager.getScreenWidth());
				int lineHeight = WrappedText.getLineHeight(body.toLayoutState());
				int textHeight = lineHeight * numLines;
				// Splits the height left over after the icon, the header and 1.5 times the text.
				// With height 320, icon 40, top 40 and 4 lines of 20 (textHeight 80), this is
				// (320-40-40-120)/2 = 60. It goes negative once 1.5 times the text outgrows the
				// space.
				int vertPadding = (ScreenManager.getScreenHeight() - GameConfig.iconHeight - top - (3 * textHeight) / 2) / 2;
				body.setProperty(8, vertPadding);
				bodyText.setStyle(body.toLayoutState());
			}
			bodyText.setHidden(true);
			form.addWidget(bodyText);

			// set up back icon
			TextWidget backIcon = new TextWidget("back-icon.png");
			backIcon.setTag("back-icon");
			backIcon.setFlags(8);
			backIcon.setHidden(true);
			backIcon.markCached(true);
			backIcon.setClip(ScreenManager.getScreenWidth() - GameConfig.iconHeight,
					ScreenManager.getScreenHeight() - GameConfig.iconHeight);
			form.addWidget(backIcon);

			// finish screen layout
			form.setStyle(Theme.tiledStyle);
			Game.display.setScreen(form);

		}

		public final int onCode(int code) {
			// handle commands
			switch (code) {

			case 102:
				form.reset();
				Game.display.setListener(new MainMenuScreen(fromMenu, "about"));
				return 15278;
			}
			return -23891;
		}

		public final void onEvent(String name, int eventId, Widget source) {
			if (name.equals("back-icon")) {
				onCode(102);
			}
		}

		public final int onReset() {
			if (ScreenManager.getScreenHeight() == MitrInteger.parseValue(Game.display.getProperty("ch"))) {
				Game.display.setScreen(form);
			} else {
				MessagePopup mp = new MessagePopup("Flip not supported",
						false);
				mp.helpMode = true;
				mp.icon = null;
				Game.display.setScreen(mp.build());
			}
			return 15278;
		}
	}
