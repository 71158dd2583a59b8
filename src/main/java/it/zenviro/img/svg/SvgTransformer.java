/*
 * Rewrites SVG files from one directory tree into a mirror tree by streaming each file through
 * StAX and replacing or adding attributes on start elements. transformAll walks the source tree,
 * keeps paths ending in ".svg", builds each destination path by text substitution and hands both
 * paths to transformOne. transformOne copies events one by one: any element named svg gets the
 * root attributes plus an injected style element, elements with fill="none" get the fill-none set,
 * and other non-excluded elements get the default set. The three static factories are shared by
 * every call, and exceptions are printed rather than thrown, so a failing file does not stop the
 * walk.
 */
package it.zenviro.img.svg;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class SvgTransformer {

    /**
     * Relative paths, so they resolve against the process working directory.
     */
    private static final String FROM_DIRNAME = "src/main/java/LOOCUP_IMG_TPLS";
    private static final String TO_DIRNAME = "target/classes/LOOCUP_IMG";

    // initialize factory
    private static final XMLInputFactory XML_INPUT_FACTORY = XMLInputFactory.newInstance();
    private static final XMLOutputFactory XML_OUTPUT_FACTORY = XMLOutputFactory.newFactory();
    /**
     * Also builds the replacement attributes, start elements and style events written by the
     * helpers below.
     */
    private static final XMLEventFactory XML_EVENT_FACTORY = XMLEventFactory.newFactory();

    static {
        // do not resolve external entities while reading the templates
        XML_INPUT_FACTORY.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    }

    public static void transformAll(String fromDir, String toDir) {

        // Files.walk also yields directories and non-SVG files; the suffix filter drops them.
        try (Stream<Path> paths = Files.walk(Paths.get(fromDir))) {
            paths
                .map(path -> path.toString())
                .filter(f -> f.endsWith(".svg"))
                .forEach(item -> transformOne(item, item.replace(fromDir, toDir)));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void transformOne(String fromPath, String toPath) {
    System.out.println("Transforming "+ fromPath +" into "+ toPath);
        // create destination dir if not exists
        try {
            // Creates every missing parent directory and does nothing if they already exist.
            Files.createDirectories(Paths.get(toPath).getParent());
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // start transformation
        try (FileReader fReader = new FileReader(fromPath)) {
            try (FileWriter fWriter = new FileWriter(toPath)) {

                XMLEventReader reader = XML_INPUT_FACTORY.createXMLEventReader(fReader);
                XMLEventWriter writer = XML_OUTPUT_FACTORY.createXMLEventWriter(fWriter);

                while (true) {
                    boolean writeOrigEvent = true;
                    // peek does not consume; the event is written (as is or replaced) first and
                    // only then consumed by nextEvent below, whose result is discarded. The loop
                    // ends when peek returns null after END_DOCUMENT or when hasNext is false.
                    XMLEvent event = reader.peek();

                    if (null != event) {
                        if (event.isStartElement()) {
                            StartElement element = event.asStartElement();

                            // Matched by local name only, and tested first, so an svg element with
                            // fill="none" still gets the root attributes.
                            if (element.getName().getLocalPart().equals("svg")) {
                                // set viewBox, width and height
                                writeOrigEvent = false;
                                // The replacement start tag is written in place of the original,
                                // then the style element follows immediately as its first child.
                                writer.add(updateAttributes(element, SvgTransformerConfig.SVG_TAG_ATTRIBUTES));
                                // add style section
                                addStyleSection(writer, XML_EVENT_FACTORY);
                            } else if (isNotToExclude(element) && containsFillNone(element)) {
                                writeOrigEvent = false;
                                // set size, class and transform for fill="none" tags
                                writer.add(updateAttributes(element, SvgTransformerConfig.FILL_NONE_TAG_ATTRIBUTES));
                            } else if (isNotToExclude(element)) {
                                writeOrigEvent = false;
                                // update for other tags
                                writer.add(updateAttributes(element, SvgTransformerConfig.OTHER_TAGS_ATTRIBUTES));
                            }
                        }

                        // Characters, end elements, comments and excluded start elements all pass
                        // through here untouched.
                        if (writeOrigEvent) {
                            writer.add(event);
                        }
                        if (reader.hasNext()) {
                            event = reader.nextEvent();
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
                // The event writer itself is never closed, so flushing pushes its buffered output
                // into the FileWriter before that is closed.
                writer.flush();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean containsFillNone(StartElement element) {
        // Exact, case-sensitive match on an unprefixed fill attribute; a fill set inside a style
        // attribute is not seen.
        return element.getAttributeByName(new QName("fill")) != null
            && "none".equals(element.getAttributeByName(new QName("fill")).getValue());
    }

    private static boolean isNotToExclude(StartElement element) {
        return !Arrays.asList(SvgTransformerConfig.TAGS_TO_EXCLUDE).contains(element.getName().getLocalPart());
    }

    /**
     * Emits <style>STYLE</style> with empty prefix and namespace URI; the writer escapes the text
     * as needed.
     */
    private static void addStyleSection(XMLEventWriter writer, XMLEventFactory eventFactory) throws XMLStreamException {
        XMLEvent startEvent = XML_EVENT_FACTORY.createStartElement("", "", "style");
        writer.add(startEvent);
        Characters characters = eventFactory.createCharacters(SvgTransformerConfig.STYLE);
        writer.add(characters);
        XMLEvent endEvent = XML_EVENT_FACTORY.createEndElement("", "", "style");
        writer.add(endEvent);
    }

    private static Map<String, String> clone(Map<String, String> original) {
        // Copy so removals in updateAttributes never alter the shared config maps.
        return original.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Keeps existing attributes in order, swaps in configured values for names present in the map
     * and appends the rest afterwards. Example: <path d="M0" class="x"> with OTHER_TAGS_ATTRIBUTES
     * becomes d="M0" class="st4" plus an appended transform.
     */
    private static XMLEvent updateAttributes(StartElement element, Map<String, String> attributes) throws XMLStreamException {
        Map<String, String> attributesToChanges = clone(attributes);
        List<Attribute> newAttributes = new ArrayList<>();
        Iterator<Attribute> existingAttributes = element.getAttributes();


        Attribute existing;
        while (existingAttributes.hasNext()) {
            existing = existingAttributes.next();
            String attributeName = existing.getName().getLocalPart();

            // Removing the key stops it from being appended again below; a second existing
            // attribute with the same local name is then kept as is.
            if (attributesToChanges.keySet().contains(attributeName)) {
                // The replacement is built from the local name only, so any prefix on the original
                // attribute is dropped.
                newAttributes.add(XML_EVENT_FACTORY.createAttribute(attributeName, attributesToChanges.get(attributeName)));
                attributesToChanges.remove(attributeName);
            } else {
                newAttributes.add(existing);
            }
        }

        for (Map.Entry<String,String> entry: attributesToChanges.entrySet()) {
            newAttributes.add(XML_EVENT_FACTORY.createAttribute(entry.getKey(), entry.getValue()));
        }

        // Keeps the original element name and its namespace declarations.
        return XML_EVENT_FACTORY.createStartElement(element.getName(), newAttributes.iterator(), element.getNamespaces());
    }

    public static void main(String[] args) {
    System.out.println("START SvgTransformer main");
        // Must run from the project root for the relative directories to resolve.
        transformAll(FROM_DIRNAME, TO_DIRNAME);
    System.out.println("END SvgTransformer main");
    }


}
