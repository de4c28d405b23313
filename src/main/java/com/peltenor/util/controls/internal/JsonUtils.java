/*
 * Converts between Java objects, JSON text and Jackson trees through one shared, statically
 * configured ObjectMapper, and walks dotted paths through trees. getPath descends one segment at a
 * time with findPath, but an "attributes" segment switches to searching a list of name/value
 * entries through findAttributeValue. Failures come back as null, MissingNode or a text node
 * rather than as exceptions.
 */
package com.peltenor.util.controls.internal;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.guava.GuavaModule;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public class JsonUtils {
  private static final String ATTRIBUTES = "attributes";
  private static final String BY_NAME = "byName";

  private static final ObjectMapper mapper = new ObjectMapper();
  private static final ObjectReader strictTreeReader;

  static {
    mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    mapper.registerModules(new GuavaModule());
    // Rejecting trailing tokens makes input such as "1 2" fail, so stringToNode treats it as plain
    // text instead of reading only the first value.
    strictTreeReader = mapper.reader().with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
  }

  public static ObjectNode objectToNode(final Object obj) {
    return mapper.valueToTree(obj);
  }

  public static <T> T convertToPojo(final Object unknown, final Class<T> type) {
    if (type.isInstance(unknown)) {
      return (T) unknown;
    } else if (ObjectNode.class.getName().equals(unknown.getClass().getName())) {
      return stringToPojo(unknown.toString(), type);
    }
    return mapper.convertValue(unknown, type);
  }

  public static <T> T stringToPojo(final String json, final Class<T> type) {
    try {
      if (type.isInstance(json)) {
        return (T) json;
      }
      return mapper.readValue(json, type);
    } catch (IOException e) {
      // Unparseable JSON yields null, not an exception.
      return null;
    }
  }

  public static JsonNode stringToNode(final String json) {
    try {
      return strictTreeReader.readTree(json);
    } catch (IOException e) {
      // Input that is not JSON becomes a text node holding the raw string, e.g. "abc" gives the
      // text node "abc".
      return mapper.createObjectNode().put("it", json).get("it");
    }
  }

  /**
   * The string is parsed to the node's scalar type before comparing; arrays, objects, nulls and
   * non-int integral nodes always give false.
   */
  public static boolean marshallAndEquals(final String convertableString, final JsonNode node) {
    if (node.isTextual()) {
      return convertableString.equals(node.asText());
    }

    try {
      if (node.isInt()) {
        return (Integer.valueOf(convertableString)).equals(node.asInt());
      } else if (node.isDouble()) {
        return (Double.valueOf(convertableString)).equals(node.asDouble());
      }
    } catch (NumberFormatException e) {
      return false;
    }

    if (node.isBoolean()) {
      // Boolean.valueOf is true only for "true" in any case, so "yes" matches a false node.
      return Boolean.valueOf(node.asBoolean()).equals(Boolean.valueOf(convertableString));
    }

    return false;
  }


  public static JsonNode getPath(JsonNode node, final String path) {
    int i = 0;
    String[] splitPath = path.split("\\.");

    while (i < splitPath.length) {
      final String thisPart = splitPath[i++];
      if (ATTRIBUTES.equals(thisPart)) {
        node = node.findPath(thisPart);

        // if this is the `/byName/` part of `/attributes/byName/`, skip over it
        if (i < splitPath.length && BY_NAME.equals(splitPath[i])) {
          i += 1;
        }

        // The longest remaining dotted run wins as one attribute name: for "attributes.a.b.c" the
        // names "a.b.c", "a.b" and then "a" are tried. If "a.b" matches, i becomes the index of
        // "c", which is then resolved under that value.
        if (i < splitPath.length) {
          JsonNode value = null;
          int end = splitPath.length;
          while (end > i) {
            value = findAttributeValue(node, String.join(".", Arrays.copyOfRange(splitPath, i, end)));
            if (value != null) {
              break;
            }
            end -= 1;
          }
          if (value == null) {
            return MissingNode.getInstance();
          }
          node = value;
          i = end;
        }
      } else {
        node = node.findPath(thisPart);
      }
    }

    return node;
  }

  private static JsonNode findAttributeValue(final JsonNode attributes, final String name) {
    // Returns the value of the first child whose name matches, or null when none does, which
    // getPath uses to try a shorter name.
    for (JsonNode attr : attributes) {
      if (name.equals(attr.findPath("name").asText())) {
        return attr.findPath("value");
      }
    }
    return null;
  }

  public static <T> Stream<T> stream(final List<T> list) {
    // A null list gives an empty stream.
    return Optional.ofNullable(list).map(List::stream).orElseGet(Stream::empty);
  }
}
