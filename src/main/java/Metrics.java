/**
 * Speed and weight range from -128 to 127; offset holds 16 signed bits.
 */
public final class Metrics {
  public byte speed;
  public byte weight;
  public short offset;
}
