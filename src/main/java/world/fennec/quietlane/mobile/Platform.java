package world.fennec.quietlane.mobile;

/** Platform callbacks used by the engine. */
public interface Platform {
  /**
   * Implementations are passed to Mobile.start, and the engine calls these methods back through
   * the bridge.
   */
  String baseDNS();

  void log(String message);

  boolean protect(int fd);

  /** Returns the device's network interfaces. */
  String interfaces();

  int applyNetwork(String config);

  /** Stores the device token. */
  boolean saveDeviceToken(String token);

  /** Loads the stored device token. */
  String loadDeviceToken();

  /** Deletes the stored device token. */
  boolean deleteDeviceToken();
}
