// Stand-in for React Native (not served here): a promise that prints how it settles, as
// JavaScript would receive it.
package com.facebook.react.bridge;

public class PromiseImpl implements Promise {
    private final String name;

    public PromiseImpl(String name) {
        this.name = name;
    }

    @Override
    public void resolve(Object value) {
        JsConsole.print("resolve " + name, value);
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
        JsConsole.println("reject " + name + " " + code + " " + message);
    }
}
