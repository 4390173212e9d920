package app.ads2;

/**
 * A native ad of a custom template, as the native mediation listener receives it.
 */
@Deprecated
public interface NativeCustomTemplateAd {
}
