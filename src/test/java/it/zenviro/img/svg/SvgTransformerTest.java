/*
 * Tests SvgTransformer, which rewrites SVG templates so that the root and its child elements carry
 * the attribute sets in SvgTransformerConfig. One test runs main over the template tree under
 * src/main/java and checks the copies under target/classes. Another runs transformAll on a
 * temporary tree and checks that only .svg files are mirrored and that failures are reported on
 * System.err rather than thrown. A third runs transformOne on a single file and checks each kind
 * of element. The read and assertHas helpers parse an output file and compare its attributes with
 * an expected map.
 */
package it.zenviro.img.svg;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class SvgTransformerTest {

    /**
     * JUnit gives each test method its own fresh directory here.
     */
    @TempDir
    Path tmp;

    /**
     * Uses a default DocumentBuilderFactory and returns the root element of the parsed output.
     */
    private static Element read(Path file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getDocumentElement();
    }

    /**
     * The attribute name is passed as the assertion message, so a failure names the attribute that
     * differed.
     */
    private static void assertHas(Element element, Map<String, String> attributes) {
        attributes.forEach((name, value) -> assertEquals(value, element.getAttribute(name), name));
    }

    @Test
    void mainRewritesEveryShippedTemplate() throws Exception {
        // Both paths are relative, so the test depends on the working directory being the project
        // root.
        Path from = Paths.get("src/main/java/LOOCUP_IMG_TPLS");
        Path to = Paths.get("target/classes/LOOCUP_IMG");
        List<Path> templates;
        try (Stream<Path> paths = Files.walk(from)) {
            templates = paths.filter(p -> p.toString().endsWith(".svg")).collect(Collectors.toList());
        }
        assertFalse(templates.isEmpty());
        for (Path template : templates) {
            // Removing old outputs first ensures the checks below see files written by this run,
            // not left over from an earlier one.
            Files.deleteIfExists(to.resolve(from.relativize(template)));
        }

        SvgTransformer.main(new String[0]);

        for (Path template : templates) {
            assertHas(read(to.resolve(from.relativize(template))), SvgTransformerConfig.SVG_TAG_ATTRIBUTES);
        }
    }

    @Test
    void transformAllMirrorsTemplatesAndGoesOnPastBrokenOnes() throws Exception {
        // Creating from/sub also creates its parent, and getParent turns that parent into the
        // source root.
        Path from = Files.createDirectories(tmp.resolve("from/sub")).getParent();
        Path to = tmp.resolve("to");
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\"><rect/></svg>";
        Files.writeString(from.resolve("a.svg"), svg);
        Files.writeString(from.resolve("sub/b.svg"), svg);
        // The text file holds valid SVG, so its absence from the output shows files are chosen by
        // extension.
        Files.writeString(from.resolve("notes.txt"), svg);
        // The unclosed rect makes this file fail to parse, which should be reported while the
        // other files are still written.
        Files.writeString(from.resolve("broken.svg"), "<svg><rect></svg>");

        PrintStream err = System.err;
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        // Standard error is captured to check the reports and is restored in the finally block
        // even if an assertion fails.
        System.setErr(new PrintStream(report, true));
        try {
            SvgTransformer.transformAll(from.toString(), to.toString());
            assertDoesNotThrow(() -> SvgTransformer.transformAll(tmp.resolve("missing").toString(), to.toString()));
        } finally {
            System.setErr(err);
        }

        assertHas(read(to.resolve("a.svg")), SvgTransformerConfig.SVG_TAG_ATTRIBUTES);
        assertHas(read(to.resolve("sub/b.svg")), SvgTransformerConfig.SVG_TAG_ATTRIBUTES);
        assertFalse(Files.exists(to.resolve("notes.txt")));
        assertTrue(report.toString().contains("XMLStreamException"), report.toString());
        assertTrue(report.toString().contains("NoSuchFileException"), report.toString());
    }

    @Test
    void transformOneRewritesEachKindOfElement() throws Exception {
        Path from = tmp.resolve("icon.svg");
        Path to = tmp.resolve("out/icon.svg");
        Files.writeString(from, "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\" width=\"24\" id=\"icon\">"
            + "<!-- frame --><path d=\"M0 0h24v24H0z\" fill=\"none\"/>"
            + "<g id=\"group\" class=\"keep\" fill=\"none\"><rect class=\"old\" x=\"5\"/><text>Hi</text></g></svg>");

        SvgTransformer.transformOne(from.toString(), to.toString());

        Element svg = read(to);
        assertHas(svg, SvgTransformerConfig.SVG_TAG_ATTRIBUTES);
        assertEquals("icon", svg.getAttribute("id"));
        // The style element must come first, ahead of the original comment, which is kept.
        Node style = svg.getFirstChild();
        assertEquals("style", style.getNodeName());
        assertEquals(SvgTransformerConfig.STYLE, style.getTextContent());
        assertEquals(" frame ", ((Comment) style.getNextSibling()).getData());

        Element frame = (Element) svg.getElementsByTagName("path").item(0);
        // The path with fill none gets the fill-none attributes while keeping its d and fill.
        assertHas(frame, SvgTransformerConfig.FILL_NONE_TAG_ATTRIBUTES);
        assertEquals("M0 0h24v24H0z", frame.getAttribute("d"));
        assertEquals("none", frame.getAttribute("fill"));

        Element group = (Element) svg.getElementsByTagName("g").item(0);
        // The group began with id, class and fill, and it must still have exactly three attributes
        // with its class unchanged.
        assertEquals(3, group.getAttributes().getLength());
        assertEquals("keep", group.getAttribute("class"));

        Element rect = (Element) group.getElementsByTagName("rect").item(0);
        // The rect's own class is replaced by the configured value, but x is kept.
        assertHas(rect, SvgTransformerConfig.OTHER_TAGS_ATTRIBUTES);
        assertEquals("5", rect.getAttribute("x"));
        Element text = (Element) group.getElementsByTagName("text").item(0);
        assertHas(text, SvgTransformerConfig.OTHER_TAGS_ATTRIBUTES);
        assertEquals("Hi", text.getTextContent());
    }
}
