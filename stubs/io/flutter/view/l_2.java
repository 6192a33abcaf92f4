// Stand-in for a Flutter accessibility string attribute: a range from a to b and its kind.
package io.flutter.view;

public class l_2 {
    public enum Kind { SPELL_OUT, LOCALE }

    public int a;
    public int b;
    public Kind c;
}
