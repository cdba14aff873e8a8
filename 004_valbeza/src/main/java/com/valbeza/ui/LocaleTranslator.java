/*
 * Picks a properties bundle from the language of the JVM default Locale and keeps an English
 * bundle as a fallback, then answers key lookups, optionally filling %VARIABLE% placeholders. The
 * constructor stores the extension and calls init, which runs setResourceBundle; that tries each
 * language's file through findResources and getResourceAsStream, then hands the first stream found
 * to loadResources. findResources also records the file name it found in activeLanguage, which
 * loadResources and getActiveLanguage read later. All steps write to one lazily created static
 * log.
 */
package com.valbeza.ui;

import com.valbeza.io.LineEndingInputFilter;
import com.valbeza.io.Log;
import com.valbeza.runtime.JRE;
import com.valbeza.util.DataFinder;
import com.valbeza.util.StringArray;

import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;

import javax.swing.JComponent;

/**
 * Enhances Java's ResourceBundle capabilities by incorporating the ability to
 * substitute variables into messages.
 *
 * This defaults to english.resources, but if file english.xxx exists for the
 * given extension, it uses that. If the extension is null, it defaults to
 * ".resources".
 */
public class LocaleTranslator {
  
  //Identify supported languages.
  //These languages get two-letter specifications for the language family.
  static final String Spanish = "es";
  /**
   * Two-letter language codes compared with Locale.getDefault().getLanguage(), for languages that
   * have no Locale constant.
   */
  static final String Polish = "pl";
  static final String Portuguese = "pt";
  static final String Dutch = "nl";
  
  /**
   * Base file names; setResourceBundle appends the normalized extension, so "spanish" with
   * ".resources" looks up "spanish.resources".
   */
  public final static String EnglishResources = "english";
  public final static String SpanishResources = "spanish";
  public final static String GermanResources = "german";
  public final static String FrenchResources = "french";
  public final static String PolishResources = "polish";
  public final static String JapaneseResources = "japanese";
  public final static String PortugueseResources = "portuguese";
  public final static String ItalianResources = "italian";
  public final static String DutchResources = "dutch";
  public final static String ChineseResources = "chinese";
  public final static String SimplifiedChineseResources = "simplified-chinese";
  public final static String TraditionalChineseResources = "traditional-chinese";
  
  public final static String DefaultExtension = ".resources";

    public final static String LocaleLog = "locale";

  /**
   * Shared by every instance and created on first use by startLog, so each log call must go
   * through startLog first.
   */
  private static Log localeLog = null;

  private String resourceExtension;
  private String defaultLanguage;
  /**
   * Always this instance, set in the constructor before init; getResourceAsStream uses its class
   * for classpath lookups.
   */
  private LocaleTranslator localeTranslator;
  /**
   * Bundle for the chosen language; getString reads it first.
   */
  private PropertyResourceBundle localizedBundle;
  /**
   * English fallback bundle; stays null when the chosen file is already the English one or cannot
   * be opened.
   */
  private PropertyResourceBundle defaultBundle;
  /**
   * False until init finishes; getString calls init again while it is false.
   */
  private boolean inited;

  private String activeLanguage;

  private static final void log(String s) {
    startLog();
    localeLog.write(s);
  }

  private static final void log(Exception e) {
    startLog();
    localeLog.write(e);
  }

  private static final void startLog() {
    if(localeLog == null) {
        localeLog = new Log(LocaleLog);
    }
  }

  private final void init() {
    setResourceBundle();
    inited = true;
    log("inited LocaleTranslator");
  }
  
  /**
   * Looks for resources in the following places in this order:
   * <ol>
   * <li>Through DataFinder.
   * <li>Through this class's resources.
   * </ol>
   */
  private final InputStream getResourceAsStream(String resourcesFileName) {
    // DataFinder is tried first, and a RuntimeException from it is only logged so the classpath
    // lookups below still run.
    InputStream thisResourceInputStream = null;
    try {
        thisResourceInputStream = DataFinder.getStream(resourcesFileName);
    } catch(RuntimeException ex) {
      log(ex);
    }

    Class localeTranslatorClass = null;
    if(localeTranslator != null) {
      localeTranslatorClass = localeTranslator.getClass();
    }

    // Class.getResourceAsStream resolves a relative name against this class's package.
    if(localeTranslatorClass != null && thisResourceInputStream == null) {
      try {
        thisResourceInputStream = localeTranslatorClass.getResourceAsStream(resourcesFileName);
      } 
      catch(Exception ex) {
        log(ex);
      }
    }
    
    // The URL lookup is a second classpath attempt that runs only when both earlier steps returned
    // nothing.
    if(localeTranslatorClass != null && thisResourceInputStream == null) {
      //Another way to find the resources file.
      try {
        URL resourceURL = localeTranslatorClass.getResource(resourcesFileName);
        if(resourceURL != null) {
          thisResourceInputStream = resourceURL.openStream();
        }
        else {
          log("unable to get url for " + resourcesFileName);
        }
      } 
      catch(Exception ex) {
        log(ex);
      }
    }
    else if(localeTranslatorClass == null) {
      log("unable to getClass");
    }
    else if(thisResourceInputStream != null) {
      log("got stream, but still unable to get resource");
    }
    else {
        // This should never happen
      log("unknown error while getting resource as stream");
    }

    return thisResourceInputStream;
  }

  /**
   * Changes the JVM-wide default Locale. The bundles already loaded are not reloaded; only a later
   * init reads the new language.
   */
  public void setLocale(String language, String country) {
      Locale.setDefault(new Locale(language, country));
      log("setLocale to " + language + ' ' + country);
  }

  public String getLanguage() {
    log("getLanguage " + Locale.getDefault().getLanguage());
    return Locale.getDefault().getLanguage();
  }

  public String getCountry() {
    log("getCountry " + Locale.getDefault().getCountry());
    return Locale.getDefault().getCountry();
  }

  public void setDefaultLanguage(String defaultLanguage) {
    this.defaultLanguage = defaultLanguage;
    log("setDefaultLanguage to " + this.defaultLanguage);
  }

  public String getDefaultLanguage() {
    return defaultLanguage;
  }

  /**
   * Returns the recorded file name without its extension, e.g. "spanish.resources" becomes
   * "spanish"; before any file is found it falls back to defaultLanguage, such as "english".
   */
  public String getActiveLanguage() {
      String currentLanguage;

      currentLanguage = activeLanguage;

      if(currentLanguage == null) {
          currentLanguage = defaultLanguage;
          log("using default language: " + currentLanguage);
      }

      // Don't return the extension as part of the language file name.
      int extIdx = currentLanguage.indexOf(resourceExtension);
      if (extIdx != -1) {
          currentLanguage = currentLanguage.substring(0, extIdx);
      }

      log("activeLanguage " + currentLanguage);
    return currentLanguage;
  }

  //Set the name of the external file.
  public void setLanguageExtension(String resourceExtension) {
    log("setLanguageExtension from " + this.resourceExtension + " to " + resourceExtension);
    this.resourceExtension = resourceExtension;
  }

  public String getLanguageExtension() {
    log("getLanguageExtension " + resourceExtension);
    return this.resourceExtension;
  }

  /**
   * Sets the font unless the default language is not Latin based (see Fonts.setFont).
   */
  public static void setFont(JComponent component, Font font) {
    // Delegates to Fonts.setFont, which decides whether the font is applied.
    Fonts.setFont(component, font);
  }

  //Returns the value for the key, falling back to the default resources, or a blank.
  public String getString(String selectedKey) {
    String result = null;
    boolean validValue = true;
    log("getString for " + selectedKey);
    if(!inited) {
      log("! inited");
      // Reloads bundles when a call arrives before init has finished.
      init(); // trying again
    }

    //Look for the value in the external language file.
    try {
      result = localizedBundle.getString(selectedKey);
    } catch(MissingResourceException ex) {
        validValue = false;
        log("value missing in locale file");
    }

    //Look for the value in the default file.
    if(!validValue) {
        try {
            if(defaultBundle != null) {
                result = defaultBundle.getString(selectedKey);
                validValue = true;
            }
        } catch(MissingResourceException ex) {
            validValue = false;
            log("value missing in default file");
        }

        //No usable value in either file, so use a blank.
        if(!validValue || result == null || result.length() == 0) {
            result = " ";
            log("value set to blank");
        }
    }

    log("value /" + result + '/');
    return result;
  }

  /**
   * Provide a single variable for String String variable substitution, or null.
   */
  public String getString(String selectedKey, String value) {
    return getString(selectedKey, new String[] {value});
  }

  /**
   * Provide an array of variables for String[] variable substitution, or null.
   */
  public String getString(String selectedKey, String[] values) {
    // Placeholders are replaced left to right, and the value index stops at the last value, so
    // later placeholders reuse it. For "%VARIABLE% of %VARIABLE% and %VARIABLE%" with {"1","5"}
    // the result is "1 of 5 and 5". A null value becomes a space.
    String source = getString(selectedKey);

    if(source == null || values == null) {
      log("value /" + source + '/');
      return source;
    }

    StringArray strings = new StringArray();
    strings.setStrings(values);

      String result;
      int valuesNumber = 0;
      int endValuesNumber = strings.getCount();
      String thisString;
      result = source;
      int varIdx = result.indexOf("%VARIABLE%");

      while(varIdx != -1) {
        thisString = strings.getItem(valuesNumber);
        if(thisString == null) {
          thisString = " ";
        }
        // The search restarts from the beginning of the rebuilt string each time, not after the
        // inserted value.
        result = result.substring(0, varIdx) + thisString + result.substring(varIdx + "%VARIABLE%".length());
        log("   new value /" + result + '/');
        varIdx = result.indexOf("%VARIABLE%");
        if(valuesNumber < endValuesNumber - 1) {
          ++valuesNumber;
        }
      }

    log("value /" + result + '/');
    return result;
  }

  private final void setResourceBundle() {
    //Load the resources files.
    InputStream thisResourcesFileInputStream;
    String language;
    String resourcesFileName;
    
    log("setting resource bundle");
    thisResourcesFileInputStream = null;
    
    //Load the language's resources files.
    language = Locale.getDefault().getLanguage();
    log("user's native language " + language);
    // Normalizes the extension and stores it back in the field, so later file names use the same
    // form.
    resourcesFileName = getResourceExtenion();
    // The checks run in a fixed order and each one only fires while no stream is open yet, so the
    // first language that matches and has a file wins.
    if(language.equals(Locale.ENGLISH.getLanguage())) {
      thisResourcesFileInputStream = findResources(EnglishResources + resourcesFileName);
    }
    if(thisResourcesFileInputStream == null && language.equals(Spanish)) {
      thisResourcesFileInputStream = findResources(SpanishResources + resourcesFileName);
    }
    if(thisResourcesFileInputStream == null && language.equals(Locale.GERMAN.getLanguage())) {
      thisResourcesFileInputStream = findResources(GermanResources + resourcesFileName);
    }
    if(thisResourcesFileInputStream == null && language.equals(Locale.FRENCH.getLanguage())) {
      thisResourcesFileInputStream = findResources(FrenchResources + resourcesFileName);
    }
    if(thisResourcesFileInputStream == null && language.equals(Polish)) {
      thisResourcesFileInputStream = findResources(PolishResources + resourcesFileName);
    }
    if(thisResourcesFileInputStream == null && language.equals(Locale.ITALIAN.getLanguage())) {
      thisResourcesFileInputStream = findResources(ItalianResources + resourcesFileName);
    }
    if(thisResourcesFileInputStream == null && language.equals(Portuguese)) {
      thisResourcesFileInputStream = findResources(PortugueseResources + resourcesFileName);
    }
    if(thisResourcesFileInputStream == null && language.equals(Dutch)) {
      thisResourcesFileInputStream = findResources(DutchResources + resourcesFileName);
    }
    // Japanese resources are used only when a matching font.properties file exists. Otherwise the
    // opened stream is closed and the search continues with the fallbacks.
    if(thisResourcesFileInputStream == null && language.equals(Locale.JAPANESE.getLanguage())) {
        InputStream japaneseResources = null;
        japaneseResources = findResources(JapaneseResources + resourcesFileName);
        if(japaneseResources != null && fontFileExists(Locale.JAPANESE.getLanguage())) {
            thisResourcesFileInputStream = japaneseResources;
        }
        else if(japaneseResources != null) {
            try {
                japaneseResources.close();
            } catch(IOException ex) {
                log(ex);
            }
        }
    }

    // Chinese with the Traditional Chinese country tries the traditional file first. Any other
    // Chinese locale tries simplified, then plain chinese, and finally traditional.
    if(thisResourcesFileInputStream == null && language.equals(Locale.TRADITIONAL_CHINESE.getLanguage())
        && Locale.getDefault().getCountry().equals(Locale.TRADITIONAL_CHINESE.getCountry())) {
      thisResourcesFileInputStream = findResources(TraditionalChineseResources + resourcesFileName);
    }
    if(thisResourcesFileInputStream == null && language.equals(Locale.SIMPLIFIED_CHINESE.getLanguage())) {
        thisResourcesFileInputStream = findResources(SimplifiedChineseResources + resourcesFileName);        
    }
    if(thisResourcesFileInputStream == null && language.equals(Locale.CHINESE.getLanguage())) {
      thisResourcesFileInputStream = findResources(ChineseResources + resourcesFileName);
    }
    if(thisResourcesFileInputStream == null && language.equals(Locale.TRADITIONAL_CHINESE.getLanguage())) {
      thisResourcesFileInputStream = findResources(TraditionalChineseResources + resourcesFileName);
    }


    //Get the default language's resources if that's the user's choice.
    if(thisResourcesFileInputStream == null) {
        log("looking for " + defaultLanguage + " resources");
        thisResourcesFileInputStream = findResources(defaultLanguage + resourcesFileName);
        
        // if we couldn't find resources with the user's environment or default language
        if(thisResourcesFileInputStream == null) {
            log("looking for english resources");
            thisResourcesFileInputStream = findResources(EnglishResources + resourcesFileName);
            
            // change locale to english
            this.setLocale("en", "US");
        }
    }
    
    //Finally, load the resources file.
    if(thisResourcesFileInputStream != null) {
      // resources found. load them
      loadResources(thisResourcesFileInputStream);
    }
    else {
      //This really shouldn't ever happen.
      log("Unable to find any resources with extension: " + resourcesFileName);
      // Without any resources the application cannot show text, so it reports the error and exits
      // with status -1.
      UserNotices.noteError("Unable to find any resources with " + resourcesFileName + 
          " resources");
      System.exit(-1);
    }
  }
  
  private final boolean fontFileExists(String fontFileLanguage) {
    // cheat a bit. check for the properties file.
    File propertiesFile = new File(new StringBuffer().append(JRE.getActiveJavaHome()).append("lib").toString(), "font.properties." + fontFileLanguage);
        boolean fileExists = propertiesFile.exists();
        log(propertiesFile.getName() + " exists: " + fileExists);
    return fileExists;
  }
    
  /**
   * Every successful lookup overwrites activeLanguage, so it always holds the name of the last
   * file actually found.
   */
  private final InputStream findResources(String resources) {
    InputStream thisResourcesFileInputStream = null;
    log("looking for resource filename " + resources);
  thisResourcesFileInputStream = getResourceAsStream(resources);
  if(thisResourcesFileInputStream != null) {
    activeLanguage = resources;
    log("found resources " + activeLanguage);
  }
    return thisResourcesFileInputStream;
  }

  /**
   * Takes ownership of input and closes it. Any failure to build the localized bundle ends the
   * process, while a failure on the English bundle is only logged and leaves defaultBundle unset.
   */
  private final void loadResources(InputStream input) {
    LineEndingInputFilter lineFilter = null;
    InputStream defaultInput = null;

    //Pass the resources through a LineEndingInputFilter so the
    //properties file's line endings are translated before
    //PropertyResourceBundle reads them.
    try {
      // setIsText(true) has the filter treat the stream as text when translating line endings,
      // before PropertyResourceBundle parses the properties.
      try {
        lineFilter = new LineEndingInputFilter(input);
        lineFilter.setIsText(true);
        localizedBundle = new PropertyResourceBundle(lineFilter);
        log("returned from PropertyResourceBunde instantiation");
      }
      catch(Exception ex) {
        log("Exception getting local resources");
        UserNotices.noteError("Exception getting local resources: " + ex);
        System.exit(-1);
      }

      if(lineFilter != null) {
          lineFilter.close();
          lineFilter = null;
      }

      //Do the same thing with the English resources as a fallback if the target
      //language resources are missing.
      String defaultResources;
      try {
        defaultResources = EnglishResources + resourceExtension;
        // Skips loading English a second time when the localized file is already English;
        // getString then finds defaultBundle null and falls back to a space.
        if(activeLanguage == null || !activeLanguage.equals(defaultResources)) {
          defaultInput = getResourceAsStream(defaultResources);
          if(defaultInput != null) {
            lineFilter = new LineEndingInputFilter(defaultInput);
            lineFilter.setIsText(true);
            defaultBundle = new PropertyResourceBundle(lineFilter);
            log("found default resources " + defaultResources);
          }
        }
      }
      catch(Exception ex) {
        defaultResources = EnglishResources + resourceExtension;
        log("Exception getting default resources " + defaultResources);
      }

      if(lineFilter != null) {
          lineFilter.close();
          lineFilter = null;
      }

      // The filter is closed before the raw streams, and an IOException from any close is only
      // logged.
      if(defaultInput != null) {
          defaultInput.close();
          defaultInput = null;
      }
      input.close();
      input = null;
    } catch(IOException ex) {
        log(ex);
    }
  }

  /**
   * A null extension becomes ".resources", and one without a leading dot gets one, so "txt"
   * becomes ".txt".
   */
  private final String getResourceExtenion() {
      if(resourceExtension == null) {
            resourceExtension = DefaultExtension;
            log("using default resources");
    }

    if(!resourceExtension.startsWith(".")) {
      resourceExtension = '.' + resourceExtension;
      log("added . to resourceExtension " + resourceExtension);        
    }

    return resourceExtension;
  }
  
    /**
     * Defaults: the constructor overwrites resourceExtension right after, and a null argument is
     * later replaced by the default in getResourceExtenion.
     */
    private final void initFields() {
        resourceExtension = DefaultExtension;
        defaultLanguage = EnglishResources;
        inited = false;
        activeLanguage = null;
    }
    
public LocaleTranslator(String resourceExtension) {
initFields();

    // Must be set before init, because getResourceAsStream needs it to reach the classpath.
    localeTranslator = this;
    this.resourceExtension = resourceExtension;
    init();
log("LocaleTranslator instantiated with " + resourceExtension);
log("resourceExtension is " + this.resourceExtension);
}
}
