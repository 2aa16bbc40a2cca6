/*
 * Stores app settings in one private SharedPreferences file through a lazily created singleton.
 * The singleton keeps one Editor that every setter reuses; each setter writes one key and calls
 * commit, which writes to disk before the call returns.
 */
package com.telvenor.ic.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 软件相关配置管理器，把配置保存在SharedPreferences文件中
 */
public final class SharedConfig
{

    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;
    private static SharedConfig instance;

    private SharedConfig(Context context)
    {

        prefs = context.getSharedPreferences("TelvenorConfig", Context.MODE_PRIVATE);

        editor = prefs.edit();
    }

    /**
     * Only the first caller's context is used to open the file; contexts passed on later calls are
     * ignored.
     */
    public static SharedConfig getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new SharedConfig(context);
        }

        return instance;
    }


    public boolean isCheckAlert()
    {
        return prefs.getBoolean("checkalert", true);
    }

    /**
     * The date and content are joined with no separator. For example, "A" and "bc" are stored as
     * "Abc". The method returns that same joined string.
     */
    public String saveTipForToday(String today, String content) {
        String value = today + content;
        editor.putString("tipfortoday", value);
        editor.commit();
        return value;
    }

    public void setCheckAlert(boolean isCheckAlert)
    {
        editor.putBoolean("checkalert", isCheckAlert);
        editor.commit();
    }

    public void setAdviceParam(String params)
    {
        editor.putString("adviceparam", params);
        editor.commit();
    }

    public String getAdviceParam()
    {
        return prefs.getString("adviceparam", "");
    }

}
