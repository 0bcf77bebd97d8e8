/**
 * Plain data record with no logic. Byte fields hold -128 to 127 and shorts -32768 to 32767; a
 * wider value stored by cast wraps.
 */
public final class PlayerStats {

    public byte baseHp;
    public byte baseMp;
    public byte baseAttack;
    public byte baseDefense;
    public byte baseSpeed;
    public byte baseLuck;
    public byte growthHp;
    public byte growthMp;
    public byte growthAttack;
    public byte growthDefense;
    public byte growthSpeed;
    public byte growthLuck;
    public short price;
    public short sellPrice;
    public int experience;
    public short requiredExp;
    public short hitRate;
    public short evadeRate;
    public short critRate;
    public short critDamage;
    public short blockRate;
    public byte fireResist;
    public byte iceResist;
    public byte thunderResist;
    public byte poisonResist;
    public byte holyResist;
    public byte darkResist;
    public byte spriteId;
    public byte iconId;
    public byte rarity;
    public byte classType;
    public byte elementType;
    public byte sizeClass;
    public short animSpeed;
    public short soundId;
    public short dropRate;
    public short stealRate;
    public short maxLevel;

}
