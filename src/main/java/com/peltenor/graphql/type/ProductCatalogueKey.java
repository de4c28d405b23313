/*
 * Holds one non-null ref string as a GraphQL input value created through the nested builder, and
 * its marshaller writes that value as a single string field named ref when an Apollo input writer
 * calls it.
 */
package com.peltenor.graphql.type;

import com.apollographql.apollo.api.InputFieldMarshaller;
import com.apollographql.apollo.api.InputFieldWriter;
import com.apollographql.apollo.api.internal.Utils;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Product catalogue key
 */
public final class ProductCatalogueKey {
  private final @Nonnull String ref;

  ProductCatalogueKey(@Nonnull String ref) {
    this.ref = ref;

  }

  public @Nonnull String ref() {
    return ref;
  }

  public static Builder builder() {
    return new Builder();
  }

  public InputFieldMarshaller marshaller() {
    return new InputFieldMarshaller() {
      @Override
      public void marshal(InputFieldWriter writer) throws IOException {
        writer.writeString("ref", ref);
      }
    };
  }

  public static final class Builder {
    private @Nonnull String ref;

    Builder() {
    }

    public Builder ref(@Nonnull String ref) {
      this.ref = ref;
      return this;
    }

    public ProductCatalogueKey build() {
      // The ref is checked here because the package-private constructor does no check, so every
      // key built this way carries a non-null ref.
      Utils.checkNotNull(ref, "ref == null");
      return new ProductCatalogueKey(ref);
    }
  }
}
