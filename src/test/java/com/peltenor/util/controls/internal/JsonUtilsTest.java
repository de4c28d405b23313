/*
 * Checks three things in JsonUtils: path lookup through attributes.byName, lenient parsing of
 * strings, and comparing a string with a typed JSON node.
 */
package com.peltenor.util.controls.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.IntNode;

import org.junit.jupiter.api.Test;

class JsonUtilsTest {

  @Test
  void getPathFindsAttributesByTheLongestDottedName() {
    JsonNode node = JsonUtils.stringToNode(
      "{\"attributes\": [{\"name\": \"a\", \"value\": 2}, {\"name\": \"a.b\", \"value\": {\"c\": 1}}]}");
    // Both 'a' and 'a.b' are attribute names; the lookup takes the longest name that fits, 'a.b',
    // then follows .c to 1. A plain 'a' still finds 2, and an unknown name gives a missing node
    // rather than null.
    assertEquals(1, JsonUtils.getPath(node, "attributes.byName.a.b.c").asInt());
    assertEquals(2, JsonUtils.getPath(node, "attributes.byName.a").asInt());
    assertTrue(JsonUtils.getPath(node, "attributes.byName.x").isMissingNode());
  }

  @Test
  void stringToNodeKeepsTextThatIsNotJson() {
    // Text that does not parse as a single JSON value, such as 'abc' or the two numbers '1 2',
    // comes back whole as a text node, while '5' parses as a number.
    assertEquals("abc", JsonUtils.stringToNode("abc").textValue());
    assertEquals("1 2", JsonUtils.stringToNode("1 2").textValue());
    assertEquals(5, JsonUtils.stringToNode("5").intValue());
  }

  @Test
  void marshallAndEqualsComparesAsTheNodeType() {
    // The string is read as the node's type: '3' equals IntNode 3, 'x' simply gives false, 'TRUE'
    // in capitals matches true, and an array never compares equal, even with the same text.
    assertTrue(JsonUtils.marshallAndEquals("3", IntNode.valueOf(3)));
    assertFalse(JsonUtils.marshallAndEquals("x", IntNode.valueOf(3)));
    assertTrue(JsonUtils.marshallAndEquals("1.5", DoubleNode.valueOf(1.5)));
    assertTrue(JsonUtils.marshallAndEquals("TRUE", BooleanNode.TRUE));
    assertFalse(JsonUtils.marshallAndEquals("[3]", JsonUtils.stringToNode("[3]")));
  }
}
