package unnamed;

import javax.microedition.lcdui.Displayable;

final class RaceContext extends BaseScene {
    private static final int[] offsetVec = new int[4];
    private static final int[] heights = new int[4];
    private static int frameCount;
    private static int elapsedTime;
    private static int minSpeed = 50;
    private static int maxSpeed = 65;
    private static int scrollOffset;
    private static int trackScale = 1310720;
    private static int accelFactor = 212321;
    private static int brakeFactor = 154415;
    private static int hudHeight = 84;
    private boolean driftActive = false;
    private boolean isCrashed = false;
    private int currentLevel;
    private boolean active;
    private int levelTimer;
    private TrackData trackData;
    private int lapCount;
    private byte raceMode;
    private int state2;
    private int finishTime;
    private int[] activeSlots;
    private Waypoint[] waypoints;
    private RacerCar playerCar;
    private RacerCar[] hazards;
    private RacerCar targetCar;
    private int boostLevel;
    private int minDistance;
    private byte hasStartPosition;
    private int peakDamage;
    private Effect[] effects;
    private int scrollY;
    private int kills;
    private short bonusScore;
    private short baseY;
    private int tricksDone;
    private int spawnTimer;
    private int aiDifficulty;
    private boolean paused;
    private boolean soundOn;
    private static final int spawnBase = SpriteTable.ids[1];
    private boolean isOnTrack;
    private int cooldown2;
    private RacerCar surface;
    private int activeText;
    private int steerState;
    private int pendingText;
    private int listSelection;
    private int[][] levelLayouts;

    /**
     * Runs its per-level setup only once until changeState clears isOnTrack again. States 1 and 3
     * leave the flag as it is, so after them this method does nothing more.
     */
    private final void setStateTimeout() {
        if (this.isOnTrack)
            return;
        switch (this.currentLevel) {
            default:
                break;
            // Relies on surface having been created by changeState(6) before this runs.
            case 6:
                this.surface.enterStateSix();
                break;
            case 2:
            case 4:
            case 5:
            case 7:
                this.cooldown2 = 5000;
                break;
        }
        this.isOnTrack = true;
    }

    private final void changeState(int paramInt) {
        RacerCar racerCar = this.playerCar;
        int j = -1;
        // j stays -1 except in states 4 and 7. Only those two open the one-row menu and switch to
        // state 7 below.
        switch (paramInt) {
            default:
                break;
            case 6:
                this.isOnTrack = false;
                // Places the new sprite 327680 (5 << 16) behind the player's surface value, in the
                // same lateral lane.
                this.surface = createSprite(1, spawnBase, racerCar.getSurfaceValue() - 327680, racerCar.getLateral());
                queueText(189);
                break;
            case 7:
                this.isOnTrack = false;
                this.active = false;
                j = 181;
                queueText(190);
                this.boostLevel = 6553600;
                break;
            case 5:
                this.isOnTrack = false;
                queueText(187);
                break;
            case 3:
                this.aiDifficulty = 2;
                this.cooldown2 = 10000;
                queueText(185);
                break;
            case 1:
                queueText(183);
                this.boostLevel = 6553600;
                break;
            case 4:
                this.aiDifficulty = 3;
                this.isOnTrack = false;
                j = 180;
                queueText(186);
                break;
            case 2:
                this.isOnTrack = false;
                queueText(184);
                break;
        }
        if (j != -1) {
            short[][] menu = new short[1][2];
            menu[0][0] = 11;
            menu[0][1] = (short) j;
            loadMenu(menu);
            setState(7);
        }
        // Stored last, so the switch above still sees the previous level in currentLevel.
        this.currentLevel = paramInt;
    }

    /**
     * Only one text can wait. A second call before the active text is replaced overwrites the
     * pending id. steerState 2 marks that a text is waiting, and showQueuedText resets it to 0.
     */
    private final void queueText(int paramInt) {
        this.pendingText = paramInt;
        if (this.activeText == -1) {
            showQueuedText();
        } else {
            this.steerState = 2;
        }
    }

    private final void showQueuedText() {
        // Leaves an 8-pixel margin across the screen width.
        int j = ((Displayable) this.engine).getWidth() - 8;
        this.engine.setTextRegion(0, this.pendingText, 1, j);
        this.activeText = this.pendingText;
        this.pendingText = -1;
        this.steerState = 0;
    }

    private void refreshMenu(boolean paramBoolean) {
        GameScreen gameScreen = this.engine;
        RacerCar racerCar = this.playerCar;
        int i = this.state2;
        int s1 = 0;
        switch (i) {
            default:
                break;
            case 4:
            case 6:
                s1 = paramBoolean ? 176 : 177;
                break;
            case 5:
                gameScreen.setBestTime(sumWeights());
                s1 = paramBoolean ? 176 : 177;
                break;
            case 0:
            case 1:
            case 2:
            case 7:
                // With neither button down, the label follows the current start grid. If both are
                // down, button 2 wins and sets grid 0.
                if (!gameScreen.isButtonDown(2) && !gameScreen.isButtonDown(3)) {
                    s1 = (racerCar.getStartGrid() == 0) ? 176 : 177;
                    break;
                }
                if (gameScreen.isButtonDown(2)) {
                    s1 = 176;
                    racerCar.setStartGrid(0);
                    gameScreen.clearComboTrigger(2);
                    break;
                }
                s1 = 177;
                // Selects the last hazard slot, so hazards must be non-empty. An empty array would
                // store -1.
                racerCar.setStartGrid(this.hazards.length - 1);
                gameScreen.clearComboTrigger(3);
                break;
            case 3:
                s1 = paramBoolean ? 138 : 139;
                break;
            // State 8 only records best values and marks the combo. It returns before the list is
            // rebuilt, the money is added, and the data is saved.
            case 8:
                gameScreen.setBestDistance(this.minDistance);
                gameScreen.setBestLap(racerCar.getTrafficDelay());
                gameScreen.setBestSpeed(this.peakDamage);
                GameScreen.markComboDone(gameScreen.getCursorX(), gameScreen.getCursorY());
                return;
        }

        // Build the label/value rows of the result list for the current mode.
        boolean wide = gameScreen.isWide();
        int block;
        // States 3 and 6 show the raw block. State 2 adds the traffic delay once a lap has
        // started, and uses the delay alone while spinning.
        if (i != 3 && i != 6) {
            if (i == 2) {
                if (racerCar.getLap() == 0) {
                    block = racerCar.getBlock();
                } else if (!racerCar.isSpinning()) {
                    block = racerCar.getTrafficDelay() + racerCar.getBlock();
                } else {
                    block = racerCar.getTrafficDelay();
                }
            } else {
                block = racerCar.getTrafficDelay();
            }
        } else {
            block = racerCar.getBlock();
        }
        // A lap of -1 is shown as 0.
        int lap = (racerCar.getLap() == -1) ? 0 : racerCar.getLap();
        int cursorIndex = 0;
        int kills = this.kills;
        int distance = this.minDistance;
        // When paramBoolean is false, the cursor row, if shown, reads 0.
        if (paramBoolean)
            cursorIndex = gameScreen.indexOf(gameScreen.getCursorX(), gameScreen.getCursorY());
        int[][] stats;
        switch (i) {
            case 0:
            case 2:
                // Wide screens get one extra trailing row with the cursor index (label 152).
                if (wide) {
                    stats = new int[][]{{153, racerCar.getStartGrid() + 1}, {154, block}, {72, distance}, {155, lap}, {166, kills}, {152, cursorIndex}};
                    break;
                }
                stats = new int[][]{{153, racerCar.getStartGrid() + 1}, {154, block}, {72, distance}, {155, lap}, {166, kills}};
                break;
            case 1:
                if (wide) {
                    stats = new int[][]{{153, racerCar.getStartGrid() + 1}, {154, block}, {166, kills}, {152, cursorIndex}};
                    break;
                }
                stats = new int[][]{{153, racerCar.getStartGrid() + 1}, {154, block}, {166, kills}};
                break;
            case 3:
                if (wide) {
                    stats = new int[][]{{154, block}, {150, this.bonusScore}, {166, kills}, {152, cursorIndex}};
                    break;
                }
                stats = new int[][]{{154, block}, {150, this.bonusScore}, {166, kills}};
                break;
            case 4:
                if (wide) {
                    stats = new int[][]{{157, this.baseY}, {154, block}, {158, this.tricksDone}, {166, kills}, {152, cursorIndex}};
                    break;
                }
                stats = new int[][]{{157, this.baseY}, {154, block}, {158, this.tricksDone}, {166, kills}};
                break;
            case 5: {
                // Rows are one per slot, then total, block and kills, plus the cursor row on wide
                // screens. For example, 3 slots on a wide screen give 3 + 4 = 7 rows.
                int slotCount = this.activeSlots.length;
                stats = new int[(wide ? 4 : 3) + slotCount][];
                int row = 0;
                int total = 0;
                for (int slot = 0; slot < slotCount; slot++, row++) {
                    int label;
                    switch (slot) {
                        case 1:
                            label = 160;
                            break;
                        case 2:
                            label = 161;
                            break;
                        case 3:
                            label = 162;
                            break;
                        case 4:
                            label = 163;
                            break;
                        case 5:
                            label = 164;
                            break;
                        case 6:
                            label = 165;
                            break;
                        // Slot 0 and any slot past 6 share label 159.
                        default:
                            label = 159;
                            break;
                    }
                    stats[row] = new int[]{label, this.activeSlots[slot]};
                    total += this.activeSlots[slot];
                }
                stats[row++] = new int[]{250, total};
                stats[row++] = new int[]{154, block};
                stats[row++] = new int[]{166, kills};
                if (wide) {
                    stats[row] = new int[]{152, cursorIndex};
                }
                break;
            }
            case 6:
            case 7:
                if (wide) {
                    stats = new int[][]{{154, block}, {166, kills}, {152, cursorIndex}};
                    break;
                }
                stats = new int[][]{{154, block}, {166, kills}};
                break;
            default:
                stats = new int[0][];
                break;
        }
        this.listSelection = s1;
        this.levelLayouts = stats;
        // The second isWide() call repeats the check made into wide above.
        if (paramBoolean && gameScreen.isWide()) {
            byte cursorX = gameScreen.getCursorX();
            byte cursorY = gameScreen.getCursorY();
            GameScreen.addMoney(gameScreen.indexOf(cursorX, cursorY));
            if (i == 7) {
                if (!GameScreen.isComboDone(cursorX, cursorY))
                    this.driftActive = true;
                gameScreen.clearHold(cursorX);
            }
            // Held state is read before and after markComboDone. isCrashed is set only when
            // marking the combo turns the hold on.
            boolean bool = gameScreen.isHeld(cursorX);
            GameScreen.markComboDone(cursorX, cursorY);
            if (gameScreen.isHeld(cursorX) && !bool)
                this.isCrashed = true;
            if (this.state2 == 3 || this.state2 == 6)
                gameScreen.setBestLap(this.playerCar.getBlock());
        }
        // This runs for every state except 8, and ends with a refresh and a save.
        gameScreen.setBestSpeed(this.peakDamage);
        if (this.state2 == 4) {
            gameScreen.setBestTime(this.baseY);
        } else if (this.hasStartPosition > -1) {
            gameScreen.setBestDistance(this.minDistance);
            gameScreen.setBestLap(this.playerCar.getTrafficDelay());
        }
        GameScreen.setRefresh(true);
        gameScreen.saveData();
    }

    /**
     * Draws only the first sprite, so the car must have at least one.
     */
    private static void applyItemData(Renderer paramRenderer, RacerCar paramRacerCar) {
        paramRenderer.render(paramRacerCar.getSprites()[0], null);
    }
}
