/*
 * Service is a Go-backed handle for one service advertised on a machine, with name, DNS name,
 * address, kind and URL held in Go. Each accessor is a native call, and equals, hashCode and
 * toString read all five through those calls.
 */
package world.fennec.quietlane.mobile;

import go.Seq;

import java.util.Arrays;

/** A service advertised by a machine in the private network. */
public final class Service implements Seq.Proxy {
  static {
    // Loads Mobile first so that its static block sets up the bridge before any native call in
    // this class.
    Mobile.touch();
  }

  private final int refnum;

  @Override
  public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }

  /**
   * Adopts a number the Go side already holds and registers it with Seq rather than creating a new
   * value.
   */
  Service(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }

  public Service() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }

  private static native int __New();

  /** Service display name. */
  public final native String getName();

  public final native void setName(String v);

  /** Service DNS name. */
  public final native String getDNSName();

  public final native void setDNSName(String v);

  /** Service address. */
  public final native String getAddress();

  public final native void setAddress(String v);

  /** Service kind. */
  public final native String getKind();

  public final native void setKind(String v);

  /** Service URL. */
  public final native String getURL();

  public final native void setURL(String v);

  @Override
  public boolean equals(Object o) {
    if (o == null || !(o instanceof Service)) {
      return false;
    }
    Service that = (Service) o;
    // Checks the five strings in declaration order and returns at the first that differs, treating
    // two nulls as equal.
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
    String thisKind = this.getKind();
    String thatKind = that.getKind();
    eq = thisKind == null ? thatKind == null : thisKind.equals(thatKind);
    if (!eq) {
      return false;
    }
    String thisURL = this.getURL();
    String thatURL = that.getURL();
    eq = thisURL == null ? thatURL == null : thisURL.equals(thatURL);
    if (!eq) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields equals checks, so equal services hash alike; a setter call
    // changes the result later.
    return Arrays.hashCode(new Object[] {getName(), getDNSName(), getAddress(), getKind(), getURL()});
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    // Each field, the last included, ends with a comma, and nulls print as "null", e.g.
    // "Service{Name:n,...,URL:null,}".
    b.append("Service").append("{");
    b.append("Name:").append(getName()).append(",");
    b.append("DNSName:").append(getDNSName()).append(",");
    b.append("Address:").append(getAddress()).append(",");
    b.append("Kind:").append(getKind()).append(",");
    b.append("URL:").append(getURL()).append(",");
    b.append("}");
    return b.toString();
  }
}
