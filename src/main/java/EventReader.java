/*
 * Loads one event's script records and dialog text from bundled binary resources into static
 * arrays, then runs those scripts against the current mission. The constructor resets all static
 * state and calls the loaders in a fixed order. loadEvent fills eventData, and loadEventScripts
 * parses it into eventScripts and drops the bytes. loadDialog fills dialogData, and loadDialogText
 * parses it into dialogs and drops those bytes. Because everything is static, constructing a new
 * EventReader replaces the previous event's data for every caller. triggerEvents walks
 * eventScripts using scriptIndex and scriptStride, which keep their values between calls.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class EventReader {
	public static byte[] eventData = null;
	public static byte[] dialogData = null;
	public static ScriptEvent[] eventScripts = null;
	public static DialogEntry[] dialogs;
	/**
	 * Index of the record whose mission range gates the chain. triggerEvents moves it forward past
	 * records outside the current mission.
	 */
	public static short scriptIndex;
	/**
	 * Length of the current chain, starting at 1. The record executed is the one at scriptIndex +
	 * scriptStride - 1.
	 */
	public static byte scriptStride;
	/**
	 * Set to true whenever triggerEvents lengthens the chain by one.
	 */
	public static boolean scriptAdvanced;
	/**
	 * Set to true once scriptIndex has moved past the last record.
	 */
	public static boolean scriptDone;

	public EventReader(final int eventIndex) {
		System.out.println(new StringBuffer().append("GameEventReader ..eventIndex=").append(eventIndex).toString());
		eventData = null;
		dialogData = null;
		eventScripts = null;
		dialogs = null;
		EventReader.scriptIndex = 0;
		EventReader.scriptStride = 1;
		EventReader.scriptAdvanced = false;
		EventReader.scriptDone = false;
		// The order matters: loadEventScripts parses the bytes that loadEvent reads, and
		// loadDialogText parses the bytes that loadDialog reads.
		this.loadEvent(eventIndex);
		EventReader.loadEventScripts();
		this.loadDialog(eventIndex);
		this.loadDialogText();
	}

	/**
	 * The resource starts with a short event count and then one short end offset per event,
	 * counted in 12-byte records. For an index k above 0, entries k-1 and k give the start and
	 * end; for index 0, the start is 0. Either way the whole table is consumed before the data.
	 * Each event's block is a count byte plus its records, so block k begins at 12 * start + k
	 * bytes. For example, k = 2, start 5 and end 8 skip 62 bytes and read 37 bytes. Read failures
	 * are swallowed.
	 */
	private void loadEvent(final int eventIndex) {
		int startOffset = 0;
		int endOffset = 0;
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/event.bin"));
		try {
			int totalEvents = stream.readShort();
			if (eventIndex > 0) {
				stream.skipBytes((eventIndex - 1) * 2);
				startOffset = stream.readShort();
				endOffset = stream.readShort();
			} else {
				endOffset = stream.readShort();
			}
			stream.skipBytes((totalEvents - eventIndex - 1) * 2);
			stream.skipBytes(startOffset * 12 + eventIndex);
			EventReader.eventData = new byte[(endOffset - startOffset) * 12 + 1];
			stream.readFully(EventReader.eventData);
			stream.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Each record is 12 bytes: type, enabled, two mission bounds and three payload shorts.
	 */
	private static void loadEventScripts() {
		// Each record is 6 header bytes plus three payload shorts. Each listed case reads exactly
		// three shorts, so the next record stays aligned on a 12-byte boundary.
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(EventReader.eventData));
		try {
			final byte eventCount;
			EventReader.eventScripts = new ScriptEvent[eventCount = stream.readByte()];
			System.out.println(new StringBuffer().append("此NPC事件的总数：").append(eventCount).toString());
			for (int i = 0; i < EventReader.eventScripts.length; ++i) {
				EventReader.eventScripts[i] = new ScriptEvent();
				EventReader.eventScripts[i].type = stream.readByte();
				EventReader.eventScripts[i].enabled = stream.readBoolean();
				EventReader.eventScripts[i].minMission = stream.readShort();
				EventReader.eventScripts[i].maxMission = stream.readShort();
				switch (EventReader.eventScripts[i].type) {
				case 5: {
					// Remaps the stored direction to the codes Npc.update uses (0 up, 1 down, 2
					// left, 3 right): 1 becomes 3, 2 becomes 1, 3 becomes 2, and 0 is unchanged.
					EventReader.eventScripts[i].direction = (byte) stream.readShort();
					if (EventReader.eventScripts[i].direction == 1) {
						EventReader.eventScripts[i].direction = 3;
					} else if (EventReader.eventScripts[i].direction == 2) {
						EventReader.eventScripts[i].direction = 1;
					} else if (EventReader.eventScripts[i].direction == 3) {
						EventReader.eventScripts[i].direction = 2;
					}
					EventReader.eventScripts[i].speed = (byte) stream.readShort();
					EventReader.eventScripts[i].steps = stream.readShort();
					continue;
				}
				case 17: {
					EventReader.eventScripts[i].itemId = stream.readShort();
					EventReader.eventScripts[i].repeatCount = stream.readShort();
					stream.readShort();
					continue;
				}
				case 1:
				case 12: {
					// Uses the same 1→3, 2→1, 3→2 remapping as type 5.
					EventReader.eventScripts[i].npcDirection = (byte) stream.readShort();
					if (EventReader.eventScripts[i].npcDirection == 1) {
						EventReader.eventScripts[i].npcDirection = 3;
					} else if (EventReader.eventScripts[i].npcDirection == 2) {
						EventReader.eventScripts[i].npcDirection = 1;
					} else if (EventReader.eventScripts[i].npcDirection == 3) {
						EventReader.eventScripts[i].npcDirection = 2;
					}
					EventReader.eventScripts[i].tilesToWalk = (byte) stream.readShort();
					EventReader.eventScripts[i].npcId = stream.readShort();
					continue;
				}
				case 2: {
					EventReader.eventScripts[i].npcId = stream.readShort();
					System.out.println(new StringBuffer().append("NPC出现 = ").append(EventReader.eventScripts[i].npcId).toString());
					EventReader.eventScripts[i].tileIndex = stream.readShort();
					// This type uses a different mapping: 0 becomes 2 and 1 becomes 3, and other
					// values pass through unchanged.
					EventReader.eventScripts[i].npcDirection = (byte) stream.readShort();
					if (EventReader.eventScripts[i].npcDirection == 0) {
						EventReader.eventScripts[i].npcDirection = 2;
					} else if (EventReader.eventScripts[i].npcDirection == 1) {
						EventReader.eventScripts[i].npcDirection = 3;
					}
					System.out.println(new StringBuffer().append("m_sNpcInMapIndex = ").append(EventReader.eventScripts[i].tileIndex).toString());
					continue;
				}
				case 20: {
					EventReader.eventScripts[i].targetId = stream.readShort();
					EventReader.eventScripts[i].imageId = stream.readShort();
					stream.readShort();
					continue;
				}
				case 10: {
					EventReader.eventScripts[i].targetId = stream.readShort();
					stream.readShort();
					stream.readShort();
					continue;
				}
				case 3: {
					EventReader.eventScripts[i].npcId = stream.readShort();
					stream.readShort();
					stream.readShort();
					continue;
				}
				case 0:
				case 16: {
					EventReader.eventScripts[i].targetId = stream.readShort();
					stream.readShort();
					stream.readShort();
					continue;
				}
				case 4: {
					stream.readShort();
					stream.readShort();
					stream.readShort();
					continue;
				}
				case 7: {
					EventReader.eventScripts[i].sceneId = stream.readShort();
					stream.readShort();
					stream.readShort();
					continue;
				}
				case 6: {
					EventReader.eventScripts[i].limit = stream.readShort();
					stream.readShort();
					stream.readShort();
					continue;
				}
				case 11: {
					stream.readShort();
					stream.readShort();
					stream.readShort();
					continue;
				}
				case 18: {
					EventReader.eventScripts[i].timeout = stream.readShort();
					stream.readShort();
					stream.readShort();
					continue;
				}
				case 21: {
					EventReader.eventScripts[i].musicId = (byte) stream.readShort();
					stream.readShort();
					stream.readShort();
					continue;
				}
				case 19: {
					EventReader.eventScripts[i].effectId = (byte) stream.readShort();
					stream.readShort();
					stream.readShort();
					continue;
				}
				case 8: {
					EventReader.eventScripts[i].extra = stream.readShort();
					// Uses the same 1→3, 2→1, 3→2 remapping as type 1.
					EventReader.eventScripts[i].npcDirection = (byte) stream.readShort();
					if (EventReader.eventScripts[i].npcDirection == 1) {
						EventReader.eventScripts[i].npcDirection = 3;
					} else if (EventReader.eventScripts[i].npcDirection == 2) {
						EventReader.eventScripts[i].npcDirection = 1;
					} else if (EventReader.eventScripts[i].npcDirection == 3) {
						EventReader.eventScripts[i].npcDirection = 2;
					}
					EventReader.eventScripts[i].bound = stream.readShort();
					// Only the first such record applies while m_pendingSceneID is still -10.
					if (GameScreen.m_pendingSceneID == -10) {
						GameScreen.m_pendingSceneID = (byte) EventReader.eventScripts[i].extra;
						GameScreen.camera.targetTile = EventReader.eventScripts[i].bound;
					}
					continue;
				}
				}
			}
			stream.close();
		} catch (Exception ex) {
		}
		// Releases the raw bytes after parsing. The scripts can only be rebuilt by running
		// loadEvent again.
		EventReader.eventData = null;
	}

	/**
	 * Picks a resource by range: indices below 62 use the first file, 62 to 171 the second, and
	 * the rest the third. The index is used unchanged inside whichever file is picked. Offsets
	 * here are ints, so table entries are 4 bytes. For an index above 0, the length is the
	 * difference of consecutive offsets; for example, offsets 120 and 300 give 180 bytes. For
	 * index 0, the first int is the length.
	 */
	private void loadDialog(final int dialogIndex) {
		int startOffset = 0;
		DataInputStream stream = null;
		int dialogLength = 0;
		System.out.println(new StringBuffer().append("searchDialog id:").append(dialogIndex).toString());
		if (dialogIndex < 62) {
			stream = new DataInputStream(this.getClass().getResourceAsStream("/dialog.bin"));
		} else if (dialogIndex < 172) {
			stream = new DataInputStream(this.getClass().getResourceAsStream("/dialog2.bin"));
		} else {
			stream = new DataInputStream(this.getClass().getResourceAsStream("/dialog3.bin"));
		}
		try {
			final short entryCount = stream.readShort();
			if (dialogIndex > 0) {
				stream.skipBytes((dialogIndex - 1) * 4);
				startOffset = stream.readInt();
				dialogLength = stream.readInt() - startOffset;
			} else {
				dialogLength = stream.readInt();
			}
			EventReader.dialogData = new byte[dialogLength];
			stream.skipBytes(entryCount - (dialogIndex + 1) * 4);
			stream.skipBytes(startOffset);
			stream.readFully(EventReader.dialogData);
			stream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void loadDialogText() {
		// The layout is an entry count byte; then, per entry, a kind byte and a group count byte;
		// then, per group, a line count byte followed by that many readUTF strings. Counts are
		// signed bytes, so each is at most 127.
		final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(EventReader.dialogData));
		try {
			EventReader.dialogs = new DialogEntry[stream.readByte()];
			for (int i = 0; i < EventReader.dialogs.length; ++i) {
				EventReader.dialogs[i] = new DialogEntry();
				EventReader.dialogs[i].kind = stream.readByte();
				int groupCount = stream.readByte();
				EventReader.dialogs[i].lines = new String[groupCount][];
				for (int j = 0; j < groupCount; ++j) {
					int lineCount = stream.readByte();
					EventReader.dialogs[i].lines[j] = new String[lineCount];
					for (int k = 0; k < lineCount; ++k) {
						EventReader.dialogs[i].lines[j][k] = stream.readUTF();
					}
				}
			}
			stream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Dialog bytes are dropped once parsed; only dialogs keeps the text.
		EventReader.dialogData = null;
	}

	/**
	 * Runs the chain starting at scriptIndex. Only the record at scriptIndex is checked against
	 * the current mission.
	 */
	public static void triggerEvents() {
		// Each pass executes only the record at the end of the chain. If the following record is
		// enabled, the stride grows and the loop runs again in the same call. For example, with
		// stride 1 and records 1 and 2 enabled but record 3 disabled, the loop executes records 0,
		// 1 and 2, then stops with stride 3. Reaching the array's end also stops the loop.
		if (EventReader.eventScripts != null) {
			while (EventReader.scriptIndex < EventReader.eventScripts.length) {
				if (GameScreen.camera.missionId >= EventReader.eventScripts[EventReader.scriptIndex].minMission && GameScreen.camera.missionId <= EventReader.eventScripts[EventReader.scriptIndex].maxMission) {
					EventReader.eventScripts[EventReader.scriptIndex + EventReader.scriptStride - 1].execute();
					if (EventReader.scriptIndex + EventReader.scriptStride == EventReader.eventScripts.length) {
						break;
					}
					if (EventReader.eventScripts[EventReader.scriptIndex + EventReader.scriptStride].enabled) {
						++EventReader.scriptStride;
						EventReader.scriptAdvanced = true;
					} else {
						break;
					}
				} else {
					// Records outside the mission range are skipped. Passing the last one sets
					// scriptDone.
					++EventReader.scriptIndex;
					if (EventReader.scriptIndex != EventReader.eventScripts.length) {
						continue;
					}
					EventReader.scriptDone = true;
				}
			}
		}
	}

	/**
	 * kind is a byte from the data, and lines is indexed as [group][line].
	 */
	static class DialogEntry {
		public byte kind;
		public String[][] lines;
	}
}
