package jp.pelnerex.mail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/** Test helper: the working folder (target/work) holds a fresh copy of the shipped conf/. */
public class Work {
  public static final Path SHIPPED = Paths.get(System.getProperty("basedir", "../.."), "conf");

  /** Replaces ./conf by a copy of the shipped one, without a UIDL table that a try left there. */
  public static void freshConf() throws IOException {
    Path conf = Paths.get("conf");
    delete(conf);
    copy(SHIPPED, conf);
  }

  public static void delete(Path dir) throws IOException {
    if (Files.exists(dir)) {
      try (Stream<Path> s = Files.walk(dir)) {
        s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
      }
    }
  }

  public static void copy(Path from, Path to) throws IOException {
    try (Stream<Path> s = Files.walk(from)) {
      for (Path p : (Iterable<Path>) s::iterator) {
        Path t = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(t);
        else if (!Files.exists(t) && !p.endsWith("UIDLtable.ser")) Files.copy(p, t);
      }
    }
  }

  /** Sets "key=value" lines in a properties file; an empty value removes the key. */
  public static void set(String file, String... keyValues) throws IOException {
    Path p = Paths.get(file);
    List<String> lines = Files.exists(p) ? new ArrayList<>(Files.readAllLines(p)) : new ArrayList<>();
    for (String kv : keyValues) {
      String key = kv.substring(0, kv.indexOf('=') + 1);
      lines.removeIf(l -> l.startsWith(key));
      if (kv.length() > key.length()) lines.add(kv);
    }
    Files.createDirectories(p.getParent());
    Files.write(p, lines);
  }

  public static InputStream input(String lines) {
    return new ByteArrayInputStream(lines.getBytes());
  }

  public static String read(String file) throws IOException {
    return Files.readString(Paths.get(file));
  }

  public interface Main { void run() throws Exception; }

  /** Runs a console main with the given standard input and returns what it printed. */
  public static String console(InputStream stdin, Main main) throws Exception {
    InputStream in = System.in;
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setIn(stdin);
    System.setOut(new PrintStream(buf, true));
    try {
      main.run();
    } finally {
      System.setIn(in);
      System.setOut(out);
    }
    return buf.toString();
  }
}
