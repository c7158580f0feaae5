/*
 * Builds Gson instances from sets of Feature flags and caches one per distinct set, so callers
 * share instances through get. Each feature adds a bit to an integer key. The private constructor
 * runs each feature's yes or no builder action according to that key and builds the Gson. Unless
 * ONLY_DOUBLES is set, it then swaps the stock Object adapter for one that reads integral numbers
 * as Long. The read and write methods all delegate to that one Gson.
 */
package shaded.com.k2view.fabric.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.ToLongFunction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.internal.bind.ObjectTypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

public class Json {

    private final Gson gson;

    /**
     * Each constant carries two builder actions: yes runs when the feature is requested, and no
     * runs when it is not. For HTML_ESCAPE and LOCAL_DATE, requesting the feature keeps Gson's
     * defaults and leaving it out applies the change. ONLY_DOUBLES has no builder action and acts
     * only through the constructor's longSupport check.
     */
    public enum Feature {
        SERIALIZE_NULLS(GsonBuilder::serializeNulls, NA),
        HTML_ESCAPE(NA, GsonBuilder::disableHtmlEscaping),
        NICE(GsonBuilder::setPrettyPrinting, NA),
        LENIENT(GsonBuilder::setLenient, NA),
        ONLY_DOUBLES(NA, NA),
        SUPPORT_DOUBLE_NAN(gsonBuilder -> gsonBuilder.registerTypeHierarchyAdapter(Double.class, new NaNAndInfiniteNumberSerializer()).registerTypeHierarchyAdapter(Float.class, new NaNAndInfiniteNumberSerializer()), NA),
        LOCAL_DATE(NA, gsonBuilder -> gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer()).registerTypeAdapter(Date.class, new DateDeserializer()));

        private final int bit;
        private final Consumer<GsonBuilder> yes;
        private final Consumer<GsonBuilder> no;

        Feature(Consumer<GsonBuilder> yes, Consumer<GsonBuilder> no) {
            this.yes = yes;
            this.no = no;
            // Bits start at 2 rather than 1, so the seven constants use 2 through 128 and a key of
            // 0 means no feature. For example, NICE (ordinal 2) gets 8.
            this.bit = 1 << (ordinal() + 1);
        }
    }

    /**
     * Do-nothing builder action, used on whichever side of a feature needs no change.
     */
    private static final Consumer<GsonBuilder> NA = b -> {
    };

    /**
     * Cache of built instances keyed by the feature bit sum; nothing in this class removes
     * entries.
     */
    private static Map<Integer, Json> jsons = new ConcurrentHashMap<>();

    public static Json get(Feature... features) {
        int key = 0;
        for (Feature feature : features) {
            // Order does not matter: get(NICE, LENIENT) and get(LENIENT, NICE) both sum to 8 + 16
            // = 24 and return the same instance.
            key += feature.bit;
        }
        // computeIfAbsent on the ConcurrentHashMap builds at most one Json per key, even under
        // concurrent calls, and passes the key to the constructor.
        return jsons.computeIfAbsent(key, Json::new);
    }

    private Json(int key) {
        GsonBuilder builder = new GsonBuilder();

        for (Feature feature : Feature.values()) {
            // Every feature is visited, so exactly one of its two actions runs. With key 0 all the
            // no actions run, which disables HTML escaping and registers the UTC Date adapters.
            boolean active = (key & feature.bit) != 0;
            (active ? feature.yes : feature.no).accept(builder);
        }

        gson = builder.create();

        // Without ONLY_DOUBLES, untyped numbers are read through MyObjectTypeAdapter as Long or
        // Double; with it, Gson's stock Object adapter stays.
        if ((Feature.ONLY_DOUBLES.bit & key) == 0) {
            longSupport(gson);
        }
    }

    /**
     * Parses into whatever Object shape this Gson produces: maps, lists, strings, numbers,
     * booleans or null. T is an unchecked cast, so a mismatched target type fails with
     * ClassCastException at the caller's assignment.
     */
    public <T> T fromJson(String json) {
        return (T) gson.fromJson(json, Object.class);
    }

    public <T> T fromJson(String json, Type typeOfT) {
        return gson.fromJson(json, typeOfT);
    }

    public <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    public <T> T fromJson(Reader reader, Type typeOfT) {
        return gson.fromJson(reader, typeOfT);
    }

    public <T> T fromJson(InputStream inputStream, Type typeOfT) {
        // InputStreamReader uses the platform default charset here, and neither the reader nor the
        // stream is closed.
        return fromJson(new InputStreamReader(inputStream), typeOfT);
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }

    public void toJson(Object object, Writer writer) throws IOException {
        JsonWriter jsonWriter = gson.newJsonWriter(writer);
        // Passing Object.class lets the Object adapter choose a serializer from the runtime type.
        // flush pushes the buffered output, and the writer stays open for the caller.
        gson.toJson(object, Object.class, jsonWriter);
        jsonWriter.flush();
    }

    public void toJson(Object object, OutputStream outputStream) throws IOException {
        // The OutputStreamWriter uses the platform default charset and buffers, so the flush is
        // needed; the stream stays open.
        JsonWriter jsonWriter = gson.newJsonWriter(new OutputStreamWriter(outputStream));
        gson.toJson(object, Object.class, jsonWriter);
        jsonWriter.flush();
    }

    /**
     * Rewrites the factories field inside the given Gson through reflection. Each factory is
     * probed for an Object adapter, and any factory that yields ObjectTypeAdapter is replaced at
     * the same position by MyObjectTypeAdapter.FACTORY. All other factories keep their positions,
     * so lookup precedence is unchanged. The same Gson is modified and returned.
     */
    public static Gson longSupport(Gson gson) {
        return Util.rte(() -> {
                    Field f = gson.getClass().getDeclaredField("factories");
                    f.setAccessible(true);
                    List<TypeAdapterFactory> modifiedFactories = new ArrayList<>();
                    List<TypeAdapterFactory> factories = (List<TypeAdapterFactory>) f.get(gson);
                    for (TypeAdapterFactory fac : factories) {
                        // Probing with the Object type token is how the stock Object factory is
                        // recognised. Factories that return null or some other adapter are kept
                        // unchanged.
                        TypeAdapter<?> t = fac.create(gson, TypeToken.get(Object.class));
                        if (!(t instanceof ObjectTypeAdapter)) {
                            modifiedFactories.add(fac);
                            continue;
                        }
                        modifiedFactories.add(MyObjectTypeAdapter.FACTORY);
                    }
                    f.set(gson, modifiedFactories);
                    return gson;
                }
        );
    }


    /**
     * Reads untyped JSON into plain lists, maps and scalars, keeping integral numbers as Long;
     * writing is left to the stock adapter.
     */
    private static class MyObjectTypeAdapter extends TypeAdapter<Object> {

        private static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
                // Claims only the exact Object type and returns null for any other type, so Gson
                // keeps searching its other factories.
                return type.getRawType() == Object.class ? (TypeAdapter<T>) new MyObjectTypeAdapter(gson) : null;
            }
        };

        private final ObjectTypeAdapter delegate;

        MyObjectTypeAdapter(Gson gson) {
            // The stock adapter is kept only for write, where it dispatches on the value's runtime
            // type.
            this.delegate = (ObjectTypeAdapter) ObjectTypeAdapter.FACTORY.create(gson, TypeToken.get(Object.class));
        }

        @Override
        public Object read(JsonReader in) throws IOException {
            JsonToken token = in.peek();
            switch (token) {
                case BEGIN_ARRAY:
                    List<Object> list = new ArrayList<Object>();
                    in.beginArray();
                    while (in.hasNext()) {
                        // Nested values recurse through this method, so numbers inside arrays and
                        // objects get the same Long or Double treatment.
                        list.add(read(in));
                    }
                    in.endArray();
                    return list;

                case BEGIN_OBJECT:
                    // LinkedTreeMap keeps keys in the order they appear in the input.
                    Map<String, Object> map = new LinkedTreeMap<String, Object>();
                    in.beginObject();
                    while (in.hasNext()) {
                        map.put(in.nextName(), read(in));
                    }
                    in.endObject();
                    return map;

                case STRING:
                    return in.nextString();

                case NUMBER:
                    // Reading the number as text avoids a detour through double: "12" gives Long
                    // 12 and "12.5" gives Double 12.5. 9007199254740993 stays exact as a Long,
                    // where a double would round it. Only the presence of a dot decides the type.
                    String s = in.nextString();
                    if (s.contains(".")) {
                        return Double.parseDouble(s);
                    }
                    return Long.parseLong(s);

                case BOOLEAN:
                    return in.nextBoolean();

                case NULL:
                    in.nextNull();
                    return null;

                default:
                    // Reached when peek returns a closing, name or end-of-document token, that is,
                    // when read is called where no value starts.
                    throw new IllegalStateException();
            }
        }

        @Override
        public void write(JsonWriter out, Object value) throws IOException {
            delegate.write(out, value);
        }
    }

    private static class NaNAndInfiniteNumberSerializer implements JsonSerializer<Number> {
        @Override
        public JsonElement serialize(Number n, Type type, JsonSerializationContext context) {
            // Registered for the Double and Float hierarchies under SUPPORT_DOUBLE_NAN. Finite
            // values are written as their double value, so 0.1f becomes 0.10000000149011612. NaN
            // and infinities yield null instead of a number element.
            return !Double.isNaN(n.doubleValue()) && !Double.isInfinite(n.doubleValue()) ? new JsonPrimitive(n.doubleValue()) : null;
        }
    }

    private static class DateSerializer implements JsonSerializer<Date> {
        @Override
        public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
            // Active when LOCAL_DATE is not requested: writes each Date as the string
            // Time.SIMPLE_UTC_FORMAT gives for its epoch milliseconds.
            return new JsonPrimitive(Time.SIMPLE_UTC_FORMAT.apply(date.getTime()));
        }
    }

    private static class DateDeserializer implements JsonDeserializer<Date> {
        /**
         * Built once and shared by every deserialization; the pattern is applied in Time.UTC.
         */
        private static final ToLongFunction<String> parser = Time.parser("yyyy-MM-dd HH:mm[:ss[.SSS[Z]]]", Time.UTC);

        @Override
        public Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) {
            // The element is read through getAsString, and the parsed epoch milliseconds become
            // the Date.
            return new Date(parser.applyAsLong(jsonElement.getAsString()));
        }
    }
}
