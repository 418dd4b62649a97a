/*
 * Prepares the Android build inputs from the AAR dependencies and the app's own resources in one
 * pass. main goes through the AARs under target/aars/main and target/aars/test in sorted name
 * order. It unpacks each one under target/aar and copies its jar contents into target/classes or
 * target/test-classes. Main-scope libraries that have a res folder, except PayU's, get their XML
 * patched and their manifest package recorded, and all of them go into a single aapt run. The test
 * properties file is written only after that run exits with 0, so a failed link leaves no
 * configuration pointing at a missing archive.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step (run by exec-maven-plugin in generate-sources): unpacks the AARs that
 * maven-dependency-plugin copied to target/aars, puts their classes on the main or test class
 * path, links the app's and the libraries' resources with Debian's aapt into R classes and
 * target/resources.ap_, and writes the test_config.properties that Robolectric reads.
 */
public class LinkResources {
    /**
     * Passed to aapt with -I so references to android: resources and attributes resolve. If the
     * file is absent on the build machine, aapt exits non-zero and main throws.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * The manifest is matched as plain text, so the first package="..." found anywhere in the file
     * supplies the value.
     */
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    /**
     * args[0] is the project base directory and the only argument read; without it, args[0] throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        List<String> resDirs = new ArrayList<>();
        // Starts with the app's own package, and each linked library appends ":" and its package.
        // With two libraries, for example, the value becomes
        // "com.example.sabpaisapaymentgateway:lib.a:lib.b". aapt then writes an R class for each
        // listed package.
        StringBuilder packages = new StringBuilder("com.example.sabpaisapaymentgateway");
        for (Path aar : list(target.resolve("aars/main"))) {
            // Each archive gets its own folder named after the file, so foo-1.0.aar lands in
            // target/aar/foo-1.0.aar/.
            Path dir = unpack(aar, target.resolve("aar").resolve(aar.getFileName().toString()));
            // Classes are extracted before the resource check, so libraries whose resources are
            // skipped still reach the class path.
            extractClasses(dir, target.resolve("classes"));
            Path res = dir.resolve("res");
            // PayU's resources are not linked: its listener interfaces and models need none.
            if (aar.getFileName().toString().startsWith("payu-") || !Files.isDirectory(res)) {
                continue;
            }
            // Files are patched in place before the folder is queued, so aapt reads the rewritten
            // XML.
            fixResources(res);
            resDirs.add(res.toString());
            // A library with a res folder must also have AndroidManifest.xml; otherwise readString
            // throws and the build stops.
            Matcher m = PACKAGE.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            // With no match, the library's resources are still linked, but no R class is generated
            // under its package.
            if (m.find()) {
                packages.append(':').append(m.group(1));
            }
        }
        // Test-scope AARs only add classes to test-classes; their resources are neither patched
        // nor linked.
        for (Path aar : list(target.resolve("aars/test"))) {
            extractClasses(unpack(aar, target.resolve("aar").resolve(aar.getFileName().toString())),
                    target.resolve("test-classes"));
        }

        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        // -f overwrites existing outputs and -m writes R sources into package folders under -J.
        // --auto-add-overlay lets each later -S folder add resources that the earlier ones lack.
        // The app's res folder goes first, followed by the library folders in sorted AAR order.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK, "-J", rDir.toString(), "-F", target.resolve("resources.ap_").toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        cmd.add("--extra-packages");
        cmd.add(packages.toString());
        // inheritIO sends aapt's output to the build log, and waitFor blocks until aapt exits.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit stops the build here, before the test configuration is written.
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        // Placing the file under test-classes puts it on the test class path as the resource
        // com/android/tools/test_config.properties.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Both paths are absolute because base was made absolute. com.solmetia is the package of
        // the R class that the com.solmetia sources import.
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=com.solmetia\n");
    }

    /**
     * A missing folder yields an empty list, so a scope with no AARs is not an error. Sorting
     * fixes the order, which decides which archive's file survives when two copy the same path.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(f -> f.toString().endsWith(".aar")).sorted().toList();
        }
    }

    static Path unpack(Path zip, Path dir) throws IOException {
        unzip(Files.newInputStream(zip), dir);
        return dir;
    }

    /**
     * Existing files are overwritten, so running the step again refreshes the outputs.
     */
    static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                // An entry whose normalized path does not start with dir is skipped, as is every
                // directory entry; needed parent folders are created below.
                if (!out.startsWith(dir) || e.isDirectory()) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                // Files.copy reads the current entry's data up to its end, which leaves zin ready
                // for getNextEntry.
                Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** classes.jar and libs/*.jar of an unpacked AAR go into a class output folder. */
    static void extractClasses(Path dir, Path classes) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) {
            jars.add(dir.resolve("classes.jar"));
        }
        jars.addAll(listJars(dir.resolve("libs")));
        for (Path jar : jars) {
            // Each jar gets a fresh temporary folder so its files are not mixed with another jar's
            // before copying.
            Path tmp = Files.createTempDirectory("aar");
            unzip(Files.newInputStream(jar), tmp);
            try (Stream<Path> s = Files.walk(tmp)) {
                for (Path f : s.filter(Files::isRegularFile).toList()) {
                    String rel = tmp.relativize(f).toString();
                    // Paths under META-INF, such as manifests and signature files, are kept out of
                    // the class output.
                    if (rel.startsWith("META-INF")) {
                        continue;
                    }
                    Path out = classes.resolve(rel);
                    Files.createDirectories(out.getParent());
                    Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * The jars are returned in whatever order Files.list gives; they are not sorted.
     */
    static List<Path> listJars(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(f -> f.toString().endsWith(".jar")).toList();
        }
    }

    /** Rewrites the few constructs of newer AAPT2-era resources that aapt 1 rejects. */
    static void fixResources(Path res) throws IOException {
        // Every .xml file in every folder under res is visited, including values and layout
        // folders.
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(x -> x.toString().endsWith(".xml")).toList()) {
                String text = Files.readString(f, StandardCharsets.UTF_8);
                // Declared ids become item elements. An android: attribute declaration loses its
                // format, whether format comes before or after name. For example, <attr
                // format="color" name="android:textColor"/> and <attr name="android:textColor"
                // format="color"/> both become <attr name="android:textColor"/>.
                String fixed = text.replaceAll("<id name=", "<item type=\"id\" name=")
                        .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:")
                        .replaceAll("(<attr name=\"android:[^\"]*\") format=\"[^\"]*\"", "$1");
                // Only folders whose names start with layout, such as layout-land, are affected.
                // An attribute value "@id/title" becomes "@+id/title", so the id is created when
                // no other file declares it.
                if (f.getParent().getFileName().toString().startsWith("layout")) {
                    fixed = fixed.replace("\"@id/", "\"@+id/");
                }
                // A file is written only when something changed, so untouched files keep their
                // timestamps.
                if (!fixed.equals(text)) {
                    Files.writeString(f, fixed, StandardCharsets.UTF_8);
                }
            }
        }
    }
}
