package com.valbeza.JExpress.Installer;

import com.valbeza.ui.LocaleTranslator;

/**
 * The installer's strings for the licence-service panels: the running installer's language file.
 */
class Localize {

  static LocaleTranslator strings() {
    return CustomInstaller.getCurrentLocale();
  }
}
