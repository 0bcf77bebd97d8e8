/**
 * Count and kind range from -128 to 127; id holds 16 signed bits.
 */
public final class Metrics {
  public byte count;
  public byte kind;
  public short id;
}
