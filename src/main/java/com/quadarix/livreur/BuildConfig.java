package com.quadarix.livreur;

/**
 * Constantes de build consommées par le code natif (CourierPlugin.status() notamment).
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quadarix.livreur";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.1.1";
}
