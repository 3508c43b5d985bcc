// The Android part of the Maven build, run by exec-maven-plugin as a single-file Java program:
// unpacks the AARs' classes onto the class paths, merges their manifests and resources with the app's,
// links them with Debian's aapt into a resource apk, writes the library R classes from the final symbols,
// and tells Robolectric where the merged manifest, assets and resource apk are.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.*;
import javax.xml.transform.stream.*;
import org.w3c.dom.*;

/**
 * Each helper reads the static fields that main sets first: base and target before anything else,
 * and knownAndroidAttrs before any AAR is unpacked. Calling a helper before main sets them fails
 * on the null fields.
 */
public class AndroidBuild {
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    static final String TOOLS = "http://schemas.android.com/tools";
    static final String APP_PACKAGE = "com.taltavex.app";
    /**
     * Replaces every ${applicationId} placeholder in the merged manifest text. APP_PACKAGE is the
     * package of the checked-in R.java, so no library R class is generated for it.
     */
    static final String APPLICATION_ID = "com.taltavex.app.debug";
    static final Path FRAMEWORK = Paths.get("/usr/share/android-framework-res/framework-res.apk");

    static Path base, target;
    /**
     * Attribute names that the framework apk declares, without the "android:" prefix.
     * frameworkAttrs fills it once, and stripUnknown removes any android attribute that is not in
     * it.
     */
    static Set<String> knownAndroidAttrs;

    public static void main(String[] args) throws Exception {
        // args[0] is the project root. Making it absolute makes every path derived from it
        // absolute too, including the paths written into the Robolectric properties file.
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        Path work = target.resolve("android");
        // The work tree is wiped on every run, so unpacked resources or manifests from AARs that
        // are no longer dependencies cannot reach aapt.
        deleteTree(work);
        Files.createDirectories(work);
        // Must run before the unpack loop, because unpack calls fixResource, which reads this set
        // through stripUnknown.
        knownAndroidAttrs = frameworkAttrs();

        List<Path> mainAars = list(target.resolve("aar/main"));
        Set<String> mainNames = mainAars.stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        // Test AARs are matched to main AARs by file name and dropped when they match. For
        // example, if both folders hold x.aar, only the main copy is unpacked, so its resources
        // reach aapt once.
        List<Path> testAars = list(target.resolve("aar/test")).stream()
                .filter(p -> !mainNames.contains(p.getFileName().toString())).collect(Collectors.toList());

        List<Library> libraries = new ArrayList<>();
        // Main AARs put their jars into target/classes and test-only AARs into
        // target/test-classes, so test-only library classes stay off the main class path.
        for (Path aar : mainAars) libraries.add(unpack(aar, work, target.resolve("classes")));
        for (Path aar : testAars) libraries.add(unpack(aar, work, target.resolve("test-classes")));

        // manifests: the full merge for Robolectric, a copy without newer attributes for aapt
        Document merged = mergeManifests(libraries);
        Path mergedManifest = work.resolve("AndroidManifest.xml");
        write(merged, mergedManifest);
        // The full manifest is written before stripUnknown runs, because stripping changes this
        // same DOM. Writing in the other order would lose the newer attributes from Robolectric's
        // copy.
        stripUnknown(merged.getDocumentElement());
        stripValues(merged.getDocumentElement(), "foregroundServiceType"); // its flags camera and microphone are newer than API 29
        Path aaptManifest = work.resolve("aapt/AndroidManifest.xml");
        Files.createDirectories(aaptManifest.getParent());
        write(merged, aaptManifest);

        // resources: the app's first (the leftmost -S wins), then each library's
        Files.createDirectories(work.resolve("gen"));
        // --output-text-symbols writes R.txt into the work folder, where readSymbols reads it. -F
        // names the resource apk that the properties file points to. --auto-add-overlay lets a
        // later -S folder add resources that earlier ones lack.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
                "-M", aaptManifest.toString(), "-I", FRAMEWORK.toString(),
                "-F", work.resolve("resources.ap_").toString(), "--output-text-symbols", work.toString(), "-J", work.resolve("gen").toString()));
        Path appRes = base.resolve("src/main/res");
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        // Library folders follow the list order: main AARs sorted by file name, then test-only
        // AARs. Libraries without a res folder add nothing.
        for (Library l : libraries) if (l.res != null) { cmd.add("-S"); cmd.add(l.res.toString()); }
        run(cmd);

        Map<String, List<String>> symbols = readSymbols(work.resolve("R.txt"));
        // Throws when any plain int id in the checked-in app R.java differs from what aapt just
        // assigned.
        checkAppIds(symbols);
        Path rDir = target.resolve("generated-sources/r");
        deleteTree(rDir);
        // The set starts with the app package, so a library with the app's package gets no R
        // class. add returns false for a package already written, so only the first library in
        // list order writes it. Libraries without an R.txt are skipped.
        Set<String> written = new HashSet<>(Set.of(APP_PACKAGE));
        for (Library l : libraries) {
            if (l.rTxt == null || !written.add(l.pkg)) continue;
            writeLibraryR(l, symbols, rDir);
        }

        // Under test-classes, the file sits on the test class path where Robolectric looks for it.
        // The assets line is written even when src/main/assets does not exist.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + mergedManifest + "\n"
                + "android_merged_assets=" + assets + "\n"
                + "android_resource_apk=" + work.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /**
     * res and rTxt stay null when the AAR has no res folder or only an empty R.txt. manifest and
     * pkg are always set, or unpack throws.
     */
    static class Library {
        String name, pkg;
        Path res, rTxt, manifest;
    }

    static Library unpack(Path aar, Path work, Path classes) throws Exception {
        Library l = new Library();
        // Only a trailing ".aar" is cut, so "core.aar" becomes "core". That name also names the
        // unpack folder, so equal file names would share one folder.
        l.name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = work.resolve("aar/" + l.name);
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.isDirectory()) continue;
                String n = e.getName();
                // Every library expands its jars into the same classes folder, and
                // REPLACE_EXISTING lets a later jar overwrite an earlier one's class of the same
                // name.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { unzip(in, classes); }
                } else if (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml")) {
                    // Only res/, R.txt and AndroidManifest.xml are kept. Every other AAR entry,
                    // apart from the jars above, is ignored.
                    Path out = dir.resolve(n);
                    Files.createDirectories(out.getParent());
                    try (InputStream in = zip.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
                }
            }
        }
        // The AAR must contain a manifest: parse throws if the file is missing.
        l.manifest = dir.resolve("AndroidManifest.xml");
        l.pkg = parse(l.manifest).getDocumentElement().getAttribute("package");
        // A missing or empty R.txt leaves rTxt null, and main then writes no R class for this
        // library.
        if (Files.isRegularFile(dir.resolve("R.txt")) && Files.size(dir.resolve("R.txt")) > 0) l.rTxt = dir.resolve("R.txt");
        if (Files.isDirectory(dir.resolve("res"))) {
            l.res = dir.resolve("res");
            try (Stream<Path> s = Files.walk(l.res)) {
                // The XML files are collected before the loop, so fixResource rewrites files only
                // after the directory walk has finished listing them.
                for (Path f : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) fixResource(f);
            }
        }
        return l;
    }

    static void unzip(InputStream in, Path into) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            // Each jar's META-INF/MANIFEST.MF is skipped, so jars do not overwrite one another's
            // manifest in the shared folder.
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path out = into.resolve(e.getName()).normalize();
            // After normalize, an entry whose name climbs out of the target is skipped. For
            // example, with into=/t/classes, the name "../a" resolves to /t/a and is dropped.
            if (!out.startsWith(into)) continue;
            Files.createDirectories(out.getParent());
            // Files.copy reads the ZipInputStream only up to the end of the current entry.
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // aapt (v1, Android 10) knows neither aapt2's <id name=".."/> nor attributes newer than API 29
    static void fixResource(Path f) throws Exception {
        Document d = parse(f);
        Element root = d.getDocumentElement();
        boolean changed = false;
        // Only values files, whose root is <resources>, are searched for <id>. Layouts and
        // drawables only pass through stripUnknown.
        if (root.getTagName().equals("resources")) {
            for (Element e : children(root)) {
                if (e.getTagName().equals("id")) {
                    // renameNode keeps the element's attributes and children, so <id name="x"/>
                    // becomes <item name="x" type="id"/>.
                    d.renameNode(e, null, "item");
                    e.setAttribute("type", "id");
                    changed = true;
                }
            }
        }
        // The file is rewritten only when renaming or stripping changed something. Untouched files
        // keep their original bytes.
        changed |= stripUnknown(root);
        if (changed) write(d, f);
    }

    /**
     * Two cases are handled. An <item> or <attr> named "android:foo" with foo unknown is removed
     * whole, as in a style item or a styleable attr. Otherwise, each android-namespace attribute
     * with an unknown local name is removed. Returns true if anything was removed.
     */
    static boolean stripUnknown(Element e) {
        boolean changed = false;
        String name = e.getAttribute("name");
        if ((e.getTagName().equals("item") || e.getTagName().equals("attr")) && name.startsWith("android:")
                && !knownAndroidAttrs.contains(name.substring(8))) {
            e.getParentNode().removeChild(e);
            return true;
        }
        NamedNodeMap attrs = e.getAttributes();
        // The loop counts down because removing an attribute from the live NamedNodeMap shifts the
        // items after it.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            if (ANDROID.equals(a.getNamespaceURI()) && !knownAndroidAttrs.contains(a.getLocalName())) {
                e.removeAttributeNode(a);
                changed = true;
            }
        }
        // children() returns a snapshot, so a child that removes itself does not make the loop
        // skip its next sibling.
        for (Element c : children(e)) changed |= stripUnknown(c);
        return changed;
    }

    /**
     * Removes the android attribute from this element and all its descendants, whatever its value,
     * not only certain values.
     */
    static void stripValues(Element e, String attr) {
        e.removeAttributeNS(ANDROID, attr);
        for (Element c : children(e)) stripValues(c, attr);
    }

    static Set<String> frameworkAttrs() throws Exception {
        // stderr is merged into stdout, so reading one stream to its end keeps aapt from blocking
        // on an unread pipe before waitFor.
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK.toString()).redirectErrorStream(true).start();
        Set<String> out = new HashSet<>();
        Pattern attr = Pattern.compile("android:attr/([A-Za-z0-9_]+)");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m = attr.matcher(line);
                // Only "spec resource" lines name a declared resource. Each android:attr/<name>
                // found on such a line adds one name.
                if (line.contains("spec resource") && m.find()) out.add(m.group(1));
            }
        }
        // An empty set counts as failure too, because stripUnknown would then remove every android
        // attribute.
        if (p.waitFor() != 0 || out.isEmpty()) throw new IllegalStateException("aapt could not read " + FRAMEWORK);
        return out;
    }

    // The app's manifest, with each library's permissions and <application> children merged in;
    // elements of one kind and android:name merge their children, and tools:node="remove" drops one.
    static Document mergeManifests(List<Library> libraries) throws Exception {
        Document app = parse(base.resolve("src/main/AndroidManifest.xml"));
        Element root = app.getDocumentElement();
        // The app manifest must contain <application>; orElseThrow stops the build otherwise.
        Element application = children(root).stream().filter(e -> e.getTagName().equals("application")).findFirst().orElseThrow();
        for (Library l : libraries) {
            Element lib = parse(l.manifest).getDocumentElement();
            for (Element e : children(lib)) {
                // Only top-level <uses-permission> elements and children of <application> are
                // merged. Every other top-level element of a library manifest is ignored.
                if (e.getTagName().equals("uses-permission")) mergeInto(root, (Element) app.importNode(e, true));
                if (e.getTagName().equals("application")) {
                    for (Element c : children(e)) mergeInto(application, (Element) app.importNode(c, true));
                }
            }
        }
        // Runs after all merging, so an app element marked tools:node="remove" also takes with it
        // any library element that merged into it by name.
        dropRemoved(root);
        String text = serialize(app).replace("${applicationId}", APPLICATION_ID);
        // The placeholder is replaced in the serialized text, so it is caught in any attribute.
        // Reparsing yields a fresh namespace-aware document.
        return parseText(text);
    }

    /**
     * Matches on same tag name plus a non-empty, equal android:name. On a match, the incoming
     * attributes are discarded and only its children merge, recursively. For example, two
     * <uses-permission android:name="P"> leave one. Elements without a name are always appended.
     */
    static void mergeInto(Element parent, Element incoming) {
        String key = incoming.getAttributeNS(ANDROID, "name");
        for (Element existing : children(parent)) {
            if (existing.getTagName().equals(incoming.getTagName()) && !key.isEmpty()
                    && key.equals(existing.getAttributeNS(ANDROID, "name"))) {
                for (Element c : children(incoming)) mergeInto(existing, c);
                return;
            }
        }
        parent.appendChild(incoming);
    }

    static void dropRemoved(Element e) {
        if ("remove".equals(e.getAttributeNS(TOOLS, "node"))) { e.getParentNode().removeChild(e); return; }
        NamedNodeMap attrs = e.getAttributes();
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            // Removes every tools-namespace attribute and the xmlns:tools declaration, so neither
            // output manifest carries tools markup.
            if (TOOLS.equals(a.getNamespaceURI()) || (a.getName().equals("xmlns:tools"))) e.removeAttributeNode(a);
        }
        for (Element c : children(e)) dropRemoved(c);
    }

    // R.txt lines: "int type name value" or "int[] styleable name { ... }"
    static Map<String, List<String>> readSymbols(Path rTxt) throws IOException {
        // Keys are "type name", and the value keeps each full line. Callers use the first line, so
        // a duplicate key later in the file does not change the value.
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            // The limit of 4 keeps a styleable's "{ ... }" value whole in the fourth part.
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            out.computeIfAbsent(p[1] + " " + p[2], k -> new ArrayList<>()).add(line);
        }
        return out;
    }

    static void checkAppIds(Map<String, List<String>> symbols) throws IOException {
        Path given = base.resolve("src/main/java/com/taltavex/app/R.java");
        String type = null;
        // Only plain int fields match: an "int[]" field has no space after "int", so styleable
        // arrays are never compared.
        Pattern cls = Pattern.compile("class (\\w+) \\{"), field = Pattern.compile("int (\\w+) = (\\d+);");
        for (String line : Files.readAllLines(given)) {
            Matcher c = cls.matcher(line), f = field.matcher(line);
            if (c.find()) type = c.group(1);
            else if (f.find()) {
                List<String> found = symbols.get(type + " " + f.group(1));
                long want = Long.parseLong(f.group(2));
                // Long.decode reads aapt's hex form, so "0x7f0a0001" in R.txt is compared with the
                // same number written in decimal in R.java.
                if (found == null || Long.decode(found.get(0).split(" ", 4)[3]) != want)
                    throw new IllegalStateException("aapt gave " + type + "/" + f.group(1) + " another id than R.java: " + found);
            }
        }
    }

    /**
     * Each symbol in the library's own R.txt takes the final value from the app's R.txt, so
     * library code sees the app's ids. Symbols that aapt did not emit are left out, and the
     * TreeMap sorts the inner classes by type.
     */
    static void writeLibraryR(Library l, Map<String, List<String>> symbols, Path rDir) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : Files.readAllLines(l.rTxt)) {
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            List<String> finals = symbols.get(p[1] + " " + p[2]);
            if (finals == null) continue;
            // The value is everything after the name: a plain number, or the whole "{ ... }" array
            // literal, copied as it is.
            String f = finals.get(0).split(" ", 4)[3];
            StringBuilder sb = types.computeIfAbsent(p[1], k -> new StringBuilder());
            if (p[0].equals("int[]")) sb.append("    public static int[] ").append(p[2]).append(" = ").append(f).append(";\n");
            else sb.append("    public static int ").append(p[2]).append(" = ").append(f).append(";\n");
        }
        StringBuilder out = new StringBuilder("package " + l.pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet())
            out.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
        out.append("}\n");
        Path file = rDir.resolve(l.pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, out);
    }

    static List<Element> children(Element e) {
        List<Element> out = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) out.add((Element) n);
        return out;
    }

    static DocumentBuilder builder() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the getAttributeNS and getNamespaceURI checks; without
        // it they would not match the android and tools attributes.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder();
    }

    static Document parse(Path p) throws Exception { return builder().parse(p.toFile()); }

    static Document parseText(String s) throws Exception { return builder().parse(new ByteArrayInputStream(s.getBytes("UTF-8"))); }

    static String serialize(Document d) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(d), new StreamResult(w));
        return w.toString();
    }

    static void write(Document d, Path p) throws Exception { Files.writeString(p, serialize(d)); }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        // Sorting makes the library order stable, and that order decides the -S order and which
        // library of a shared package writes the R class.
        try (Stream<Path> s = Files.list(dir)) { return s.sorted().collect(Collectors.toList()); }
    }

    static void run(List<String> cmd) throws Exception {
        // inheritIO sends aapt's output to the build log. The error message names only the first
        // two command words.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd.subList(0, 2)));
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order deletes files before the folders that hold them, so each folder is
            // empty when it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
