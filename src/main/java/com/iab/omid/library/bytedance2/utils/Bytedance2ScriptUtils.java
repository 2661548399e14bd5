/*
 * Wraps the static ScriptInjector calls in instance methods that hold no state, so every instance
 * behaves the same and passes its arguments through unchanged.
 */
package com.iab.omid.library.bytedance2.utils;

import android.webkit.WebView;

import androidx.annotation.NonNull;

import webscript.ScriptInjector;

import java.util.Set;

public class Bytedance2ScriptUtils {

    public void injectScript(@NonNull WebView webView, @NonNull String script) {
        ScriptInjector.injectScript(webView, script);
    }

    public void injectScriptWithCallback(@NonNull WebView webView, @NonNull String script, @NonNull Set<String> types, @NonNull ScriptInjector.ScriptCallback callback) {
        ScriptInjector.injectScriptWithCallback(webView, script, types, callback);
    }

}
