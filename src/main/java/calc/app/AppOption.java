/*
 * Declares two app-wide option flags as plain enum constants.
 */
package calc.app;

public enum AppOption {
  REQUEST_SILENT_ADS,

  MUTE_STREAM_MUSIC,
}
