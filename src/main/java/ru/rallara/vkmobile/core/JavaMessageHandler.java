/*
 * Callback interface that receives a pair of string messages at once.
 */
package ru.rallara.vkmobile.core;

public interface JavaMessageHandler {
    void onMessage(String message1, String message2);
}
