/*
 * Options is a Go-backed handle for the startup settings that Mobile.start takes together with a
 * Platform. Each setter writes straight into the Go value and each getter reads it back, so the
 * object holds no Java-side copy. equals, hashCode and toString walk the seven fields in
 * declaration order: data directory, tunnel descriptor, hostname, OS version, device model, app
 * version and memory limit.
 */
package world.fennec.quietlane.mobile;

import go.Seq;

import java.util.Arrays;

/** Startup options for the engine. */
public final class Options implements Seq.Proxy {
  static {
    // Touching Mobile runs its static block, so the bridge is set up before __New or any getter
    // here is called.
    Mobile.touch();
  }

  private final int refnum;

  @Override
  public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }

  Options(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }

  /**
   * Asks Go for a new value through __New; the getters return whatever that value starts with
   * until the setters are called.
   */
  public Options() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }

  private static native int __New();

  /** Directory for local state. */
  public final native String getDataDir();

  public final native void setDataDir(String v);

  /** VPN tunnel file descriptor. */
  public final native int getTunFD();

  public final native void setTunFD(int v);

  /** Device hostname. */
  public final native String getHostname();

  public final native void setHostname(String v);

  /** OS version. */
  public final native String getOSVersion();

  public final native void setOSVersion(String v);

  /** Device model. */
  public final native String getDeviceModel();

  public final native void setDeviceModel(String v);

  /** Application version. */
  public final native String getAppVersion();

  public final native void setAppVersion(String v);

  /** Memory limit in megabytes. */
  public final native long getMemoryLimitMB();

  public final native void setMemoryLimitMB(long v);

  @Override
  public boolean equals(Object o) {
    if (o == null || !(o instanceof Options)) {
      return false;
    }
    Options that = (Options) o;
    // Strings use a null-aware equality test and the numeric fields use ==, and the method stops
    // at the first difference.
    boolean eq = true;
    String thisDataDir = this.getDataDir();
    String thatDataDir = that.getDataDir();
    eq = thisDataDir == null ? thatDataDir == null : thisDataDir.equals(thatDataDir);
    if (!eq) {
      return false;
    }
    // getTunFD returns an int that is widened to long here; widening keeps the value, so the test
    // matches a plain int comparison.
    long thisTunFD = this.getTunFD();
    long thatTunFD = that.getTunFD();
    eq = thisTunFD == thatTunFD;
    if (!eq) {
      return false;
    }
    String thisHostname = this.getHostname();
    String thatHostname = that.getHostname();
    eq = thisHostname == null ? thatHostname == null : thisHostname.equals(thatHostname);
    if (!eq) {
      return false;
    }
    String thisOSVersion = this.getOSVersion();
    String thatOSVersion = that.getOSVersion();
    eq = thisOSVersion == null ? thatOSVersion == null : thisOSVersion.equals(thatOSVersion);
    if (!eq) {
      return false;
    }
    String thisDeviceModel = this.getDeviceModel();
    String thatDeviceModel = that.getDeviceModel();
    eq = thisDeviceModel == null ? thatDeviceModel == null : thisDeviceModel.equals(thatDeviceModel);
    if (!eq) {
      return false;
    }
    String thisAppVersion = this.getAppVersion();
    String thatAppVersion = that.getAppVersion();
    eq = thisAppVersion == null ? thatAppVersion == null : thisAppVersion.equals(thatAppVersion);
    if (!eq) {
      return false;
    }
    long thisMemoryLimitMB = this.getMemoryLimitMB();
    long thatMemoryLimitMB = that.getMemoryLimitMB();
    eq = thisMemoryLimitMB == thatMemoryLimitMB;
    if (!eq) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // TunFD boxes to Integer and MemoryLimitMB to Long, so a descriptor of 5 adds 5 at its
    // position and a limit of 0 adds 0, the same as a null string.
    return Arrays.hashCode(new Object[] {getDataDir(), getTunFD(), getHostname(), getOSVersion(), getDeviceModel(), getAppVersion(), getMemoryLimitMB()});
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    // Fields print in the same order equals checks them, each followed by a comma, e.g.
    // "Options{DataDir:d,TunFD:5,...,MemoryLimitMB:0,}".
    b.append("Options").append("{");
    b.append("DataDir:").append(getDataDir()).append(",");
    b.append("TunFD:").append(getTunFD()).append(",");
    b.append("Hostname:").append(getHostname()).append(",");
    b.append("OSVersion:").append(getOSVersion()).append(",");
    b.append("DeviceModel:").append(getDeviceModel()).append(",");
    b.append("AppVersion:").append(getAppVersion()).append(",");
    b.append("MemoryLimitMB:").append(getMemoryLimitMB()).append(",");
    b.append("}");
    return b.toString();
  }
}
