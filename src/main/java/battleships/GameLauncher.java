package battleships;

import com.weltalin.mitr.j2me.core.Mobilet;
import com.weltalin.mitr.j2me.dispatch.serial.MitrObject;

/** Mobile entry-point */
public final class GameLauncher extends Mobilet {
	/**
	 * Config and the Game state are created and display is stored before the splash screen starts,
	 * because the screens reach the display through Game.display.
	 */
	public final void start(MitrObject next, Mobilet display) {
		new GameConfig();
		// set up the global Game state object
		GameConfig.state = new Game();
		// keep a reference to the Mobilet
		Game.display = display;

		// go to the SplashScreen
		SplashScreen s = new SplashScreen();
		Game.display.setListener(s);
		s.onReset();

	}
}
