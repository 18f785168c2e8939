package examples;

import com.weltalin.mitr.j2me.container.DropdownList;
import com.weltalin.mitr.j2me.container.ScrollMenu;
import com.weltalin.mitr.j2me.core.DefaultHandler;
import com.weltalin.mitr.j2me.core.Mobilet;
import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;
import com.weltalin.mitr.j2me.ui.LayoutStateBuilder;
import com.weltalin.mitr.j2me.ui.ScreenManager;
import com.weltalin.mitr.j2me.ui.SoftKeys;
import com.weltalin.mitr.j2me.ui.widget.TextEditor;
import com.weltalin.mitr.j2me.ui.widget.Widget;
import com.weltalin.mitr.j2me.ui.widget.WrappedText;

/**
 * A page with a text field and a choice field, and below them what was typed and picked.
 * Mapped in /MobiletMapping.txt as InputExample; start it with the JAD key StartApp: InputExample.
 */
public final class InputExample extends Mobilet {

	/**
	 * The page's events, menu commands and finish callback all go to this Form from here on.
	 */
	public final void start(MitrObject args, Mobilet page) {
		page.setListener(new Form(page));
	}

	static final class Form extends DefaultHandler {
		private final Mobilet page;
		private final ScreenManager screen = new ScreenManager();
		private final MitrVector colours = new MitrVector();
		private TextEditor name;
		private DropdownList colour;
		private WrappedText shown;

		Form(Mobilet page) {
			this.page = page;
		}

		// the page is built once, when this listener is shown
		public final void onFinish() {
			// The dropdown reports a position in this list, so this order decides which name each
			// index shows.
			colours.add(new MitrString("Red"));
			colours.add(new MitrString("Green"));
			colours.add(new MitrString("Blue"));
			LayoutStateBuilder field = new LayoutStateBuilder();
			field.setProperty(17, 1); // a 1-pixel border,
			field.setProperty(0, 0x808080); // grey,
			field.setProperty(3, 0x2060d0); // blue when focused,
			field.setProperty(5, 0xdde8ff); // with a light blue background
			// a focusable row each (mode 3); flags 4: "text changed" events, 0x40: "picked" events
			name = new TextEditor("", -100, 20, 3, field.toLayoutState(), "name", "Name", 20, 2, false, false);
			// Without these flags the fields would not call onEvent, and the text below would
			// never change.
			name.setFlags(4);
			colour = new DropdownList(colours, 0, -100, 20, 3, field.toLayoutState(), "colour");
			colour.setFlags(0x40);
			shown = new WrappedText(" ", -100, 40, 2, null, null, "shown", true);
			screen.addWidget(name);
			screen.addWidget(colour);
			screen.addWidget(shown);
			screen.setMenu(new ScrollMenu(null, "Exit"));
			page.setScreen(screen);
		}

		public final void onEvent(String tag, int type, Widget source) {
			// The dropdown's user data is read as an index into colours, so both must list the
			// colours in the same order.
			int picked = Integer.parseInt(colour.getUserData().toString());
			shown.setText("Typed: " + name.getText() + SoftKeys.NEWLINE + "Picked: " + colours.get(picked));
			// Setting the text alone does not redraw the screen; this flag does.
			screen.forceRepaint = true;
		}

		public final void onMessage(String command) {
			// Must match the label given to the ScrollMenu in onFinish.
			if (command.equals("Exit")) {
				page.closePage();
			}
		}
	}
}
