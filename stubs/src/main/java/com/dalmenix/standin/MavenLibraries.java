// Part of the stand-in server (not Bukkit): finds plugin.yml's `libraries:` (group:artifact:version)
// in the local Maven repository, with their compile and runtime dependencies as far as each pom
// names them; nothing is downloaded.
package com.dalmenix.standin;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Walks each coordinate depth first: add records group:artifact in seen, adds its jar, then reads
 * its pom (with up to eight parent poms supplying properties and managed versions) and recurses
 * into compile and runtime dependencies, collecting jars in the order found.
 */
final class MavenLibraries {
    private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}]+)}");

    private final Path repository;
    private final Consumer<String> warn;
    private final Set<String> seen = new LinkedHashSet<>();
    private final List<Path> jars = new ArrayList<>();

    private MavenLibraries(Path repository, Consumer<String> warn) {
        this.repository = repository;
        this.warn = warn;
    }

    /** The jars of the given coordinates and their dependencies, as found in the local repository. */
    static List<Path> resolve(List<String> coordinates, Consumer<String> warn) {
        MavenLibraries libraries = new MavenLibraries(localRepository(), warn);
        for (String coordinate : coordinates) {
            String[] parts = coordinate.trim().split(":");
            if (parts.length < 3) {
                warn.accept("Library '" + coordinate + "' is not group:artifact:version");
                continue;
            }
            // Only the first and last parts are used, so a
            // group:artifact:extension:classifier:version coordinate loses its extension and
            // classifier, which Maven's own coordinate parsing would keep.
            libraries.add(parts[0], parts[1], parts[parts.length - 1], true);
        }
        return libraries.jars;
    }

    /** -Dmaven.repo.local, else settings.xml's localRepository, else ~/.m2/repository. */
    static Path localRepository() {
        String property = System.getProperty("maven.repo.local");
        if (property != null && !property.isBlank()) {
            return Path.of(property);
        }
        Path m2 = Path.of(System.getProperty("user.home"), ".m2");
        Path settings = m2.resolve("settings.xml");
        if (Files.isRegularFile(settings)) {
            try {
                Document document = parse(settings.toFile());
                Element local = child(document.getDocumentElement(), "localRepository");
                if (local != null && !local.getTextContent().isBlank()) {
                    return Path.of(local.getTextContent().trim().replace("${user.home}", System.getProperty("user.home")));
                }
            } catch (Exception ignored) {
                // An unreadable settings file leaves the default.
            }
        }
        return m2.resolve("repository");
    }

    private void add(String group, String artifact, String version, boolean direct) {
        // The first version met of a group:artifact wins, in depth-first order, rather than
        // Maven's nearest-wins mediation, so a dependency of an earlier library can fix the
        // version before a later direct library is seen.
        if (!seen.add(group + ":" + artifact)) {
            return;
        }
        Path dir = repository.resolve(group.replace('.', '/')).resolve(artifact).resolve(version);
        Path jar = dir.resolve(artifact + "-" + version + ".jar");
        if (!Files.isRegularFile(jar)) {
            if (direct) {
                warn.accept("Library " + group + ":" + artifact + ":" + version + " is not in " + repository);
            }
            return;
        }
        jars.add(jar);
        Path pom = dir.resolve(artifact + "-" + version + ".pom");
        if (!Files.isRegularFile(pom)) {
            return;
        }
        try {
            Pom model = Pom.read(pom.toFile(), this);
            for (Element dependency : children(child(model.root, "dependencies"), "dependency")) {
                String scope = text(dependency, "scope");
                if ("true".equals(text(dependency, "optional"))
                        || (scope != null && !scope.equals("compile") && !scope.equals("runtime"))) {
                    continue;
                }
                String depGroup = model.value(text(dependency, "groupId"));
                String depArtifact = model.value(text(dependency, "artifactId"));
                String depVersion = model.value(text(dependency, "version"));
                if (depVersion == null) {
                    depVersion = model.managedVersion(depGroup, depArtifact);
                }
                // Version ranges and versions with unresolved properties are dropped without a
                // warning, where Maven would resolve them; a dependency jar missing from the
                // repository is likewise skipped silently.
                if (depGroup != null && depArtifact != null && depVersion != null && !depVersion.contains("${")
                        && !depVersion.startsWith("[") && !depVersion.startsWith("(")) {
                    add(depGroup, depArtifact, depVersion, false);
                }
            }
        } catch (Exception exception) {
            warn.accept("Could not read " + pom + ": " + exception.getMessage());
        }
    }

    /** A pom with the properties and managed versions of its parents. */
    private static final class Pom {
        final Element root;
        final Map<String, String> properties = new HashMap<>();
        final Map<String, String> managed = new HashMap<>();

        private Pom(Element root) {
            this.root = root;
        }

        static Pom read(File file, MavenLibraries owner) throws Exception {
            Pom pom = new Pom(parse(file).getDocumentElement());
            List<Element> chain = new ArrayList<>();
            chain.add(pom.root);
            Element parent = child(pom.root, "parent");
            for (int depth = 0; parent != null && depth < 8; depth++) {
                Path parentPom = owner.repository.resolve(text(parent, "groupId").replace('.', '/'))
                        .resolve(text(parent, "artifactId")).resolve(text(parent, "version"))
                        .resolve(text(parent, "artifactId") + "-" + text(parent, "version") + ".pom");
                if (!Files.isRegularFile(parentPom)) {
                    break;
                }
                Element parentRoot = parse(parentPom.toFile()).getDocumentElement();
                chain.add(parentRoot);
                parent = child(parentRoot, "parent");
            }
            // Nearest wins: read the farthest parent first.
            for (int i = chain.size() - 1; i >= 0; i--) {
                Element element = chain.get(i);
                for (Element property : children(child(element, "properties"), null)) {
                    pom.properties.put(property.getTagName(), property.getTextContent().trim());
                }
                String version = text(element, "version");
                if (version == null && child(element, "parent") != null) {
                    version = text(child(element, "parent"), "version");
                }
                if (version != null) {
                    pom.properties.put("project.version", version);
                }
                for (Element dependency : children(child(child(element, "dependencyManagement"), "dependencies"), "dependency")) {
                    pom.managed.put(text(dependency, "groupId") + ":" + text(dependency, "artifactId"), text(dependency, "version"));
                }
            }
            return pom;
        }

        String value(String text) {
            if (text == null) {
                return null;
            }
            String current = text;
            for (int round = 0; round < 5 && current.contains("${"); round++) {
                Matcher matcher = PROPERTY.matcher(current);
                StringBuilder out = new StringBuilder();
                while (matcher.find()) {
                    String replacement = properties.get(matcher.group(1));
                    matcher.appendReplacement(out, Matcher.quoteReplacement(replacement == null ? matcher.group() : replacement));
                }
                matcher.appendTail(out);
                current = out.toString();
            }
            return current;
        }

        String managedVersion(String group, String artifact) {
            return value(managed.get(group + ":" + artifact));
        }
    }

    private static Document parse(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setExpandEntityReferences(false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newDocumentBuilder().parse(file);
    }

    private static Element child(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element && element.getTagName().equals(name)) {
                return element;
            }
        }
        return null;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> out = new ArrayList<>();
        if (parent != null) {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element element && (name == null || element.getTagName().equals(name))) {
                    out.add(element);
                }
            }
        }
        return out;
    }

    private static String text(Element parent, String name) {
        Element element = child(parent, name);
        return element == null ? null : element.getTextContent().trim();
    }
}
