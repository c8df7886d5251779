/*
 * Holds one feed item as its raw JSON object, so an article can later be built from it and still
 * keep the original text. The JsonAdapter annotation makes Gson use the nested Deserializer for
 * this type. That deserializer accepts only JSON objects.
 */
package com.obdaro.mlndata.content.data;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;

/**
 * One item of a feed, kept as the JSON object the feed gave.
 */
@JsonAdapter(RawArticleContainer.Deserializer.class)
public class RawArticleContainer {
    /**
     * The object given is stored and returned without copying.
     */
    private final JsonObject json;

    public RawArticleContainer(final JsonObject json) {
        this.json = json;
    }

    public JsonObject getJson() {
        return json;
    }

    static class Deserializer implements JsonDeserializer<RawArticleContainer> {
        @Override
        public RawArticleContainer deserialize(final JsonElement element, final Type type,
                                               final JsonDeserializationContext context) throws JsonParseException {
            // For example, a string or number among a feed's items throws JsonParseException,
            // which stops the parse of the whole feed.
            if (!element.isJsonObject()) {
                throw new JsonParseException("A feed item is not an object: " + element);
            }
            return new RawArticleContainer(element.getAsJsonObject());
        }
    }
}
