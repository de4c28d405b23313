/*
 * Stand-in for the workflow platform's GraphQL API client. It runs an operation's document with
 * graphql-java against the project's schema (schema.graphqls on the classpath) over an in-memory
 * store: JSON that lists the records of each GraphQL type under the type's name. The result is
 * mapped into the operation's Data through the operation's own response mapper.
 */
package com.fluentretail.rubix.v2.context;

import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.Query;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ResponseReader;
import com.apollographql.apollo.api.ScalarType;
import com.fasterxml.jackson.databind.ObjectMapper;
import graphql.ExecutionInput;
import graphql.ExecutionResult;
import graphql.GraphQL;
import graphql.schema.Coercing;
import graphql.schema.DataFetchingEnvironment;
import graphql.schema.GraphQLCodeRegistry;
import graphql.schema.GraphQLScalarType;
import graphql.schema.GraphQLType;
import graphql.schema.GraphQLTypeUtil;
import graphql.schema.GraphQLUnmodifiedType;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ApiClient {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final String SCHEMA = "/com/peltenor/graphql/schema.graphqls";
  private static final String CONNECTION = "Connection";

  private final Map<String, Object> store;
  private final GraphQL graphQL;

  /**
   * Unlike the platform's client, which sends each query to the platform's GraphQL API, this one
   * answers every query from the store JSON passed in here, executed against the schema loaded
   * from the classpath.
   */
  public ApiClient(String storeJson) throws IOException {
    store = MAPPER.readValue(storeJson, Map.class);
    String sdl;
    try (InputStream in = ApiClient.class.getResourceAsStream(SCHEMA)) {
      sdl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    GraphQLScalarType json = GraphQLScalarType.newScalar().name("Json").coercing(new Coercing<Object, Object>() {
      @Override
      public Object serialize(Object value) {
        return value;
      }
    }).build();
    RuntimeWiring wiring = RuntimeWiring.newRuntimeWiring()
      .scalar(json)
      .codeRegistry(GraphQLCodeRegistry.newCodeRegistry().defaultDataFetcher(env -> this::fetch))
      .build();
    graphQL = GraphQL.newGraphQL(new SchemaGenerator().makeExecutableSchema(new SchemaParser().parse(sdl), wiring))
      .build();
  }

  public <D extends Operation.Data, T, V extends Operation.Variables> T query(Query<D, T, V> query) {
    ExecutionResult result = graphQL.execute(ExecutionInput.newExecutionInput()
      .query(query.queryDocument())
      .variables(query.variables().valueMap())
      .build());
    if (!result.getErrors().isEmpty())
      throw new IllegalStateException("GraphQL errors in " + query.name().name() + ": " + result.getErrors());
    return query.wrapData(query.responseFieldMapper().map(new Reader(result.getData())));
  }

  /**
   * A root field takes the records of its type, a nested field the record's own value. Arguments
   * keep the records whose field of the same name matches; an XConnection field wraps them as edges.
   */
  private Object fetch(DataFetchingEnvironment env) {
    GraphQLType type = env.getFieldType();
    GraphQLUnmodifiedType unwrapped = GraphQLTypeUtil.unwrapAll(type);
    String typeName = unwrapped.getName();
    boolean connection = typeName.endsWith(CONNECTION);
    Object value = env.getParentType() == env.getGraphQLSchema().getQueryType()
      ? store.get(connection ? typeName.substring(0, typeName.length() - CONNECTION.length()) : typeName)
      : ((Map<?, ?>) env.getSource()).get(env.getField().getName());
    if (!(value instanceof List) || unwrapped instanceof GraphQLScalarType)
      return value;
    List<?> kept = ((List<?>) value).stream()
      .filter(record -> env.getArguments().entrySet().stream()
        .allMatch(arg -> matches(((Map<?, ?>) record).get(arg.getKey()), arg.getValue())))
      .collect(Collectors.toList());
    if (connection)
      return Map.of("edges", kept.stream().map(node -> Map.of("node", node)).collect(Collectors.toList()));
    if (GraphQLTypeUtil.isList(type))
      return kept;
    return kept.isEmpty() ? null : kept.get(0);
  }

  /**
   * A null argument filters nothing, nor does an empty list; a list matches if any value does, and
   * % in a value is a wildcard as in SQL LIKE.
   */
  private static boolean matches(Object field, Object argument) {
    if (argument == null)
      return true;
    if (argument instanceof List)
      return ((List<?>) argument).isEmpty() || ((List<?>) argument).stream().anyMatch(a -> matches(field, a));
    String like = Arrays.stream(argument.toString().split("%", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
    return field != null && field.toString().matches(like);
  }

  /** Reads the fields of one result object by their response names. */
  private static final class Reader implements ResponseReader {
    private final Map<?, ?> object;

    Reader(Map<?, ?> object) {
      this.object = object;
    }

    private Item item(ResponseField field) {
      return new Item(object.get(field.responseName()));
    }

    @Override
    public String readString(ResponseField field) {
      return item(field).readString();
    }

    @Override
    public Integer readInt(ResponseField field) {
      return item(field).readInt();
    }

    @Override
    public Long readLong(ResponseField field) {
      return item(field).readLong();
    }

    @Override
    public Double readDouble(ResponseField field) {
      return item(field).readDouble();
    }

    @Override
    public Boolean readBoolean(ResponseField field) {
      return item(field).readBoolean();
    }

    @Override
    public <T> T readObject(ResponseField field, ObjectReader<T> reader) {
      return item(field).readObject(reader);
    }

    @Override
    public <T> List<T> readList(ResponseField field, ListReader<T> reader) {
      return item(field).readList(reader);
    }

    @Override
    public <T> T readCustomType(ResponseField.CustomTypeField field) {
      return item(field).readCustomType(field.scalarType());
    }

    @Override
    public <T> T readConditional(ResponseField field, ConditionalTypeReader<T> reader) {
      return reader.read((String) object.get("__typename"), this);
    }
  }

  /** Reads one value of a result; a custom scalar comes back as a Jackson JsonNode. */
  private static final class Item implements ResponseReader.ListItemReader {
    private final Object value;

    Item(Object value) {
      this.value = value;
    }

    @Override
    public String readString() {
      return (String) value;
    }

    @Override
    public Integer readInt() {
      return value == null ? null : ((Number) value).intValue();
    }

    @Override
    public Long readLong() {
      return value == null ? null : ((Number) value).longValue();
    }

    @Override
    public Double readDouble() {
      return value == null ? null : ((Number) value).doubleValue();
    }

    @Override
    public Boolean readBoolean() {
      return (Boolean) value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T readCustomType(ScalarType scalarType) {
      return value == null ? null : (T) MAPPER.valueToTree(value);
    }

    @Override
    public <T> T readObject(ResponseReader.ObjectReader<T> reader) {
      return value == null ? null : reader.read(new Reader((Map<?, ?>) value));
    }

    @Override
    public <T> List<T> readList(ResponseReader.ListReader<T> reader) {
      return value == null ? null
        : ((List<?>) value).stream().map(v -> reader.read(new Item(v))).collect(Collectors.toList());
    }
  }
}
