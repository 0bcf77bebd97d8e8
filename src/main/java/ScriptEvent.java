/**
 * Holds one scripted step whose type picks what execute does, reading and writing the static game
 * state held by GameScreen, Camera, Npc and EventReader. Only some fields matter for a given type:
 * dialog types use targetId, NPC types use npcId, tileIndex and npcDirection, and the camera pan
 * uses direction, speed and steps. Most types finish in one call. A camera pan, an NPC with tiles
 * left to walk, an NPC not found, or an unknown type leaves done false, so the caller has to call
 * execute again until done turns true.
 */
public final class ScriptEvent {

    public byte type;
    public boolean enabled;
    public byte npcDirection;
    public byte tilesToWalk;
    public short npcId;
    public short tileIndex;
    public short effectId;
    public byte direction;
    public byte speed;
    public short steps;
    public short limit;
    public short extra;
    public short bound;
    public boolean done = false;
    public short minMission;
    public short maxMission;
    public short targetId;
    public short imageId;
    public short itemId;
    public short repeatCount;
    public short timeout;
    public short sceneId;
    public byte musicId;

    /**
     * Does one step of this event. Most types first check the mission against [minMission,
     * maxMission]; outside that range the event is marked done with no effect.
     */
    public final void execute()//自身的触发，修改GameState的数值
    {
        // This class never clears done, so a finished event stays a no-op on every later call.
        if (done) {
            return;
        }

        // Cases that break instead of returning (6 when it raises the mission, 7, 17 and 19) fall
        // through to the done = true at the end of the method.
        switch (type) {
            case 0:
            case 16:
                // Cleared before the range check, so a skipped or unmatched event leaves
                // m_dialogLines null.
                GameScreen.m_dialogLines = null;
                if (GameScreen.camera.missionId < minMission || GameScreen.camera.missionId > maxMission) {
                    done = true;
                    return;
                }
                // The first dialog whose kind matches targetId wins. With no match, m_dialogLines
                // stays null and the event still finishes.
                for (int i = 0; i < EventReader.dialogs.length; i++) {
                    if (targetId == EventReader.dialogs[i].kind) {
                        GameScreen.m_dialogLines = EventReader.dialogs[i].lines;
                        break;
                    }
                }
                done = true;
                return;
            case 1:
            // Types 1 and 12 attach this event to the first live NPC whose npcId matches, then
            // either settle it or keep it walking.
            case 12: {

                int i;
                if (GameScreen.camera.missionId < minMission || GameScreen.camera.missionId > maxMission) {
                    done = true;
                    return;
                }
                for (i = 0; i < GameScreen.mapView.mapData.npcs.length; i++) {
                    if (GameScreen.mapView.mapData.npcs[i] != null && GameScreen.mapView.mapData.npcs[i].npcId == this.npcId) {
                        break;
                    }
                }
                // When no NPC matches, the method returns without setting done, so the same lookup
                // is retried on the next call.
                if (i >= GameScreen.mapView.mapData.npcs.length) {
                    System.out.println("这个npc没找到");
                    return;
                }

                // The script and direction are applied again on every call while the NPC is still
                // walking.
                GameScreen.mapView.mapData.npcs[i].script = this;
                GameScreen.mapView.mapData.npcs[i].setDirection(npcDirection);
                // With no tiles left to walk, this saves the NPC's current tile and direction to
                // the per-id tables, detaches the script and finishes. Otherwise it keeps this
                // script attached and leaves done false.
                if (tilesToWalk == 0) {
                    GameScreen.mapView.mapData.npcs[i].stopWalking();
                    GameScreen.mapView.mapData.npcs[i].state = 0;
                    // npcId indexes the static per-id tables directly, so it must lie inside their
                    // bounds.
                    Npc.npcSpawnTable[npcId] = GameScreen.mapView.mapData.npcs[i].tileIndex;
                    Npc.npcDirTable[npcId] = GameScreen.mapView.mapData.npcs[i].direction;
                    GameScreen.mapView.mapData.npcs[i].script = null;
                    done = true;
                } else {
                    GameScreen.mapView.mapData.npcs[i].activate();
                }
                return;
            }

            // Type 2 writes the tile and direction into the per-id tables even when no live NPC
            // matches. It then moves only the first matching NPC.
            case 2://设置NPC位置
                if (GameScreen.camera.missionId < minMission || GameScreen.camera.missionId > maxMission) {
                    done = true;
                    return;
                }
                Npc.active[npcId] = true;
                Npc.npcSpawnTable[npcId] = tileIndex;
                Npc.npcDirTable[npcId] = npcDirection;
                for (int i = 0; i < GameScreen.mapView.mapData.npcs.length; i++) {
                    if (GameScreen.mapView.mapData.npcs[i] != null && GameScreen.mapView.mapData.npcs[i].npcId == this.npcId) {
                        GameScreen.mapView.mapData.npcs[i].setTile(tileIndex);
                        GameScreen.mapView.mapData.npcs[i].setDirection(npcDirection);
                        break;
                    }
                }
                done = true;
                return;
            // Type 3 clears the per-id active flag whether or not a live NPC is found, and
            // deactivates only the first match.
            case 3://去除一个NPC
                if (GameScreen.camera.missionId < minMission || GameScreen.camera.missionId > maxMission) {
                    done = true;
                    return;
                }
                Npc.active[npcId] = false;
                for (int i = 0; i < GameScreen.mapView.mapData.npcs.length; i++) {
                    if (GameScreen.mapView.mapData.npcs[i] != null && GameScreen.mapView.mapData.npcs[i].npcId == this.npcId) {
                        GameScreen.mapView.mapData.npcs[i].deactivate();
                        break;
                    }
                }
                done = true;
                return;
            // Types 4, 8, 11, 18 and 21 finish at once without checking the mission range.
            case 4:
                done = true;
                return;

            case 5://移动镜头
                if (GameScreen.camera.missionId < minMission || GameScreen.camera.missionId > maxMission) {
                    done = true;
                    return;
                }
                // A focus of (0,0) marks "no pan in progress", so a new pan starts from the
                // current camera position rather than from the map origin.
                if ((Camera.focusX == 0) && (Camera.focusY == 0)) {//从当前镜头位置开始移动
                    Camera.focusX = Camera.cameraX;
                    Camera.focusY = Camera.cameraY;
                }
                // Directions 0 and 1 pan vertically with dirDy, 2 and 3 horizontally with
                // dirDx. Any other value returns without setting done.
                switch (this.direction) {

                    // Type 1 shares the vertical branch with type 0; the sign of each step comes
                    // from dirDy[direction].
                    case 1:

                    case 0:
                        // One step of speed pixels is taken per call. For example, with steps 3,
                        // calls one and two move and lower steps to 2 and then 1, and call three
                        // moves and finishes: three moves in total. A steps value of 0 or less
                        // still moves once before finishing.
                        if (steps - 1 > 0) {
// focus加减
                            Camera.focusY += this.speed * GameTables.dirDy[direction];
                            // The camera follows only while the focus stays within 0 to
                            // mapPixelHeight - screenHeight. Past that range the focus keeps
                            // moving but the camera holds its last in-range value; with a map 480
                            // high and a screen 320 high, the camera stays within 0 to 160.
                            if ((Camera.focusY >= 0) && (Camera.focusY <= GameScreen.mapView.mapData.mapPixelHeight - GameTables.screenHeight)) {
                                Camera.cameraY = Camera.focusY;
                            }
                            steps--;
                            return;
                        } else {
                            Camera.focusY += this.speed * GameTables.dirDy[direction];
                            if (Camera.focusY >= 0 && Camera.focusY <= GameScreen.mapView.mapData.mapPixelHeight - GameTables.screenHeight) {
                                Camera.cameraY = Camera.focusY;
                            }
                            // Zeroing the focus marks that no pan is in progress, so the next pan
                            // starts again from the camera.
                            Camera.focusX = 0;
                            Camera.focusY = 0;
                            this.steps = 0;
                            done = true;
                            return;
                        }

                    case 3:

                    case 2:
                        if (steps - 1 > 0) {
                            Camera.focusX += this.speed * GameTables.dirDx[direction];
                            if (Camera.focusX >= 0 && Camera.focusX <= GameScreen.mapView.mapData.mapPixelWidth - GameTables.screenWidth) {
                                Camera.cameraX = Camera.focusX;
                            }
                            steps--;
                            return;
                        } else {
                            Camera.focusX += this.speed * GameTables.dirDx[direction];
                            if (Camera.focusX >= 0 && Camera.focusX <= GameScreen.mapView.mapData.mapPixelWidth - GameTables.screenWidth) {
                                Camera.cameraX = Camera.focusX;
                            }
                            Camera.focusX = 0;
                            Camera.focusY = 0;
                            this.steps = 0;
                            done = true;
                            // This break leaves only the inner switch. The return after it ends
                            // the call with done already set, so it never reaches the shared done
                            // = true.
                            break;
                        }

                }
                return;
            // Type 6 only raises the mission. For example, missionId 3 with limit 5 becomes 5 and
            // then finishes through the break. With missionId 5 or more it finishes unchanged.
            case 6://把进度提升到limit

                if (GameScreen.camera.missionId < minMission || GameScreen.camera.missionId > maxMission) {
                    done = true;
                    return;
                }
                if (GameScreen.camera.missionId < limit) {
                    GameScreen.camera.missionId = limit;
                } else {
                    done = true;
                    return;
                }
                break;

            // Type 7 only logs a message and finishes, whether or not the mission is in range.
            case 7://切换场景
                System.out.println("切換場景");
                if (GameScreen.camera.missionId < minMission || GameScreen.camera.missionId > maxMission) {
                    done = true;
                    return;
                }
                break;

            case 8:
                done = true;
                return;

            // Works like types 0 and 16, with an extra log line when a dialog is found.
            case 10://对话
                GameScreen.m_dialogLines = null;
                if (GameScreen.camera.missionId < minMission || GameScreen.camera.missionId > maxMission) {
                    done = true;
                    return;
                }
                for (int i = 0; i < EventReader.dialogs.length; i++) {
                    if (targetId == EventReader.dialogs[i].kind) {
                        GameScreen.m_dialogLines = EventReader.dialogs[i].lines;
                        System.out.println("GameScene.m_str_Dialog");
                        break;
                    }
                }
                done = true;
                return;

            case 11:
                done = true;
                return;
            // Type 17 has no mission range check. It adds itemId one at a time, repeatCount times,
            // so a count of 0 or less adds nothing but still finishes.
            case 17:
                for (int i = 0; i < repeatCount; i++) {
                    GameScreen.addItems(itemId, 1);//实现场景中获取物品的功能
                }
                break;
            case 18:
                done = true;
                return;

            // Type 19 passes effectId to loadGeneral, then finishes through the break.
            case 19:
                if (GameScreen.camera.missionId < minMission || GameScreen.camera.missionId > maxMission) {
                    done = true;
                    return;
                }
                BaseScene.game.startScreen.loadGeneral(effectId);
                break;
            // Same lookup as types 0 and 16: the first dialog whose kind matches wins, and a miss
            // leaves m_dialogLines null.
            case 20://对话
                GameScreen.m_dialogLines = null;
                if (GameScreen.camera.missionId < minMission || GameScreen.camera.missionId > maxMission) {
                    done = true;
                    return;
                }
                for (int i = 0; i < EventReader.dialogs.length; i++) {
                    if (targetId == EventReader.dialogs[i].kind) {
                        GameScreen.m_dialogLines = EventReader.dialogs[i].lines;
                        break;
                    }
                }
                done = true;
                return;

            case 21:
                done = true;
                return;

            // An unknown type never sets done, so it is revisited on every call and does nothing.
            default:
                return;
        }

        // Reached only by the cases above that break out of the switch.
        done = true;
    }

}
