// Stand-in for the cocos2d-x engine's Lua bridge (the engine is a host that is not rebuilt). There
// is no Lua VM here: each call to a Lua global function is written to the log under TAG, as
// "function(value)", where a run can read what Lua would get.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
    public static final String TAG = "Cocos2dxLuaJavaBridge";

    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        Log.i(TAG, luaFunctionName + "(" + value + ")");
        return 0;
    }
}
