import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Android resources for the Maven build; maven-antrun-plugin runs it in generate-sources as
 * {@code java tools/AndroidRes.java <basedir> <build dir>} (JDK single-file source launch).
 *
 * 1. Unpacks the AARs that maven-dependency-plugin copied to target/aar/main (app) and
 *    target/aar/test (test-only): classes.jar and libs/*.jar go into target/classes resp.
 *    target/test-classes (on every class path Maven builds); res/, AndroidManifest.xml and R.txt
 *    of app AARs go to target/aar/unpacked/NAME/.
 * 2. Makes the AAR resources acceptable to aapt v1 against framework-res.apk of API 29:
 *    {@code <id name="x"/>} (aapt2 syntax) becomes {@code <item type="id" name="x"/>}, and uses of
 *    android: attributes that API 29 lacks (e.g. android:lStar) are dropped: XML attributes
 *    android:X="..." and elements {@code <item name="android:X">} / {@code <attr name="android:X"/>}.
 * 3. Runs aapt: target/android/resources.ap_ (resources.arsc, compiled XML, assets) and
 *    target/generated-sources/aapt/.../R.java for the app package and, via --extra-packages, for
 *    the package of every AAR (androidx.core.R, androidx.compose.ui.R, ...), all with the same ids.
 * 4. Checks every AAR's R.txt against the generated R: a styleable index X_android_Y that was
 *    dropped in step 2 is aliased to X_Y when the library also declares its own attribute Y
 *    (androidx.core: ColorStateListItem_android_lStar -> ColorStateListItem_lStar); other missing
 *    symbols are listed (old AARs' R.txt name resources of old dependencies that no longer exist).
 */
public class AndroidRes {
    static final Path FRAMEWORK = Paths.get("/usr/share/android-framework-res/framework-res.apk");

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath(), target = Paths.get(args[1]).toAbsolutePath();
        if (!onPath("aapt") || !Files.exists(FRAMEWORK)) {
            run(base, List.of("bash", base.resolve("tools/setup.sh").toString()));
        }
        Path unpacked = target.resolve("aar/unpacked"), out = target.resolve("android");
        Path gen = target.resolve("generated-sources/aapt");
        for (Path p : List.of(unpacked, out, gen)) deleteTree(p);
        Files.createDirectories(out);
        Files.createDirectories(gen);

        // 1. classes and resources out of the AARs
        List<Path> libs = new ArrayList<>();
        for (Path aar : aars(target.resolve("aar/main"))) {
            Path dir = unpacked.resolve(aar.getFileName().toString().replaceFirst("\\.aar$", ""));
            unpack(aar, target.resolve("classes"), dir);
            libs.add(dir);
        }
        for (Path aar : aars(target.resolve("aar/test"))) unpack(aar, target.resolve("test-classes"), null);

        // 2. filter resources for aapt v1 + API 29
        Set<String> known = frameworkAttrs(base);
        List<String> resArgs = new ArrayList<>(), packages = new ArrayList<>();
        int dropped = 0;
        for (Path lib : libs) {
            String pkg = manifestPackage(lib.resolve("AndroidManifest.xml"));
            Path res = lib.resolve("res"), rtxt = lib.resolve("R.txt");
            boolean hasRes = Files.isDirectory(res);
            if (hasRes || (Files.exists(rtxt) && Files.size(rtxt) > 0)) {
                if (!packages.contains(pkg)) packages.add(pkg);
            }
            if (!hasRes) continue;
            resArgs.add("-S");
            resArgs.add(res.toString());
            try (Stream<Path> s = Files.walk(res)) {
                for (Path x : s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList())) {
                    dropped += filterXml(x, known);
                }
            }
        }
        System.out.println("[android-res] " + libs.size() + " AARs, " + packages.size()
                + " R packages, dropped " + dropped + " uses of android: attributes unknown to API 29");

        // 3. aapt
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK.toString(),
                "-J", gen.toString(),
                "-F", out.resolve("resources.ap_").toString(),
                "-S", base.resolve("src/main/res").toString()));
        cmd.addAll(resArgs);
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString()));
        }
        if (!packages.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
        run(base, cmd);

        // 4. R.txt of every AAR against the generated R classes
        List<String> missing = new ArrayList<>();
        for (Path lib : libs) {
            Path rtxt = lib.resolve("R.txt");
            if (!Files.exists(rtxt) || Files.size(rtxt) == 0) continue;
            String pkg = manifestPackage(lib.resolve("AndroidManifest.xml"));
            Path rjava = gen.resolve(pkg.replace('.', '/') + "/R.java");
            String src = Files.readString(rjava);
            boolean changed = false;
            for (String line : Files.readAllLines(rtxt)) {
                String[] f = line.trim().split("\\s+");
                if (f.length < 3) continue;
                String type = f[1], name = f[2];
                if (hasField(src, type, name)) continue;
                Matcher m = Pattern.compile("^(\\w+)_android_(\\w+)$").matcher(name);
                String aliased = m.matches() && type.equals("styleable")
                        ? src.replaceFirst("(public static final int " + m.group(1) + "_" + m.group(2) + "\\s*=[^;]*;)",
                                "$1\n        public static final int " + name + " = " + m.group(1) + "_" + m.group(2) + ";")
                        : src;
                if (!aliased.equals(src)) {
                    src = aliased;
                    changed = true;
                    System.out.println("[android-res] " + pkg + ".R.styleable." + name + " -> "
                            + m.group(1) + "_" + m.group(2));
                } else {
                    missing.add(pkg + ".R." + type + "." + name);
                }
            }
            if (changed) Files.writeString(rjava, src);
        }
        if (!missing.isEmpty()) {   // AGP omits these too (old AARs list symbols of old dependencies)
            System.out.println("[android-res] not in the resource table: " + missing);
        }
    }

    static List<Path> aars(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    /** classes.jar + libs/*.jar into classesDir; res/, AndroidManifest.xml, R.txt into resDir (if not null). */
    static void unpack(Path aar, Path classesDir, Path resDir) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream in = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                            if (!c.isDirectory()) copy(in, classesDir.resolve(c.getName()));
                        }
                    }
                } else if (resDir != null && (n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt"))) {
                    try (InputStream in = zip.getInputStream(e)) {
                        copy(in, resDir.resolve(n));
                    }
                }
            }
        }
    }

    static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Names of the public attributes (flags 0x40000000) of the framework aapt links against. */
    static Set<String> frameworkAttrs(Path base) throws Exception {
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK.toString())
                .directory(base.toFile()).redirectErrorStream(true).start();
        Set<String> attrs = new HashSet<>();
        Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/(\\w+): flags=0x40000000");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m = spec.matcher(line);
                if (m.find()) attrs.add(m.group(1));
            }
        }
        if (p.waitFor() != 0 || attrs.isEmpty()) throw new IllegalStateException("aapt dump resources failed");
        return attrs;
    }

    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
    static final Pattern ANDROID_ELEMENT = Pattern.compile(
            "\\s*<(item|attr)\\s+name=\"android:(\\w+)\"[^>]*?(?:/>|>.*?</\\1>)", Pattern.DOTALL);
    static final Pattern ANDROID_XML_ATTR = Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\"");

    /** Rewrites one resource XML file for aapt v1 / API 29; returns how many uses it dropped. */
    static int filterXml(Path file, Set<String> known) throws IOException {
        String in = Files.readString(file, StandardCharsets.UTF_8);
        int[] dropped = {0};
        String s = ID_TAG.matcher(in).replaceAll("<item name=\"$1\" type=\"id\"/>");
        s = ANDROID_ELEMENT.matcher(s).replaceAll(m -> {
            if (known.contains(m.group(2))) return Matcher.quoteReplacement(m.group());
            dropped[0]++;
            return "";
        });
        s = ANDROID_XML_ATTR.matcher(s).replaceAll(m -> {
            if (known.contains(m.group(1))) return Matcher.quoteReplacement(m.group());
            dropped[0]++;
            return "";
        });
        if (!s.equals(in)) Files.writeString(file, s, StandardCharsets.UTF_8);
        return dropped[0];
    }

    static String manifestPackage(Path manifest) throws IOException {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) throw new IllegalStateException("no package in " + manifest);
        return m.group(1);
    }

    static boolean hasField(String rjava, String type, String name) {
        int cls = rjava.indexOf("public static final class " + type + " {");
        if (cls < 0) return false;
        int end = rjava.indexOf("\n    }", cls);
        return Pattern.compile("public static final int(\\[\\])? " + name + "\\b")
                .matcher(rjava.substring(cls, end < 0 ? rjava.length() : end)).find();
    }

    static boolean onPath(String exe) {
        for (String d : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            if (Files.isExecutable(Paths.get(d, exe))) return true;
        }
        return false;
    }

    static void run(Path dir, List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed (" + p.exitValue() + "): " + String.join(" ", cmd));
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }
}
