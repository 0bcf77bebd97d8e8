/*
 * Runs a loading screen between two scenes, spreading asset loads over successive frames. A start
 * call records the outgoing and target scenes, lets the outgoing scene release its resources,
 * installs this loader as game.scene and zeroes the shared animTick. Each draw then calls
 * stepLoading, which advances animTick, optionally paints a progress bar, and runs the load tied
 * to that tick for the target's sceneKind (0, 1 or 4). When loading ends, applyNextScene binds the
 * target, makes it the current scene and picks its music. The steps share inherited static fields
 * such as uiImages, headImages, menuState and animTick.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class SceneLoader extends BaseScene {
  public BaseScene fromScene;
  public BaseScene toScene;
  public int stepCount;
  /**
   * When true, draw runs one step per call and waits for tick 35. When false, draw runs stepCount
   * steps in one call and then switches scenes, whatever tick was reached.
   */
  public boolean stepPerFrame;
  /**
   * Starts false and is set only after a stepped load finishes, so the first stepped load draws no
   * bar and later ones do.
   */
  public boolean showBar;

  public SceneLoader() {
    this.stepPerFrame = true;
    this.showBar = false;
    // sceneKind 3 marks this loader itself; applyNextScene stops all sounds when the new scene also
    // has sceneKind 3.
    this.sceneKind = 3;
  }

  /**
   * Must run before any start call, because those write game.scene and stepLoading draws through
   * graphics.
   */
  public final void bindGame(GameCanvas canvas) {
    game = canvas;
    graphics = game.graphics;
  }

  /**
   * Keeps the current BaseScene.menuState and always loads one step per frame.
   */
  public final boolean startTransition(BaseScene fromScene, BaseScene toScene) {
    return this.startTransitionWith(fromScene, toScene, true);
  }

  /**
   * Always loads one step per frame; menuState goes into BaseScene.menuState, which picks the
   * asset branches for sceneKind 0.
   */
  public final boolean startTransitionByMode(BaseScene fromScene, BaseScene toScene, byte menuState) {
    // A null target returns false and leaves every field unchanged.
    if (toScene == null) return false;
    else {
      this.fromScene = fromScene;
      this.toScene = toScene;
      BaseScene.menuState = menuState;
      this.stepPerFrame = true;
      if (this.fromScene != null) {
        // The outgoing scene releases its resources before this loader takes over drawing.
        this.fromScene.releaseResources();
      }
      // Used only when stepPerFrame is false, as the number of steps run in a single draw.
      this.stepCount = toScene.items.size();
      game.scene = this;
      // Restarts the tick schedule; every step in stepLoading is keyed to animTick.
      animTick = 0;
      return true;
    }
  }

  /**
   * Runs the same steps as startTransitionByMode, but keeps BaseScene.menuState and takes
   * stepPerFrame from the caller.
   */
  private boolean startTransitionWith(BaseScene fromScene, BaseScene toScene, boolean stepPerFrame) {
    if (toScene == null) return false;
    this.fromScene = fromScene;
    this.toScene = toScene;
    this.stepPerFrame = stepPerFrame;
    if (this.fromScene != null) {
      this.fromScene.releaseResources();
    }
    this.stepCount = toScene.items.size();
    game.scene = this;
    animTick = 0;
    return true;
  }

  // Runs one loading step for the target scene; returns false once all 35 ticks are done.
  private boolean stepLoading() {
    // Incrementing first means the first call runs tick 1, so the animTick < 2 branches below fire
    // only on that call.
    ++animTick;
    // The bar is skipped until uiImages exists, which can happen on the first tick before the
    // tick-1 branch allocates it.
    if (this.showBar && uiImages != null) {
      graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, GameTables.screenWidth, GameTables.screenHeight);
      graphics.drawLine(0, GameTables.screenHeight / 2 - 3, GameTables.screenWidth, GameTables.screenHeight / 2 - 3);
      graphics.drawLine(0, GameTables.screenHeight / 2 + 3, GameTables.screenWidth, GameTables.screenHeight / 2 + 3);
      graphics.setColor(4203857);
      graphics.fillRect(0, GameTables.screenHeight / 2 - 2, GameTables.screenWidth, 4);
      // The top half of uiImages[0] sits above the 6-pixel gap around the centre line, and the
      // bottom half below it.
      graphics.setClip(0, (GameTables.screenHeight - 6 - uiImages[0].getHeight()) / 2, uiImages[0].getWidth(), uiImages[0].getHeight() / 2);
      graphics.drawImage(uiImages[0], 0, (GameTables.screenHeight - 6 - uiImages[0].getHeight()) / 2, 0);
      graphics.setClip(0, (GameTables.screenHeight + 6) / 2, uiImages[0].getWidth(), uiImages[0].getHeight() / 2);
      graphics.drawImage(uiImages[0], 0, (GameTables.screenHeight + 6 - uiImages[0].getHeight()) / 2, 0);
      graphics.setColor(16777215);
      graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
      // The white fill grows by screenWidth/17 per tick, for example 56 pixels at tick 4 on a
      // 240-wide screen. It reaches full width at tick 17, and the full-screen clip cuts off
      // anything wider.
      graphics.fillRect(0, GameTables.screenHeight / 2 - 2, GameTables.screenWidth * animTick / 17, 4);
      graphics.drawImage(uiImages[1], GameTables.screenWidth / 2, GameTables.screenHeight / 2, 3);
      // uiImages[2] is treated as four equal frames side by side. The clip shows one frame, and
      // the image is shifted left by frame × width/4, where the frame is animTick/3 % 4: ticks 3-5
      // show frame 1, and tick 12 wraps back to frame 0.
      graphics.setClip((GameTables.screenWidth - uiImages[2].getWidth() / 4) / 2, (GameTables.screenHeight - uiImages[2].getHeight()) / 2, uiImages[2].getWidth() / 4, uiImages[2].getHeight());
      graphics.drawImage(uiImages[2], (GameTables.screenWidth - uiImages[2].getWidth() / 4) / 2 - uiImages[2].getWidth() / 4 * (animTick / 3 % 4), (GameTables.screenHeight - uiImages[2].getHeight()) / 2, 0);
    }

    // Within the else-if chain below, tick 1 loads UI images, 4 loads events, 8 sets the camera,
    // 12 splits tiles, 16 loads world images, 18 or 20 loads heads, 24 loads party and recruits,
    // 28 loads items and 32 loads the player sprite. Each of these also has its own extra
    // condition, and any other tick does nothing.
    if (this.toScene.sceneKind == 0) {
      // This check sits outside the tick chain, so it runs on every tick until m_mapFlags is set.
      if (game.gameScreen.m_mapFlags == null) {
        game.gameScreen.resolveCity(-100);
      }

      // If eventReader already exists at tick 4, no later branch matches tick 4, so that tick does
      // nothing.
      if (animTick == 4 && eventReader == null) {
        // -10 is a sentinel; the map is entered only if createEventReader leaves a non-negative
        // id.
        GameScreen.m_pendingSceneID = -10;
        BaseScene.createEventReader(chapter);
        // menuState -50 skips this map load and the camera and tile steps at ticks 8 and 12.
        if (GameScreen.m_pendingSceneID >= 0 && menuState != -50) {
          game.gameScreen.handleMapLoad(GameScreen.m_pendingSceneID);
        }
      } else if (animTick == 8 && menuState != -50) {
        GameScreen.camera.followTarget();
      } else if (animTick == 12 && menuState != -50) {
        short savedX = 0;
        short savedY = 0;
        // For returnState -107, the camera position is saved instead of reset, written back after
        // splitTiles, and returnState is cleared, so the position is kept for this one load only.
        if (returnState == -107) {
          savedX = Camera.cameraX;
          savedY = Camera.cameraY;
        } else {
          Camera.reset();
        }

        game.gameScreen.splitTiles(SpritePart.images[mainResIndex]);
        if (returnState == -107) {
          Camera.cameraX = savedX;
          Camera.cameraY = savedY;
          returnState = 0;
        }
      } else if (animTick == 16 && textImages == null) {
        GameScreen.loadWorldImages();
      } else if (animTick == 20 && (menuState == 1 || menuState == 7 || menuState == 11)) {
        for (int i = 0; i < headImages.length; ++i) {
          // Fills only empty slots and never loads heads 21, 22, 25, 26 or 27 here.
          if (headImages[i] == null && i != 21 && i != 22 && i != 25 && i != 26 && i != 27) {
            headImages[i] = loadImage(new StringBuffer().append("/head/").append(i).append(".h").toString(), 0L);
          }
        }
      } else if (animTick == 24) {
        // loadGeneral(0) must fill m_party, since its first entry is read right after.
        if (GameScreen.m_party == null) {
          game.startScreen.loadGeneral(0);
          // The party leader's head is loaded only when the party was just created by loadGeneral.
          if (headImages[((PlayerStats) GameScreen.m_party.elementAt(0)).headId] == null) {
            headImages[((PlayerStats) GameScreen.m_party.elementAt(0)).headId] = loadImage(new StringBuffer().append("/head/").append(((PlayerStats) GameScreen.m_party.elementAt(0)).headId).append(".h").toString(), 0L);
          }
        }

        // Level needed for each of the units 61..69
        int[] unlockLevels = new int[]{1, 1, 9, 9, 12, 10, 6, 6, 3};
        // The shop is rebuilt on every load. With progress 9 it holds 61-64 and 67-69, leaving
        // out 65 (level 12) and 66 (level 10).
        GameScreen.m_recruitList.removeAllElements();

        for (int i = 0; i < unlockLevels.length; ++i) {
          // Entry i goes into the list only when its level is at most progress and
          // recruitedFlags[i] is 0; its character id is 61 + i.
          if (unlockLevels[i] <= progress && GameTables.recruitedFlags[i] == 0) {
            GameScreen.m_recruitList.addElement(new Character(61 + i));
            if (61 + i == 61) {
              if (headImages[3] == null) {
                headImages[3] = loadImage("/head/3.h", 0L);
              }
            } else if (61 + i == 62 && headImages[4] == null) {
              headImages[4] = loadImage("/head/4.h", 0L);
            }
          }
        }
      } else if (GameScreen.m_bagItems == null && animTick == 28) {
        StartScreen.resetItems();
      } else if (game.gameScreen.m_playerSprite == null && animTick == 32) {
        game.gameScreen.m_playerSprite = new Sprite("/eventSpx/playerMove.sprite", "/eventSpx/playerMove.h");
      } else if (animTick < 2) {
        if (menuState == 12) {
          releaseImages();
          uiImages = new Image[95];
          uiImages[0] = loadImage("/normalUI/0.h", 0L);
          uiImages[1] = loadImage("/normalUI/1.h", 0L);
          uiImages[2] = loadImage("/normalUI/2.h", 0L);
          uiImages[4] = loadImage("/normalUI/4.h", 0L);
          uiImages[5] = loadImage("/normalUI/5.h", 0L);
          uiImages[6] = loadImage("/normalUI/6.h", 0L);
          uiImages[7] = loadImage("/normalUI/7.h", 0L);
          uiImages[9] = loadImage("/normalUI/9.h", 0L);
          uiImages[11] = loadImage("/normalUI/11.h", 0L);
          uiImages[12] = loadImage("/normalUI/12.h", 0L);
          uiImages[14] = loadImage("/normalUI/14.h", 0L);
          uiImages[25] = loadImage("/normalUI/25.h", 0L);
          uiImages[29] = loadImage("/normalUI/29.h", 0L);
          uiImages[36] = loadImage("/normalUI/36.h", 0L);
          uiImages[40] = loadImage("/normalUI/40.h", 0L);
          uiImages[42] = loadImage("/normalUI/42.h", 0L);
          uiImages[43] = loadImage("/normalUI/43.h", 0L);
          uiImages[49] = loadImage("/normalUI/49.h", 0L);
          uiImages[51] = loadImage("/normalUI/51.h", 0L);
          uiImages[52] = loadImage("/normalUI/52.h", 0L);
          uiImages[67] = loadImage("/normalUI/67.h", 0L);
          uiImages[68] = loadImage("/normalUI/68.h", 0L);
        } else if (menuState != -50 && menuState != -49) {
          if (menuState == 1) {
            releaseImages();
            uiImages = new Image[95];
            uiImages[0] = loadImage("/normalUI/0.h", 0L);
            uiImages[1] = loadImage("/normalUI/1.h", 0L);
            uiImages[2] = loadImage("/normalUI/2.h", 0L);
            uiImages[7] = loadImage("/normalUI/7.h", 0L);
            uiImages[11] = loadImage("/normalUI/11.h", 0L);
            uiImages[12] = loadImage("/normalUI/12.h", 0L);
            uiImages[40] = loadImage("/normalUI/40.h", 0L);
            uiImages[67] = loadImage("/normalUI/67.h", 0L);
            uiImages[68] = loadImage("/normalUI/68.h", 0L);
          }
        } else {
          // For -50 and -49, the full set is loaded only if uiImages is still null after
          // releaseImages.
          releaseImages();
          if (uiImages == null) {
            uiImages = new Image[95];

            for (int i = 0; i < uiImages.length; ++i) {
              // Loads indices 0-56, 71-81 and 91-94, skipping 57-70 and 82-90; index 69 is added
              // after the loop.
              if ((i < 57 || i > 70) && (i < 82 || i >= 91)) {
                uiImages[i] = loadImage(new StringBuffer().append("/normalUI/").append(i).append(".h").toString(), 0L);
              }
            }

            uiImages[69] = loadImage("/normalUI/69.h", 0L);
          }
        }
      } else if (animTick == 18 && (menuState == -50 || menuState == -49)) {
        // m_party must be non-null by tick 18 for these modes.
        for (int i = 0; i < GameScreen.m_party.size(); ++i) {
          if (headImages[((PlayerStats) GameScreen.m_party.elementAt(i)).headId] == null) {
            headImages[((PlayerStats) GameScreen.m_party.elementAt(i)).headId] = loadImage(new StringBuffer().append("/head/").append(((PlayerStats) GameScreen.m_party.elementAt(i)).headId).append(".h").toString(), 0L);
          }
        }
      }
    } else if (this.toScene.sceneKind == 1) {
      // Ticks 2, 4, 6, 8 and 10 each load one part of the title data. A tick whose condition fails
      // falls through to the shared end check.
      if (GameTables.itemDefs == null && animTick == 2) {
        game.loadEquipment();
        // sceneKind 1 steps return early; this is safe because their ticks are all below 35.
        return true;
      } else if (Skill.skills == null && animTick == 4) {
        GameCanvas.loadSkills();
        return true;
      } else if (animTick == 6) {
        releaseImages();
        uiImages = new Image[95];

        // Indices 0-26 plus the six below are the only UI images for sceneKind 1.
        for (int i = 0; i < 27; ++i) {
          uiImages[i] = loadImage(new StringBuffer().append("/normalUI/").append(i).append(".h").toString(), 0L);
        }

        uiImages[41] = loadImage("/normalUI/41.h", 0L);
        uiImages[42] = loadImage("/normalUI/42.h", 0L);
        uiImages[43] = loadImage("/normalUI/43.h", 0L);
        uiImages[49] = loadImage("/normalUI/49.h", 0L);
        uiImages[50] = loadImage("/normalUI/50.h", 0L);
        uiImages[56] = loadImage("/normalUI/56.h", 0L);
        return true;
      } else if (game.startScreen.startImages == null && animTick == 8) {
        game.startScreen.loadImages();
        return true;
      } else if (animTick == 10) {
        game.startScreen.loadHelpText();
        return true;
      }
    } else if (this.toScene.sceneKind == 4) {
      // On tick 1, loads every UI image except 82-91, but only when uiImages is null after
      // releaseImages.
      if (animTick < 2) {
        releaseImages();
        if (uiImages == null) {
          uiImages = new Image[95];

          for (int i = 0; i < uiImages.length; ++i) {
            if (i < 82 || i > 91) {
              uiImages[i] = loadImage(new StringBuffer().append("/normalUI/").append(i).append(".h").toString(), 0L);
            }
          }

          return true;
        }
      } else if (game.battleScene.choiceImage == null) {
        game.battleScene.choiceImage = loadImage("/fightImage/choice.h", 0L);
        return true;
      } else if (game.battleScene.moveRangeImage == null) {
        game.battleScene.moveRangeImage = loadImage("/fightImage/moveRang.h", 0L);
        return true;
      } else if (game.battleScene.attackRangeImage == null) {
        game.battleScene.attackRangeImage = loadImage("/fightImage/attackRang.h", 0L);
        return true;
      } else if (game.battleScene.skillRangeImage == null) {
        game.battleScene.skillRangeImage = loadImage("/fightImage/skillRang.h", 0L);
        return true;
      } else if (game.battleScene.cureRangeImage == null) {
        game.battleScene.cureRangeImage = loadImage("/fightImage/cureRang.h", 0L);
        return true;
      } else if (Character.speechImage == null) {
        Character.speechImage = loadImage("/attNum.h", 0L);
        return true;
      } else if (Character.damageImage == null) {
        Character.damageImage = loadImage("/medicNum.h", 0L);
        return true;
      } else if (Character.emoteImage == null) {
        Character.emoteImage = loadImage("/missImg.h", 0L);
        return true;
      } else if (animTick == 10) {
        // The stage file is chosen by progress. Read errors are only printed, and loading
        // still ends at tick 35.
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/map/").append(progress).append(".tmx.ff").toString()));

        try {
          game.battleScene.loadStage(stream);
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          // Closing in finally releases the stream whether or not loadStage throws, and errors
          // from close are ignored.
          try {
            stream.close();
          } catch (Exception e) {
          }
        }
      } else if (animTick == 14) {
        BaseScene.loadSprites();
      }
    }

    // Every scene kind ends here: ticks 1-34 return true, and tick 35 resets animTick to 0 so the
    // next transition starts from tick 1.
    if (animTick < 35) {
      return true;
    } else {
      animTick = 0;
      return false;
    }
  }

  /**
   * Static redraw of the loading frame. offsetY moves the two halves of uiImages[0] apart, and
   * offsetX moves the spinner.
   */
  public static void drawLoadingScreen(int mode) {
    // Needs uiImages[0] (and uiImages[1] and [2] for mode 0 or above) to be loaded, because each
    // is dereferenced without a check.
    graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
    graphics.setColor(0);
    graphics.fillRect(0, 0, GameTables.screenWidth, GameTables.screenHeight);
    graphics.drawLine(0, GameTables.screenHeight / 2 - 3, GameTables.screenWidth, GameTables.screenHeight / 2 - 3);
    graphics.drawLine(0, GameTables.screenHeight / 2 + 3, GameTables.screenWidth, GameTables.screenHeight / 2 + 3);
    graphics.setClip(0, (GameTables.screenHeight - 6 - uiImages[0].getHeight()) / 2 - offsetY, uiImages[0].getWidth(), uiImages[0].getHeight() / 2);
    graphics.drawImage(uiImages[0], 0, (GameTables.screenHeight - 6 - uiImages[0].getHeight()) / 2 - offsetY, 0);
    graphics.setClip(0, (GameTables.screenHeight + 6) / 2 + offsetY, uiImages[0].getWidth(), uiImages[0].getHeight() / 2);
    graphics.drawImage(uiImages[0], 0, (GameTables.screenHeight + 6 - uiImages[0].getHeight()) / 2 + offsetY, 0);
    // Mode 0 draws a white bar that fills at tick 50, mode 1 draws a full bar in the background
    // colour, and modes 0 and above also draw the centre image and spinner. Mode -1 draws only the
    // centre image, and other negative modes draw just the two halves.
    if (mode >= 0) {
      if (mode == 0) {
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        graphics.setColor(16777215);
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        graphics.fillRect(0, GameTables.screenHeight / 2 - 2, GameTables.screenWidth * animTick / 50, 4);
      } else if (mode == 1) {
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        graphics.setColor(4203857);
        graphics.fillRect(0, GameTables.screenHeight / 2 - 2, GameTables.screenWidth, 4);
      }

      graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
      // Anchor 3 combines the MIDP HCENTER and VCENTER flags, so the image is centred on the
      // screen middle.
      graphics.drawImage(uiImages[1], GameTables.screenWidth / 2, GameTables.screenHeight / 2, 3);
      graphics.setClip((GameTables.screenWidth - uiImages[2].getWidth() / 4) / 2 - offsetX, (GameTables.screenHeight - uiImages[2].getHeight()) / 2, uiImages[2].getWidth() / 4, uiImages[2].getHeight());
      graphics.drawImage(uiImages[2], (GameTables.screenWidth - uiImages[2].getWidth() / 4) / 2 - uiImages[2].getWidth() / 4 * (animTick / 3 % 4) - offsetX, (GameTables.screenHeight - uiImages[2].getHeight()) / 2, 0);
    } else if (mode == -1) {
      graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
      graphics.drawImage(uiImages[1], GameTables.screenWidth / 2, GameTables.screenHeight / 2, 3);
    }

  }

  public final void draw() {
    // Without stepping, a target with 5 items runs ticks 1-5 in this one call and then switches,
    // so later tick actions never run and animTick is not reset to 0.
    if (!this.stepPerFrame) {
      for (int i = 0; i < this.stepCount; ++i) {
        this.stepLoading();
      }

      this.applyNextScene();
    } else if (!this.stepLoading()) {
      this.showBar = true;
      this.applyNextScene();
    }

  }

  /**
   * The loader owns no resources of its own, so there is nothing to release.
   */
  public final void releaseResources() {
  }

  /**
   * Key input is ignored while loading.
   */
  public final void handleKey(int key) {
  }

  private void applyNextScene() {
    // Binding the target before assigning it means the new scene has game and graphics set when it
    // draws.
    if (this.toScene != null) {
      this.toScene.bindGame(game);
      game.scene = this.toScene;
    }

    // Music changes only with sound enabled. Comparing with currentSound avoids restarting a track
    // that is already playing.
    if (soundEnabled) {
      if (game.scene.sceneKind == 3) {
        stopAllSounds();
      } else if (game.scene.sceneKind == 4) {
        // Battle scenes (sceneKind 4) always use track 6.
        musicIndex = 6;
        if (currentSound != musicIndex) {
          currentSound = musicIndex;
          playSound(musicIndex);
        }
      } else if (game.scene.sceneKind == 0) {
        // Music track for each scene id
        byte[] sceneMusic = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 1, 21, 3, 3, 3, 4, 2, 2, 2, 2, 3, 4, 2, 4, 2};
        // Negative scene ids use track 1; otherwise m_curSceneID must be below 35, the table
        // length.
        if (GameScreen.m_curSceneID < 0) {
          musicIndex = 1;
        } else {
          // For example, scene id 25 picks track 4 and scene id 20 picks track 1.
          musicIndex = sceneMusic[GameScreen.m_curSceneID];
        }

        if (currentSound != musicIndex) {
          currentSound = musicIndex;
          playSound(musicIndex);
        }

        // These two resets are inside the soundEnabled branch, so they run only when sound is on.
        selectedRow = 1;
        GameScreen.m_storySubState = 0;
      } else if (game.scene.sceneKind == 1) {
        // sceneKind 1 always uses track 0.
        musicIndex = 0;
        if (currentSound != musicIndex) {
          currentSound = musicIndex;
          playSound(musicIndex);
        }
      }
    }

  }

  /**
   * Pointer input is ignored while loading.
   */
  public final void handlePointer(int x, int y) {
  }
}
