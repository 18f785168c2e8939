/*
 * Lets the player lay out a fixed fleet by hand before a game. onFinish stacks three layers in
 * scene: gridView holds the board, shipLayer lists the ships still waiting, and placementLayer
 * holds the ship being moved plus the spacers, highlight and buttons. The playing flag switches
 * between picking the next pending ship and moving selectedShip, which cell taps in onEvent and
 * keys in onCode move or rotate. A confirm key checks selectedShip against the grid and
 * board.shipGrid, then draws it on gridView and records it in board.ships and placedShips. Once
 * placedCount reaches GameConfig.padding, the rotate button turns into a yes button that starts a
 * GameScreen, while back returns to the main menu.
 */
package battleships;

import com.weltalin.mitr.j2me.core.DefaultHandler;
import com.weltalin.mitr.j2me.core.Mobilet;
import com.weltalin.mitr.j2me.ui.KeyCodes;
import com.weltalin.mitr.j2me.ui.LayoutState;
import com.weltalin.mitr.j2me.ui.LayoutStateBuilder;
import com.weltalin.mitr.j2me.ui.ScreenManager;
import com.weltalin.mitr.j2me.container.Container;
import com.weltalin.mitr.j2me.ui.widget.TextWidget;
import com.weltalin.mitr.j2me.ui.widget.Widget;
import com.weltalin.mitr.j2me.ui.widget.WrappedText;
import com.weltalin.mitr.j2me.dispatch.serial.MitrInteger;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;

/**
 * Ship placement UI screen.
 * The user can place ships from a given list on the board.
 */
public final class ShipPlacementScreen extends DefaultHandler {
    private Mobilet display;
    private MitrVector scene;
    private Board board;
    private int[][] shipCells = null;
    private Ship selectedShip;
    private Ship[] placedShips;
    private Ship[] pendingShips;
    private int cellX = 0;
    private int cellY = 0;
    private TextWidget rotateButton;
    private TextWidget currentSprite;
    private TextWidget[] spriteHistory;
    private int topMargin = 20;
    private int leftMargin = 5;
    private int rowBase = 0;
    private int colBase = 0;
    private int pendingIndex = 0;
    private int boardSize;
    private boolean playing = false;
    private int statusHeight = 10;
    private int placedCount = 0;
    private LayoutState labelStyle;
    private ScreenManager shipLayer;
    private ScreenManager gridView;
    private ScreenManager placementLayer;
    private Container highlight;

    /**
     * Initialize ship placement screen.
     */
    public ShipPlacementScreen() {
        display = Game.display;
        statusHeight = GameConfig.headerHeight;
        GameConfig.leftMargin = topMargin;
        GameConfig.topMargin = leftMargin;
        // The grid origins sit one pixel inside the margins; colBase is recomputed in onFinish
        // once the board width is known.
        rowBase = topMargin + 1;
        colBase = leftMargin + 1;
        gridView = new ScreenManager();
        placementLayer = new ScreenManager();
        placementLayer.lockBackground(true);

        board = new Board();
        scene = new MitrVector();
        // The pending, placed and sprite-history arrays are all sized by GameConfig.padding, the
        // same count onCode compares placedCount with.
        pendingShips = new Ship[GameConfig.padding];
        placedShips = new Ship[GameConfig.padding];
        spriteHistory = new TextWidget[GameConfig.padding];

        // Style for the ship being placed.
        LayoutStateBuilder layoutBuilder = new LayoutStateBuilder();
        // labelStyle marks the ship currently offered or being moved, and it uses the same two
        // colour values as MessagePopup's border and fill.
        layoutBuilder.setProperty(0, 8323072);
        layoutBuilder.setProperty(2, 15972354);
        layoutBuilder.setProperty(17, GameConfig.difficulty);
        layoutBuilder.setProperty(15, 1);
        layoutBuilder.setProperty(16, 2);
        labelStyle = layoutBuilder.toLayoutState();
        highlight = new Container();

        // Rotate button.
        rotateButton = new TextWidget("rotate-icon.png");
        rotateButton.setFlags(8);
        rotateButton.setTag("rotate");
        rotateButton.setHidden(true);
        rotateButton.markCached(true);
        // Rotate sits 5 pixels from the left edge and GameConfig.boardPadding above the bottom;
        // this same widget later becomes the yes button.
        rotateButton.setClip(5,
                             ScreenManager.getScreenHeight() - GameConfig.boardPadding);
    }

    /**
     * Build scene.
     */
    public void onFinish() {
        Container gridContainer = new Container();
        Container labelContainer = new Container();

        // Available area for the game (excluding the status bar)
        GameConfig.screenWidth = ScreenManager.getScreenHeight() -
                                 statusHeight - 2 * GameConfig.padding -
                                 GameConfig.headerHeight;
        GameConfig.screenHeight = ScreenManager.getScreenWidth() -
                                  2 * GameConfig.padding;

        gridContainer.setStyle(Theme.darkStyle);

        // boardSize equals gridSize * (fontSize - 1): a 10-cell grid at font size 16 gives 10 * 14
        // + 10 = 150 pixels. On a 240-pixel screen, leftMargin then becomes (240 - 150) / 2 = 45
        // and colBase becomes 46.
        boardSize = GameConfig.gridSize *
                    (GameConfig.fontSize - 2) +
                    GameConfig.gridSize;
        leftMargin = (ScreenManager.getScreenWidth() - boardSize) / 2;
        colBase = leftMargin + 1;

        LayoutStateBuilder layoutBuilder = new LayoutStateBuilder();
        layoutBuilder.setProperty(2, GameConfig.backgroundColor);
        layoutBuilder.setString(19, "bg-tile.jpg");
        layoutBuilder.setProperty(21, 1);
        layoutBuilder.setProperty(8, 0);
        gridView.setStyle(layoutBuilder.toLayoutState());

        LayoutStateBuilder labelLayoutBuilder = new LayoutStateBuilder();
        labelLayoutBuilder.setString(19, "field-txt.png");
        labelLayoutBuilder.setProperty(2, 1054784);
        labelLayoutBuilder.setProperty(15, 1);
        labelLayoutBuilder.setProperty(16, 2);

        // An empty header label reserves GameConfig.headerHeight at the top of gridView.
        WrappedText label = new WrappedText("",
                                            ScreenManager.getScreenWidth(),
                                            GameConfig.headerHeight,
                                            0,
                                            labelLayoutBuilder.toLayoutState(),
                                            null,
                                            "HeaderText",
                                            false);
        label.setHidden(true);
        labelContainer.addChild(label);
        labelContainer.setMode(2);
        labelContainer.setHidden(true);
        gridView.addWidget(labelContainer);

        // Spacers push the grid down by topMargin and right by colBase, the same offsets placeShip
        // adds when positioning sprites.
        Container offset = new Container();

        offset.setPreferredSize(1, topMargin);
        offset.setMode(2);
        offset.setHidden(true);
        gridView.addWidget(offset);

        offset = new Container();
        offset.setPreferredSize(colBase, 1);
        offset.setHidden(true);
        gridView.addWidget(offset);

        board.buildGrid(0,
                        GameConfig.gridSize,
                        GameConfig.gridSize,
                        GameConfig.gridSize - 1,
                        GameConfig.fontSize - 2,
                        gridContainer,
                        true,
                        false);
        gridContainer.setMode(2);
        gridContainer.setPreferredSize(boardSize + 1, boardSize);
        gridContainer.setHidden(true);
        gridView.addWidget(gridContainer);

        // A boardGap-high spacer goes below the grid; placeShip adds the same boardGap when it
        // lists pending ships under the board.
        labelContainer = new Container();
        labelContainer.setPreferredSize(boardSize, GameConfig.boardGap);
        labelContainer.setMode(2);
        labelContainer.setHidden(true);
        gridView.addWidget(labelContainer);

        // Layers are added to scene in the order board, pending-ship list, placement layer, and
        // setScreens is called again after each change to scene.
        scene.add(gridView);
        display.setScreens(scene);

        shipLayer = new ScreenManager();
        shipLayer.lockBackground(true);
        scene.add(shipLayer);
        display.setScreens(scene);

        // Pending ships are laid out two cells apart. On small screens they have horizontal set to
        // false and step the second coordinate; on large screens they have horizontal set to true
        // and step the first.
        if (!GameConfig.largeScreen) {
                pendingShips[0] = new Ship(0, 0, 5, false);
                pendingShips[1] = new Ship(0, 2, 4, false);
                pendingShips[2] = new Ship(0, 4, 3, false);
                pendingShips[3] = new Ship(0, 6, 3, false);
                pendingShips[4] = new Ship(0, 8, 2, false);
        } else {
                pendingShips[0] = new Ship(0, 0, 5, true);
                pendingShips[1] = new Ship(2, 0, 4, true);
                pendingShips[2] = new Ship(4, 0, 3, true);
                pendingShips[3] = new Ship(6, 0, 3, true);
                pendingShips[4] = new Ship(8, 0, 2, true);
        }

        // Drawing each pending ship with firstTime true records its sprite in spriteHistory and
        // advances pendingIndex. placeShip also sets selectedShip, so both pendingIndex and
        // selectedShip are reset after the loop.
        int i = 0;

        while (i < pendingShips.length) {
            placeShip(pendingShips[i], true, true, shipLayer);

            i++;
        }
        // Only the first pending ship gets labelStyle, marking it as the next ship to place.
        pendingShips[0].verticalSprite.setStyle(labelStyle);
        pendingShips[0].horizontalSprite.setStyle(labelStyle);
        pendingShips[0].verticalSprite.setHidden(false);
        pendingShips[0].horizontalSprite.setHidden(false);
        pendingIndex = 0;
        selectedShip = null;
        scene.add(placementLayer);
        addControls();
        display.setScreens(scene);

        // highlight was already added to placementLayer in addControls, so the grid built into it
        // here shows up in that same container.
        board.buildGrid(0,
                        GameConfig.gridSize,
                        GameConfig.gridSize,
                        GameConfig.gridSize - 1,
                        GameConfig.fontSize - 2,
                        highlight,
                        true,
                        true);
        highlight.setMode(2);
        highlight.setPreferredSize(boardSize + 1, boardSize);
        highlight.setHidden(true);
    }

    /**
     * Setup the controls for this screen.
     */
    private void addControls() {
        // Every placementLayer.reset() in this class is followed by a call here to re-add the
        // spacers, highlight and buttons. The vertical spacer includes headerHeight because
        // placementLayer, unlike gridView, has no header label of its own.
        Container offset = new Container();

        offset.setPreferredSize(1, topMargin + GameConfig.headerHeight);
        offset.setMode(2);
        offset.setHidden(true);
        placementLayer.addWidget(offset);

        offset = new Container();
        offset.setPreferredSize(colBase, 1);
        offset.setHidden(true);
        placementLayer.addWidget(offset);
        placementLayer.addWidget(highlight);

        TextWidget start = new TextWidget("back-icon.png");
        start.setTag("back-icon");
        start.setFlags(8);
        start.setHidden(true);
        start.markCached(true);
        // Back sits boardPadding from both the right and bottom edges.
        start.setClip(ScreenManager.getScreenWidth() - GameConfig.boardPadding,
                      ScreenManager.getScreenHeight() - GameConfig.boardPadding);
        placementLayer.addWidget(start);
        placementLayer.addWidget(rotateButton);
    }

    /**
     * Handle click on widget.
     * @param name Name of widget.
     * @param x Event argument.
     * @param target Widget that raised the event.
     */
    public void onEvent(String name, int x, Widget target) {
        // While no ship is being moved, a tap on any cell offers the next pending ship.
        if (name.indexOf("cell") != -1) {
            if (playing == false) {
                selectNextShip();
            } else {
                // Cell names carry the row at index 5 and the column at index 8.
                cellY = MitrInteger.parseValue(name.charAt(8) + "");
                // Each coordinate is read from a single character, so only 0 to 9 can be reached,
                // matching the literal 10 in the bounds check below.
                cellX = MitrInteger.parseValue(name.charAt(5) + "");

                if (selectedShip == null) {
                    return;
                }
                // Tapping a cell the selected ship already covers confirms the ship, through the
                // same code 205 that a confirm key sends.
                if (occupies(cellX, cellY) == true) {
                    onCode(205);

                    return;
                }
                // The placement layer is cleared before either branch below redraws a ship, so the
                // old drawing goes even when the move is refused.
                placementLayer.reset();
                addControls();

                Ship newShip = null;

                // Orientation 1 shifts the start back by length - 1 along the first coordinate,
                // and orientation 2 does so along the second: a 4-long ship tapped at cellX 7 with
                // orientation 1 starts at 4. Any other orientation starts at the tapped cell.
                if (selectedShip.orientation == 1) {
                    newShip = new Ship(cellX - selectedShip.length + 1,
                                       cellY, selectedShip.length,
                                       selectedShip.horizontal);
                } else if (selectedShip.orientation == 2) {
                    newShip = new Ship(cellX,
                                       cellY - selectedShip.length + 1,
                                       selectedShip.length,
                                       selectedShip.horizontal);
                } else {
                    newShip = new Ship(cellX, cellY, selectedShip.length,
                                       selectedShip.horizontal);
                }

                // outOfBounds starts true and only becomes false after a cell passes both checks,
                // so any cell below 0 or at 10 or more rejects the move.
                boolean outOfBounds = true;
                int i = 0;

                while (i < newShip.length) {
                    if ((newShip.cells[i][0] < 0) ||
                        (newShip.cells[i][1] < 0)) {
                        outOfBounds = true;

                        break;
                    }
                    if ((newShip.cells[i][0] >= 10) ||
                        (newShip.cells[i][1] >= 10)) {
                        outOfBounds = true;

                        break;
                    }
                    outOfBounds = false;

                    i++;
                }
                if (outOfBounds == false) {
                    // The new Ship takes the old one's orientation, and its sprites get labelStyle
                    // so it still shows as selected.
                    newShip.orientation = selectedShip.orientation;
                    newShip.verticalSprite.setStyle(labelStyle);
                    newShip.horizontalSprite.setStyle(labelStyle);
                    newShip.verticalSprite.setHidden(false);
                    newShip.horizontalSprite.setHidden(false);
                    placeShip(newShip, true, false, placementLayer);
                    selectedShip = newShip;
                    selectedShip.refreshSprite();
                } else {
                    // A refused move redraws the previous ship where it was.
                    placeShip(selectedShip, true, false, placementLayer);
                }
            }

            return;
        }
        if (name.equals("back-icon") == true) {
            onCode(102);

            return;
        }
        // Rotate and yes both send code 101; onCode tells them apart by the rotate button's
        // current tag.
        if (name.equals("rotate") == true) {
            onCode(101);

            return;
        }
        if (name.equals("yes") == true) {
            onCode(101);

            return;
        }
    }

    /**
     * Check if the given cell is occupied by the selected ship.
     * @param x X position of the cell.
     * @param y Y position of the cell.
     * @return true if the given cell is occupied by the selected ship,
     *         false otherwise.
     */
    private boolean occupies(int x, int y) {
        // Outside moving mode, or with nothing selected, no cell counts as occupied.
        if ((playing == false) || (selectedShip == null)) {
            return false;
        }
        int i = 0;

        while (i < selectedShip.length) {
            if ((selectedShip.cells[i][0] == x) &&
                (selectedShip.cells[i][1] == y)) {
                return true;
            }
            i++;
        }

        return false;
    }

    public int onStatus(int wparam) {
        return 15278;
    }

    /**
     * Handle keypad input.
     *
     * @param keyCode Key code.
     *
     */
    public int onCode(int keyCode) {
        // keyPad maps the key code to a keypad character, so number keys work alongside the other
        // codes. Codes 205 and 305 and the '5' key confirm and skip this block to reach the
        // placement check; every other key is handled inside it.
        int keyPad = KeyCodes.keyToChar(3, keyCode, 1);

        if ((keyCode != 205) && (keyCode != 305) && (keyPad != '5')) {
            // Rotation only applies while a ship is being moved, and a null from rotate leaves the
            // current ship unchanged.
            if ((keyCode == 101) && rotateButton.getTag().equals("rotate")) {
                if ((playing == true) && (selectedShip != null)) {
                    Ship newShip = selectedShip.rotate();

                    if (newShip != null) {
                        placementLayer.reset();
                        addControls();
                        placeShip(newShip, true, false, placementLayer);
                        selectedShip = newShip;
                    }

                    return 15278;
                }

                // -23891 is returned for keys this screen ignores and for a refused placement, and
                // 15278 is returned for handled keys.
                return -23891;
            }
            // After the fleet is placed, the button carries the yes tag, and 101 starts a
            // GameScreen with auto-deploy on and its prompt off.
            if ((keyCode == 101) && rotateButton.getTag().equals("yes")) {
                Game.currentGame = new GameScreen();
                Game.currentGame.askAutoDeploy = false;
                Game.currentGame.autoDeploy = true;
                display.setListener(Game.currentGame);

                return 15278;
            }
            // Back clears the placed-fleet flag and restores auto-deploy prompting on
            // Game.currentGame before returning to the main menu.
            if (keyCode == 102) {
                Game.isFleetPlaced = false;
                Game.currentGame.askAutoDeploy = true;
                Game.currentGame.autoDeploy = false;
                display.setListener(new MainMenuScreen(false, "play"));

                return 15278;
            }
            // The nested checks pick a direction: 203, 302 or '2' lowers cellY; 204, 308 or '8'
            // raises it; 201, 304 or '4' lowers cellX; and 202, 306 or '6' raises it. Each move
            // clamps to the range 0 through gridSize - 1.
            if ((keyCode != 203) && (keyCode != 302) && (keyPad != '2')) {
                if ((keyCode != 204) && (keyCode != 308) && (keyPad != '8')) {
                    if ((keyCode != 201) && (keyCode != 304) &&
                        (keyPad != '4')) {
                        if ((keyCode != 202) && (keyCode != 306) &&
                            (keyPad != '6')) {
                            return -23891;
                        }
                        cellX++;
                        if (cellX >= GameConfig.gridSize - 1) {
                            cellX = GameConfig.gridSize - 1;
                        }
                        // While no ship is being moved, raising cellX offers the next pending ship
                        // on large screens, and lowering cellY does the same on small screens.
                        if ((playing == false) && (GameConfig.largeScreen == true)) {
                            selectNextShip();
                        } else if ((playing == true) && (selectedShip != null)) {
                            // The shifted cells reach applyCells through the shipCells field, and
                            // the field is cleared straight after so a later call never reuses
                            // stale cells.
                            shipCells = selectedShip.shiftedCells(false, 1);
                            applyCells(selectedShip);
                            shipCells = null;
                        }

                        return 15278;
                    }
                    cellX--;
                    if (cellX < 0) {
                        cellX = 0;
                    }
                    if ((playing == true) && (selectedShip != null)) {
                        shipCells = selectedShip.shiftedCells(false, -1);
                        applyCells(selectedShip);
                        shipCells = null;
                    }

                    return 15278;
                }
                cellY++;
                if (cellY >= GameConfig.gridSize - 1) {
                    cellY = GameConfig.gridSize - 1;
                }
                if ((playing == true) && (selectedShip != null)) {
                    shipCells = selectedShip.shiftedCells(true, 1);
                    applyCells(selectedShip);
                    shipCells = null;
                }

                return 15278;
            }
            cellY--;
            if (cellY < 0) {
                cellY = 0;
            }
            if ((playing == false) && (GameConfig.largeScreen == false)) {
                selectNextShip();
            } else if ((playing == true) && (selectedShip != null)) {
                shipCells = selectedShip.shiftedCells(true, -1);
                applyCells(selectedShip);
                shipCells = null;
            }

            return 15278;
        }
        // A confirm is accepted only if every cell lies within the grid and is still 0 in
        // board.shipGrid; a ship with no cells counts as invalid.
        if ((playing == true) && (selectedShip != null)) {
            Board board = this.board;
            Ship ship = selectedShip;

            boolean validPlacement = false;

            if (ship != null) {
                int i = 0;

                while (i < ship.length) {
                    if ((ship.cells[i][0] < 0) ||
                        (ship.cells[i][1] < 0)) {
                        validPlacement = false;

                        break;
                    }
                    if ((ship.cells[i][0] >= GameConfig.gridSize) ||
                        (ship.cells[i][1] >= GameConfig.gridSize)) {
                        validPlacement = false;

                        break;
                    }
                    if (board.shipGrid[ship.cells[i][0]][ship.cells[i][1]] !=
                        0) {
                        validPlacement = false;

                        break;
                    }
                    validPlacement = true;

                    i++;
                }
            }
            if (!validPlacement) {
                return -23891;
            }
            // Leaving moving mode makes the next tap or matching move key offer the following
            // pending ship.
            playing = false;

            // The sprites drop labelStyle for a plain style before the ship is drawn on the board.
            LayoutStateBuilder builder = new LayoutStateBuilder();
            builder.setProperty(15, 1);
            builder.setProperty(16, 2);
            selectedShip.horizontalSprite.setStyle(builder.toLayoutState());
            selectedShip.verticalSprite.setStyle(builder.toLayoutState());
            selectedShip.horizontalSprite.setHidden(true);
            selectedShip.verticalSprite.setHidden(true);
            // placeShip subtracts one from both offsets on small and medium screens, so raising
            // the bases for this one call cancels that shift for the sprite drawn on gridView.
            if (GameConfig.smallScreen || GameConfig.mediumScreen) {
                colBase++;
                rowBase++;
            }
            placeShip(selectedShip, true, false, gridView);
            if (GameConfig.smallScreen || GameConfig.mediumScreen) {
                colBase--;
                rowBase--;
            }
            // placedCount indexes both arrays, so ships are stored in placement order before
            // board.markShip updates the board.
            board.ships[placedCount] = selectedShip;
            placedShips[placedCount] = selectedShip;
            board.markShip(selectedShip);
            placedCount++;
            selectedShip = null;
            // The next pending ship in order gets labelStyle to show that it is up next.
            if (placedCount < GameConfig.padding) {
                selectedShip = pendingShips[placedCount];
                selectedShip.horizontalSprite.setStyle(labelStyle);
                selectedShip.verticalSprite.setStyle(labelStyle);
                selectedShip.horizontalSprite.setHidden(false);
                selectedShip.verticalSprite.setHidden(false);
            }
            shipLayer.reset();
            placementLayer.reset();
            addControls();
            // Only the pending sprites from index placedCount on are redrawn, which drops the
            // ships already placed from the list.
            clearSpritesFrom(placedCount);
        }
        // With the fleet complete, selectedShip is null, so taps and moves do nothing from here.
        // placedCount is set to 10, the fleet is published through Game.ships, and the rotate
        // button becomes the yes button.
        if (placedCount == GameConfig.padding) {
            playing = true;
            placedCount = 10;
            cellX = 0;
            cellY = 0;
            Game.isFleetPlaced = true;
            Game.ships = placedShips;
            rotateButton.setText("yes-icon.png");
            rotateButton.setTag("yes");
            rotateButton.setFlags(8);
            placementLayer.reset();
            addControls();
        }

        return 15278;
    }

    /**
     * Place ship on board.
     * @param ship Ship to place.
     * @param select Selection flag (unused).
     * @param firstTime Whether the ship is placed in the initial ship list.
     * @param layer Where we add the ship.
     */
    private boolean placeShip(Ship ship, boolean select, boolean firstTime,
                              ScreenManager layer) {
        // Converts the ship's first cell into pixel offsets: the first coordinate picks the row
        // and the second picks the column, with each step being fontSize - 1 pixels. Only that
        // first cell is checked, and a negative or off-grid start draws nothing. Every path
        // returns false, and drawing sets selectedShip to the drawn ship as a side effect.
        boolean draft = false;
        int x = ship.cells[0][0];
        int y = ship.cells[0][1];
        boolean horizontal = ship.horizontal;
        int left = 0;

        if ((x >= 0) && (y >= 0)) {
            if ((x >= GameConfig.gridSize) || (y >= GameConfig.gridSize)) {
                draft = false;

                return draft;
            }

            int top;

            // On small screens, pending ships are listed below a ten-row board. On large screens
            // they start just under the header, raised by boardGap on widths from 321 to 480, and
            // the ship at first coordinate 0 is raised two more pixels.
            if (firstTime) {
                if (!GameConfig.largeScreen) {
                    top = rowBase + GameConfig.boardGap +
                              (10 * (GameConfig.fontSize - 1) + GameConfig.headerHeight);
                } else {
                    top = rowBase + GameConfig.boardGap +
                              GameConfig.headerHeight + 2;
                    if ((ScreenManager.getScreenWidth() > 320) &&
                        (ScreenManager.getScreenWidth() <= 480)) {
                        top -= GameConfig.boardGap;
                    }
                    if (x == 0) {
                        top -= 2;
                    }
                }
            } else {
                top = rowBase + GameConfig.headerHeight;
            }
            // Ships drawn on gridView always start at the board's top, whatever firstTime says.
            if (layer == gridView) {
                top = rowBase + GameConfig.headerHeight;
            }
            // With rowBase 21, headerHeight 20 and fontSize 16, a ship on row 3 in the placement
            // layer gets top 21 + 20 + 3 * 15 = 86.
            top = top + x * (GameConfig.fontSize - 1);
            // Large-screen pending ships are centred in the left margin, using five times fontSize
            // as the width of the list.
            if (GameConfig.largeScreen && firstTime) {
                left = (colBase -
                           GameConfig.fontSize * 5) / 2 +
                          y * (GameConfig.fontSize - 1) + 1;
            } else {
                left = colBase + y * (GameConfig.fontSize - 1) + 1;
            }
            if (GameConfig.smallScreen || GameConfig.mediumScreen) {
                left--;
                top--;
            }
            // The orientation picks which of the ship's two sprites is drawn, and the sprites of
            // first-time placements are recorded in spriteHistory while there is room.
            if (horizontal == true) {
                if ((pendingIndex < GameConfig.padding) && firstTime) {
                    spriteHistory[pendingIndex++] = ship.horizontalSprite;
                }
                currentSprite = ship.horizontalSprite;
                ship.horizontalSprite.setClip(left, top);
                layer.addWidget(currentSprite);
            }
            if (horizontal == false) {
                if ((pendingIndex < GameConfig.padding) && firstTime) {
                    spriteHistory[pendingIndex++] = ship.verticalSprite;
                }
                currentSprite = ship.verticalSprite;
                ship.verticalSprite.setClip(left, top);
                layer.addWidget(currentSprite);
            }
            selectedShip = ship;
            draft = false;

            return draft;
        }
        draft = false;

        return draft;
    }

    /**
     * Select next ship from pending ships list.
     */
    private void selectNextShip() {
        // Selection restarts the cursor at 0, 0 and takes the ship at pendingIndex, if one is
        // left.
        cellY = 0;
        cellX = 0;

        Ship newShip = null;

        if (pendingIndex < 5) {
            newShip = pendingShips[pendingIndex];
        }
        if (newShip != null) {
            // On small screens, each cell's first coordinate moves by gridSize - length before
            // drawing: on a 10-cell grid a 3-long ship moves by 7.
            if (!GameConfig.largeScreen) {
                int i = 0;

                while (i < newShip.cells.length) {
                    newShip.cells[i][0] = newShip.cells[i][0] +
                                          (GameConfig.gridSize - newShip.length);
                    i++;
                }
            }
            placeShip(newShip, true, false, placementLayer);
            selectedShip = newShip;
            playing = true;
            // pendingIndex advances past the taken ship, so clearSpritesFrom lists only the ships
            // after it.
            if (pendingIndex <= 4) {
                pendingIndex++;
            }
            clearSpritesFrom(pendingIndex);
        }
        display.setScreens(scene);
    }

    /**
     * Apply the pending ship cells to the given ship.
     * @param ship Ship to move.
     * @return true if the operation was successful, false otherwise.
     */
    private boolean applyCells(Ship ship) {
        // Moves the ship to the cells the caller staged in shipCells and redraws it on
        // placementLayer; if either value is null, it returns false and changes nothing. The cells
        // are assigned to selectedShip, which every caller passes as ship.
        boolean rc = false;
        int[][] cells = shipCells;

        if ((cells == null) || (ship == null)) {
            return rc;
        }
        selectedShip.cells = cells;
        placeShip(ship, true, false, placementLayer);
        selectedShip = ship;
        if (ship.horizontal) {
            currentSprite = ship.horizontalSprite;
        } else {
            currentSprite = ship.verticalSprite;
        }
        rc = true;

        return rc;
    }

    /**
     * Clear the ship layer and show the remaining sprites starting at the
     * given index.
     * @param index Index of the first sprite to show.
     */
    private void clearSpritesFrom(int index) {
        // Rebuilds the pending list from spriteHistory, skipping empty slots.
        shipLayer.reset();
        if (spriteHistory != null) {
            int i = index;

            while (i < spriteHistory.length) {
                if (spriteHistory[i] == null) {
                    i++;
                    continue;
                }
                shipLayer.addWidget(spriteHistory[i]);

                i++;
            }
        }
    }

    /**
     * Catch screen resize event.
     * Only the original screen height is supported; otherwise a popup
     * is shown.
     */
    public int onReset() {
        // The screen height is compared with the display's ch property. A match restores the
        // scene; otherwise a help-mode popup without an icon is shown, which uses the help
        // background and leaves the background unlocked.
        if (ScreenManager.getScreenHeight() ==
            MitrInteger.parseValue(Game.display.getProperty("ch"))) {
            Game.display.setScreens(scene);
        } else {
            MessagePopup popup = new MessagePopup("Flip not supported", false);
            popup.helpMode = true;
            popup.icon = null;
            ScreenManager sceneTemp = popup.build();
            Game.display.setScreen(sceneTemp);
        }

        return 15278;
    }
}
