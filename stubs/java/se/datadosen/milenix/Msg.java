package se.datadosen.milenix;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import se.datadosen.util.MultilingualAction;

/**
 * Stand-in for the host application's translations. Texts are read from the bundle "texts" in the
 * package of the object asking for them.
 */
public class Msg {

  private static Locale locale = Locale.getDefault();
  private static final List<Object> translated = new ArrayList<>();

  public static String getString(Object owner, String key, Object... args) {
    return text(owner.getClass(), key, args);
  }

  /**
   * The host application's own words, such as "close".
   */
  public static String get(String key) {
    return text(Msg.class, key);
  }

  private static String text(Class<?> owner, String key, Object... args) {
    String text = ResourceBundle.getBundle(owner.getPackageName() + ".texts", locale, owner.getClassLoader()).getString(key);
    return args.length == 0 ? text : MessageFormat.format(text, args);
  }

  /**
   * Keeps the object, so that its MultilingualActions follow each change of language.
   */
  public static void maintainTranslated(Object object) {
    translated.add(object);
  }

  /**
   * Changes the host's language and has every kept MultilingualAction read its texts again.
   */
  public static void setLocale(Locale newLocale) {
    locale = newLocale;
    for (Object object : translated) {
      for (Field field : object.getClass().getDeclaredFields()) {
        if (MultilingualAction.class.isAssignableFrom(field.getType())) {
          field.setAccessible(true);
          try {
            ((MultilingualAction) field.get(object)).languageUpdated();
          } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
          }
        }
      }
    }
  }
}
