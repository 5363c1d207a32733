package unnamed;

final class RaceContext extends BaseScene {
  private static final int[] offsetVec = new int[4];
  private static final int[] angleVec = new int[4];
  private static final int[] scratchC = new int[4];
  private static final int[] heights = new int[4];
  public static final FixedMatrix scratchMatrix = new FixedMatrix();
  private static int frameRate = 34;
  private static int lastTick = 0;
  private static int defaultSpeed = 65;
  private static int cursorY = 0;
  private static int reactionTimer = 50;
  private static int baseSpeed = 65;
  private static int animTick = 0;
  private static int gaugeScale = 0x140000;
  private static int accelConst = 212321;
  private static int decelConst = 154415;
  private static int cameraHeight = 0x54;
  private static int gaugeBarHeight = 5;
  private boolean paused;
  private static int bonusPoints = 0;
  private static int collisionCount = 0;
  private static int fallSpeed;
  private int phase;
  private int originY;
  private int moveState;
  private int currentLevel;
  private boolean active;
  private int cursorIndex;
  private short[] menuItems;
  private short[] menuItemsB;
  private Camera currentSprite;
  private FixedMatrix bodyMatrix;
  private GroupNode focusItem;
  private GroupNode[] itemList;
  private Camera camera;
  private FixedMatrix shadowMatrix;
  private EmptyObject3D appearance;
  private int[] levelScores;
  private int cameraX;
  private byte faction;
  private byte exitLayoutRow;
  private int state2;
  private byte layerCount;
  private byte flags;
  private int anchorA;
  private int lastFocus;
  private int anchorB;
  private int alternateLayer;
  private int[] checkpointIndices;
  private int[] checkpointTimes;
  private int[] activeSlots;
  private int activeCount;
  private SceneNode leftMirror;
  private SceneNode rightMirror;
  private GroupNode activeItem;
  private SequencePlayer hornController;
  private GroupNode[] pathPanels = new GroupNode[2];
  private SequencePlayer[] pathSprites = new SequencePlayer[2];
  private SceneNode fogLight;
  private SceneNode dashLamp;
  private SceneNode frameC;
  private SceneNode centerSprite;
  private SequencePlayer borderSprite;
  private SequencePlayer[] borderSprites;
  private int cooldown;
  private Collision actorPool = new Collision(4);
  private RacerCar playerCar;
  private RacerCar[] actors;
  private RacerCar[] allCars;
  private RacerCar[] hazards;
  private RacerCar firstActor;
  private RacerCar secondActor;
  private RacerCar thirdActor;
  private RacerCar fourthActor;
  private boolean finished;
  private int bgColor;
  private int fadeDuration;
  private int focusCount;
  private int fgColor = 0x460000;
  private int glowBase;
  private int minDistance;
  private byte maxLevel;
  private int countdown;
  private int delayOrigin;
  private SplinePath trackMap;
  private int[] lapTimes;
  private int[] segmentStartY;
  private short[] segmentSpeeds;
  private short[] segmentRadii;
  private byte[] segmentTypes;
  private boolean[] segmentFlags;
  private int hitX;
  private int animStart;
  private int auxCounter;
  private int auxTimer;
  private short actionCount;
  private short baseY;
  private int statusValue;
  private int statusTimer;
  private SceneNode[][] spriteFrames;
  private SceneNode leftIndicator;
  private SceneNode glowSprite;
  private SceneNode normalFrame;
  private SceneNode altFrame;
  private SceneNode brakeLight2;
  private SceneNode hitFrame;
  private RacerCar chaseTarget;
  private boolean ghostMode;
  private int flashTimer;
  private int focusPosition;
  private boolean hasTriggeredSpin;
  private int levelWidth;
  private int scaleFactor;
  private int aiDifficulty;
  private boolean frontGripLost;
  private boolean hasLeftNeighbour;
  private int crashSpeedLimit;
  private int boostTimer;
  private int holdCount;
  private int animLocks;
  private int focusFlags;
  private int blinkPhase;
  private int popupState;
  private int raceResult;
  private short[][] cachedRows;

  public final void clearRedraw() {
    hasTriggeredSpin = false;
  }

    /**
     * Builds a car in the first inactive actor slot. Returns null when no slot is free, when the
     * special-mode cap is reached, or when initType refuses the type. The nodes depend on the car:
     * idle cars use the engine's current values, flag 1 cars use per-model values, flag 0x400000
     * cars get an empty node pair, and all others get a loaded sprite.
     */
    private RacerCar createSprite(int type, int frame, int position, int offset) {
       RacerCar car = null;
       int freeSlot = -1;
       for (int c = 0; c < actors.length; c++) {
           if (!actors[c].isActive()) {
               freeSlot = c;
               break;
           }
       }
       // special objects are limited in number
       if (RacerCar.isSpecialMode(type) && boostTimer >= levelWidth * 1) {
           return null;
       }
       // This runs after the cap check, so a refused type leaves the slot inactive.
       if (freeSlot != -1 && actors[freeSlot].initType(type)) {
           car = actors[freeSlot];
           if (frame != -1) {
               car.setFrame(frame);
           }
           if (car.isIdle()) {
               car.setSegment(engine.getCurrentSegment());
               car.setSegmentCount(engine.getSegmentFlag());
               car.setState(engine.getLaneIndex());
               car.setLateralSpeed(engine.getSpeedLimit());
               EntityTable entityTable = engine.getEntityTable();
               car.setTiltTarget(engine.getCameraPitch());
               car.setTiltAccel(engine.getCameraDistance());
               car.setTiltSpeed(engine.getCameraHeight());
               int model = car.getFrame();
               SceneNode body = spriteFrames[model][0];
               SceneNode wheels = spriteFrames[model][1];
               SceneNode nitroSprite = null;
               if (engine.hasNitro() && engine.isRaining()) {
                   int spriteIndex = engine.getSpriteIndex(model);
                   nitroSprite = engine.getResources().loadSprite(spriteIndex);
                   GameScreen.attachSprite(nitroSprite, GameScreen.wrapSprite(body));
               }
               SceneNode[] aas = engine.buildModel(model, body, wheels, nitroSprite, null, normalFrame, null, hitFrame, brakeLight2, true);
               // The buildModel result is read by fixed index. Entries 16 and 17 are kept as
               // mirrors, entry 13 starts hidden, and entries 4 and 7 receive the extra child
               // sprites.
               leftMirror = aas[16];
               rightMirror = aas[17];
               GroupNode groupHide = null;
               if (aas[13] != null) {
                   groupHide = (GroupNode) aas[13];
                   groupHide.setVisible(false);
               }
               activeItem = groupHide;
               hornController = entityTable.newCursor();
               hornController.setSequence(8, true, true);
               GroupNode groupLight = (GroupNode) aas[4];
               groupLight.addChild(GameScreen.toSprite(fogLight));
               groupLight.addChild(GameScreen.toSprite(dashLamp));
               groupLight.addChild(GameScreen.toSprite(centerSprite));
               groupLight.addChild(GameScreen.toSprite(frameC));
               GroupNode groupNode = (GroupNode) aas[7];
               groupNode.addChild(GameScreen.toSprite(pathPanels[0]));
               groupNode.addChild(GameScreen.toSprite(pathPanels[1]));
               car.setSprites(aas);
           } else if (car.hasFlag(1)) {
               int model = car.getFrame();
               car.setSegment(engine.getCurrentSegmentFor(model));
               car.setSegmentCount(engine.getSegmentFlagFor(model));
               car.setState(engine.getLaneIndexFor(model));
               car.setLateralSpeed(engine.getSpeedLimitFor(model));
               EntityTable entitytable = engine.getEntityTable();
               car.setTiltTarget(engine.getCameraPitchFor(model));
               car.setTiltAccel(engine.getCameraDistanceFor(model));
               car.setTiltSpeed(engine.getCameraHeightFor(model));
               int frameIndex = car.getFrame();

               SceneNode baseObstacle = this.spriteFrames[frameIndex][0];
               SceneNode carNoticeChild = this.spriteFrames[frameIndex][1];
               SceneNode carNoticeSub = this.spriteFrames[frameIndex][2];

               SceneNode leftTurnIcon = this.altFrame;
               // Icons are dropped per side. The alt frame goes when flag 12 is set or direction
               // is 0; the normal frame goes only when flag 2 is set and direction is 1.
               if (car.hasFlag(12) || car.getDirection() == 0) {
                   leftTurnIcon = null;
               }

               SceneNode rightTurnIcon = this.normalFrame;
               if (car.hasFlag(2) && car.getDirection() == 1) {
                   rightTurnIcon = null;
               }

               SceneNode nitroSprite = null;
               // The extra sprite is added only for settled cars while state2 is 7.
               if (car.isSettled() && state2 == 7) {
                   int spriteIndex = engine.getSpriteIndex(frameIndex);
                   nitroSprite = engine.getResources().loadSprite(spriteIndex);
                   GameScreen.attachSprite(nitroSprite, GameScreen.wrapSprite(baseObstacle));
               }
               boolean bool = !car.hasFlag(2);
               SceneNode[] aas = engine.buildModel(frameIndex, baseObstacle, carNoticeChild, nitroSprite, carNoticeSub, rightTurnIcon, leftTurnIcon, hitFrame, brakeLight2, bool);
               if (aas[13] != null) {
                   aas[13].setVisible(false);
               }
               Object3D object3d = null;
               // Models 8 and 9 get their own duplicate of an animated node, driven by a separate
               // sequence player for each car.
               if (frameIndex == 8) {
                   object3d = this.leftIndicator;
               } else if (frameIndex == 9) {
                   object3d = this.glowSprite;
               }
               if (object3d != null) {
                   SceneNode carNoticeNew1 = (SceneNode) object3d.duplicate();
                   ((GroupNode) aas[4]).addChild(carNoticeNew1);
                   SequencePlayer player = entitytable.newCursor();
                   player.listener = carNoticeNew1;
                   player.setSequence(0, true, true);
                   car.setSprite(player);
               }
               car.setSprites(aas);
           } else if (car.hasFlag(0x400000)) {
               GroupNode notice = new GroupNode();
               GroupNode inner = new GroupNode();
               notice.addChild(inner);
               SceneNode[] aas = new SceneNode[] { notice, inner };
               car.setSprites(aas);
           } else {
               int slot = engine.getSlotFor(car.getType());
               SceneNode carNoticeSub = engine.getResources().loadSprite(slot);
               GroupNode groupNode = new GroupNode();
               GroupNode notice = new GroupNode();
               notice.addChild(carNoticeSub);
               groupNode.addChild(notice);
               GameScreen.attachSprite(carNoticeSub, appearance);
               // Type 39 carries an extra sprite from slot 1302 in the same group.
               if (car.getType() == 39) {
                   SceneNode extraSprite = engine.getResources().loadSprite(1302);
                   GameScreen.attachSprite(extraSprite, appearance);
                   notice.addChild(extraSprite);
               }
               SceneNode[] aas = new SceneNode[] { groupNode, notice };
               car.setSprites(aas);
           }
           car.placeAt(position, offset);
           // Only types 4 and 5 reach the state2 check below; every other type returns here. Type
           // 5 also gets variant 1.
           switch (type) {
               case 4:
                   break;
               case 5:
                   car.setVariant((short) 1);
                   break;
               default:
                   return car;
           }
           if (state2 == 3) {
               aiDifficulty |= 3;
           }
       }
       return car;
   }

    /**
     * Takes a value from randomRange and scales it by scaleFactor with FixedMath.mul. scaleY does
     * exactly the same.
     */
    private final int scaleX(int from, int to) {
      return FixedMath.mul(engine.randomRange(from, to), scaleFactor);
   }

    private final int scaleY(int from, int to) {
      return FixedMath.mul(engine.randomRange(from, to), scaleFactor);
   }

    private final void updateActors(int delta) {
      RacerCar nearestAhead = null;
      RacerCar nearestBehind = null;
      RacerCar settledAhead = null;
      RacerCar settledBehind = null;
      int aheadDist = Integer.MAX_VALUE;
      int behindDist = Integer.MIN_VALUE;
      int settledAheadDist = Integer.MAX_VALUE;
      int settledBehindDist = Integer.MIN_VALUE;
      frontGripLost = false;
      hasLeftNeighbour = false;
      for (int n = 0; n < actors.length; n++) {
          RacerCar car = actors[n];
          if (car.isActive()) {
              int prevSurface = car.getSurfaceValue();
              car.update(delta);
              // update may deactivate the car, so it is tested again before its surface value is
              // read.
              if (car.isActive()) {
                  int currSurface = car.getSurfaceValue();
                  // the car has crossed the lap line
                  if (maxLevel > 0 && car.isSettled() && !car.isSpinning()
                          && (((flags & 1) != 0 && prevSurface > currSurface) || ((flags & 2) != 0 && currSurface >= anchorB))) {
                      car.incrementLap();
                      int mode = state2;
                      int lapValue = car.getLap();
                      boolean isPlayer = car == playerCar;
                      if (mode == 2) {
                          if (lapValue > 0) {
                              // Example: with 4 hazards and lap 1, slot is 3, so only the car on
                              // start grid 2 acts on hazards[0].
                              int slot = hazards.length - lapValue;
                              if (car.getStartGrid() == slot - 1 && slot < hazards.length) {
                                  RacerCar hazard = hazards[lapValue - 1];
                                  if (hazard.isIdle()) {
                                      raceResult = 2;
                                      updateState();
                                  } else {
                                      hazard.release();
                                      if (animLocks > 1) {
                                          CompactString buffer = GameScreen.obtainBuffer();
                                          engine.formatCount(buffer, animLocks);
                                          GameScreen.appendString(buffer, " ");
                                          engine.appendInt(buffer, 238);
                                          sendCommand(buffer);
                                          GameScreen.releaseBuffer(buffer);
                                      }
                                  }
                              }
                          }
                      }
                      // The shown lap is clamped to 1..maxLevel: lap -1 shows 1, and with maxLevel
                      // 3 a lap of 5 shows 3. Shown lap 1 only plays a tone and skips all the lap
                      // bookkeeping below.
                      int shownLap = lapValue + 1;
                      if (shownLap == 0) {
                          shownLap = 1;
                      } else if (shownLap > maxLevel) {
                          shownLap = maxLevel;
                      }
                      if (shownLap == 1) {
                          GameScreen.playTone(0, 28);
                      } else {
                          // Modes 0 and 2 add the block time only after lap 0. Other modes add it
                          // on every counted lap.
                          if (mode != 0 && mode != 2 || lapValue > 0) {
                              car.setTrafficDelay(car.getTrafficDelay() + car.getBlock());
                          }
                          if (lapValue >= maxLevel) {
                              car.setSpinning(true);
                          }
                          if (isPlayer && lapValue != 0) {
                              // A minDistance of -1 means no lap has been recorded yet. After that
                              // it keeps the smallest block.
                              if (minDistance == -1 || car.getBlock() < minDistance) {
                                  minDistance = car.getBlock();
                              }
                              if (mode == 0 || mode == 2) {
                                  // The final lap gets the shorter 1000 countdown.
                                  countdown = shownLap == maxLevel ? 1000 : 1500;
                                  delayOrigin = car.getBlock();
                              }
                              if (car.isSpinning()) {
                                  popupState = 0;
                                  // Modes 0 to 2 only set raceResult here. Modes 4, 5 and 7 also
                                  // call updateState at once, and other modes leave raceResult
                                  // unchanged.
                                  switch (mode) {
                                      case 0:
                                      case 1:
                                          if (playerCar.getStartGrid() != 0) {
                                              raceResult = 2;
                                              break;
                                          }
                                          raceResult = 1;
                                          break;
                                      case 2:
                                          raceResult = 1;
                                          break;
                                      case 4:
                                          if (baseY < engine.getLimit()) {
                                              raceResult = 2;
                                              updateState();
                                              break;
                                          }
                                          raceResult = 1;
                                          updateState();
                                          break;
                                      case 5:
                                      {
                                          int weights = sumWeights();
                                          if (weights >= engine.getLimit()) {
                                              raceResult = 1;
                                              updateState();
                                              break;
                                          }
                                          raceResult = 2;
                                          updateState();
                                          break;
                                      }
                                      case 7:
                                          if (playerCar.getStartGrid() == 0) {
                                              raceResult = 1;
                                              updateState();
                                              break;
                                          }
                                          raceResult = 2;
                                          updateState();
                                          break;
                                      default:
                                          break;
                                  }
                              }
                          }
                          if (lapValue > 0) {
                              car.resetBlock(0);
                          }
                      }
                  }
                  // This runs for every active car whether or not a lap was counted, and always
                  // when flags bit 2 is set.
                  if (prevSurface > currSurface || (flags & 2) != 0) {
                      car.markCrashed();
                  }
                  if (!car.isIdle()) {
                      int sideDist = car.getSideDist();
                      // Airborne while the side distance is under 1048576 in either direction.
                      car.setAirborne(Math.abs(sideDist) < 1048576);
                      if (car.hasFlag(4)) {
                          // Tracks the nearest car on each side: sideDist >= 0 is ahead, negative
                          // is behind. The null test lets the first candidate win even at the
                          // starting extreme.
                          if (sideDist >= 0 && (sideDist < aheadDist || nearestAhead == null)) {
                              nearestAhead = car;
                              aheadDist = sideDist;
                          } else if (sideDist < 0 && (sideDist > behindDist || nearestBehind == null)) {
                              nearestBehind = car;
                              behindDist = sideDist;
                          }
                      }
                      if (car.isSettled()) {
                          if (sideDist >= 0 && (sideDist < settledAheadDist || settledAhead == null)) {
                              settledAhead = car;
                              settledAheadDist = sideDist;
                          } else if (sideDist < 0 && (sideDist > settledBehindDist || settledBehind == null)) {
                              settledBehind = car;
                              settledBehindDist = sideDist;
                          }
                      }
                      if (car.hasFlag(1)) {
                          if (sideDist > 0) {
                              // True when sideDist lies strictly between 1114112 and 1376256,
                              // which is within 131072 of 1245184. The left check uses the same
                              // width around -458752.
                              if (Math.abs(sideDist - 1245184) < 131072) {
                                  frontGripLost = true;
                              }
                          } else if (Math.abs(sideDist + 458752) < 131072) {
                              hasLeftNeighbour = true;
                          }
                      }
                  }
                  if (car.isIdle()) {
                      if (checkpointIndices != null) {
                          int[] times = checkpointTimes;
                          for (int cp = 0; cp < times.length; cp++) {
                              if (times[cp] <= 0) {
                                  int cpPos = segmentStartY[checkpointIndices[cp]];
                                  // checkpoint passed during this update
                                  if (prevSurface < cpPos && currSurface >= cpPos) {
                                      int speed = car.getSpeed();
                                      // Speed is stored shifted right by 12, so 409600 becomes
                                      // 100.
                                      checkpointTimes[cp] = speed >> 12;
                                      activeSlots[activeCount] = speed >> 12;
                                      flashTimer = 1000;
                                      activeCount++;
                                      queueJump(speed >> 12, 0);
                                  }
                              }
                          }
                      }
                      updateView(delta);
                      car.renderLabel();
                      if (state2 == 3 && actionCount == crashSpeedLimit && blinkPhase == 0 && !ghostMode) {
                          raceResult = 1;
                          updateState();
                      }
                  }
                  // Boosting is cleared after every update, so it must be set again before each
                  // update to persist.
                  car.setBoosting(false);
              }
          }
      }
      // Each of these stays null when no car qualified this frame.
      firstActor = nearestAhead;
      secondActor = nearestBehind;
      thirdActor = settledAhead;
      fourthActor = settledBehind;
  }

    /**
     * createSprite compares this counter with levelWidth to cap special-mode cars. Nothing clamps
     * it, so every call must be paired with decreaseBoostTimer.
     */
    public final void increaseBoostTimer() {
      boostTimer++;
   }

    public final void decreaseBoostTimer() {
      boostTimer--;
   }

    public final void increaseHoldCount() {
      holdCount++;
   }

    public final void decreaseHoldCount() {
      holdCount--;
   }

    /**
     * When animLocks is above 1, releasing a hazard in mode 2 also sends a message.
     */
    public final void increaseAnimLocks() {
      animLocks++;
   }

    public final void decreaseAnimLocks() {
      animLocks--;
   }

    /**
     * Bubble sort of allCars by ascending surface value. Each pass moves the largest value to the
     * end, so the scan shrinks by one, and equal values keep their order.
     */
    private void sortByPriority() {
        RacerCar[] cars = allCars;
        int last = cars.length - 1;
        boolean bool = false;
        while (!bool) {
            bool = true;
            for (int j = 0; j < last; j++) {
                int current = cars[j].getSurfaceValue();
                int next = cars[j + 1].getSurfaceValue();
                if (next < current) {
                    RacerCar car = cars[j];
                    cars[j] = cars[j + 1];
                    cars[j + 1] = car;
                    bool = false;
                }
            }
            last--;
        }
    }

   private void sortByPosition() {
      RacerCar[] cars = hazards;
      int length = cars.length;
      int i = length - 1;
      boolean bool = false;
      while (!bool) {
         bool = true;
         for (int j = 0; j < i; j++) {
            int surface = cars[j].getSurfaceValue();
            int nextSurface = cars[j + 1].getSurfaceValue();
            int lap = cars[j].getLap();
            int nextLap = cars[j + 1].getLap();
            boolean swap = false;
            // With flags bit 1 the lap count decides first and surface value breaks ties;
            // otherwise surface value alone decides.
            if ((flags & 1) != 0) {
               if (nextLap < lap || (lap == nextLap && nextSurface < surface)) {
                  swap = true;
               }
            } else if (nextSurface < surface) {
               swap = true;
            }
            if (swap) {
               RacerCar car = cars[j];
               cars[j] = cars[j + 1];
               cars[j + 1] = car;
               bool = false;
            }
         }
         i--;
      }
      int playerGrid = playerCar.getStartGrid();
      // The sort is ascending, so the leader is last and gets grid 0. With 4 cars, index 3 gets 0
      // and index 0 gets 3.
      for (int k = 0; k < length; k++) {
         cars[k].setStartGrid(length - k - 1);
      }
      // setFlags runs only when the player's grid position changed.
      if (playerGrid != playerCar.getStartGrid()) {
         setFlags(focusFlags);
      }
   }

   private void updateVisibility() {
      SplinePath splinepath = trackMap;
      int target = playerCar.getSurfaceValue();
      if (focusPosition != -1) {
         target = focusPosition;
      }
      // The window reaches 262144 behind the focus and 1310720 ahead. In ghost mode with the
      // chased car behind, it reaches 786432 behind instead.
      int offset = 262144;
      if (ghostMode && chaseTarget.getSideDist() < 0) {
         offset = 786432;
      }
      int pos1 = splinepath.wrapPosition(target - offset);
      int pos2 = splinepath.wrapPosition(target + 1310720);
      int seg1 = splinepath.findSegment(pos1);
      int seg2 = splinepath.findSegment(pos2);
      int i = splinepath.getId(seg1);
      int j = splinepath.getId(seg2);
      // visible range may wrap past the end of the track
      boolean trackCount = j < i;
      GroupNode[] nodes = itemList;
      for (int k = 0; k < layerCount; k++) {
          if (k == i) {
              trackCount = true;
          }

          // Work happens only when a layer's visibility changes, so spawning and releasing run
          // once per transition, not every frame.
          if (trackCount != nodes[k].getTrackCount()) {
              nodes[k].setVisible(trackCount);
              if (trackCount) {
                  int layer = k;
                  GameScreen gamescreen = engine;
                  int count = lapTimes.length;
                  for (int k2 = 0; k2 < count; k2++) {
                      RacerCar car;
                      // lapTimes.length bounds the loop, so every segment array is indexed by the
                      // same k2 and must be at least that long. Types 4 and 5 are skipped once
                      // segmentFlags marks them spawned; other types may spawn again each time
                      // their layer reappears.
                      if (segmentRadii[k2] == layer && (gamescreen.getSpriteFlags(segmentTypes[k2]) & 0x10) == 0
                              && (segmentTypes[k2] != 4 && segmentTypes[k2] != 5 || !segmentFlags[k2])
                              && (car = createSprite(segmentTypes[k2], -1, segmentStartY[k2], lapTimes[k2])) != null) {
                          car.setPendingState((short) k2);
                          car.setOffsetX(segmentSpeeds[k2] << 16);
                          segmentFlags[k2] = true;
                      }
                  }
                  int offsetPos = -1;
                  // A type 35 sprite goes at anchorA on lastFocus in modes 0 and 2 once the
                  // player's lap is at least 0. Otherwise it goes at anchorB on alternateLayer,
                  // unless anchorB equals the track length.
                  if (lastFocus == layer && (state2 == 0 || state2 == 2) && playerCar.getLap() >= 0) {
                      offsetPos = anchorA;
                  } else if (alternateLayer == layer && anchorB != trackMap.getTotalLength()) {
                      offsetPos = anchorB;
                  }
                  if (offsetPos != -1) {
                      this.createSprite(35, -1, offsetPos, 0);
                  }
              } else {
                  int layer = k;
                  RacerCar[] cars = actors;
                  for (int k3 = 0; k3 < cars.length; k3++) {
                      RacerCar car = cars[k3];
                      short pendingState = car.getPendingState();
                      // Only cars tied to this layer are released: those spawned from a segment on
                      // it (a pendingState of -1 means none) or those flagged 0x400000 whose lane
                      // rate equals the layer.
                      if (car.isActive() && (car.hasFlag(16) && pendingState >= 0 && segmentRadii[pendingState] == layer
                              || car.hasFlag(0x400000) && car.getLaneRate() == layer)) {
                          car.release();
                      }
                  }
              }
          }
          // Cleared only after layer j is handled, so j itself stays visible.
          if (k == j) {
              trackCount = false;
          }
      }
  }

    /**
     * Starts a colour fade toward color over duration. If a fade was already started, its target
     * becomes the new start colour, so the new fade continues from there.
     */
    private void setFocus(int color, int duration) {
      if (finished) {
         fgColor = bgColor;
      }
      finished = true;
      bgColor = color;
      glowBase = fgColor;
      fadeDuration = duration;
      focusCount = 0;
   }
}
