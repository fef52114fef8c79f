package world.fennec.quietlane.mobile;

import go.Seq;

import java.util.Arrays;

/** Handle to the running Go engine. */
public final class Engine implements Seq.Proxy {
  static {
    // Runs Mobile's static initializer first so the bridge is ready before any native call.
    Mobile.touch();
  }

  private final int refnum;

  @Override
  public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }

  Engine(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }

  public Engine() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }

  private static native int __New();

  /** Signs in. */
  public native void login(String control, String key) throws Exception;

  /** Starts or stops the network. */
  public native void setRunning(boolean running) throws Exception;

  /** Notifies the engine of a platform network change. */
  public native void networkChanged(String reason);

  /** Registers a push device token. */
  public native void setDeviceToken(String environment, String topic, String token) throws Exception;

  /** Allows or blocks incoming connections. */
  public native void setAllowIncoming(boolean enabled) throws Exception;

  /** Returns the current status. */
  public native String status();

  /** Handles a local API request. */
  public native String localAPI(String method, String path, String body);

  /** Stops the engine. */
  public native void stop();

  /** Signs out. */
  public native void signOut() throws Exception;

  @Override
  public boolean equals(Object o) {
    // Engine exposes no fields to compare, so any two Engine instances are equal and equals cannot
    // tell engines apart.
    if (o == null || !(o instanceof Engine)) {
      return false;
    }
    Engine that = (Engine) o;
    return true;
  }

  @Override
  public int hashCode() {
    // This is the hash of an empty array, which is always 1, matching the always-equal rule above.
    return Arrays.hashCode(new Object[] {});
  }

  @Override
  public String toString() {
    // Always yields "Engine{}".
    StringBuilder b = new StringBuilder();
    b.append("Engine").append("{");
    b.append("}");
    return b.toString();
  }
}
