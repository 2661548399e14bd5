/*
 * Wraps the static ScriptInjector calls in stateless instance methods, so every instance behaves
 * the same and forwards its arguments unchanged.
 */
package com.iab.omid.library.ironsrc.utils;

import android.webkit.WebView;

import androidx.annotation.NonNull;

import webscript.ScriptInjector;

import java.util.Set;

public class IronsrcScriptUtils {

    public void injectScript(@NonNull WebView webView, @NonNull String script) {
        ScriptInjector.injectScript(webView, script);
    }

    /**
     * The types set and callback go to ScriptInjector in the same order and untouched.
     */
    public void injectScriptWithCallback(@NonNull WebView webView, @NonNull String script, @NonNull Set<String> types, @NonNull ScriptInjector.ScriptCallback callback) {
        ScriptInjector.injectScriptWithCallback(webView, script, types, callback);
    }

}
