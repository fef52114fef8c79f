/*
 * Member is a Go-backed handle for the signed-in account whose name, email and picture each live
 * in Go and are read or written through native calls, with value equality over those three fields.
 */
package world.fennec.quietlane.mobile;

import go.Seq;

import java.util.Arrays;

/** The signed-in account. */
public final class Member implements Seq.Proxy {
  static {
    Mobile.touch();
  }

  private final int refnum;

  @Override
  public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }

  Member(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }

  public Member() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }

  private static native int __New();

  /** Display name. */
  public final native String getName();

  public final native void setName(String v);

  /** Account email address. */
  public final native String getEmail();

  public final native void setEmail(String v);

  /** Profile picture URL. */
  public final native String getPicture();

  public final native void setPicture(String v);

  @Override
  public boolean equals(Object o) {
    if (o == null || !(o instanceof Member)) {
      return false;
    }
    Member that = (Member) o;
    // Returns false at the first field that differs; a field that is null on both sides counts as
    // equal.
    boolean eq = true;
    String thisName = this.getName();
    String thatName = that.getName();
    eq = thisName == null ? thatName == null : thisName.equals(thatName);
    if (!eq) {
      return false;
    }
    String thisEmail = this.getEmail();
    String thatEmail = that.getEmail();
    eq = thisEmail == null ? thatEmail == null : thisEmail.equals(thatEmail);
    if (!eq) {
      return false;
    }
    String thisPicture = this.getPicture();
    String thatPicture = that.getPicture();
    eq = thisPicture == null ? thatPicture == null : thisPicture.equals(thatPicture);
    if (!eq) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // When all three fields are null, each adds 0, so the result is 31*31*31 = 29791.
    return Arrays.hashCode(new Object[] {getName(), getEmail(), getPicture()});
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    // Prints fields in declaration order with a trailing comma, e.g.
    // "Member{Name:n,Email:e,Picture:null,}".
    b.append("Member").append("{");
    b.append("Name:").append(getName()).append(",");
    b.append("Email:").append(getEmail()).append(",");
    b.append("Picture:").append(getPicture()).append(",");
    b.append("}");
    return b.toString();
  }
}
