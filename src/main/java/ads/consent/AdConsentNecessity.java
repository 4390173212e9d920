/*
 * Whether consent must be asked; UNKNOWN until a location query answers.
 */
package ads.consent;

public enum AdConsentNecessity {

    UNKNOWN,
    REQUIRED,
    NOT_REQUIRED,
}
