package com.evterex.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Parses JSON in two steps: parse reads the bytes into a Jackson tree and hands the root node to
 * the subclass's parseNode. When reading throws an IOException, parse prints the stack trace and
 * returns null.
 */
public abstract class Parser<T> {
    public T parse(byte[] data) {
        ObjectMapper objectMapper = new ObjectMapper();
        T object = null;
        try {
            JsonNode jsonNode = objectMapper.readTree(data);
            object = parseNode(jsonNode);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return object;
    }

    protected abstract T parseNode(JsonNode jsonNode);
}
