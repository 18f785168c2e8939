/*
 * Runs one Battleships match between the player and a computer opponent on two grids. It builds
 * the screen tree of boards and time and score panels, places both fleets, and moves a cursor over
 * the enemy grid from keys or touch. onCode or onEvent starts launchMissile, and repeated
 * MissileTimer ticks in onName move the missile sprite until missileStep reaches missileLimit.
 * fireAt then resolves the shot and either hands the turn over or lets the same side shoot again;
 * chooseTarget supplies the computer's shots from pendingTargets and hitTargets. The flags
 * missileInFlight, gameOver, won, lost and awaitingDeployConfirm decide which inputs onCode
 * accepts, and rowToY and colToX turn a board cell into pixel positions.
 */
package battleships;

import com.weltalin.mitr.j2me.core.DefaultHandler;
import com.weltalin.mitr.j2me.dispatch.serial.MitrInteger;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;
import com.weltalin.mitr.j2me.ui.KeyCodes;
import com.weltalin.mitr.j2me.ui.LayoutStateBuilder;
import com.weltalin.mitr.j2me.ui.ScreenManager;
import com.weltalin.mitr.j2me.ui.SoftKeys;
import com.weltalin.mitr.j2me.container.Container;
import com.weltalin.mitr.j2me.ui.widget.TextWidget;
import com.weltalin.mitr.j2me.ui.widget.Widget;
import com.weltalin.mitr.j2me.ui.widget.WrappedText;

public final class GameScreen extends DefaultHandler
{
  /**
   * Subtracted from the screen height when buildScreen recomputes GameConfig.screenWidth.
   */
  private int margin;
  /**
   * Cursor cell on the enemy grid, kept within 0..gridSize-1 by the movement branches of onCode;
   * buildScreen gives the cell at this position the initial focus.
   */
  private int cursorCol;
  private int cursorRow;
  /**
   * Start pixel of the current missile; each MissileTimer tick places the sprite at this point
   * offset by missileStep.
   */
  private int missileX;
  private int missileY;
  /**
   * Cell the flying missile will strike; fireAt reads targetRow and targetCol when the flight
   * ends, so they must not change while missileInFlight is set.
   */
  private int targetRow;
  private int targetCol;
  /**
   * Elapsed play time: WatchTimer adds one to seconds, and formatElapsed carries seconds into
   * minutes and minutes into hours.
   */
  private int hours;
  private int minutes;
  private int seconds;
  private int score;
  /**
   * While set, the cursor and fire branches of onCode do nothing; it is also set while the
   * auto-deploy question is shown.
   */
  private boolean gameOver;
  private boolean lost;
  private boolean won;
  /**
   * Set while the auto-deploy popup is shown, so key 101 means deploy automatically and key 102
   * opens manual placement.
   */
  private boolean awaitingDeployConfirm;
  /**
   * Set from launch until the turn is handed back; while set, onCode ignores every key except the
   * pause key and onEvent ignores cell taps.
   */
  private boolean missileInFlight;
  /**
   * True until the player pauses or answers the deploy question; only while it is true does
   * buildScreen create the widget layout in root.
   */
  private boolean introPending;
  /**
   * Records that a UserFocusTimer is pending, so onFinish dispatches it again after a pause.
   */
  private boolean focusPending;
  public boolean autoDeploy;
  public boolean askAutoDeploy;
  /**
   * Passed to placeShips: true makes a new random fleet for that side, false reuses the ships
   * already held by its Board.
   */
  private boolean deployPlayer;
  private boolean deployEnemy;
  /**
   * Screens handed to the display: root first, then any popup; onCode removes the popup by
   * dropping the last entry.
   */
  private MitrVector screen;
  /**
   * The computer's current chase: hit cells on one player ship, with the newest last; chooseTarget
   * steps from the last entry.
   */
  private MitrVector pendingTargets;
  /**
   * At most one entry per player ship that has been hit but not sunk; when the chased ship sinks,
   * the next queued entry starts a new chase.
   */
  private MitrVector hitTargets;
  private ScreenManager root;
  /**
   * 1 while the player's missile flies, -1 while the computer's flies, and 0 once fireAt has
   * resolved a shot.
   */
  private int missileDir;
  /**
   * Pixel distance the missile travels before it strikes; missileStep grows by fontSize/2 per tick
   * until it reaches this.
   */
  private int missileLimit;
  private Container missileSprite;
  private Container timeLayer;
  private Container scoreLayer;
  private Board playerBoard;
  private Board enemyBoard;
  private WrappedText timeLabel;
  private WrappedText scoreLabel;
  private TextWidget pendingPiece;
  private TextWidget focusSprite;
  private TextWidget missileImage;
  private int topMargin;
  private int boardLeft;
  private int gridY;
  private int gridX;
  private int missileStep;
  /**
   * Direction, from 1 to 4 and wrapping back to 1, in which the computer steps from its last hit.
   */
  private int searchDirection;
  /**
   * Vertical free space on small and medium screens; half of it is added above the boards to
   * centre them.
   */
  private int bottomOffset;
  /**
   * Side of one grid in pixels: gridSize cells of fontSize-2 pixels plus one line per cell; for
   * example gridSize 10 and fontSize 18 give 10*16+10 = 170.
   */
  private int boardPixels;
  /**
   * Cell of the computer's latest shot; chooseTarget checks whether it was a miss (-1) to change
   * direction.
   */
  private int lastRow;
  private int lastCol;
  private LayoutStateBuilder missStyle;
  private LayoutStateBuilder labelStyle;
  private LayoutStateBuilder enemyFrameStyle;
  private LayoutStateBuilder playerFrameStyle;
  private LayoutStateBuilder enemyShipStyle;
  private LayoutStateBuilder playerShipStyle;
  private Container playerFrame;
  private Container enemyFrame;
  private Container playerLayer;
  private Container enemyLayer;
  /**
   * On large screens, the height of the spacer above the boards; rowToY adds it so that cells line
   * up with the grids.
   */
  private int bottomY;

  public GameScreen()
  {
    this.margin = 10;

    this.introPending = true;

    this.askAutoDeploy = true;

    this.topMargin = 5;

    this.searchDirection = 1;
    // Constructed before any GameConfig static value below is read; the instance itself is not
    // kept.
    new GameConfig();
    this.boardPixels = (GameConfig.gridSize * (GameConfig.fontSize - 2) + GameConfig.gridSize);
    this.boardLeft = GameConfig.topMargin;
    // Grid origin, offset from the top margin and the board's left edge to clear the frame line.
    this.gridY = (this.topMargin + 3);
    this.gridX = (this.boardLeft + 1);
    this.playerBoard = new Board();
    this.enemyBoard = new Board();
    this.root = new ScreenManager();
    LayoutStateBuilder localLayoutStateBuilder1 = new LayoutStateBuilder();
    localLayoutStateBuilder1.setProperty(2, GameConfig.backgroundColor);
    localLayoutStateBuilder1.setString(19, "bg-tile.jpg");
    localLayoutStateBuilder1.setProperty(21, 1);
    this.root.setStyle(localLayoutStateBuilder1.toLayoutState());
    this.screen = new MitrVector();
    this.focusSprite = new TextWidget("block-focus.png");
    this.focusSprite.setTag("block-focus");
    this.focusSprite.setFlags(8);
    this.focusSprite.setHidden(true);
    this.focusSprite.markCached(true);
    this.focusSprite.setMode(1);
    this.focusSprite.setFlags(8);
    this.pendingTargets = new MitrVector();
    this.hitTargets = new MitrVector();
    this.missileSprite = new Container(GameConfig.fontSize, GameConfig.fontSize, 0, null, null, "bomb");
    this.missileSprite.setHidden(true);
    this.timeLayer = new Container();
    this.scoreLayer = new Container();
    this.missStyle = new LayoutStateBuilder();
    this.missStyle.setProperty(0, 13209);
    this.missStyle.setProperty(17, 1);
    this.missStyle.setProperty(2, 4701691);
    this.missStyle.setProperty(15, 1);
    this.missStyle.setProperty(16, 2);
    this.labelStyle = new LayoutStateBuilder();
    this.labelStyle.setProperty(15, 1);
    this.labelStyle.setProperty(16, 2);
    this.missileImage = new TextWidget("missile-2.png");
    this.missileImage.markCached(true);
    this.missileImage.setHidden(true);
    this.missileImage.setPreferredSize(GameConfig.fontSize, GameConfig.fontSize);
    this.missileImage.setStyle(this.labelStyle.toLayoutState());
    this.missileSprite.addChild(this.missileImage);
    this.enemyFrameStyle = new LayoutStateBuilder();
    this.enemyFrameStyle.setProperty(17, GameConfig.hitLimit);
    this.enemyFrameStyle.setProperty(0, GameConfig.highlightColor);
    this.playerFrameStyle = new LayoutStateBuilder();
    this.playerFrameStyle.setProperty(8, GameConfig.hitLimit);
    this.playerFrameStyle.setProperty(6, GameConfig.hitLimit);
    this.playerFrameStyle.setProperty(9, GameConfig.hitLimit);
    this.enemyShipStyle = new LayoutStateBuilder();
    this.enemyShipStyle.setProperty(17, 1);
    this.enemyShipStyle.setProperty(0, 4701691);
    this.playerShipStyle = new LayoutStateBuilder();
    this.playerShipStyle.setProperty(8, 1);
    this.playerShipStyle.setProperty(6, 1);
    this.playerShipStyle.setProperty(9, 1);
    this.playerLayer = new Container();
    // Each layer holds a board plus a frame border of hitLimit on both sides and two more pixels;
    // the frames below are two pixels smaller.
    this.playerLayer.setPreferredSize(this.boardPixels + 1 + 2 * GameConfig.hitLimit + 2, this.boardPixels + 2);
    this.playerLayer.setHidden(true);
    this.enemyLayer = new Container();
    this.enemyLayer.setPreferredSize(this.boardPixels + 1 + 2 * GameConfig.hitLimit + 2, this.boardPixels + 2);
    this.enemyLayer.setHidden(true);
    this.playerFrame = new Container();
    this.playerFrame.setHidden(true);
    this.playerFrame.setPreferredSize(this.boardPixels + 1 + 2 * GameConfig.hitLimit, this.boardPixels);
    this.enemyFrame = new Container();
    this.enemyFrame.setHidden(true);
    this.enemyFrame.setPreferredSize(this.boardPixels + 1 + 2 * GameConfig.hitLimit, this.boardPixels);
    // Only small and medium screens stack the boards vertically and need the leftover height.
    if ((GameConfig.smallScreen) || (GameConfig.mediumScreen))
    {
      this.bottomOffset = ((this.boardPixels + 1 + (GameConfig.hitLimit << 1) + 2 << 1) + GameConfig.boardSpacing);
      this.bottomOffset = (ScreenManager.getScreenHeight() - this.bottomOffset);
    }
  }

  /**
   * Resumes a paused match when Game.canResume is set and otherwise builds the screen from
   * scratch; in both cases the screen list is shown at the end.
   */
  public final void onFinish()
  {
    if (Game.canResume)
    {
      // onCode submitted the timers on pause, so the ones that were running are dispatched again
      // here.
      if (this.focusPending)
        dispatch(Game.display, "UserFocusTimer", 100, 1, false);
      // The count is what remains of the flight, missileLimit minus missileStep, so the missile
      // carries on from where it was paused.
      dispatch(Game.display, "MissileTimer", GameConfig.missileInterval, this.missileLimit - this.missileStep, false);
      // These branches settle the lock flags left by a pause so that, when a computer missile is
      // mid-flight, the check below fires the computer's turn afresh.
      if ((!this.playerBoard.isLocked) && (!this.enemyBoard.isLocked) && (this.missileInFlight))
      {
        this.enemyBoard.isLocked = true;
        this.missileInFlight = false;
      }
      else if ((this.playerBoard.isLocked) && (!this.enemyBoard.isLocked) && (this.missileDir == 1) && (!this.missileInFlight))
      {
        this.playerBoard.isLocked = true;
        this.missileInFlight = false;
      }
      else if ((this.missileDir == 0) && (!this.playerBoard.isLocked) && (this.missileInFlight))
      {
        this.enemyBoard.isLocked = true;
        this.missileInFlight = false;
      }
      dispatch(Game.display, "WatchTimer", 1000, 0, true);
      // With the enemy board locked and nothing in flight, it is the computer's turn, so it picks
      // a cell on the player's board and fires.
      if ((this.enemyBoard.isLocked) && (Game.canResume) && (!this.missileInFlight))
      {
        int[] arrayOfInt = chooseTarget(true, this.playerBoard);
        this.targetRow = arrayOfInt[0];
        this.targetCol = arrayOfInt[1];
        launchMissile(this.targetRow, this.targetCol, 2);
      }
    }
    else
    {
      buildScreen();
    }
    Game.display.setScreens(this.screen);
  }

  private void buildScreen()
  {
    // Holds the enemy grid cells; localContainer2 holds the player's grid, and localContainer3 is
    // the gap between stacked boards.
    Container localContainer1 = new Container();
    Container localContainer2 = new Container();
    Container localContainer3 = new Container();
    // A fleet placed by hand skips the deploy question: the player's ships are copied below and
    // only the enemy gets a random fleet.
    if (Game.isFleetPlaced)
    {
      this.autoDeploy = true;
      this.askAutoDeploy = false;
      this.deployPlayer = false;
      this.deployEnemy = true;
    }
    if ((this.playerBoard == null) || (this.enemyBoard == null));
    else
    {
      GameConfig.screenWidth = (ScreenManager.getScreenHeight() - this.margin - 2 * GameConfig.maxShips);
      GameConfig.screenHeight = (ScreenManager.getScreenWidth() - 2 * GameConfig.maxShips);
      // The widgets are added to root only on this first pass; after the deploy question is
      // answered, buildScreen runs again with root already filled, so only the fleet placement and
      // the later steps repeat.
      if (this.introPending)
      {
        // labelStyle is switched between one colour for the captions and another for the values
        // before each widget is created.
        this.labelStyle.setProperty(1, 16768886);
        // Height of one caption or value row: 20 pixels, or 15 on small screens.
        int i = 20;
        if (GameConfig.smallScreen)
          i = 15;
        WrappedText localWrappedText1 = new WrappedText("Time", ScreenManager.getScreenHeight() - this.boardPixels - 10, i, 0, this.labelStyle.toLayoutState(), null, "Time1", false);
        localWrappedText1.setMode(2);
        if (!GameConfig.largeScreen)
        {
          localWrappedText1.setPreferredSize(ScreenManager.getScreenWidth() - this.boardPixels - 10, i);
          if (GameConfig.smallScreen)
          {
            this.timeLayer.setClip(this.boardPixels + 10, GameConfig.leftMargin + this.bottomOffset / 2 - 5 + 1);
          }
          else
          {
            this.timeLayer.setClip(this.boardPixels + 10, GameConfig.leftMargin + this.bottomOffset / 2 + 1);
          }
        }
        else
        {
          // On large screens the time panel sits at the top left and the score panel at the top
          // right, beside the boards.
          this.timeLayer.setClip(GameConfig.leftMargin, GameConfig.leftMargin);
        }
        localWrappedText1.setHidden(true);
        this.timeLayer.addChild(localWrappedText1);
        this.labelStyle.setProperty(1, 16777215);
        this.timeLabel = new WrappedText(formatElapsed(), ScreenManager.getScreenHeight() - this.boardPixels - 10, i, 0, this.labelStyle.toLayoutState(), null, "Time2", false);
        if (!GameConfig.largeScreen)
        {
          this.timeLabel.setPreferredSize(ScreenManager.getScreenWidth() - this.boardPixels - 10, i);
          this.timeLabel.setMode(2);
        }
        this.timeLabel.setHidden(true);
        this.timeLayer.setHidden(true);
        this.timeLayer.addChild(this.timeLabel);
        if (!GameConfig.largeScreen)
        {
          // dotted separator between the time and score rows
          LayoutStateBuilder localLayoutStateBuilder1 = new LayoutStateBuilder();
          localLayoutStateBuilder1.setProperty(2, 4701691);
          localLayoutStateBuilder1.setString(19, "dotted-line.png");
          localLayoutStateBuilder1.setProperty(21, 1);
          // The separator spans the widest time text plus three pixels.
          int j = WrappedText.stringWidth("00:00:00", this.labelStyle.toLayoutState()) + 3;
          Container localContainer = new Container();
          localContainer.setPreferredSize(j, 1);
          localContainer.setStyle(localLayoutStateBuilder1.toLayoutState());
          localContainer.setHidden(true);
          // k spaces the separator away from the panel edge; its value depends on the screen
          // class, and the style below takes k-3 on medium screens and k-2 otherwise.
          int k;
          if (GameConfig.mediumScreen)
          {
            k = (ScreenManager.getScreenHeight() - this.boardPixels - 10 - j) / 4 - 2;
          }
          else if (GameConfig.smallScreen)
          {
            k = (ScreenManager.getScreenHeight() - this.boardPixels - 20 - j) / 4 - 2;
          }
          else
          {
            k = (ScreenManager.getScreenHeight() - this.boardPixels - 20 - j) / 8;
          }
          if (GameConfig.smallScreen)
          {
            this.scoreLayer.setClip(this.boardPixels + 10, GameConfig.leftMargin + (i << 1) + 1 + this.bottomOffset / 2 - 5);
          }
          else
          {
            this.scoreLayer.setClip(this.boardPixels + 10, GameConfig.leftMargin + (i << 1) + 1 + this.bottomOffset / 2);
          }
          LayoutStateBuilder localLayoutStateBuilder2 = new LayoutStateBuilder();
          if (GameConfig.mediumScreen)
          {
            localLayoutStateBuilder2.setProperty(6, k - 3);
          }
          else
          {
            localLayoutStateBuilder2.setProperty(6, k - 2);
          }
          Container localContainer6 = new Container();
          localContainer6.setPreferredSize(ScreenManager.getScreenHeight() - this.boardPixels - 20, 1);
          localContainer6.setHidden(true);
          localContainer6.setStyle(localLayoutStateBuilder2.toLayoutState());
          localContainer6.addChild(localContainer);
          this.timeLayer.addChild(localContainer6);
        }
        this.labelStyle.setProperty(1, 16768886);
        this.scoreLabel = new WrappedText("Score", ScreenManager.getScreenHeight() - this.boardPixels - 30, i, 0, this.labelStyle.toLayoutState(), null, "Score1", false);
        this.scoreLabel.setMode(2);
        if (!GameConfig.largeScreen)
        {
          this.scoreLabel.setPreferredSize(ScreenManager.getScreenWidth() - this.boardPixels - 10, i);
          if (GameConfig.smallScreen)
          {
            this.scoreLayer.setClip(this.boardPixels + 10, GameConfig.leftMargin + (i << 1) + 1 + this.bottomOffset / 2 - 5);
          }
          else
          {
            this.scoreLayer.setClip(this.boardPixels + 10, GameConfig.leftMargin + (i << 1) + 1 + this.bottomOffset / 2 + 5);
          }
        }
        else
        {
          this.scoreLayer.setClip(ScreenManager.getScreenWidth() - (ScreenManager.getScreenHeight() - this.boardPixels - 30), GameConfig.leftMargin);
        }
        this.scoreLabel.setHidden(true);
        this.scoreLayer.addChild(this.scoreLabel);
        this.labelStyle.setProperty(1, 16777215);
        // scoreLabel now refers to the value widget, which fireAt updates through setIntValue; the
        // caption widget is kept only by scoreLayer.
        this.scoreLabel = new WrappedText("" + this.score, ScreenManager.getScreenHeight() - this.boardPixels - 30, i, 0, this.labelStyle.toLayoutState(), null, "Score2", false);
        if (!GameConfig.largeScreen)
        {
          this.scoreLabel.setPreferredSize(ScreenManager.getScreenWidth() - this.boardPixels - 10, i);
        }
        this.scoreLabel.setHidden(true);
        this.scoreLayer.setHidden(true);
        this.scoreLayer.addChild(this.scoreLabel);
        // A spacer of half the free height pushes the stacked boards down so that they are
        // centred.
        if ((GameConfig.smallScreen) || (GameConfig.mediumScreen))
        {
          Container localContainer7 = new Container();
          localContainer7.setPreferredSize(1, this.bottomOffset / 2);
          localContainer7.setHidden(true);
          this.root.addWidget(localContainer7);
        }
        Container localContainer4 = new Container();
        if (GameConfig.largeScreen)
        {
          this.root.addWidget(this.timeLayer);
          this.root.addWidget(this.scoreLayer);
          // On large screens the top spacer takes up all the height the board does not need, so
          // the boards sit at the bottom; screens wider than 320 and up to 480 get five pixels
          // more.
          this.bottomY = (GameConfig.leftMargin + this.boardPixels + 1 + GameConfig.boardPadding + 2 * GameConfig.hitLimit + 2);
          if ((ScreenManager.getScreenWidth() > 320) && (ScreenManager.getScreenWidth() <= 480))
            this.bottomY += 5;
          this.bottomY = (ScreenManager.getScreenHeight() - this.bottomY);
          localContainer4.setPreferredSize(1, this.bottomY);
        }
        else
        {
          localContainer4.setPreferredSize(1, 1);
        }
        localContainer4.setMode(2);
        localContainer4.setHidden(true);
        this.root.addWidget(localContainer4);
        Container localContainer5 = new Container();
        localContainer5.setPreferredSize(this.boardLeft - GameConfig.hitLimit + 1, 1);
        localContainer5.setHidden(true);
        if (!GameConfig.largeScreen)
        {
          this.root.addWidget(localContainer5);
        }
        else
        {
          localContainer5.setPreferredSize(GameConfig.boardSpacing, 1);
          this.root.addWidget(localContainer5);
        }
        // The returned cell widgets are indexed [row][col]; fireAt and onCode use the same
        // indexing.
        this.playerBoard.cells = this.playerBoard.buildGrid(0, GameConfig.gridSize, GameConfig.gridSize, GameConfig.gridSize - 1, GameConfig.fontSize - 2, localContainer2, true, false);
        localContainer2.setMode(2);
        localContainer2.setPreferredSize(this.boardPixels + 1, this.boardPixels);
        localContainer2.setStyle(Theme.darkStyle);
        localContainer2.setHidden(true);
        this.playerFrame.setStyle(this.playerFrameStyle.toLayoutState());
        this.playerFrame.addChild(localContainer2);
        this.playerLayer.setStyle(this.playerShipStyle.toLayoutState());
        this.playerLayer.addChild(this.playerFrame);
        this.root.addWidget(this.playerLayer);
        if (!GameConfig.largeScreen)
        {
          this.playerLayer.setMode(2);
          localContainer3.setPreferredSize(GameConfig.boardSpacing, GameConfig.boardSpacing);
          localContainer3.setMode(2);
          localContainer3.setHidden(true);
          this.root.addWidget(localContainer3);
          this.root.addWidget(localContainer5);
        }
        // The enemy grid comes after the player's grid in root, so it is laid out below it or to
        // its right.
        this.enemyBoard.cells = this.enemyBoard.buildGrid(0, GameConfig.gridSize, GameConfig.gridSize, GameConfig.gridSize - 1, GameConfig.fontSize - 2, localContainer1, true, false);
        // The cursor's starting cell takes the first focus.
        this.root.setPendingFocus(this.enemyBoard.cells[this.cursorRow][this.cursorCol]);
        localContainer1.setPreferredSize(this.boardPixels + 1, this.boardPixels);
        localContainer1.setStyle(Theme.darkStyle);
        localContainer1.setHidden(true);
        this.enemyFrame.setStyle(this.enemyFrameStyle.toLayoutState());
        this.enemyFrame.addChild(localContainer1);
        this.enemyLayer.setStyle(this.enemyShipStyle.toLayoutState());
        this.enemyLayer.addChild(this.enemyFrame);
        this.root.addWidget(this.enemyLayer);
      }
      if (!GameConfig.largeScreen)
      {
        this.root.addWidget(this.timeLayer);
        this.root.addWidget(this.scoreLayer);
      }
      // root must be the first entry in screen; popups are appended after it.
      this.screen.add(this.root);
      // Each ship of the player's own fleet is copied into a new Ship built from its first cell
      // (row, column), its length and its orientation.
      if (Game.isFleetPlaced)
        for (int i = 0; i < Game.ships.length; i++)
        {
          Ship localShip = Game.ships[i];
          this.playerBoard.ships[i] = new Ship(localShip.cells[0][0], localShip.cells[0][1], localShip.length, localShip.horizontal);
        }
      if (this.autoDeploy)
      {
        placeShips(this.deployPlayer, 1);
        placeShips(this.deployEnemy, 2);
      }
      // The question is shown before the clock starts; gameOver is set so that keys act only on
      // the popup, and the method returns before the timer and icons are added.
      if (this.askAutoDeploy)
      {
        MessagePopup localMessagePopup = new MessagePopup("Do you want to deploy your ships automatically?", true);
        this.awaitingDeployConfirm = true;
        this.screen.add(localMessagePopup.build());
        Game.display.setScreens(this.screen);
        this.gameOver = true;
        return;
      }
      // The clock runs only once the deployment is settled.
      dispatch(Game.display, "WatchTimer", 1000, 0, true);
      TextWidget localTextWidget = new TextWidget("back-icon.png");
      localTextWidget.setTag("back-icon");
      localTextWidget.setFlags(8);
      localTextWidget.setHidden(true);
      localTextWidget.markCached(true);
      // Places the back icon in the bottom-right corner; tapping it reaches onCode as key 102.
      localTextWidget.setClip(ScreenManager.getScreenWidth() - GameConfig.iconHeight, ScreenManager.getScreenHeight() - GameConfig.iconHeight);
      this.root.addWidget(localTextWidget);
      // The cursor highlight is placed on the enemy board (board type 2).
      this.focusSprite.setClip(colToX(this.cursorCol, 2), rowToY(this.cursorRow, 2));
      this.root.addWidget(this.focusSprite);
    }
  }

  /**
   * Places one side's fleet: type 1 is the player's board and type 2 the enemy board. With
   * paramBoolean set, FleetGenerator makes a new fleet; otherwise the ships already held by that
   * Board are placed again. Ship sprites are added to root only for the player, and every ship is
   * marked on its Board's grid.
   */
  private void placeShips(boolean paramBoolean, int paramInt)
  {
    boolean bool = true;
    Board localBoard;
    if (paramInt == 1)
    {
      localBoard = this.playerBoard;
    }
    else
    {
      localBoard = this.enemyBoard;
      bool = false;
    }
    if (paramBoolean)
    {
      Ship[] arrayOfShip = new FleetGenerator().placeFleet();
      if (paramInt == 1)
        Game.ships = new Ship[GameConfig.padding];
      for (int j = 0; j < arrayOfShip.length; j++)
      {
        placeShipSprites(arrayOfShip[j], bool, paramInt);
        localBoard.ships[j] = arrayOfShip[j];
        if (paramInt == 1)
          Game.ships[j] = arrayOfShip[j];
        localBoard.markShip(arrayOfShip[j]);
      }
      return;
    }
    // This path expects the Board to already hold ships, such as those copied from Game.ships in
    // buildScreen.
    Ship[] arrayOfShip2 = localBoard.ships;
    for (int i = 0; i < arrayOfShip2.length; i++)
    {
      placeShipSprites(arrayOfShip2[i], bool, paramInt);
      localBoard.ships[i] = arrayOfShip2[i];
      localBoard.markShip(arrayOfShip2[i]);
    }
  }

  public final int onStatus(int paramInt)
  {
    return -23891;
  }

  public final int onCode(int paramInt)
  {
    // i is the key as a character, so the keypad digits also work: '5' (53) fires, and '2', '8',
    // '4' and '6' move up, down, left and right.
    int i = KeyCodes.keyToChar(3, paramInt, 1);
    // Key 102, the back icon, pauses from anywhere outside a game-over state, even mid-flight. The
    // timers are submitted, and onFinish dispatches them again when canResume brings this screen
    // back.
    if ((!this.gameOver) && (paramInt == 102))
    {
      this.introPending = false;
      this.deployPlayer = false;
      this.deployEnemy = false;
      Game.display.submit("WatchTimer");
      Game.display.submit("MissileTimer");
      Game.canResume = true;
      Game.isFleetPlaced = false;
      Game.display.setListener(new MainMenuScreen(true, "resume"));
      return 15278;
    }
    // While a missile is flying, every other key is consumed and ignored.
    if (this.missileInFlight)
      return 15278;
    // After the win popup, any key returns to the menu.
    if (this.won)
    {
      this.gameOver = false;
      this.won = false;
      Game.isFleetPlaced = false;
      Game.display.setListener(new MainMenuScreen(false, "play"));
      return 15278;
    }
    // Accepting auto-deploy removes the popup and clears the list, because buildScreen adds root
    // again and places random fleets for both sides.
    if ((paramInt == 101) && (this.awaitingDeployConfirm))
    {
      if (this.screen.size() > 0)
        this.screen.removeAt(this.screen.size() - 1);
      Game.display.setScreens(this.screen);
      this.screen.clear();
      this.awaitingDeployConfirm = false;
      this.gameOver = false;
      this.autoDeploy = true;
      this.introPending = false;
      this.askAutoDeploy = false;
      this.deployPlayer = true;
      this.deployEnemy = true;
      buildScreen();
      return 15278;
    }
    // Declining auto-deploy hands control to the manual placement screen, which later comes back
    // with Game.isFleetPlaced set.
    if ((paramInt == 102) && (this.awaitingDeployConfirm))
    {
      if (this.screen.size() > 0)
        this.screen.removeAt(this.screen.size() - 1);
      Game.display.setScreens(this.screen);
      this.screen.clear();
      this.awaitingDeployConfirm = false;
      this.gameOver = false;
      ShipPlacementScreen localShipPlacementScreen = new ShipPlacementScreen();
      Game.display.setListener(localShipPlacementScreen);
      return 15278;
    }
    // Playing again after a loss keeps the player's fleet: isFleetPlaced makes the new screen copy
    // Game.ships, and resetGrid clears the computer's record of the cells it has tried.
    if ((paramInt == 101) && (this.lost))
    {
      this.lost = false;
      this.gameOver = false;
      Game.isFleetPlaced = true;
      GameConfig.state.resetGrid();
      Game.canResume = false;
      GameScreen localGameScreen = new GameScreen();
      Game.currentGame = localGameScreen;
      Game.display.setListener(localGameScreen);
      return 15278;
    }
    if ((paramInt == 102) && (this.lost))
    {
      this.lost = false;
      this.gameOver = false;
      Game.isFleetPlaced = false;
      Game.display.setListener(new MainMenuScreen(false, "play"));
      return 15278;
    }
    // Fire: 205 from the select key or a cell tap, 305, or keypad '5'.
    if ((!this.gameOver) && ((paramInt == 205) || (paramInt == 305) || (i == 53)))
    {
      // cells already fired at are tagged "hit"
      Container localContainer;
      String str;
      int j = ((localContainer = this.enemyBoard.cells[this.cursorRow][this.cursorCol]).getTag() != null) && ((str = localContainer.getTag().toString()) != null) && (str.equals("hit")) ? 1 : 0;
      // fireAt tags each enemy cell it fires at, whether a hit or a miss, so a second shot at that
      // cell consumes the key and does nothing.
      if (j == 0)
      {
        // The cursor highlight is blanked during the shot; UserFocusTimer restores it when the
        // player's turn comes back.
        this.focusSprite.setText("blank.png");
        this.targetRow = this.cursorRow;
        this.targetCol = this.cursorCol;
        launchMissile(this.targetRow, this.targetCol, 1);
      }
      return 15278;
    }
    if ((!this.gameOver) && ((paramInt == 203) || (paramInt == 302) || (i == 50)))
    {
      this.cursorRow -= 1;
      if (this.cursorRow < 0)
        this.cursorRow = 0;
      this.focusSprite.setClip(colToX(this.cursorCol, 2), rowToY(this.cursorRow, 2));
      return 15278;
    }
    if ((!this.gameOver) && ((paramInt == 204) || (paramInt == 308) || (i == 56)))
    {
      this.cursorRow += 1;
      // Moving down stops at the last row, gridSize-1; the other directions clamp the same way at
      // 0 or gridSize-1.
      if (this.cursorRow >= GameConfig.gridSize - 1)
        this.cursorRow = (GameConfig.gridSize - 1);
      this.focusSprite.setClip(colToX(this.cursorCol, 2), rowToY(this.cursorRow, 2));
      return 15278;
    }
    if ((!this.gameOver) && ((paramInt == 201) || (paramInt == 304) || (i == 52)))
    {
      this.cursorCol -= 1;
      if (this.cursorCol < 0)
        this.cursorCol = 0;
      this.focusSprite.setClip(colToX(this.cursorCol, 2), rowToY(this.cursorRow, 2));
      return 15278;
    }
    if ((!this.gameOver) && ((paramInt == 202) || (paramInt == 306) || (i == 54)))
    {
      this.cursorCol += 1;
      if (this.cursorCol >= GameConfig.gridSize - 1)
        this.cursorCol = (GameConfig.gridSize - 1);
      this.focusSprite.setClip(colToX(this.cursorCol, 2), rowToY(this.cursorRow, 2));
      return 15278;
    }
    return 15278;
  }

  /**
   * Maps touch events by id. A cell id moves the cursor and fires at once. Touching the highlight
   * fires after a short TouchFocusTimer. The back and no icons act like key 102, and the yes icon
   * acts like key 101.
   */
  public final void onEvent(String paramString, int paramInt, Widget paramWidget)
  {
    if ((paramString.indexOf("cell") != -1) && (!this.missileInFlight))
    {
      // cell ids carry the row at index 5 and the column at index 8
      this.cursorCol = MitrInteger.parseValue("" + paramString.charAt(8));
      this.cursorRow = MitrInteger.parseValue("" + paramString.charAt(5));
      this.focusSprite.setClip(colToX(this.cursorCol, 2), rowToY(this.cursorRow, 2));
      onCode(205);
    }
    else if ((paramString.equals("block-focus")) && (!this.missileInFlight))
    {
      // The highlight is placed again before the delayed fire, which goes through onCode(205).
      this.focusSprite.setClip(colToX(this.cursorCol, 2), rowToY(this.cursorRow, 2));
      dispatch(Game.display, "TouchFocusTimer", 5, 1, false);
    }
    else if (paramString.equals("back-icon"))
    {
      onCode(102);
    }
    else if (paramString.equals("yes-icon"))
    {
      onCode(101);
    }
    else if (paramString.equals("no-icon"))
    {
      onCode(102);
    }
  }

  /**
   * Places a ship's sprite one pixel inside its first cell on the given board. It returns false
   * and places nothing when that cell is off the grid. For the enemy fleet (paramBoolean false),
   * the sprite reference is dropped instead of added, so enemy ships stay unseen.
   */
  private boolean placeShipSprites(Ship paramShip, boolean paramBoolean, int paramInt)
  {
    int i = paramShip.cells[0][0];
    int j = paramShip.cells[0][1];
    int k = 0;
    int m = 0;
    if ((i < 0) || (j < 0) || (i >= GameConfig.gridSize) || (j >= GameConfig.gridSize))
      return false;
    k = colToX(j, paramInt) + 1;
    m = rowToY(i, paramInt) + 1;
    if (paramShip.horizontal)
    {
      this.pendingPiece = paramShip.horizontalSprite;
      paramShip.horizontalSprite.setClip(k, m);
      if (paramBoolean)
        this.root.addWidget(this.pendingPiece);
      else
        paramShip.horizontalSprite = null;
    }
    if (!paramShip.horizontal)
    {
      this.pendingPiece = paramShip.verticalSprite;
      paramShip.verticalSprite.setClip(k, m);
      if (paramBoolean)
        this.root.addWidget(this.pendingPiece);
      else
        paramShip.verticalSprite = null;
    }
    return true;
  }

  /**
   * Resolves one shot at a cell: type 1 is the player firing at the enemy board, type 2 the
   * computer firing at the player's board. It returns true on a hit or a sinking, which gives the
   * shooter another turn in onName. It also updates the score, hit sprites, sunk blocks and the
   * computer's chase lists, and ends the game when a fleet is gone.
   */
  private boolean fireAt(int paramInt1, int paramInt2, int paramInt3)
  {
    boolean bool = false;
    Ship localShip = null;
    int i = 0;
    int j = 0;
    Board localBoard = null;
    // The flight is over, so the missile timer is stopped before anything else.
    Game.display.submit("MissileTimer");
    this.missileDir = 0;
    if (paramInt3 == 1)
    {
      localBoard = this.enemyBoard;
      this.enemyBoard.cells[paramInt1][paramInt2].setTag("hit");
      localShip = this.enemyBoard.findShipAt(paramInt1, paramInt2);
      j = colToX(paramInt2, 2);
      i = rowToY(paramInt1, 2);
    }
    else if (paramInt3 == 2)
    {
      this.lastRow = paramInt1;
      this.lastCol = paramInt2;
      // The cell index is row*10+col; for example row 3, column 7 gives 37.
      GameConfig.state.markCellUsed(paramInt1 * 10 + paramInt2);
      localBoard = this.playerBoard;
      localShip = this.playerBoard.findShipAt(paramInt1, paramInt2);
      j = colToX(paramInt2, 1);
      i = rowToY(paramInt1, 1);
    }
    if (localShip != null)
    {
      if (paramInt3 == 2)
      {
        // Records the hit cell together with the direction the computer was stepping in.
        ShipPlacement localShipPlacement = new ShipPlacement(paramInt1, paramInt2, this.searchDirection, localShip);
        int k = 0;
        for (int m = 0; m < this.hitTargets.size(); m++)
          if (localShip == ((ShipPlacement)this.hitTargets.get(m)).ship)
          {
            k = 1;
            break;
          }
        if (k == 0)
          this.hitTargets.add(localShipPlacement);
        // A first hit starts a chase. Otherwise each pass overwrites k, so only the comparison
        // with the last pending entry counts: the hit joins the chase only when it is on that
        // entry's ship.
        if (this.pendingTargets.size() == 0)
        {
          this.pendingTargets.add(localShipPlacement);
        }
        else
        {
          k = 0;
          for (int m = 0; m < this.pendingTargets.size(); m++)
            if (localShip == ((ShipPlacement)this.pendingTargets.get(m)).ship)
            {
              k = 1;
            }
            else
            {
              k = 0;
            }
          if (k != 0)
            this.pendingTargets.add(localShipPlacement);
        }
      }
      // a hit cell is marked by adding 10 to its grid value
      if ((localShip.hitsRemaining >= 0) && (localBoard.shipGrid[paramInt1][paramInt2] < 10))
      {
        if (paramInt3 == 1)
        {
          // The score grows by 100 times the hits so far, divided by the misses once there are
          // any; for example a third hit after four misses adds 100*3/4 = 75 in integer division.
          this.playerBoard.hitCount += 1;
          if (this.playerBoard.missCount == 0)
            this.score += 100 * this.playerBoard.hitCount;
          else
            this.score += 100 * this.playerBoard.hitCount / this.playerBoard.missCount;
        }
        this.scoreLabel.setIntValue(this.score);
        // Each hit uses the next explosion sprite of the ship, indexed by shotCount.
        localShip.explosions[localShip.shotCount].setClip(j, i);
        this.root.addWidget(localShip.explosions[localShip.shotCount]);
        localShip.shotCount += 1;
        localBoard.shipGrid[paramInt1][paramInt2] += 10;
        bool = true;
        localShip.hitsRemaining -= 1;
      }
      // A ship sinks on the hit that takes hitsRemaining from 0 to -1; its explosions are then
      // replaced by a block over each of its cells.
      if (localShip.hitsRemaining < 0)
      {
        for (int i4 = 0; i4 < localShip.explosions.length; i4++)
          localShip.explosions[i4].clear();
        localShip.explosions = null;
        localShip.shotCount = 0;
        String str = null;
        int i1;
        if (paramInt3 == 1)
        {
          i1 = 2;
          str = "yellow-block.png";
          this.enemyBoard.removeShip(localShip);
        }
        else
        {
          // When the computer sinks a ship, that ship's queue entry goes, the chase resets, and
          // the oldest queued hit on another ship becomes the new chase.
          for (int i2 = 0; i2 < this.hitTargets.size(); i2++)
            if (localShip == ((ShipPlacement)this.hitTargets.get(i2)).ship)
            {
              this.hitTargets.removeAt(i2);
            }
          this.pendingTargets.clear();
          if (this.hitTargets.size() > 0)
          {
            this.pendingTargets.add(this.hitTargets.get(0));
            this.hitTargets.removeAt(0);
          }
          i1 = 1;
          this.playerBoard.removeShip(localShip);
          str = "yellow-transparent-block.png";
        }
        TextWidget localTextWidget = null;
        for (int i3 = 0; i3 < localShip.cells.length; i3++)
        {
          localTextWidget = new TextWidget(str, GameConfig.fontSize, GameConfig.fontSize, 0, null, null, "" + this.cursorCol + this.cursorRow + this.cursorRow * this.cursorRow);
          localTextWidget.markCached(true);
          localTextWidget.setHidden(true);
          localTextWidget.setClip(colToX(localShip.cells[i3][1], i1), rowToY(localShip.cells[i3][0], i1));
          this.root.addWidget(localTextWidget);
        }
        bool = true;
        // The counters cross over: playerBoard.shipCount counts enemy ships the player has sunk,
        // and enemyBoard.shipCount counts the player's ships the computer has sunk.
        if (paramInt3 == 1)
          this.playerBoard.shipCount += 1;
        if (paramInt3 == 2)
          this.enemyBoard.shipCount += 1;
      }
      // GameConfig.padding is the fleet size (the length of Game.ships), so reaching it ends the
      // game; the timers stop, and GameOverDelay shows the popup 400 later.
      if (this.playerBoard.shipCount == GameConfig.padding)
      {
        Game.display.submit("WatchTimer");
        Game.display.submit("MissileTimer");
        this.gameOver = true;
        this.won = true;
        dispatch(Game.display, "GameOverDelay", 400, 1, false);
        return true;
      }
      if (this.enemyBoard.shipCount == GameConfig.padding)
      {
        Game.display.submit("WatchTimer");
        Game.display.submit("MissileTimer");
        this.gameOver = true;
        this.lost = true;
        dispatch(Game.display, "GameOverDelay", 400, 1, false);
        return true;
      }
    }
    // a missed cell is marked with -1
    if ((localShip == null) && (localBoard.shipGrid[paramInt1][paramInt2] <= 0))
    {
      // Only the player's misses count toward the score divisor.
      if (paramInt3 == 1)
        this.playerBoard.missCount += 1;
      // The cell's content is replaced by the miss style and left visible.
      localBoard.cells[paramInt1][paramInt2].clear();
      localBoard.cells[paramInt1][paramInt2].setStyle(this.missStyle.toLayoutState());
      localBoard.cells[paramInt1][paramInt2].setHidden(false);
      bool = false;
      localBoard.shipGrid[paramInt1][paramInt2] = -1;
    }
    return bool;
  }

  // Follows up on a hit ship if there is one, otherwise picks a random untried cell.
  private int[] chooseTarget(boolean paramBoolean, Board paramBoard)
  {
    // Grid values read here: above 10 means a ship cell already hit, and -1 means a cell already
    // missed.
    int[][] arrayOfInt1 = paramBoard.shipGrid;
    int[] arrayOfInt2 = new int[2];
    int i = 0;
    if (this.pendingTargets.size() > 0)
    {
      i = 1;
      // If the last shot at the player missed, the chase went the wrong way. With two or more hits
      // in line, the direction is reversed and the chase restarts from the first hit; with a
      // single hit, the next of the four directions is tried.
      if (arrayOfInt1[this.lastRow][this.lastCol] == -1)
        if (this.pendingTargets.size() >= 2)
        {
          this.searchDirection = ((ShipPlacement)this.pendingTargets.get(this.pendingTargets.size() - 1)).direction;
          this.searchDirection = Game.oppositeDirection(this.searchDirection);
          ShipPlacement localShipPlacement = (ShipPlacement)this.pendingTargets.get(0);
          this.pendingTargets.clear();
          this.pendingTargets.add(localShipPlacement);
        }
        else
        {
          this.searchDirection += 1;
          if (this.searchDirection > 4)
            this.searchDirection = 1;
        }
      int[] arrayOfInt3;
      // The next cell is one step in searchDirection from the newest hit in the chase.
      int k = (arrayOfInt3 = Game.stepInDirection(((ShipPlacement)this.pendingTargets.get(this.pendingTargets.size() - 1)).row, ((ShipPlacement)this.pendingTargets.get(this.pendingTargets.size() - 1)).column, this.searchDirection))[0];
      int m = arrayOfInt3[1];
      // A step off the grid is replaced by the cell that GameConfig.state.nextTarget gives.
      if ((k < 0) || (m < 0) || (k > GameConfig.gridSize - 1) || (m > GameConfig.gridSize - 1))
      {
        int[] arrayOfInt4;
        k = (arrayOfInt4 = GameConfig.state.nextTarget(k, m, this.searchDirection, this.pendingTargets))[0];
        m = arrayOfInt4[1];
      }
      // A cell already hit or missed is not fired at again: the direction turns, and
      // findAdjacentTarget supplies another cell when it has one.
      if ((arrayOfInt1[k][m] > 10) || (arrayOfInt1[k][m] == -1))
      {
        this.searchDirection += 1;
        if (this.searchDirection > 4)
          this.searchDirection = 1;
        int[] arrayOfInt5;
        if ((arrayOfInt5 = GameConfig.state.findAdjacentTarget(k, m, this.playerBoard, this.pendingTargets)) != null)
        {
          k = arrayOfInt5[0];
          m = arrayOfInt5[1];
        }
      }
      arrayOfInt2[0] = k;
      arrayOfInt2[1] = m;
      ((ShipPlacement)this.pendingTargets.get(0)).direction = this.searchDirection;
    }
    // With no chase, the shot goes to a random cell not yet tried.
    if (i == 0)
      arrayOfInt2 = GameConfig.state.randomUntriedCell();
    return arrayOfInt2;
  }

  /**
   * Starts a missile toward a cell: type 1 is the player's missile at the enemy board, any other
   * value the computer's at the player's board. It sets the start point, the distance missileLimit
   * and the lock flags, then starts MissileTimer. On large screens the missile flies sideways
   * along the target row; otherwise it flies vertically along the target column.
   */
  private void launchMissile(int paramInt1, int paramInt2, int paramInt3)
  {
    this.missileInFlight = true;
    this.missileSprite.clear();
    // The sprite is added to root only the first time.
    if (this.missileSprite.screen != this.root)
      this.root.addWidget(this.missileSprite);
    if (paramInt3 == 1)
    {
      this.missileImage.setText("missile-2.png");
      this.missileSprite.addChild(this.missileImage);
      if (GameConfig.largeScreen)
      {
        this.missileX = colToX(0, 2);
        this.missileY = rowToY(paramInt1, 2);
        this.missileX -= GameConfig.fontSize;
        this.missileLimit = (paramInt2 * (GameConfig.fontSize - 1) + GameConfig.fontSize / 4);
      }
      else
      {
        this.missileX = colToX(paramInt2, 2);
        // The missile starts above row 0 of the enemy board, halfway into the gap between the
        // boards, and flies down to the target row.
        this.missileY = (rowToY(0, 2) - (GameConfig.boardSpacing + GameConfig.hitLimit + 1) / 2);
        this.missileY -= 5;
        if (GameConfig.smallScreen)
          this.missileX += 1;
        this.missileLimit = (paramInt1 * (GameConfig.fontSize - 1) - 1 + GameConfig.boardSpacing);
        if (GameConfig.boardSpacing == 0)
          this.missileLimit += 4;
        if ((ScreenManager.getScreenWidth() > 176) && (ScreenManager.getScreenWidth() <= 240))
        {
          this.missileY -= 5;
          this.missileLimit += 1;
        }
      }
      this.missileSprite.setClip(this.missileX, this.missileY);
      // Locking the player's board and unlocking the enemy board marks the player's shot; onFinish
      // reads these flags after a pause.
      this.playerBoard.isLocked = true;
      this.enemyBoard.isLocked = false;
      this.missileDir = 1;
      this.missileStep = 0;
      this.missileLimit += GameConfig.fontSize / 3;
      dispatch(Game.display, "MissileTimer", GameConfig.missileInterval, this.missileLimit, false);
    }
    else
    {
      this.missileImage.setText("missile-1.png");
      this.missileSprite.addChild(this.missileImage);
      if (GameConfig.largeScreen)
      {
        // On large screens the computer's missile starts mid-screen and flies left; its distance
        // is the gap between that x and the target column.
        this.missileX = (ScreenManager.getScreenWidth() / 2);
        this.missileY = rowToY(paramInt1, 1);
        this.missileLimit = (paramInt2 * (GameConfig.fontSize - 1));
        int i = colToX(paramInt2, 1);
        this.missileLimit = (this.missileX - i);
      }
      else
      {
        this.missileX = colToX(paramInt2, 1);
        // Otherwise the missile starts just below row 9 of the player's board and flies up; its
        // distance is the gap between that y and the target row.
        this.missileY = (rowToY(9, 1) + GameConfig.fontSize / 2 + 2);
        this.missileY -= 5;
        if (GameConfig.smallScreen)
          this.missileX += 1;
        this.missileLimit = (paramInt1 * (GameConfig.fontSize - 1) - 1);
        int j = rowToY(paramInt1, 1);
        this.missileLimit = (this.missileY - j);
      }
      this.missileSprite.setClip(this.missileX, this.missileY);
      this.playerBoard.isLocked = false;
      this.enemyBoard.isLocked = true;
      this.missileDir = -1;
      this.missileStep = 0;
      dispatch(Game.display, "MissileTimer", GameConfig.missileInterval, this.missileLimit + GameConfig.fontSize, false);
    }
  }

  /**
   * Handles named timer events. UserFocusTimer gives the turn back to the player. FireDelay
   * launches the computer's shot. TouchFocusTimer fires at the cursor. WatchTimer advances the
   * clock. GameOverDelay shows the win or loss popup. MissileTimer moves the missile and resolves
   * the shot when it arrives.
   */
  public final int onName(String paramString)
  {
    if (paramString.equalsIgnoreCase("UserFocusTimer"))
    {
      this.focusSprite.setClip(colToX(this.cursorCol, 2), rowToY(this.cursorRow, 2));
      this.focusSprite.setText("block-focus.png");
      if (this.focusSprite.screen != this.root)
        this.root.addWidget(this.focusSprite);
      // Clearing missileInFlight here is what makes onCode accept the player's keys again.
      this.missileInFlight = false;
      this.focusPending = false;
    }
    else if (paramString.equalsIgnoreCase("FireDelay"))
    {
      launchMissile(this.targetRow, this.targetCol, 2);
      return 15278;
    }
    else if (paramString.equalsIgnoreCase("TouchFocusTimer"))
    {
      onCode(205);
      return 15278;
    }
    else if (paramString.equalsIgnoreCase("WatchTimer"))
    {
      this.seconds += 1;
      this.timeLabel.setText(formatElapsed());
      return 15278;
    }
    if (paramString.equalsIgnoreCase("GameOverDelay"))
    {
      if (this.won)
      {
        MessagePopup localMessagePopup = new MessagePopup("Time: " + formatElapsed() + SoftKeys.getNewline() + "Score: " + this.score, false);
        localMessagePopup.icon = "win.png";
        this.screen.add(localMessagePopup.build());
        Game.display.setScreens(this.screen);
        // missileInFlight is cleared so that onCode gets past its in-flight check and reaches the
        // won and lost branches.
        this.missileInFlight = false;
      }
      else if (this.lost)
      {
        MessagePopup localMessagePopup = new MessagePopup("Do you want to" + SoftKeys.getNewline() + "play again?", true);
        localMessagePopup.icon = "lost.png";
        this.screen.add(localMessagePopup.build());
        Game.display.setScreens(this.screen);
        this.missileInFlight = false;
      }
      return 15278;
    }
    if ((paramString.equalsIgnoreCase("MissileTimer")) && (this.missileSprite != null))
    {
      // Each tick moves the missile half a cell; the direction and axis come from missileDir and
      // the screen class, matching launchMissile.
      this.missileStep += GameConfig.fontSize / 2;
      if (this.missileDir == 1)
      {
        if (GameConfig.largeScreen)
        {
          this.missileSprite.setClip(this.missileX + this.missileStep, this.missileY);
        }
        else
        {
          this.missileSprite.setClip(this.missileX, this.missileY + this.missileStep);
        }
      }
      else if (this.missileDir == -1)
      {
        if (GameConfig.largeScreen)
        {
          this.missileSprite.setClip(this.missileX - this.missileStep, this.missileY);
        }
        else
        {
          this.missileSprite.setClip(this.missileX, this.missileY - this.missileStep);
        }
      }
      if ((this.missileDir == 1) && (this.missileStep >= this.missileLimit))
      {
        this.missileSprite.clear();
        this.missileLimit = 0;
        boolean bool1 = fireAt(this.targetRow, this.targetCol, 1);
        // After the player's shot, a hit keeps the turn with the player and the focus returns
        // after 300. A miss lets the computer choose its cell at once and fire after fireDelay,
        // and missileInFlight stays set so that keys are ignored meanwhile.
        this.enemyBoard.isLocked = !bool1;
        this.playerBoard.isLocked = bool1;
        if ((bool1) && (!this.gameOver))
        {
          this.focusPending = true;
          dispatch(Game.display, "UserFocusTimer", 300, 1, false);
        }
        else if (!this.gameOver)
        {
          int[] arrayOfInt = chooseTarget(true, this.playerBoard);
          this.targetRow = arrayOfInt[0];
          this.targetCol = arrayOfInt[1];
          this.missileInFlight = true;
          dispatch(Game.display, "FireDelay", GameConfig.fireDelay, 1, false);
        }
        return 15278;
      }
      if ((this.missileDir == -1) && (this.missileStep >= this.missileLimit))
      {
        this.missileLimit = 0;
        this.missileSprite.clear();
        boolean bool2 = fireAt(this.targetRow, this.targetCol, 2);
        // After the computer's shot, a hit makes it fire again after fireDelay; a miss hands the
        // turn back through UserFocusTimer.
        this.enemyBoard.isLocked = bool2;
        this.playerBoard.isLocked = !bool2;
        if ((bool2) && (!this.gameOver))
        {
          int[] arrayOfInt = chooseTarget(true, this.playerBoard);
          this.targetRow = arrayOfInt[0];
          this.targetCol = arrayOfInt[1];
          dispatch(Game.display, "FireDelay", GameConfig.fireDelay, 1, false);
        }
        else if (!this.gameOver)
        {
          this.focusPending = true;
          dispatch(Game.display, "UserFocusTimer", 300, 1, false);
        }
        return 15278;
      }
    }
    return 15278;
  }

  /**
   * Formats the clock as hh:mm:ss with two-digit fields, carrying the overflow first. WatchTimer
   * adds one second at a time, so seconds reach exactly 60 before they carry; for example 1 hour,
   * 5 minutes and 42 seconds give "01:05:42". Hours of 100 or more show three digits.
   */
  private String formatElapsed()
  {
    String str1 = null;
    String str2 = null;
    String str3 = null;
    if (this.seconds == 60)
    {
      this.seconds = 0;
      this.minutes += 1;
    }
    if (this.minutes == 60)
    {
      this.seconds = 0;
      this.minutes = 0;
      this.hours += 1;
    }
    if (this.hours == 0)
      str1 = "00";
    else if ((this.hours > 0) && (this.hours < 10))
      str1 = "0" + this.hours;
    else
      str1 = "" + this.hours;
    if (this.minutes == 0)
      str2 = str1 + ":00";
    else if ((this.minutes > 0) && (this.minutes < 10))
      str2 = str1 + ":0" + this.minutes;
    else
      str2 = str1 + ":" + this.minutes;
    if (this.seconds == 0)
      str3 = str2 + ":00";
    else if ((this.seconds > 0) && (this.seconds < 10))
      str3 = str2 + ":0" + this.seconds;
    else
      str3 = str2 + ":" + this.seconds;
    return str3;
  }

  /**
   * Gives the top pixel of a row on board 1 (the player's) or board 2 (the enemy's). On stacked
   * layouts board 2 starts below board 1, past the spacing, both frames and ten rows of
   * fontSize-1. On large screens the board base cancels out, j = row*(fontSize-1) + bottomY +
   * hitLimit + 1, so both boards share rows and colToX separates them. Small and medium screens
   * add half the free height to centre the boards.
   */
  private int rowToY(int paramInt1, int paramInt2)
  {
    int i = 0;
    if (paramInt2 == 1)
      i = this.gridY - 2;
    else if (paramInt2 == 2)
      i = this.gridY + (GameConfig.boardSpacing + 2 * GameConfig.hitLimit + 1) + 10 * (GameConfig.fontSize - 1);
    int j = i + paramInt1 * (GameConfig.fontSize - 1) - 1;
    if (GameConfig.largeScreen)
    {
      j += (this.bottomY - i + GameConfig.hitLimit + 2);
      // One more pixel when the label line height exceeds 20.
      if (WrappedText.getLineHeight(this.labelStyle.toLayoutState()) > 20)
        j++;
    }
    if (GameConfig.mediumScreen)
      j += this.bottomOffset / 2 - 2;
    if (GameConfig.smallScreen)
      j += this.bottomOffset / 2 - 3;
    return j;
  }

  /**
   * Gives the left pixel of a column as gridX plus column*(fontSize-1) plus one; for example
   * fontSize 18 and column 3 give gridX + 52. On stacked layouts both boards share this x. On
   * large screens board 2 is shifted right past board 1's width, the spacing and both frame
   * borders, and board 1 starts at hitLimit.
   */
  private int colToX(int paramInt1, int paramInt2)
  {
    int i = 0;
    i = this.gridX + paramInt1 * (GameConfig.fontSize - 1) + 1;
    if (GameConfig.largeScreen)
    {
      int j = i - this.gridX;
      if (paramInt2 == 2)
        i = j + GameConfig.topMargin + this.boardPixels + GameConfig.boardSpacing + 2 * GameConfig.hitLimit + 1;
      else
        i = j + GameConfig.hitLimit;
      // On screens wider than 320 and up to 480, the player's board columns move right by
      // boardSpacing.
      if ((paramInt2 == 1) && (ScreenManager.getScreenWidth() > 320) && (ScreenManager.getScreenWidth() <= 480))
        i += GameConfig.boardSpacing;
    }
    return i;
  }

  /**
   * The screens are shown again only when the current screen height matches the display's "ch"
   * property; otherwise a popup says flipping is not supported.
   */
  public final int onReset()
  {
    if (ScreenManager.getScreenHeight() == MitrInteger.parseValue(Game.display.getProperty("ch")))
    {
      Game.display.setScreens(this.screen);
    }
    else
    {
      MessagePopup localMessagePopup = new MessagePopup("Flip not supported", false);
      localMessagePopup.helpMode = true;
      localMessagePopup.icon = null;
      Game.display.setScreen(localMessagePopup.build());
    }
    return 15278;
  }
}
