/*
 * Device is a Java handle to a value held by the Go engine that keeps nothing but a reference
 * number, so every getter and setter is a native call into Go. The constructors register that
 * number with Seq, and incRefnum hands it out when the handle crosses the bridge again. equals,
 * hashCode and toString are built only from the seven field values read through the getters at the
 * moment of the call.
 */
package world.fennec.quietlane.mobile;

import go.Seq;

import java.util.Arrays;

/** A machine in the private network. */
public final class Device implements Seq.Proxy {
  static {
    // Calling the empty Mobile.touch forces Mobile's static block to run first, so Seq.touch and
    // _init are done before any native method of this class can be called.
    Mobile.touch();
  }

  private final int refnum;

  @Override
  public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }

  /**
   * Wraps a number the Go side already holds instead of asking __New for a new value; both
   * constructors register with Seq the same way.
   */
  Device(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }

  public Device() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }

  private static native int __New();

  /** Machine name. */
  public final native String getName();

  public final native void setName(String v);

  /** Machine DNS name. */
  public final native String getDNSName();

  public final native void setDNSName(String v);

  /** Network address. */
  public final native String getAddress();

  public final native void setAddress(String v);

  /** Operating system. */
  public final native String getOS();

  public final native void setOS(String v);

  /** Whether the machine is online. */
  public final native boolean getOnline();

  public final native void setOnline(boolean v);

  /** Connection summary. */
  public final native String getConnection();

  public final native void setConnection(String v);

  /** Relay name. */
  public final native String getRelay();

  public final native void setRelay(String v);

  @Override
  public boolean equals(Object o) {
    if (o == null || !(o instanceof Device)) {
      return false;
    }
    Device that = (Device) o;
    // Compares fields in declaration order and returns at the first mismatch; since the values
    // come from the getters, two handles with different refnums are equal when all seven values
    // match.
    boolean eq = true;
    String thisName = this.getName();
    String thatName = that.getName();
    eq = thisName == null ? thatName == null : thisName.equals(thatName);
    if (!eq) {
      return false;
    }
    String thisDNSName = this.getDNSName();
    String thatDNSName = that.getDNSName();
    eq = thisDNSName == null ? thatDNSName == null : thisDNSName.equals(thatDNSName);
    if (!eq) {
      return false;
    }
    String thisAddress = this.getAddress();
    String thatAddress = that.getAddress();
    eq = thisAddress == null ? thatAddress == null : thisAddress.equals(thatAddress);
    if (!eq) {
      return false;
    }
    String thisOS = this.getOS();
    String thatOS = that.getOS();
    eq = thisOS == null ? thatOS == null : thisOS.equals(thatOS);
    if (!eq) {
      return false;
    }
    boolean thisOnline = this.getOnline();
    boolean thatOnline = that.getOnline();
    eq = thisOnline == thatOnline;
    if (!eq) {
      return false;
    }
    String thisConnection = this.getConnection();
    String thatConnection = that.getConnection();
    eq = thisConnection == null ? thatConnection == null : thisConnection.equals(thatConnection);
    if (!eq) {
      return false;
    }
    String thisRelay = this.getRelay();
    String thatRelay = that.getRelay();
    eq = thisRelay == null ? thatRelay == null : thisRelay.equals(thatRelay);
    if (!eq) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Hashes the same seven fields equals compares, which keeps the two consistent; Online boxes
    // to Boolean and adds 1231 for true or 1237 for false, and a null string adds 0.
    return Arrays.hashCode(new Object[] {getName(), getDNSName(), getAddress(), getOS(), getOnline(), getConnection(), getRelay()});
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    // Every field, the last one included, is followed by a comma, and a null string prints as
    // "null", e.g. "Device{Name:n,...,Relay:null,}".
    b.append("Device").append("{");
    b.append("Name:").append(getName()).append(",");
    b.append("DNSName:").append(getDNSName()).append(",");
    b.append("Address:").append(getAddress()).append(",");
    b.append("OS:").append(getOS()).append(",");
    b.append("Online:").append(getOnline()).append(",");
    b.append("Connection:").append(getConnection()).append(",");
    b.append("Relay:").append(getRelay()).append(",");
    b.append("}");
    return b.toString();
  }
}
