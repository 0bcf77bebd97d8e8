/**
 * One item definition from /equipment.bin (GameCanvas.loadEquipment). Plain data record with no
 * logic; GameTables.itemDefs holds one per item id.
 */
public final class EntityHandler {

    public short id;
    public byte type;
    public byte icon;
    public byte weaponKind;
    public byte effect;
    public short hpBonus;
    public short mpBonus;
    public short attackBonus;
    public short defenseBonus;
    public short magicBonus;
    public short resistBonus;
    public short speedBonus;
    public short luckBonus;
    public byte moveBonus;
    public byte denyFirstJob;
    public byte denySecondJob;
    public byte denyThirdJob;
    public byte denyFourthJob;
    public short price;

}
