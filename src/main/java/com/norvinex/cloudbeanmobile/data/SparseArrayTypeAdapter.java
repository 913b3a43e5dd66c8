/*
 * Gson TypeAdapter that writes a SparseArray as a JSON object, one member per entry. Each key is
 * written as its decimal string and each value by a separate Gson using valueClass. Ticks under
 * keys 0 and 1 become {"0":{...},"1":{...}}, and reading parses each name back into an int key.
 */
package com.norvinex.cloudbeanmobile.data;

import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Gson adapter for a SparseArray: written as a JSON object of each key with its value, and read
 * back the same way.
 */
public class SparseArrayTypeAdapter<T> extends TypeAdapter<SparseArray<T>> {
    /**
     * A plain Gson with default settings, separate from the Gson this adapter is registered on.
     */
    private final Gson gson = new Gson();
    private final Class<T> valueClass;

    public SparseArrayTypeAdapter(Class<T> valueClass) {
        this.valueClass = valueClass;
    }

    @Override
    public void write(JsonWriter out, SparseArray<T> array) throws IOException {
        out.beginObject();
        for (int i = 0; i < array.size(); i++) {
            out.name(String.valueOf(array.keyAt(i)));
            gson.toJson(array.valueAt(i), valueClass, out);
        }
        out.endObject();
    }

    @Override
    public SparseArray<T> read(JsonReader in) throws IOException {
        SparseArray<T> array = new SparseArray<>();
        in.beginObject();
        while (in.hasNext()) {
            // Integer.parseInt throws NumberFormatException for a name that is not an integer.
            // Keys are kept exactly as read, so gaps in the keys survive a round trip.
            int key = Integer.parseInt(in.nextName());
            array.put(key, gson.<T>fromJson(in, valueClass));
        }
        in.endObject();
        return array;
    }
}
