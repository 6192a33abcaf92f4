// Stand-in for a Flutter locale string attribute: its language tag.
package io.flutter.view;

public final class LocaleStringAttribute extends StringAttribute {
    public String locale;
}
