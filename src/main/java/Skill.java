/*
 * Fills the static skills table and skillCount from /skill.bin. Although loadSkills is an instance
 * method, it writes only static state, so any Skill instance can trigger the load.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Skill {

    public byte id;
    public byte effectType;
    public byte iconFrame;
    public byte power;
    public byte range;
    public byte areaShape;
    public short damage;
    public short cooldown;
    public short mana;
    public static byte skillCount;
    public static Skill[] skills;

    /**
     * Reads a count byte, then that many records of 12 bytes each: effectType, iconFrame, power, a
     * skipped byte, range, areaShape, then damage, cooldown and mana as big-endian shorts.
     */
    public final void loadSkills() {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/skill.bin"));
        try {
            // The count is a signed byte, so the file can describe at most 127 records.
            skillCount = in.readByte();
            // The array is sized only on the first load; later loads reuse it.
            if (skills == null) {
                skills = new Skill[skillCount];
            }
            for (int i = 0; i < skillCount; i++) {
                skills[i] = new Skill();
                // Each id is the record's position in the file, so skills[i].id == i.
                skills[i].id = (byte) i;
                skills[i].effectType = in.readByte();
                skills[i].iconFrame = in.readByte();
                skills[i].power = in.readByte();
                // One byte per record is read and discarded to keep the stream aligned with the
                // next field.
                in.readByte();
                skills[i].range = in.readByte();
                skills[i].areaShape = in.readByte();
                skills[i].damage = in.readShort();
                skills[i].cooldown = in.readShort();
                skills[i].mana = in.readShort();
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
