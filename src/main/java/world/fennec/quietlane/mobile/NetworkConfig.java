/*
 * NetworkConfig is a Go-backed handle that carries one value, the MTU, which is stored as a long
 * in Go and compared, hashed and printed by reading it through native calls.
 */
package world.fennec.quietlane.mobile;

import go.Seq;

import java.util.Arrays;

/** Network configuration. */
public final class NetworkConfig implements Seq.Proxy {
  static {
    Mobile.touch();
  }

  private final int refnum;

  @Override
  public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }

  NetworkConfig(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }

  public NetworkConfig() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }

  private static native int __New();

  public final native long getMTU();

  public final native void setMTU(long v);

  @Override
  public boolean equals(Object o) {
    if (o == null || !(o instanceof NetworkConfig)) {
      return false;
    }
    NetworkConfig that = (NetworkConfig) o;
    boolean eq = true;
    long thisMTU = this.getMTU();
    long thatMTU = that.getMTU();
    // The equality rests on the MTU alone, so two configs with the same MTU are equal whatever
    // their refnums.
    eq = thisMTU == thatMTU;
    if (!eq) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // The long is boxed before hashing: an MTU of 1280 gives 31*1 + 1280 = 1311.
    return Arrays.hashCode(new Object[] {getMTU()});
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("NetworkConfig").append("{");
    b.append("MTU:").append(getMTU()).append(",");
    b.append("}");
    return b.toString();
  }
}
