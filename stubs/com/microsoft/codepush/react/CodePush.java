// Stand-in for CodePush: there is no update service here, so the bundle is always the one
// shipped with the app.
package com.microsoft.codepush.react;

public class CodePush {
    public static String getJSBundleFile() {
        return "assets://index.android.bundle";
    }
}
