/**
 * Plain record of one unit's data, with public fields and no behavior. It holds byte-sized ids and
 * type codes, a level, short maximum HP and MP, short combat stats, an int experience total, five
 * skill id and level pairs with a skill count, and five short equipment slots.
 */
public final class PlayerStats {

    public byte id;
    public byte nameId;
    public byte job;
    public byte headId;
    public byte spriteIndex;
    public byte spriteFile;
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
    public byte moveRange;
    public byte skill1Id;
    public byte skill1Level;
    public byte skill2Id;
    public byte skill2Level;
    public byte skill3Id;
    public byte skill3Level;
    public byte skill4Id;
    public byte skill4Level;
    public byte skill5Id;
    public byte skill5Level;
    public byte skillCount;
    public short weapon;
    public short armor;
    public short helmet;
    public short boots;
    public short accessory;

}
