/*
 * Looks up texts in the messages bundle for one shared locale, and makes bindings that re-run when
 * that locale changes.
 */
package org.ixribex.newpay.desktop.Utils;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Label;

/**
 * Texts of the current locale. Bindings made here depend on the locale, so bound texts change as
 * soon as setLocale runs.
 */
public class I18N {

    /**
     * Starts as English until setLocale runs.
     */
    private static final ObjectProperty<Locale> locale = new SimpleObjectProperty<>(Locale.ENGLISH);

    public static void setLocale(Locale newLocale) {
        locale.set(newLocale);
    }

    public static String get(String key) {
        // The bundle is looked up on each call with the current locale, so a plain get returns a
        // snapshot that does not update.
        return ResourceBundle.getBundle("org/ixribex/newpay/desktop/messages", locale.get()).getString(key);
    }

    public static StringBinding createStringBinding(Callable<String> func) {
        // The binding depends only on locale, so func runs again on each locale change; it updates
        // only if func itself calls get.
        return Bindings.createStringBinding(func, locale);
    }

    public static Label labelForValue(Callable<String> func) {
        Label label = new Label();
        label.textProperty().bind(createStringBinding(func));
        return label;
    }
}
