// Stand-in for the compiler's enum switch map: the enum's ordinal.
package enums;

public final class EnumOrdinals {
    public static int ordinalOf(Enum<?> value) {
        return value.ordinal();
    }
}
