package world.fennec.quietlane.mobile;

import go.Seq;

/**
 * The binding is produced by gobind from the Go package mobile.
 */
public abstract class Mobile {
  static {
    // Seq.touch must come before _init so the bridge exists when the package initializer runs.
    Seq.touch(); // Initialize the Go bridge.
    _init();
  }

  /**
   * This class is never instantiated. It only holds static entry points and the package
   * initializer.
   */
  private Mobile() {}

  // touch is called by the bound classes to initialize this package.
  public static void touch() {}

  private static native void _init();

  /** Starts the engine with the given options and platform callbacks. */
  public static native Engine start(Options opts, Platform platform) throws Exception;

  /**
   * This Platform is held across the bridge, and each call is forwarded natively to the object
   * behind refnum.
   */
  private static final class proxyPlatform implements Seq.Proxy, Platform {
    private final int refnum;

    @Override
    public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }

    proxyPlatform(int refnum) {
      this.refnum = refnum;
      Seq.trackGoRef(refnum, this);
    }

    @Override
    public native String baseDNS();

    @Override
    public native void log(String message);

    @Override
    public native boolean protect(int fd);

    @Override
    public native String interfaces();

    @Override
    public native int applyNetwork(String config);

    @Override
    public native boolean saveDeviceToken(String token);

    @Override
    public native String loadDeviceToken();

    @Override
    public native boolean deleteDeviceToken();
  }
}
