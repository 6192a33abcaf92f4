// Stand-in for a Flutter accessibility string attribute: a range from start to end and its kind.
package io.flutter.view;

public class StringAttribute {
    public enum Kind { SPELL_OUT, LOCALE }

    public int start;
    public int end;
    public Kind type;
}
