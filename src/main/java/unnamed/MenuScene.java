/*
 * Builds each menu screen as a row list of text ids and keeps one screen active at a time. Key
 * presses on a list screen move the selection, go back or select a row. The fields screen, list
 * and title hold what paint draws. The fields carPurpose, tier, event and car carry the player's
 * choices from screen to screen until startRace hands car, track and mode to the engine. Page and
 * confirm screens replace the list with a scrolling text frame and return to the screen held in
 * pageReturn. Buying a car or an upgrade level checks the money first and saves the game right
 * after.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The game's front end (scene 0): the main menu and its screens, drawn and driven through
 * GameScreen's list, panel, text and progress helpers. A race is started with startRace once the
 * race parameters are set; the app ends through pause.
 */
final class MenuScene extends BaseScene {
    /**
     * Screen ids stored in screen; back and select switch on them, and several of them also decide
     * what paintDetails shows.
     */
    private static final int MAIN = 0;
    private static final int MORE = 1;
    private static final int OPTIONS = 2;
    private static final int TIERS = 3;
    private static final int EVENTS = 4;
    private static final int CARS = 5;
    private static final int TRACKS = 6;
    private static final int DEALER = 7;
    private static final int UPGRADES = 8;
    private static final int PAGE = 9;
    private static final int CONFIRM = 10;

    // What the car list leads to.
    private static final int FOR_CAREER = 0;
    private static final int FOR_QUICK_RACE = 1;
    private static final int FOR_UPGRADES = 2;

    /**
     * Text ids of the main menu rows in order; selectMain matches on the same ids, and 22, 24, 25
     * and 285 are also the titles of the screens they open.
     */
    private static final short[] MAIN_ITEMS = {280, 281, 282, 283, 284, 22, 25, 24, 285, 289};
    /**
     * In both lists the trailing 5 row has no case of its own and falls to the branch that calls
     * back, which for these screens rebuilds the main list.
     */
    private static final short[] MORE_ITEMS = {286, 287, 288, 5};
    private static final short[] OPTION_ITEMS = {60, 61, 62, 5};

    /**
     * One of the screen constants; on PAGE and CONFIRM the previous list is kept but is neither
     * drawn nor moved.
     */
    private int screen;
    /**
     * Text id of the panel title, -1 for the main menu.
     */
    private int title;
    /**
     * The current rows as a GameScreen track array; it is null only until the first enter builds a
     * list, which paint checks.
     */
    private short[] list;
    private int carPurpose;
    /**
     * Tier and event rows picked on the career screens; a career race passes both to startRace
     * with getCellOffset(tier, event) as its track.
     */
    private int tier;
    private int event;
    /**
     * Car index, set from a car row through selectIndexOf or by the main menu's 282 row; buyLevel,
     * upgradePrice, paintDetails and startRace read it.
     */
    private int car;
    /**
     * Screen that leaving a PAGE or CONFIRM returns to; only DEALER, UPGRADES and MORE are rebuilt
     * as such, and any other value leads to the main list.
     */
    private int pageReturn;
    /**
     * One buffer for every number and time that paintDetails formats.
     */
    private CompactString text = new CompactString(50, 0);

    MenuScene(GameScreen gameScreen) {
        super(gameScreen);
    }

    /**
     * -1 is the start of the app; 6, 21, 22 and 23 come after a race with its result; 28 is a quit
     * from the race's pause menu.
     */
    public final void enter(int mode) {
        SoundManager sound = engine.getSoundManager();
        // The race closes the player when it ends, so it is opened again on every entry.
        sound.open(0);
        sound.select(0);
        // Only the app start restores the sound switch and preloads the images of stage table
        // entries whose second word has the 2 bit set; the table is read in pairs until an even
        // slot holds -1.
        if (mode == -1) {
            sound.setEnabled(GameScreen.isSoundFlagOn());
            GameScreen.setAmbientLevel(394758);
            GameScreen.setStateWhite();
            for (int i = 0; GameScreen.stageTable[i << 1] != -1L; ++i) {
                if ((GameScreen.stageTable[(i << 1) + 1] & 2L) != 0L) {
                    SpriteData.loadImage(engine.getResources(), (int) GameScreen.stageTable[i << 1]);
                }
            }
        }
        // The main list is built first, so a result page opened next returns to it through
        // pageReturn MAIN.
        showList(MAIN, -1, MAIN_ITEMS);
        // Body ids by mode: 6 gives 295, 21 gives 296, 22 gives 297 and 23 gives 298.
        if (mode == 6 || mode >= 21 && mode <= 23) {
            // The result page: 6 a race with no prize, 21 the prize won, 22 a tier unlocked, 23 a
            // record broken.
            showPage(294, mode == 6 ? 295 : 275 + mode, MAIN);
        }
    }

    public final void start() {
        engine.getSoundManager().select(0);
    }

    public final void stop() {
        engine.getSoundManager().stopAll();
    }

    /**
     * Keeps the sound switch for the settings record, which is written when the app ends.
     */
    public final void leave() {
        GameScreen.setOverlay(false);
        GameScreen.setSoundFlag(engine.getSoundManager().isEnabled());
        engine.getSoundManager().stopSelected();
    }

    /**
     * Sizes a track array for the items, adds each id as an unmarked row and makes it the current
     * screen.
     */
    private void showList(int next, int titleId, short[] items) {
        short[] entries = GameScreen.newTrackArray(items.length);
        GameScreen.resetTrack(entries, 0);
        for (int i = 0; i < items.length; ++i) {
            GameScreen.addTrackEntry(entries, items[i], false, false);
        }
        setList(next, titleId, entries);
    }

    /**
     * Every list screen is entered through here, so the soft keys, overlay and bracket are reset
     * on each change of screen.
     */
    private void setList(int next, int titleId, short[] entries) {
        screen = next;
        title = titleId;
        list = entries;
        // Every row is visible; a car list sets its own count of visible rows when drawn.
        GameScreen.setLimit(entries, entries[0]);
        GameScreen.setSoftKeys(4, 16);
        GameScreen.setOverlay(true);
        moveBracket();
    }

    /**
     * Leaves list as it was; setupList lays the text out in a frame 10 narrower than the screen
     * and 6 shorter than the list area, which drawListFrame paints and scrollList moves.
     */
    private void showPage(int titleId, int bodyId, int back) {
        screen = PAGE;
        pageReturn = back;
        GameScreen.setOverlay(false);
        GameScreen.setSoftKeys(4, 0);
        engine.setupList(titleId, bodyId, 0, 0, engine.getWidth() - 10, listHeight() - 6);
    }

    /**
     * The screen height less the height of frame 0 of sprite 21 and a margin of 8.
     */
    private int listHeight() {
        return engine.getHeight() - SpriteData.getFrameHeight(21, 0) - 8;
    }

    /**
     * Rows start below 4, getRowHeight() and 6, then step by 16; with a row height of 12, row 2
     * sits at 4 + 12 + 6 + 32 = 54.
     */
    private int rowY(int row) {
        return 4 + engine.getRowHeight() + 6 + (row << 4);
    }

    /**
     * The selected row is taken relative to list[6] before rowY turns it into a y, and the bracket
     * spans from 3 above to 13 below that y, one 16 step.
     */
    private void moveBracket() {
        int row = GameScreen.getTrackSelected(list) - list[6];
        engine.setTween(6, rowY(row) - 3, engine.getWidth() - 6, rowY(row) + 13, 150);
    }

    private boolean isCarList() {
        return screen == CARS || screen == DEALER;
    }

    /**
     * The early return for pages keeps the hidden list from moving or being selected while a text
     * frame is shown.
     */
    public final void handleKeys(int held, int action) {
        if (screen == PAGE || screen == CONFIRM) {
            engine.scrollList(held);
            // Only the confirm screen accepts this press, and the reset progress is written with
            // saveData before the main list returns.
            if (screen == CONFIRM && isPressed(held, action, 4128, 128)) {
                engine.resetProgress();
                engine.saveData();
                showList(MAIN, -1, MAIN_ITEMS);
            } else if (isPressed(held, action, 0, screen == CONFIRM ? 260 : 4)) {
                // Dealer and upgrade pages are opened by buyCar and buyLevel, so leaving them
                // rebuilds that shop screen rather than the main list.
                if (pageReturn == DEALER) {
                    showDealer();
                } else if (pageReturn == UPGRADES) {
                    showUpgrades();
                } else if (pageReturn == MORE) {
                    showList(MORE, 285, MORE_ITEMS);
                } else {
                    showList(MAIN, -1, MAIN_ITEMS);
                }
            }
            return;
        }
        if (isPressed(held, action, 8196, 0)) {
            GameScreen.prevItem(list);
            moveBracket();
        } else if (isPressed(held, action, 16640, 0)) {
            GameScreen.clearHeldKeys(16640);
            GameScreen.nextItem(list);
            moveBracket();
        } else if (isPressed(held, action, 0, 4)) {
            back();
        } else if (isPressed(held, action, 4128, 16)) {
            // Both the row and its text id are passed: the tier, event, track and upgrade screens
            // act on the row, the others on the id.
            select(GameScreen.getTrackSelected(list), GameScreen.getSelectedId(list));
        }
    }

    /**
     * CARS, DEALER, OPTIONS, MORE and TIERS all return to the main list, so a career car list does
     * not go back to its events; on MAIN back does nothing.
     */
    private void back() {
        switch (screen) {
            case MAIN:
                break;
            case EVENTS:
                showTiers();
                break;
            case UPGRADES:
                showCars(FOR_UPGRADES);
                break;
            case TRACKS:
                showCars(FOR_QUICK_RACE);
                break;
            default:
                showList(MAIN, -1, MAIN_ITEMS);
        }
    }

    private void select(int row, short id) {
        switch (screen) {
            case MAIN:
                selectMain(id);
                break;
            case MORE:
                if (id == 286) {
                    // The reset question is a confirm page with its own soft keys; declining it
                    // returns to the More list through pageReturn.
                    screen = CONFIRM;
                    pageReturn = MORE;
                    GameScreen.setOverlay(false);
                    GameScreen.setSoftKeys(256, 128);
                    engine.setupList(286, 293, 0, 0, engine.getWidth() - 10, listHeight() - 6);
                } else if (id == 287) {
                    engine.requestUrl(engine.buyUri, false);
                } else if (id == 288) {
                    engine.requestUrl(engine.moreGamesUri, false);
                } else {
                    back();
                }
                break;
            case OPTIONS:
                toggleOption(row, id);
                break;
            case TIERS:
                // Tiers flagged by showTiers cannot be entered; the press is ignored.
                if (!engine.hasSpecialCell(row)) {
                    tier = row;
                    showEvents();
                }
                break;
            case EVENTS:
                event = row;
                showCars(FOR_CAREER);
                break;
            case CARS:
                // Career and upgrade lists hold owned slots rather than car indices, so the row's
                // name id is turned back into a car index.
                car = engine.selectIndexOf(id);
                if (carPurpose == FOR_QUICK_RACE) {
                    showTracks();
                } else if (carPurpose == FOR_UPGRADES) {
                    showUpgrades();
                } else {
                    // Career race, mode 3: the tier is the group and the event the cell.
                    startRace(3, tier, event, engine.getCellOffset(tier, event));
                }
                break;
            case TRACKS:
                // A quick race uses group 0, the cell that findCellIndex(0) returns or 0 when it
                // is negative, and the chosen row as the track.
                int cell = engine.findCellIndex(0);
                startRace(0, 0, cell < 0 ? 0 : cell, row);
                break;
            case DEALER:
                buyCar(engine.selectIndexOf(id));
                break;
            case UPGRADES:
                // The upgrade rows are the categories in getUpgradeNames order, so the row is the
                // category.
                buyLevel(row);
                break;
        }
    }

    private void selectMain(short id) {
        switch (id) {
            case 280:
                showTiers();
                break;
            case 281:
                showCars(FOR_QUICK_RACE);
                break;
            case 282:
                // A mode 8 race with the first owned slot, or car 0 when nothing is owned.
                car = GameScreen.getRecordCount() > 0 ? GameScreen.getRecordSlot((byte) 0) : 0;
                startRace(8, 0, 0, 0);
                break;
            case 283:
                showDealer();
                break;
            case 284:
                showCars(FOR_UPGRADES);
                break;
            case 22:
                showList(OPTIONS, 22, OPTION_ITEMS);
                // Sets bits 0 to 2 of list[2] for the three switch rows; the back row, 3, is left
                // without them.
                for (int i = 0; i < 3; ++i) {
                    list[2] |= 1 << i;
                }
                markOptions();
                break;
            case 25:
                showPage(25, 31, MAIN);
                break;
            case 24:
                showPage(24, 30, MAIN);
                break;
            case 285:
                showList(MORE, 285, MORE_ITEMS);
                break;
            case 289:
                engine.pause();
                break;
        }
    }

    /**
     * Rows 0 to 2 follow OPTION_ITEMS order: sound, vibration, music.
     */
    private void markOptions() {
        GameScreen.setMarked(list, 0, engine.getSoundManager().isEnabled());
        GameScreen.setMarked(list, 1, GameScreen.isVibrateOn());
        GameScreen.setMarked(list, 2, GameScreen.isMusicOn());
    }

    /**
     * The same switches as the race's pause menu.
     */
    private void toggleOption(int row, short id) {
        if (id == 60) {
            SoundManager sound = engine.getSoundManager();
            sound.setEnabled(!sound.isEnabled());
            // Sound 0 is selected again after the switch, as enter and start do.
            sound.select(0);
        } else if (id == 61) {
            GameScreen.setVibrateFlag(!GameScreen.isVibrateOn());
            engine.vibrate(400);
        } else if (id == 62) {
            GameScreen.setMusicFlag(!GameScreen.isMusicOn());
        } else {
            // Returns before markOptions, which would otherwise mark rows 0 to 2 of the main list
            // that back has just built.
            back();
            return;
        }
        markOptions();
    }

    private void showTiers() {
        int count = engine.getGroupCount();
        short[] entries = GameScreen.newTrackArray(count);
        GameScreen.resetTrack(entries, 0);
        for (int i = 0; i < count; ++i) {
            GameScreen.addTrackEntry(entries, engine.getGroupId(i), false, false);
            // Bit i of entries[4] flags tier i; select ignores a flagged tier.
            if (engine.hasSpecialCell(i)) {
                entries[4] |= 1 << i;
            }
        }
        setList(TIERS, 280, entries);
    }

    private void showEvents() {
        int count = engine.getGroupSize(tier);
        short[] entries = GameScreen.newTrackArray(count);
        GameScreen.resetTrack(entries, 0);
        for (int i = 0; i < count; ++i) {
            // Each event row shows the shape id of its cell kind, and its mark is set when
            // isComboDone reports the tier and event pair.
            GameScreen.addTrackEntry(entries, GameScreen.shapeIdOf(engine.getCellKind(tier, i)), true, GameScreen.isComboDone(tier, i));
        }
        setList(EVENTS, engine.getGroupId(tier), entries);
    }

    /**
     * Career and upgrades list the cars owned; a quick race lists every car that can be bought.
     */
    private void showCars(int purpose) {
        carPurpose = purpose;
        // No cars leads to a message page that returns to the main list rather than to an empty
        // list.
        int count = purpose == FOR_QUICK_RACE ? engine.countFlagged() : GameScreen.getRecordCount();
        if (count == 0) {
            showPage(283, 299, MAIN);
            return;
        }
        short[] entries = GameScreen.newTrackArray(count);
        GameScreen.resetTrack(entries, 0);
        // The loop runs until count rows are added; for a quick race with cars 0, 2 and 3 flagged,
        // count is 3 and i runs 0 to 3, skipping 1.
        for (int i = 0, n = 0; n < count; ++i) {
            int index = purpose == FOR_QUICK_RACE ? i : GameScreen.getRecordSlot((byte) i);
            if (purpose != FOR_QUICK_RACE || engine.isFlagged(i, 1)) {
                GameScreen.addTrackEntry(entries, engine.getCarNameId(index), false, false);
                ++n;
            }
        }
        // Titles: upgrades 284, career 280, quick race 281.
        setList(CARS, purpose == FOR_UPGRADES ? 284 : purpose == FOR_CAREER ? 280 : 281, entries);
    }

    private void showTracks() {
        int count = engine.getItemCount();
        short[] entries = GameScreen.newTrackArray(count);
        GameScreen.resetTrack(entries, 0);
        for (int i = 0; i < count; ++i) {
            // Track names are consecutive text ids from 300, one per track index.
            GameScreen.addTrackEntry(entries, 300 + i, false, false);
        }
        setList(TRACKS, 281, entries);
    }

    private void showDealer() {
        int count = engine.countFlagged();
        short[] entries = GameScreen.newTrackArray(count);
        GameScreen.resetTrack(entries, 0);
        // Same filter as a quick race; each row's mark is set for cars that already have a record.
        for (int i = 0, n = 0; n < count; ++i) {
            if (engine.isFlagged(i, 1)) {
                GameScreen.addTrackEntry(entries, engine.getCarNameId(i), true, GameScreen.hasRecord((byte) i));
                ++n;
            }
        }
        setList(DEALER, 283, entries);
    }

    private void buyCar(int index) {
        // An owned car is ignored; too little money opens a page that leads back to the dealer.
        if (GameScreen.hasRecord((byte) index)) {
            return;
        }
        if (GameScreen.getMoney() < engine.getCarPrice(index)) {
            showPage(283, 292, DEALER);
            return;
        }
        // The car is recorded and saved, and its row is marked without rebuilding the list.
        engine.recordSlot((byte) index);
        engine.saveData();
        GameScreen.setMarked(list, GameScreen.getTrackSelected(list), true);
    }

    private void showUpgrades() {
        short[] names = GameScreen.getUpgradeNames();
        short[] entries = GameScreen.newTrackArray(names.length);
        GameScreen.resetTrack(entries, 0);
        for (int i = 0; i < names.length; ++i) {
            GameScreen.addTrackEntry(entries, names[i], false, false);
        }
        setList(UPGRADES, 284, entries);
    }

    /**
     * Buys the next level of a category for the chosen car, once, while the money lasts.
     */
    private void buyLevel(int category) {
        // With three levels in a category, level 2 buys level 3; at level 3 nothing happens.
        int level = GameScreen.getLevelAt(car, category);
        if (level >= GameScreen.getUpgradeLevels()[category].length) {
            return;
        }
        if (GameScreen.getMoney() < upgradePrice(category, level)) {
            showPage(284, 292, UPGRADES);
            return;
        }
        engine.applyLevel(car, category, (byte) (level + 1));
        engine.saveData();
    }

    private int upgradePrice(int category, int level) {
        // The base price of this level in the category, scaled by the car's factor through
        // FixedMath.mul.
        return FixedMath.mul(GameScreen.getUpgradePrices()[category][level], engine.getUpgradeFactor(car));
    }

    private void startRace(int mode, int group, int cell, int track) {
        // The chosen car and track are set before setPose and startRace, and the race's lap count
        // is read after the track is set.
        engine.setCurrentIndex(car);
        engine.setSelectedIndex(track);
        // The lap count of the track's record.
        engine.setPlayerSlot(engine.getItemValue());
        engine.setPose(mode, group, cell);
        GameScreen.setOverlay(false);
        engine.startRace(0);
    }

    public final void update(int dt) {
        GameScreen.advanceTween(dt);
        GameScreen.tickRivals((long) dt);
    }

    /**
     * Paints run on the display's thread and may come before enter has built the first list.
     */
    public final void paint(Graphics g) {
        if (list == null) {
            return;
        }
        int width = engine.getWidth();
        SpriteData.setPaletteColor(g, 0);
        // The whole screen is cleared with palette color 0 before each frame.
        g.fillRect(0, 0, width, engine.getHeight());
        if (screen == PAGE || screen == CONFIRM) {
            engine.drawListFrame(g);
        } else {
            engine.drawPanel(g, title, 4, 4, width - 8, listHeight());
            if (isCarList()) {
                // Car lists are drawn into the height from row 0 to 20 above the list area's
                // bottom and 24 narrower than the screen; other lists use drawList.
                engine.drawListRows(g, 12, rowY(0), listHeight() - rowY(0) - 20, list, width - 24);
            } else {
                engine.drawList(g, 12, rowY(0), list, true);
            }
            // Details go near the lower right corner of the panel.
            paintDetails(g, width - 10, listHeight() - 10);
        }
        // Side icons are drawn on every screen, pages included.
        engine.drawSideIcons(g);
    }

    /**
     * The money and, for the selected row, its price, reward or record.
     */
    private void paintDetails(Graphics g, int x, int y) {
        int row = GameScreen.getTrackSelected(list);
        int value;
        switch (screen) {
            case EVENTS:
                value = engine.getCellValue(tier, row);
                break;
            case DEALER:
                value = engine.getCarPrice(engine.selectIndexOf(GameScreen.getSelectedId(list)));
                break;
            case UPGRADES:
                int level = GameScreen.getLevelAt(car, row);
                // A category at its top level shows price 0; the current level is drawn 60 to the
                // left and one 12 step up.
                value = level < GameScreen.getUpgradeLevels()[row].length ? upgradePrice(row, level) : 0;
                text.setLength(0);
                engine.formatPlain(text, level);
                GameScreen.drawText(text, 3, x - 60, y - 12, 24);
                break;
            case TRACKS:
                text.setLength(0);
                // The track's best time goes at the bottom left and its best lap one 12 step above
                // it.
                engine.formatTime(engine.getBestTime(row), 0, text);
                GameScreen.drawText(text, 1, 12, y, 20);
                engine.formatTime(GameScreen.getBestLap(row), 0, text);
                GameScreen.drawText(text, 1, 12, y - 12, 20);
                value = GameScreen.getMoney();
                break;
            default:
                value = GameScreen.getMoney();
        }
        engine.formatSigned(value, text);
        GameScreen.drawText(text, 3, x, y, 24);
        // On shop screens the price is drawn with the money one 12 step above it.
        if (screen == UPGRADES || screen == DEALER) {
            engine.formatSigned(GameScreen.getMoney(), text);
            GameScreen.drawText(text, 1, x, y - 12, 24);
        }
    }
}
