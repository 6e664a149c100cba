// Stand-in for LocalizationActivity (com.akexorcist:localization): keeps the chosen language in
// SharedPreferences, applies it to the activity's and the application's resources configuration,
// and on a change recreates the activity, calling onBeforeLocaleChanged before and
// onAfterLocaleChanged once the recreated activity resumes.
package com.akexorcist.localizationactivity.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class LocalizationActivityDelegate {
    private static final String PREFS = "localization_activity";
    private static final String KEY_LANGUAGE = "language";
    /** Activity classes being recreated for a language change (kept here: a recreate may not keep intent extras). */
    private static final Set<String> recreating = new HashSet<>();
    private static Locale defaultLanguage = Locale.getDefault();

    private final Activity activity;
    private final List<OnLocaleChangedListener> listeners = new ArrayList<>();
    /** The language this activity instance shows; null until first needed. */
    private Locale currentLanguage;
    private boolean recreatedForChange;

    public LocalizationActivityDelegate(Activity activity) { this.activity = activity; }

    public void addOnLocaleChangedListener(OnLocaleChangedListener listener) { listeners.add(listener); }

    public void onCreate(Bundle savedInstanceState) { onCreate(); }

    public void onCreate() {
        currentLanguage = getLanguage(activity);
        apply(activity.getResources(), currentLanguage);
        recreatedForChange = recreating.remove(activity.getClass().getName());
    }

    /** Tells the listeners after a recreate for a change; recreates if another screen changed the language. */
    public void onResume(Context context) {
        if (recreatedForChange) {
            recreatedForChange = false;
            for (OnLocaleChangedListener l : new ArrayList<>(listeners)) l.onAfterLocaleChanged();
        } else if (currentLanguage != null && !getLanguage(context).equals(currentLanguage)) {
            change(getLanguage(context));
        }
    }

    public Context getApplicationContext(Context applicationContext) {
        if (applicationContext != null) apply(applicationContext.getResources(), language());
        return applicationContext;
    }

    public Resources getResources(Resources resources) {
        apply(resources, language());
        return resources;
    }

    public void setLanguage(Context context, String language) { setLanguage(context, toLocale(language)); }

    public void setLanguage(Context context, Locale locale) {
        if (locale == null) return;
        Locale before = getLanguage(context);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LANGUAGE, locale.toLanguageTag()).apply();
        if (!locale.equals(before) || !locale.equals(language())) change(locale);
    }

    public void setDefaultLanguage(String language) { setDefaultLanguage(toLocale(language)); }

    public void setDefaultLanguage(Locale locale) { if (locale != null) defaultLanguage = locale; }

    /** The saved language, or the default one when none was chosen yet. */
    public Locale getLanguage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String tag = prefs.getString(KEY_LANGUAGE, null);
        return tag == null ? defaultLanguage : Locale.forLanguageTag(tag);
    }

    private Locale language() {
        if (currentLanguage == null) {
            try { currentLanguage = getLanguage(activity); } catch (RuntimeException notAttachedYet) { return defaultLanguage; }
        }
        return currentLanguage;
    }

    private void change(Locale locale) {
        for (OnLocaleChangedListener l : new ArrayList<>(listeners)) l.onBeforeLocaleChanged();
        currentLanguage = locale;
        apply(activity.getResources(), locale);
        apply(activity.getApplicationContext().getResources(), locale);
        recreating.add(activity.getClass().getName());
        activity.recreate();
    }

    @SuppressWarnings("deprecation")
    private static void apply(Resources resources, Locale locale) {
        Configuration config = resources.getConfiguration();
        Locale shown = Build.VERSION.SDK_INT >= 24 ? config.getLocales().get(0) : config.locale;
        if (locale.equals(shown)) return;
        Locale.setDefault(locale);
        Configuration updated = new Configuration(config);
        updated.setLocale(locale);
        resources.updateConfiguration(updated, resources.getDisplayMetrics());
    }

    private static Locale toLocale(String language) {
        if (language == null || language.isEmpty()) return null;
        String[] parts = language.split("[-_]");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }
}
