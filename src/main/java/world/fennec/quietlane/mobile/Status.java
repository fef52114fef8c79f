/*
 * Status is a Go-backed snapshot of the engine: its state string, sign-in and incoming flags,
 * network domain, and the nested Member and Device handles for the account and this machine. Each
 * accessor is a native call. equals and hashCode recurse into the nested handles, so comparing two
 * statuses reads those nested fields as well.
 */
package world.fennec.quietlane.mobile;

import go.Seq;

import java.util.Arrays;

/** Engine status snapshot. */
public final class Status implements Seq.Proxy {
  static {
    Mobile.touch();
  }

  private final int refnum;

  @Override
  public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }

  Status(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }

  public Status() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }

  private static native int __New();

  /** Engine state. */
  public final native String getState();

  public final native void setState(String v);

  /** Whether the user is signed in. */
  public final native boolean getSignedIn();

  public final native void setSignedIn(boolean v);

  /** Whether incoming connections are allowed. */
  public final native boolean getAllowIncoming();

  public final native void setAllowIncoming(boolean v);

  /** Network DNS domain. */
  public final native String getNetworkDomain();

  public final native void setNetworkDomain(String v);

  /** Signed-in member. */
  public final native Member getMember();

  /**
   * Takes a Member handle; the value is kept in Go, not in a Java field of this class.
   */
  public final native void setMember(Member v);

  /** This device. */
  public final native Device getSelf();

  public final native void setSelf(Device v);

  @Override
  public boolean equals(Object o) {
    if (o == null || !(o instanceof Status)) {
      return false;
    }
    Status that = (Status) o;
    // Returns false at the first field that differs; flags are compared with == and strings with a
    // null-aware test.
    boolean eq = true;
    String thisState = this.getState();
    String thatState = that.getState();
    eq = thisState == null ? thatState == null : thisState.equals(thatState);
    if (!eq) {
      return false;
    }
    boolean thisSignedIn = this.getSignedIn();
    boolean thatSignedIn = that.getSignedIn();
    eq = thisSignedIn == thatSignedIn;
    if (!eq) {
      return false;
    }
    boolean thisAllowIncoming = this.getAllowIncoming();
    boolean thatAllowIncoming = that.getAllowIncoming();
    eq = thisAllowIncoming == thatAllowIncoming;
    if (!eq) {
      return false;
    }
    String thisNetworkDomain = this.getNetworkDomain();
    String thatNetworkDomain = that.getNetworkDomain();
    eq = thisNetworkDomain == null ? thatNetworkDomain == null : thisNetworkDomain.equals(thatNetworkDomain);
    if (!eq) {
      return false;
    }
    Member thisMember = this.getMember();
    Member thatMember = that.getMember();
    // Falls through to Member.equals, so two statuses with different Member handles still match
    // when name, email and picture agree.
    eq = thisMember == null ? thatMember == null : thisMember.equals(thatMember);
    if (!eq) {
      return false;
    }
    Device thisSelf = this.getSelf();
    Device thatSelf = that.getSelf();
    // The Self handles are compared the same way, through Device.equals and its seven fields.
    eq = thisSelf == null ? thatSelf == null : thisSelf.equals(thatSelf);
    if (!eq) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Member and Device add their own field-based hash, and a null member or self adds 0, so this
    // result agrees with the nested equality used above.
    return Arrays.hashCode(new Object[] {getState(), getSignedIn(), getAllowIncoming(), getNetworkDomain(), getMember(), getSelf()});
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    // Nested handles print through their own toString, e.g.
    // "Status{State:s,...,Member:Member{...},Self:null,}".
    b.append("Status").append("{");
    b.append("State:").append(getState()).append(",");
    b.append("SignedIn:").append(getSignedIn()).append(",");
    b.append("AllowIncoming:").append(getAllowIncoming()).append(",");
    b.append("NetworkDomain:").append(getNetworkDomain()).append(",");
    b.append("Member:").append(getMember()).append(",");
    b.append("Self:").append(getSelf()).append(",");
    b.append("}");
    return b.toString();
  }
}
