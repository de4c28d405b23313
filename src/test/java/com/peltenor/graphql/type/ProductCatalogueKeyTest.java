/*
 * Checks the generated ProductCatalogueKey input type: building one without a ref fails, and its
 * marshaller writes the ref as its only field.
 */
package com.peltenor.graphql.type;

import static org.junit.jupiter.api.Assertions.*;

import com.apollographql.apollo.api.InputFieldWriter;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ProductCatalogueKeyTest {

  @Test
  void buildNeedsARefAndTheMarshallerWritesIt() throws IOException {
    assertThrows(NullPointerException.class, () -> ProductCatalogueKey.builder().build());

    List<String> written = new ArrayList<>();
    // A dynamic proxy takes the writer's place: each call is recorded as the method name with its
    // argument list, and null is returned, which suits the void write methods.
    InputFieldWriter writer = (InputFieldWriter) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] {InputFieldWriter.class}, (proxy, method, args) -> {
        written.add(method.getName() + " " + Arrays.asList(args));
        return null;
      });
    ProductCatalogueKey.builder().ref("PC1").build().marshaller().marshal(writer);
    assertEquals(List.of("writeString [ref, PC1]"), written);
  }
}
