package com.pelnonix.android.data;

import android.content.SharedPreferences;

/**
 * One value in a SharedPreferences file. get() gives the default until a value is set, and
 * set(null) removes the value so that get() gives the default again. The default's type picks how
 * the value is stored; a null default stores a String.
 */
public class Setting<T>
{
    private final SharedPreferences m_preferences;
    private final String m_key;
    private final T m_default;

    public Setting(SharedPreferences preferences, String key, T defaultValue)
    {
        m_preferences = preferences;
        m_key = key;
        m_default = defaultValue;
    }

    @SuppressWarnings("unchecked")
    public T get()
    {
        if (!m_preferences.contains(m_key))
            return m_default;

        Object value;
        if (m_default instanceof Boolean)
            value = m_preferences.getBoolean(m_key, (Boolean) m_default);
        else if (m_default instanceof Integer)
            value = m_preferences.getInt(m_key, (Integer) m_default);
        else if (m_default instanceof Long)
            value = m_preferences.getLong(m_key, (Long) m_default);
        else
            value = m_preferences.getString(m_key, (String) m_default);
        return (T) value;
    }

    public void set(T value)
    {
        SharedPreferences.Editor editor = m_preferences.edit();
        if (value == null)
            editor.remove(m_key);
        else if (value instanceof Boolean)
            editor.putBoolean(m_key, (Boolean) value);
        else if (value instanceof Integer)
            editor.putInt(m_key, (Integer) value);
        else if (value instanceof Long)
            editor.putLong(m_key, (Long) value);
        else
            editor.putString(m_key, value.toString());
        editor.apply();
    }
}
