package com.galvedor;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A locale used for texts and for formatting and parsing values, shared per language tag.
 */
public final class LocaleInfo
{
   private static final ConcurrentHashMap<String,LocaleInfo> infos = new ConcurrentHashMap<>();

   private final Locale locale;

   private LocaleInfo( Locale locale )
   {
      this.locale = locale;
   }

   /** The locale info of a language tag such as "en", "sv-SE" or "pt_BR". */
   public static LocaleInfo getLocaleInfo( String languageTag )
   {
      // Underscores are accepted as separators too: "pt_BR" becomes "pt-BR" before parsing.
      Locale locale = Locale.forLanguageTag( languageTag.replace( '_', '-' ) );
      // Keyed by the normalized tag, so "pt_BR", "pt-BR" and equal forms share one instance.
      return infos.computeIfAbsent( locale.toLanguageTag(), tag -> new LocaleInfo( locale ) );
   }

   /** The JVM's current locale for display (texts) or, when forDisplay is false, for formatting values. */
   public static LocaleInfo getCurrent( boolean forDisplay )
   {
      return getLocaleInfo( Locale.getDefault( forDisplay ? Locale.Category.DISPLAY : Locale.Category.FORMAT ).toLanguageTag() );
   }

   public Locale getLocale()
   {
      return locale;
   }

   /** The ISO 639 language code, e.g. "en". */
   public String getLanguageCode()
   {
      return locale.getLanguage();
   }

   @Override
   public String toString()
   {
      return "LocaleInfo[" + locale.toLanguageTag() + ']';
   }
}
