// Stand-in for gomobile's go.Seq, the Java side of the Go bridge: only what the binding calls.
// It loads the engine library "gojni" (here the stand-in built from stubs/gojni.c) as the real one
// does, from a copy of the .so, since a JNI library can be loaded by one class loader only and every
// Robolectric sandbox has its own. Go values live for the life of the process, so references are
// not counted.
package go;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class Seq {
  static {
    String name = System.mapLibraryName("gojni");
    try {
      // If no directory on the path holds the library, nothing is loaded and no error is raised
      // here, unlike gomobile's Seq, whose System.loadLibrary throws.
      for (String dir : System.getProperty("java.library.path").split(File.pathSeparator)) {
        Path lib = Path.of(dir, name);
        if (Files.exists(lib)) {
          Path copy = Files.createTempFile("gojni", ".so");
          copy.toFile().deleteOnExit();
          Files.copy(lib, copy, StandardCopyOption.REPLACE_EXISTING);
          System.load(copy.toString());
          break;
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private Seq() {}

  /** Loads the library; called before the bound package's initializer. */
  public static void touch() {}

  /** Called when a Java object is handed across the bridge under refnum. */
  public static void incGoRef(int refnum, Proxy p) {}

  /** Called when a Java proxy for the Go value under refnum is made. */
  public static void trackGoRef(int refnum, Proxy p) {}

  /** A Java proxy of a Go value. */
  public interface Proxy {
    int incRefnum();
  }
}
