// Stand-in for a Flutter locale string attribute: its language tag.
package io.flutter.view;

public final class j_2 extends l_2 {
    public String d;
}
