package com.weltalin.mitr.menu;

import com.weltalin.mitr.j2me.core.DefaultHandler;
import com.weltalin.mitr.j2me.core.Mobilet;
import com.weltalin.mitr.j2me.core.Packet;
import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;
import com.weltalin.mitr.j2me.ui.LayoutState;
import com.weltalin.mitr.j2me.ui.LayoutStateBuilder;
import com.weltalin.mitr.j2me.ui.ScreenManager;
import com.weltalin.mitr.j2me.container.Container;
import com.weltalin.mitr.j2me.container.ScrollMenu;
import com.weltalin.mitr.j2me.ui.widget.TextWidget;
import com.weltalin.mitr.j2me.ui.widget.Widget;
import com.weltalin.mitr.j2me.ui.widget.WrappedText;

/**
 * The loading screen shows a message or a progress target, a row of progress cells and, when not busy, a cancel option.
 */
public final class LoadingScreen extends DefaultHandler {
	/**
	 * The same key starts the repeating event in setBusy, is matched in onText and is passed to
	 * submit in release.
	 */
	private static String PROGRESS_KEY = "PROGRESS";
	private TextWidget logo;
	private Container messageLabel;
	private Container progressRow;
	private MitrVector progressItems;

	private MitrVector strings;
	private Mobilet owner;
	private int tickCount = 0;

	private ScreenManager form;
	private ScrollMenu cancelButton;
	private Container currentItem;
	private LoadingMetrics spinner;
	private WrappedText waitMessage;
	private LayoutState messageStyle;
	private LayoutState cancelStyle;
	private Packet request;
	
	/**
	 * Builds the widgets of the loading screen.
	 * 
	 * @param ins
	 *            is the owning activity
	 */
	public final void init(Mobilet ins) {
		// Must run before setBusy, release or onText, which all use the fields set here.
		this.owner= ins;
		LayoutStateBuilder style;

		form = new ScreenManager();
		owner.setScreen(form);

		progressItems = new MitrVector();
		spinner= new LoadingMetrics(owner);
		strings = (MitrVector) owner.findResource("strings.txt");

		// The fallback keeps strings non-empty, so the modulo in setBusy always has a nonzero
		// divisor.
		if((null == strings) || (0 == strings.size())) {
			strings = new MitrVector();
			strings.add(new MitrString("Loading ..."));
		}

		Container mainPanel = new Container();
		mainPanel.setMode(2);
		mainPanel.setPreferredSize(-100, spinner.headerHeight);
		mainPanel.setHidden(true);

		style = new LayoutStateBuilder();
		style.setProperty(15, 8);

		logo= new TextWidget("SIcon.png", -100, -100, 0, style.toLayoutState(), null, null);
		logo .setHidden(true);
		logo.reload(-1);
		logo.setClip(0, 0);
		mainPanel.addChild(logo);

		form.addWidget(mainPanel);

		style = new LayoutStateBuilder();
		style.setProperty(15, 1);
		waitMessage = new WrappedText("Please Wait...", -100, 2, 2, style
				.toLayoutState(), null, null, true);
		waitMessage.setHidden(true);

		style = new LayoutStateBuilder();
		style.setProperty(6, 2);
		style.setProperty(7, 2);
		style.setProperty(8, ScreenManager.getScreenHeight() / 20);
		messageStyle = style.toLayoutState();
		messageLabel = new Container(-100, 2, 2, messageStyle,
				null, null);

		messageLabel.setHidden(true);
		form.addWidget(messageLabel);

		style = new LayoutStateBuilder();
		style.setProperty(11, spinner.spacing);

		// With 5 cells of 10 and spacing 4: 5 * 10 + 4 * 4 = 66, which on a 240-wide screen gives
		// a left offset of (240 - 66) / 2 = 87.
		int width = spinner.rows * spinner.cellSize + (spinner.rows - 1) * spinner.spacing;

		// center the row of progress cells horizontally
		style.setProperty(6, (ScreenManager.getScreenWidth() - width) / 2);
		style.setProperty(8, ScreenManager.getScreenHeight() / 20);

		progressRow = new Container(-100, 2, 0, style
				.toLayoutState(), null, null);
		LayoutStateBuilder progressStyle;

		for(int i = 0; i < spinner.rows; i++) {
			Widget progressItem = new Container();
			progressItem.setPreferredSize(spinner.cellSize, spinner.cellSize);
			progressStyle = new LayoutStateBuilder();
			progressStyle.fillColor = 0x4779ad;
			progressItem.setStyle(progressStyle.toLayoutState());
			progressRow.addChild(progressItem);
			progressItems.add(progressItem);
		}

		// The label must stay "Cancel" to match onMessage.
		cancelButton = new ScrollMenu(null, "Cancel");
	}

	/**
	 * Set the target container to be updated in response to the loading of data.
	 * 
	 * @param item
	 *            to receive updates. This value can be <code>null</code>
	 * 
	 * @param style
	 *            to apply to the cancel option
	 * 
	 * @param request
	 *            is the request that can be cancelled by the user
	 */
	public final void setProgressTarget(Container item, LayoutState style, Packet request) {
		// Only stored; setBusy reads these values the next time it runs.
		this.request = request;
		currentItem = item;
		cancelStyle = style;
	}

	/**
	 * Set the loading screen into the mode that can be cancelled or default mode.
	 * 
	 * @param busy
	 *            if <code>true</code> then no cancel option is shown. If <code>false</code> then the Cancel option is shown.
	 */
	public final void setBusy(boolean busy) {
		if(busy) {
			ScrollMenu spinnerContainer = new ScrollMenu(null, "");

			form.addWidget(spinnerContainer);
		} else {
			// A null style leaves the cancel button with its current style.
			if(null != cancelStyle) {
				cancelButton.setStyle(cancelStyle);
			}
			form.addWidget(cancelButton);
		}

		// Cleared first, so repeated calls do not stack children.
		messageLabel.clear();

		if(null != currentItem) {
			currentItem.setMode(2);
			messageLabel.addChild(currentItem);
		} else {
			messageLabel.setStyle(messageStyle);
			// The millisecond time seeds the choice of message, so the message can change between
			// showings.
			int index = owner.randomInt(owner.getMillisOfDay()) % strings.size();
			waitMessage.setText(((MitrString) strings.get(index)).toString());
			messageLabel.addChild(waitMessage);
		}

		// Added after the message, so the cells sit below it.
		messageLabel.addChild(progressRow);
		dispatch(owner, PROGRESS_KEY, 300, -1, true);
		// Reset so the cells start again from the first one.
		tickCount = 0;
		owner.setScreen(this.form);
	}

	/**
	 * Clears the progress target and request and stops the progress events.
	 */
	public final void release() {
		request= null;
		currentItem = null;
		cancelStyle = null;
		request= null;
		owner.submit(PROGRESS_KEY);
	}

	/**
	 * Handle text events for the loading screen
	 * 
	 * @param arg
	 *            "PROGRESS" advances the progress cells
	 * @return Next screen state number
	 */
	public final int onText(String arg) {
		if(arg.equals(PROGRESS_KEY)) {
			tickCount++;

			// Ticks show cells 1 onward one at a time; once every cell is shown, all but cell 0
			// are hidden and counting restarts. With 5 cells, ticks 1 to 4 show cells 1 to 4, and
			// tick 5 hides them.
			if(tickCount >= progressItems.size()) {
				for(int i = 1; i < progressItems.size(); i++) {
					((Widget) progressItems.get(i)).setHidden(true);
					tickCount = 0;
				}
			} else {
				((Widget) progressItems.get(tickCount)).setHidden(false);
			}
		}

		return 15278;
	}

	/**
	 * Handle cancel action. The current request is cancelled, if there is one.
	 * 
	 * @param action
	 *            title from the button options
	 */
	public final void onMessage(String action) {
		// Matched by the title text. With no request stored, Cancel does nothing.
		if(action.equals("Cancel") && (request != null))
			owner.cancelRequest(request);
	}
}
