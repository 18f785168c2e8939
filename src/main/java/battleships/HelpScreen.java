/*
 * Builds and shows the help screen. It holds a hidden header and a single-page body of six text
 * segments, with headings and paragraphs on alternating styles. A one-pixel-high spacer and a back
 * icon follow, all over a tiled background. The back icon's event and command 102 both reset the
 * form and return to MainMenuScreen with the stored fromMenu flag. onReset shows the form again
 * only while the screen height matches the display's "ch" property; otherwise it shows a popup
 * instead.
 */
package battleships;

import com.weltalin.mitr.j2me.core.DefaultHandler;
import com.weltalin.mitr.j2me.dispatch.serial.MitrInteger;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;
import com.weltalin.mitr.j2me.ui.LayoutStateBuilder;
import com.weltalin.mitr.j2me.ui.ScreenManager;
import com.weltalin.mitr.j2me.ui.SoftKeys;
import com.weltalin.mitr.j2me.container.Container;
import com.weltalin.mitr.j2me.ui.widget.TextWidget;
import com.weltalin.mitr.j2me.ui.widget.Widget;
import com.weltalin.mitr.j2me.ui.widget.WrappedText;

public final class HelpScreen extends DefaultHandler {
		private boolean fromMenu;
		private ScreenManager form;
		private int top;
		/**
		 * Used for body style properties 8 and 9, and assigned again in the constructor with the
		 * same value.
		 */
		private int margin = 10;
		private String title;
		private String introText;
		private String deploymentHelp;
		private String manualHelp;
		private String gamePlayHelp;
		private String attackHelp;

		public HelpScreen(boolean fromMenu) {
			this.fromMenu=fromMenu;
			top = GameConfig.headerHeight;
			margin = 10;
			form = new ScreenManager();
			title = "Battleships";
			// Begins with a space so it reads on from the title, which is a separate segment with
			// its own style.
			introText = " is a classic board game where your mission is to destroy the enemy fleet before yours is destroyed. First player to sink all of the opponent's ships wins. Before the game begins, you need to arrange/deploy the ships in battlefield grid either manually or automatically.";
			// Each heading segment carries its own leading blank lines and trailing newline, so
			// the paragraphs need none.
			deploymentHelp = SoftKeys.getNewline() + SoftKeys.getNewline()+ "Deployment:"+ SoftKeys.getNewline();
			manualHelp = "If using manual deployment, you can move the selected ship by using navigation or number keys ('2','4','6' and '8'). You can flip the ship horizontally or vertically by left menu key and place the ship by using the fire key. After a ship has been placed, focus would move to the next ship and the process would continue till the whole fleet has been deployed.";
			gamePlayHelp = SoftKeys.getNewline() + SoftKeys.getNewline() + "Game Play:"+ SoftKeys.getNewline();
			attackHelp = "To attack, move focus to a grid cell using navigation keys and press fire. If there is an opponent's ship present in that grid, attack is marked as a hit and you continue your turn. If there is no ship in that cell, the attack is marked as a miss and opponent takes his turn. Once a ship is sunk completely, its marked as yellow cells on the screen. The game continues till one of the players sinks all the ships.";

		}

		public final void onFinish() {

			// set up foreground and background styles for the body text
			LayoutStateBuilder txt = new LayoutStateBuilder();
			LayoutStateBuilder hl = new LayoutStateBuilder();
			txt.setProperty(1, 0xffffff);
			hl.setProperty(1, 0x47bdfb);

			// set up the text
			MitrVector text, styles;
			text = new MitrVector();
			text.add(new MitrString(title));
			text.add(new MitrString(introText));
			text.add(new MitrString(deploymentHelp));
			text.add(new MitrString(manualHelp));
			text.add(new MitrString(gamePlayHelp));
			text.add(new MitrString(attackHelp));


			// set up the styles
			styles = new MitrVector();
			styles.add(hl.toLayoutState());
			styles.add(txt.toLayoutState());
			styles.add(hl.toLayoutState());
			styles.add(txt.toLayoutState());
			styles.add(hl.toLayoutState());
			styles.add(txt.toLayoutState());

			// set up style for header
			LayoutStateBuilder header = new LayoutStateBuilder();
			header.setString(19, "help-txt.png");
			header.setProperty(2, 0x101840);
			header.setProperty(15, 1);
			header.setProperty(16, 2);
			WrappedText headerText = new WrappedText("", ScreenManager.getScreenWidth(), top, 2,
					header.toLayoutState(), null, "HeaderText", false);
			headerText.setHidden(true);
			// Replaces the ScreenManager made in the constructor, so each onFinish call starts
			// from an empty widget list. If onReset runs before onFinish, it shows that earlier
			// form, which has no widgets added.
			form = new ScreenManager();
			form.addWidget(headerText);

			// set up style for body
			LayoutStateBuilder body = new LayoutStateBuilder();
			body.setProperty(1, 0xffffff);
			body.setProperty(6, 5);
			body.setProperty(7, 5);
			body.setProperty(8, margin);
			body.setProperty(9, margin);
			body.setProperty(16,2);
			// The body height leaves room for the header and two icon heights, for example 320 -
			// 2*40 - 40 = 200 pixels.
			WrappedText bodyText = new WrappedText(text, ScreenManager.getScreenWidth(),
					ScreenManager.getScreenHeight() - 2*GameConfig.iconHeight- GameConfig.headerHeight, 2,
					body.toLayoutState(), null, "BodyText", true, true, styles);
			bodyText.setHidden(true);
			bodyText.setSinglePage(true);
			form.addWidget(bodyText);

			Container pad = new Container();
			// Spans the screen width less one icon height, for example 240 - 40 = 200 pixels, with
			// a height of 1.
			pad.setPreferredSize(ScreenManager.getScreenWidth()-GameConfig.iconHeight, 1);
			pad.setHidden(true);
			form.addWidget(pad);

			// set up back icon
			TextWidget backIcon = new TextWidget("back-icon.png");
			backIcon.setTag("back-icon");
			backIcon.setFlags(8);
			backIcon.setHidden(true);
			backIcon.markCached(true);
			form.addWidget(backIcon);

			// set up tiled background
			LayoutStateBuilder b = new LayoutStateBuilder();
			// Built here rather than taken from Theme.tiledStyle; it pairs
			// GameConfig.backgroundColor with the help tile image.
			b.setProperty(2, GameConfig.backgroundColor);
			b.setString(19, "bg-tile-help.jpg");
			b.setProperty(21, 1);
			form.setStyle(b.toLayoutState());

			Game.display.setScreen(form);

		}

		public final int onCode(int code) {
			// handle commands
			switch (code) {

			case 102:
				form.reset();
				Game.display.setListener(new MainMenuScreen(fromMenu, "help"));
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
