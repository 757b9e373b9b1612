/*
 * Builds one shared Gson that wraps the adapter Gson would otherwise use for each type its factory
 * is asked about. A value that fails to convert becomes null and is reported to an optional
 * callback instead of failing the whole parse. Writing passes straight through.
 */
package x.com.net.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * 共享的Gson：类型不符的值交给{@link JsonCallback}，并被跳过，其余数据照常解析
 */
public class GsonFactory {
    private static volatile Gson gson;
    private static volatile JsonCallback jsonCallback;

    private GsonFactory() {
    }

    public static void setJsonCallback(JsonCallback callback) {
        jsonCallback = callback;
    }

    public static Gson getSingletonGson() {
        // Double-checked locking; volatile lets other threads see the finished instance.
        if (gson == null) {
            synchronized (GsonFactory.class) {
                if (gson == null) {
                    gson = new GsonBuilder().registerTypeAdapterFactory(new TypeAdapterFactory() {
                        @Override
                        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
                            return new TypeCheckAdapter<>(gson.getDelegateAdapter(this, type), type);
                        }
                    }).create();
                }
            }
        }
        return gson;
    }

    private static class TypeCheckAdapter<T> extends TypeAdapter<T> {
        private final TypeAdapter<T> delegate;
        private final TypeToken<T> type;

        TypeCheckAdapter(TypeAdapter<T> delegate, TypeToken<T> type) {
            this.delegate = delegate;
            this.type = type;
        }

        @Override
        public void write(JsonWriter out, T value) throws IOException {
            delegate.write(out, value);
        }

        @Override
        public T read(JsonReader in) throws IOException {
            // The token is peeked before parsing, which consumes the value, so the callback can be
            // told what kind of value it was.
            JsonToken token = in.peek();
            // Parsing the whole value into a tree first consumes it even when conversion fails, so
            // the reader moves past it and the rest of the document keeps parsing.
            JsonElement element = JsonParser.parseReader(in);
            try {
                return delegate.fromJsonTree(element);
            } catch (JsonParseException | IllegalStateException | NumberFormatException e) {
                // Reading the volatile field once means a concurrent setJsonCallback(null) cannot
                // clear it between the check and the call.
                JsonCallback callback = jsonCallback;
                if (callback != null) {
                    callback.onTypeException(type, element.toString(), token);
                }
                // Null stands in for the bad value.
                return null;
            }
        }
    }
}
