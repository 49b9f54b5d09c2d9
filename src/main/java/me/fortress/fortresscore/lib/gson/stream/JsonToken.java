/*
 * Lists the ten kinds of token a JSON stream can show, including the end of the document.
 */
package me.fortress.fortresscore.lib.gson.stream;

public enum JsonToken {
    BEGIN_ARRAY,
    END_ARRAY,
    BEGIN_OBJECT,
    END_OBJECT,
    NAME,
    STRING,
    NUMBER,
    BOOLEAN,
    NULL,
    END_DOCUMENT
}
