/*
 * Holds the attribute values, CSS text and excluded tag names SvgTransformer applies; maps are
 * built from key/value pairs at class load, and Collectors.toMap throws on a duplicate key.
 */
package it.zenviro.img.svg;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SvgTransformerConfig {

    public static Map<String, String> SVG_TAG_ATTRIBUTES = Stream.of(new String[][]{
            {"viewBox", "0 0 264 264"},
            {"width", "264px"},
            {"height", "264px"}
    }).collect(Collectors.toMap(data -> data[0], data -> data[1]));

    public static Map<String, String> FILL_NONE_TAG_ATTRIBUTES = Stream.of(new String[][]{
            {"width", "264"},
            {"height", "264"},
            {"class", "st0"},
            {"transform", "scale(11)"}
    }).collect(Collectors.toMap(data -> data[0], data -> data[1]));

    /**
     * Maps (x, y) to (5.5(x+14)-12, 5.5(y+14)-12): (0, 0) lands at (65, 65) and (24, 24) at (197,
     * 197).
     */
    public static Map<String, String> OTHER_TAGS_ATTRIBUTES = Stream.of(new String[][]{
            {"class", "st4"},
            {"transform", "translate(-12 -12) scale(5.5) translate(14 14)"}
    }).collect(Collectors.toMap(data -> data[0], data -> data[1]));

    /**
     * Defines the st0 and st4 classes assigned by the maps above.
     */
    public static String STYLE = ".st0{opacity:0.2;fill:#727272;} .st4{fill:#747474;}";

    public static String[] TAGS_TO_EXCLUDE = { "g" };

}
