/**
 * Plain data record with no logic. Byte fields hold -128 to 127 and shorts -32768 to 32767; a
 * wider value stored by cast wraps.
 */
public final class PlayerStats {

    public byte id;
    public byte nameId;
    public byte job;
    public byte grade;
    public byte element;
    public byte stance;
    public byte weaponKind;
    public byte accessoryEffect;
    public byte weaponType;
    public byte armorType;
    public byte helmetType;
    public byte level;
    public short maxHp;
    public short maxMp;
    public int exp;
    public short attack;
    public short defense;
    public short magic;
    public short resist;
    public short speed;
    public short luck;
    public byte critical;
    public byte hpGrowth;
    public byte mpGrowth;
    public byte attackGrowth;
    public byte defenseGrowth;
    public byte magicGrowth;
    public byte resistGrowth;
    public byte speedGrowth;
    public byte luckGrowth;
    public byte formation;
    public byte aiMode;
    public byte skillCount;
    public short weapon;
    public short armor;
    public short helmet;
    public short boots;
    public short accessory;

}
