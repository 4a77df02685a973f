/*
 * Builds a Gson instance that writes byte arrays as Base64 strings and reads them back the same
 * way, instead of using Gson's default JSON array of numbers.
 */
package ir.tapsell.tapsellvideosdk.services.asynchservices.helper;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import ir.tapsell.tapsellvideosdk.NoProguard;

import java.lang.reflect.Type;

public class GsonHelper implements NoProguard {

    public static Gson getCustomGson() {
        return new GsonBuilder()
                .registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter())
                .create();
    }

    /**
     * Registered as a type hierarchy adapter, so it handles every byte[] field. NO_WRAP keeps the
     * encoded string free of line breaks, so it stays one JSON string.
     */
    private static class ByteArrayToBase64TypeAdapter implements JsonDeserializer<byte[]>, JsonSerializer<byte[]> {
        @Override
        public byte[] deserialize(JsonElement json, Type range, JsonDeserializationContext context) {
            return Base64.decode(json.getAsString(), Base64.NO_WRAP);
        }

        @Override
        public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(Base64.encodeToString(src, Base64.NO_WRAP));
        }
    }
}
