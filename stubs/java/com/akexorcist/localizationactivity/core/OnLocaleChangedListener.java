// Stand-in for LocalizationActivity's OnLocaleChangedListener: told around an in-app language change.
package com.akexorcist.localizationactivity.core;

public interface OnLocaleChangedListener {
    void onBeforeLocaleChanged();

    void onAfterLocaleChanged();
}
