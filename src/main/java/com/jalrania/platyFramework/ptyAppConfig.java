/*
 * Stores and reads app settings through ptyUtils config calls, prefixing every key with
 * "ptyAppConfig_" and storing booleans as "1" or "0" and ints as decimal text.
 */
package com.jalrania.platyFramework;

import android.content.Context;

/**
 * 앱 설정 값을 "ptyAppConfig_" 접두어를 붙여 저장하고 읽는 클래스이다.
 */
public class ptyAppConfig {
    public ptyAppConfig(Context context) {
        this.context = context;
    }

    protected Context context = null;

    /**
     * An empty stored value counts as not existing.
     */
    public boolean exists(String name) {
        return ptyUtils.getConfig(context,"ptyAppConfig_"+name).length()>0;
    }

    public String get(String name) {
        return ptyUtils.getConfig(context,"ptyAppConfig_"+name);
    }

    public boolean getBoolean(String name) {
        // Only the exact text "1", as written by set(name, true), reads as true.
        return ptyUtils.getConfig(context,"ptyAppConfig_"+name).equals("1");
    }

    /**
     * Returns 0 for a null or non-numeric value; for example "abc" gives 0 while "42" gives 42.
     */
    public int getInt(String name) {
        String value = ptyUtils.getConfig(context,"ptyAppConfig_"+name);
        if(value==null)
            return 0;

        try {
            return Integer.parseInt(value);
        }
        catch (Exception e) {
            return 0;
        }
    }

    public void set(String name, String value) {
        ptyUtils.setConfig(context, "ptyAppConfig_"+name, value);
    }

    public void set(String name, boolean value) {
        ptyUtils.setConfig(context, "ptyAppConfig_"+name, (value?"1":"0"));
    }

    public void set(String name, int value) {
        ptyUtils.setConfig(context, "ptyAppConfig_"+name, String.valueOf(value));
    }
}
