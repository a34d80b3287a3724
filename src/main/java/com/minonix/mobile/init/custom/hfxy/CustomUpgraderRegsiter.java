/*
 * Returns an empty upgrader map, but only after confirming the running app's package name equals
 * HFXY.
 */
package com.minonix.mobile.init.custom.hfxy;

import android.content.Context;

import com.minonix.mobile.init.core.ICustomUpgrader;
import com.minonix.mobile.init.core.ICustomUpgraderRegister;

import java.util.HashMap;
import java.util.Map;

public class CustomUpgraderRegsiter implements ICustomUpgraderRegister {

    protected final static String HFXY = "cn.edu.hfxy.iportal";

    @Override
    public Map<String, ICustomUpgrader> getCustomUpgraders(Context ctx) {
        // A mismatched package throws an unchecked RuntimeException instead of returning an empty
        // map.
        if (!ctx.getPackageName().equals(HFXY)) {
            throw new RuntimeException("现场版本不是" + HFXY);
        }
        return new HashMap<String, ICustomUpgrader>();
    }
}
