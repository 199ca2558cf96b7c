// Build helper, run by exec-maven-plugin as a single-file Java program (java build/AndroidBuild.java ...).
// 1. unzips each AAR's classes.jar (+ libs/*.jar) into target/classes (test-only AARs into target/test-classes)
//    and its res/ + AndroidManifest.xml into target/android/aar/<name>/
// 2. turns the checked-in R.java into res/values/public.xml so aapt v1 keeps the same ids
// 3. runs aapt v1: resources.ap_ for Robolectric + R.java for every library package
// 4. checks aapt's ids against the checked-in R.java (fails on a mismatch)
// 5. writes com/android/tools/test_config.properties for Robolectric
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * All state is static and shared by the steps of main. opt holds the parsed arguments, while
 * unpack and unzipJar fill libManifests and rPackages. main reads those two later for the manifest
 * merge and the --extra-packages list, so every unpack call must finish before step 3.
 */
public class AndroidBuild {
  /**
   * Maps each option name to its value and is filled once from the command line. main reads work,
   * aars-main, aars-test, classes, test-classes, res, rjava, manifest, rpackage, framework, gen
   * and assets from it, and Paths.get fails when a required key is missing.
   */
  static Map<String, String> opt = new HashMap<>();
  /**
   * Holds the manifests of main-scope AARs that declare a package, in unpack order. ManifestMerge
   * applies them in that order, so when two libraries add the same component the earlier one's
   * attributes are kept.
   */
  static List<Path> libManifests = new ArrayList<>();
  /**
   * unzipJar fills this from every class file of both main and test AARs, in dotted form. An entry
   * may carry one extra leading character, which the filter in main allows for.
   */
  static Set<String> rPackages = new HashSet<>(); // packages whose R class some library class refers to
  /**
   * Matches an internal class name that ends in an R inner class with a lowercase type, e.g.
   * "com/example/lib/R$string", and captures "com/example/lib". At least two slash-separated
   * segments must come before /R.
   */
  static final Pattern R_REF = Pattern.compile("([A-Za-z0-9_$]+(?:/[A-Za-z0-9_$]+)+)/R\\$[a-z]+");

  public static void main(String[] args) throws Exception {
    // Each argument must look like --key=value: the first two characters are dropped and the text
    // after the first '=' becomes the value, so "--work=target/android" stores work ->
    // target/android. An argument without '=' makes substring throw.
    for (String a : args) {
      int i = a.indexOf('=');
      opt.put(a.substring(2, i), a.substring(i + 1));
    }
    Path work = Paths.get(opt.get("work"));
    Files.createDirectories(work);
    List<String> mainAars = readList(opt.get("aars-main"));
    // An AAR named in both lists is dropped here, so it is unpacked only into the main classes
    // directory and its resources and manifest take part in aapt.
    List<String> testAars = new ArrayList<>(readList(opt.get("aars-test")));
    testAars.removeAll(mainAars);

    // ---- 1. unpack
    List<Path> libRes = new ArrayList<>();
    List<String> libPkgs = new ArrayList<>();
    for (String aar : mainAars) unpack(aar, Paths.get(opt.get("classes")), work, libRes, libPkgs);
    // Test AARs pass null lists, so their classes are extracted and scanned for R references, but
    // their res dirs and manifests never reach aapt or the merger.
    for (String aar : testAars) unpack(aar, Paths.get(opt.get("test-classes")), work, null, null);

    // ---- 2. public.xml from R.java
    Path appRes = Paths.get(opt.get("res"));
    // Keys look like "string/app_name"; these are the ids that aapt must reproduce.
    Map<String, Long> rIds = parseRJava(Paths.get(opt.get("rjava")));
    Path publicRes = work.resolve("public-res/values");
    Files.createDirectories(publicRes);
    List<Path> allRes = new ArrayList<>();
    allRes.add(appRes);
    allRes.addAll(libRes);
    Map<String, String> defined = new LinkedHashMap<>(); // "type/field" -> real resource name
    // The app res dir is read first, then the libraries in unpack order. put keeps the first
    // definition of a key, so an app resource shadows a library resource with the same key.
    for (Path r : allRes) collectResources(r, defined);
    StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    int pinned = 0;
    // Only resources that exist both in a res dir and in R.java are pinned. A resource with no
    // R.java entry is left for aapt to number freely, and step 5 warns about such app resources.
    for (Map.Entry<String, String> e : defined.entrySet()) {
      Long id = rIds.get(e.getKey());
      if (id == null) continue;
      String type = e.getKey().substring(0, e.getKey().indexOf('/'));
      // A field "icon=0x7f020001" inside class drawable yields <public type="drawable" name="icon"
      // id="0x7f020001"/>. The name comes from defined, so a style "Theme.App" is written with its
      // dot even though its key is style/Theme_App.
      pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, e.getValue(), id));
      pinned++;
    }
    pub.append("</resources>\n");
    Files.writeString(publicRes.resolve("public.xml"), pub.toString());
    // aapt2 accepts "@id/x" before the "@+id/x" that makes it; aapt v1 does not: declare every such id up front
    StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    // Every collected id is declared here, whether it comes from a values file or from an @+id/
    // use in any res dir, app or library.
    for (Map.Entry<String, String> e : defined.entrySet())
      if (e.getKey().startsWith("id/")) ids.append(String.format("  <item type=\"id\" name=\"%s\"/>\n", e.getValue()));
    Files.writeString(publicRes.resolve("ids.xml"), ids.append("</resources>\n").toString());
    List<String> notFound = new ArrayList<>();
    // Counts the R.java fields that no res dir defines. They appear only in the log line and never
    // fail the build.
    for (String k : rIds.keySet()) if (!defined.containsKey(k)) notFound.add(k);
    System.out.println("[android] pinned " + pinned + " ids from R.java; R.java entries without a resource: " + notFound.size()
        + (notFound.isEmpty() ? "" : " e.g. " + notFound.subList(0, Math.min(10, notFound.size()))));

    // ---- 3. merged manifest (library <application> components, e.g. Firebase registrars, WorkManager's provider).
    // In binary-resources mode Robolectric parses the package (activities, services, meta-data) from the
    // manifest compiled INTO resources.ap_, so aapt must get the merged one.
    String appPkg = manifestPackage(Paths.get(opt.get("manifest")));   // the application id
    // Defaults to the package in the app manifest. aapt generates the R class for this package,
    // and step 6 hands it to Robolectric.
    String rPkg = opt.getOrDefault("rpackage", appPkg);                 // the package of the app's R class
    Path merged = work.resolve("AndroidManifest.xml");
    // Writes the merged manifest into the work dir; aapt compiles this file, not the app's own
    // manifest.
    ManifestMerge.merge(Paths.get(opt.get("manifest")), libManifests, appPkg, merged);

    // ---- 4. aapt
    Path rAll = work.resolve("r-all");
    // The directory is cleared first, so R classes of packages no longer in extra do not survive
    // from an earlier run and get copied to gen.
    deleteTree(rAll);
    Files.createDirectories(rAll);
    // R classes only for library packages whose code uses them (javac time grows with every copy)
    LinkedHashSet<String> extra = new LinkedHashSet<>(libPkgs);
    // (a constant-pool string may carry its length byte in front, hence endsWith)
    extra.removeIf(pkg -> rPackages.stream().noneMatch(r -> r.equals(pkg) || (r.length() == pkg.length() + 1 && r.endsWith(pkg))));
    // aapt writes the R class for rPkg through --custom-package, so neither that package nor the
    // application id is listed a second time.
    extra.remove(appPkg);
    extra.remove(rPkg);
    // -f overwrites an existing resources.ap_, -m writes each R.java into package directories
    // under -J, -I links against the framework given by the framework option, and
    // --output-text-symbols writes R.txt into the work dir.
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
        "-M", merged.toString(), "-I", opt.get("framework"),
        "-F", work.resolve("resources.ap_").toString(), "-J", rAll.toString(),
        "--output-text-symbols", work.toString(), "--custom-package", rPkg));
    if (!extra.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extra)); }
    // aapt v1 gives the leftmost -S directory precedence. The order public-res, app res, then
    // libraries in unpack order therefore lets the pinned ids and the app resources win over
    // library ones. --auto-add-overlay lets the later directories add new resources as well.
    cmd.add("-S"); cmd.add(work.resolve("public-res").toString());
    cmd.add("-S"); cmd.add(appRes.toString());
    for (Path r : libRes) { cmd.add("-S"); cmd.add(r.toString()); }
    // Without an assets option the path "-" is used, which is normally not a directory, so -A is
    // left out.
    Path assets = Paths.get(opt.getOrDefault("assets", "-"));
    if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    // The exact command is saved so a failing aapt run can be repeated by hand.
    Files.writeString(work.resolve("aapt-cmd.txt"), String.join(" ", cmd) + "\n");
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // The whole output is read before waitFor, so aapt cannot stall on a full pipe; stderr is
    // merged into the same stream.
    String out = new String(p.getInputStream().readAllBytes());
    int rc = p.waitFor();
    Files.writeString(work.resolve("aapt.log"), out);
    if (rc != 0) {
      // "rror" matches both "Error" and "error". At most 40 such lines are echoed, and the full
      // text stays in aapt.log.
      System.err.println(out.lines().filter(l -> l.contains("rror")).limit(40).collect(Collectors.joining("\n")));
      throw new RuntimeException("aapt failed (" + rc + "), see " + work.resolve("aapt.log"));
    }

    // library R classes -> gen (everything but the app package, whose R.java is checked in)
    Path gen = Paths.get(opt.get("gen"));
    // gen is wiped so R classes of packages dropped from extra do not linger.
    deleteTree(gen);
    // aapt places each R.java under its package path, so rPkg "com.example.app" gives
    // r-all/com/example/app/R.java.
    Path appRDir = rAll.resolve(rPkg.replace('.', '/'));
    try (Stream<Path> s = Files.walk(rAll)) {
      for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
        // Only files directly inside the app R directory are skipped; R classes of sub-packages
        // are still copied.
        if (f.getParent().equals(appRDir)) continue;
        Path t = gen.resolve(rAll.relativize(f));
        Files.createDirectories(t.getParent());
        Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }

    // ---- 5. check ids
    Map<String, Long> aaptIds = parseRJava(appRDir.resolve("R.java"));
    // Every R.java entry that has a resource must come back from aapt with the same id. A missing
    // or different value is collected, e.g. "string/app_name R.java=0x7f0b0001 aapt=0x7f0b0002",
    // and fails the build.
    List<String> bad = new ArrayList<>();
    for (Map.Entry<String, Long> e : rIds.entrySet()) {
      if (!defined.containsKey(e.getKey())) continue;
      Long a = aaptIds.get(e.getKey());
      if (!e.getValue().equals(a)) bad.add(e.getKey() + " R.java=0x" + Long.toHexString(e.getValue()) + " aapt=" + (a == null ? "none" : "0x" + Long.toHexString(a)));
    }
    if (!bad.isEmpty()) throw new RuntimeException("resource ids differ from R.java: " + bad);
    List<String> missing = new ArrayList<>();
    Map<String, String> appOnly = new LinkedHashMap<>();
    collectResources(appRes, appOnly);
    // App resources absent from R.java still build, with ids that aapt picks; only a warning is
    // printed for them.
    for (String k : appOnly.keySet()) if (!rIds.containsKey(k)) missing.add(k);
    if (!missing.isEmpty()) System.out.println("[android] WARNING app resources not in R.java (aapt gave them free ids): " + missing);

    // ---- 6. Robolectric config
    Path tc = Paths.get(opt.get("test-classes")).resolve("com/android/tools/test_config.properties");
    Files.createDirectories(tc.getParent());
    Properties pr = new Properties();
    pr.setProperty("android_merged_manifest", merged.toAbsolutePath().toString());
    pr.setProperty("android_resource_apk", work.resolve("resources.ap_").toAbsolutePath().toString());
    pr.setProperty("android_custom_package", rPkg);
    try (Writer w = Files.newBufferedWriter(tc)) { pr.store(w, "written by build/AndroidBuild.java"); }
    System.out.println("[android] aapt ok: " + libRes.size() + " library res dirs, " + extra.size() + " library R packages");
  }

  /**
   * The file holds entries joined by the platform path separator, ':' on Unix and ';' on Windows.
   * An empty or blank file gives an empty list, and the returned list is mutable.
   */
  static List<String> readList(String f) throws IOException {
    String s = Files.readString(Paths.get(f)).trim();
    if (s.isEmpty()) return new ArrayList<>();
    return new ArrayList<>(Arrays.asList(s.split(File.pathSeparator)));
  }

  /**
   * Extracts one AAR. Jars go to classesOut, while res, AndroidManifest.xml and R.txt go to
   * work/aar/<name>, where name is the file name without .aar. Two AARs with the same file name
   * share that directory.
   */
  static void unpack(String aar, Path classesOut, Path work, List<Path> libRes, List<String> libPkgs) throws IOException {
    String name = Paths.get(aar).getFileName().toString().replaceAll("\\.aar$", "");
    Path dir = work.resolve("aar").resolve(name);
    Files.createDirectories(classesOut);
    boolean hasRes = false;
    String pkg = null;
    try (ZipFile z = new ZipFile(aar)) {
      for (ZipEntry e : Collections.list(z.entries())) {
        String n = e.getName();
        if (e.isDirectory()) continue;
        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
          try (ZipInputStream in = new ZipInputStream(z.getInputStream(e))) { unzipJar(in, classesOut); }
        } else if (n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
          Path t = dir.resolve(n);
          Files.createDirectories(t.getParent());
          try (InputStream in = z.getInputStream(e)) { Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING); }
          // Only values XML is sanitized, and only after it has been written to its target.
          if (n.startsWith("res/values") && n.endsWith(".xml")) sanitizeValues(t);
          if (n.startsWith("res/")) hasRes = true;
        }
      }
    }
    // Test AARs stop here, so nothing of theirs is registered for aapt or the merger.
    if (libRes == null) return;
    Path mf = dir.resolve("AndroidManifest.xml");
    if (Files.exists(mf)) pkg = manifestPackage(mf);
    // An AAR with no manifest, or with no package attribute, is left out of both the R package
    // list and the merge, though its res dir is still used when present.
    if (pkg != null) { libPkgs.add(pkg); libManifests.add(mf); }
    if (hasRes) libRes.add(dir.resolve("res"));
  }

  // aapt v1 (Android 10) cannot read some things aapt2-era libraries ship; rewrite them.
  static void sanitizeValues(Path f) throws IOException {
    // Reads the file once and writes it back only if a rewrite changed it.
    String x = Files.readString(f), y = x;
    // <id name="x"/> shorthand -> <item type="id" name="x"/>
    y = y.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
    y = y.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
    // framework attrs may not be re-declared with a format
    y = y.replaceAll("<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
    y = y.replaceAll("<attr\\s+name=\"(android:[^\"]+)\"\\s+format=\"[^\"]*\"", "<attr name=\"$1\"");
    if (!y.equals(x)) Files.writeString(f, y);
  }

  /**
   * Extracts one jar stream into out and overwrites files already there, so a class in a later jar
   * replaces the same class from an earlier one.
   */
  static void unzipJar(ZipInputStream in, Path out) throws IOException {
    ZipEntry e;
    while ((e = in.getNextEntry()) != null) {
      String n = e.getName();
      if (e.isDirectory()) continue;
      // The jar manifest, signature files and multi-release META-INF/versions/ entries are
      // skipped, so only the base class versions land in out.
      if (n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)") || n.startsWith("META-INF/versions/")) continue;
      Path t = out.resolve(n).normalize();
      // Because the path is normalized first, an entry such as "../x.class" resolves outside out
      // and is skipped rather than written.
      if (!t.startsWith(out)) continue;
      Files.createDirectories(t.getParent());
      byte[] b = in.readAllBytes();
      if (n.endsWith(".class")) {
        // ISO-8859-1 maps each byte to one char, so the regex scans the raw constant pool without
        // any decoding errors.
        Matcher m = R_REF.matcher(new String(b, java.nio.charset.StandardCharsets.ISO_8859_1));
        while (m.find()) rPackages.add(m.group(1).replace('/', '.'));
      }
      Files.write(t, b);
    }
  }

  /**
   * Takes the first package="..." in the file text and returns null when there is none.
   */
  static String manifestPackage(Path manifest) throws IOException {
    Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(manifest));
    return m.find() ? m.group(1) : null;
  }

  // R.java -> {"type/field": id}; styleable skipped
  static Map<String, Long> parseRJava(Path r) throws IOException {
    Map<String, Long> ids = new LinkedHashMap<>();
    String src = Files.readString(r);
    // Finds every class header. Each class body is taken to run from its brace to the next class's
    // brace, or to the end of the file for the last class.
    Matcher cls = Pattern.compile("class\\s+(\\w+)\\s*\\{").matcher(src);
    List<int[]> starts = new ArrayList<>();
    List<String> names = new ArrayList<>();
    while (cls.find()) { starts.add(new int[] {cls.end()}); names.add(cls.group(1)); }
    for (int i = 0; i < names.size(); i++) {
      String type = names.get(i);
      // The span of R itself, from its brace to the first nested class, holds no fields. styleable
      // entries are skipped as well.
      if (type.equals("R") || type.equals("styleable")) continue;
      int from = starts.get(i)[0], to = i + 1 < names.size() ? starts.get(i + 1)[0] : src.length();
      // Accepts hex or decimal values, with or without final. Long.decode reads both forms, so
      // 0x7f010000 is stored as 2130771968.
      Matcher f = Pattern.compile("static\\s+(?:final\\s+)?int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;").matcher(src.substring(from, to));
      while (f.find()) ids.put(type + "/" + f.group(1), Long.decode(f.group(2)));
    }
    return ids;
  }

  /**
   * Matches the opening or self-closing tag of a values element; the attribute text is then
   * searched for name and type. Nested elements, such as an item inside a style or an attr inside
   * a declare-styleable, are matched too.
   */
  static final Pattern VALUE_EL = Pattern.compile("<(string|color|dimen|bool|integer|style|attr|plurals|drawable|fraction|string-array|integer-array|array|item|declare-styleable)\\b([^>]*)>");
  static final Pattern NAME = Pattern.compile("\\bname\\s*=\\s*\"([^\"]+)\"");
  static final Pattern TYPE = Pattern.compile("\\btype\\s*=\\s*\"([^\"]+)\"");
  /**
   * Captures the name after @+id/, dots allowed: "@+id/btn.ok" gives "btn.ok", which put turns
   * into the key "id/btn_ok".
   */
  static final Pattern NEW_ID = Pattern.compile("@\\+id/([\\w.]+)");

  // resources defined in a res dir: "type/field" -> resource name
  static void collectResources(Path res, Map<String, String> out) throws IOException {
    // A res path that is missing or not a directory is ignored, e.g. for an AAR without res.
    if (!Files.isDirectory(res)) return;
    try (Stream<Path> dirs = Files.list(res)) {
      // Sorting both directories and files keeps the first-wins order of put the same from run to
      // run.
      for (Path d : dirs.sorted().collect(Collectors.toList())) {
        if (!Files.isDirectory(d)) continue;
        // The qualifier suffix is dropped: "drawable-hdpi" gives type "drawable", and "values-v21"
        // gives "values".
        String type = d.getFileName().toString().split("-")[0];
        try (Stream<Path> files = Files.list(d)) {
          for (Path f : files.sorted().collect(Collectors.toList())) {
            String fn = f.getFileName().toString();
            if (type.equals("values")) {
              String x = Files.readString(f);
              Matcher m = VALUE_EL.matcher(x);
              while (m.find()) {
                String el = m.group(1), attrs = m.group(2);
                Matcher nm = NAME.matcher(attrs);
                if (!nm.find()) continue;
                String t = switch (el) {
                  case "string-array", "integer-array" -> "array";
                  case "declare-styleable" -> null;
                  // An item counts only when it has a type attribute; style items have none and
                  // are skipped.
                  case "item" -> { Matcher tm = TYPE.matcher(attrs); yield tm.find() ? tm.group(1) : null; }
                  default -> el;
                };
                if (t == null) continue;
                // Framework attributes referenced with android: are not new resources of this
                // package.
                if (el.equals("attr") && nm.group(1).startsWith("android:")) continue;
                put(out, t, nm.group(1));
              }
            } else {
              // Everything before the first dot is the name: "bg.9.png" gives drawable "bg", and a
              // file without a dot keeps its whole name.
              int dot = fn.indexOf('.');
              put(out, type, dot < 0 ? fn : fn.substring(0, dot));
            }
            // Any XML file, values files included, can create ids with @+id/, so all of them are
            // scanned.
            if (fn.endsWith(".xml")) {
              Matcher m = NEW_ID.matcher(Files.readString(f));
              while (m.find()) put(out, "id", m.group(1));
            }
          }
        }
      }
    }
  }

  static void put(Map<String, String> out, String type, String name) {
    // '.', '-' and ':' become '_' to match R field names; putIfAbsent keeps the first name seen
    // for a key.
    out.putIfAbsent(type + "/" + name.replace('.', '_').replace('-', '_').replace(':', '_'), name);
  }

  /**
   * Deletes the deepest paths first. In reverse sort order a child path comes before its parent,
   * so every directory is already empty when it is deleted. A missing path is a no-op.
   */
  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
    }
  }
}

/** Tiny manifest merger: appends library <application> children and <uses-permission>s to the app manifest. */
class ManifestMerge {
  /**
   * Namespace URIs for android: and tools: attributes. Lookups go through getAttributeNS with
   * these URIs, so the prefixes used in a file do not matter.
   */
  static final String A = "http://schemas.android.com/apk/res/android";
  static final String T = "http://schemas.android.com/tools";

  /**
   * Merges each library manifest into the parsed app manifest in list order and writes the result
   * to out. Existing app elements are only added to, never altered.
   */
  static void merge(Path appManifest, List<Path> libs, String appPkg, Path out) throws Exception {
    var f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
    // Namespace awareness is needed for getLocalName and getAttributeNS to work on parsed
    // elements.
    f.setNamespaceAware(true);
    var db = f.newDocumentBuilder();
    org.w3c.dom.Document doc = db.parse(appManifest.toFile());
    org.w3c.dom.Element root = doc.getDocumentElement();
    org.w3c.dom.Element app = first(root, "application");
    if (app == null) { app = doc.createElement("application"); root.appendChild(app); }
    for (Path lib : libs) {
      // ${applicationId} is replaced as plain text before parsing, so an authority
      // "${applicationId}.provider" ends with the app package followed by ".provider".
      String s = Files.readString(lib).replace("${applicationId}", appPkg);
      org.w3c.dom.Document ld = db.parse(new org.xml.sax.InputSource(new StringReader(s)));
      org.w3c.dom.Element lroot = ld.getDocumentElement();
      String lpkg = lroot.getAttribute("package");
      for (org.w3c.dom.Element e : children(lroot)) {
        // Only top-level uses-permission elements are taken from a library. One whose android:name
        // the app manifest already has is skipped, and new ones are inserted just before
        // application.
        if (e.getLocalName().equals("uses-permission") && find(root, "uses-permission", e.getAttributeNS(A, "name")) == null)
          root.insertBefore(doc.importNode(e, true), app);
      }
      org.w3c.dom.Element lapp = first(lroot, "application");
      if (lapp == null) continue;
      for (org.w3c.dom.Element e : children(lapp)) {
        // Children marked tools:node="remove" are not copied.
        if (T.equals(e.getAttributeNS(T, "node")) || "remove".equals(e.getAttributeNS(T, "node"))) continue;
        String name = e.getAttributeNS(A, "name");
        // A relative class name is made absolute with the library's package: ".Foo" in package
        // "com.example.lib" becomes "com.example.lib.Foo", and the imported copy carries that full
        // name.
        if (name.startsWith(".")) { name = lpkg + name; e.setAttributeNS(A, "android:name", name); }
        org.w3c.dom.Element have = find(app, e.getLocalName(), name);
        // A component not yet in the app is imported whole. When one with the same tag and
        // android:name already exists, only its missing children are appended, compared by tag and
        // android:name. Elements without android:name compare as "" and so match each other.
        if (have == null) { app.appendChild(doc.importNode(e, true)); continue; }
        for (org.w3c.dom.Element c : children(e))   // e.g. Firebase ComponentDiscoveryService meta-data
          if (find(have, c.getLocalName(), c.getAttributeNS(A, "name")) == null) have.appendChild(doc.importNode(c, true));
      }
    }
    // The merged DOM is written with indentation to out, replacing any earlier file.
    var tf = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
    tf.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes");
    tf.transform(new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(out.toFile()));
  }

  /**
   * Returns only the element children, in document order; text and comment nodes are skipped.
   */
  static List<org.w3c.dom.Element> children(org.w3c.dom.Element e) {
    List<org.w3c.dom.Element> l = new ArrayList<>();
    for (var n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof org.w3c.dom.Element) l.add((org.w3c.dom.Element) n);
    return l;
  }
  /**
   * Returns the first direct child with that local name, or null.
   */
  static org.w3c.dom.Element first(org.w3c.dom.Element e, String tag) {
    for (var c : children(e)) if (c.getLocalName().equals(tag)) return c;
    return null;
  }
  /**
   * Returns the first direct child with that local name and android:name. An absent attribute
   * reads as "", so a name of "" matches children that have none.
   */
  static org.w3c.dom.Element find(org.w3c.dom.Element e, String tag, String name) {
    for (var c : children(e)) if (c.getLocalName().equals(tag) && c.getAttributeNS(A, "name").equals(name)) return c;
    return null;
  }
}
