package util;

// Kind 0 marks a value that is not initialized yet, kind 1 is the unit value.
public final class Unit {
    /**
     * Compared by identity as a sentinel, so a separately created Unit(0) never counts as
     * uninitialized.
     */
    public static final Unit UNINITIALIZED = new Unit(0);
    public static final Unit UNIT = new Unit(1);
    public final int kind;

    public Unit(int kind) {
        this.kind = kind;
    }

    public String toString() {
        switch (this.kind) {
            case 1:
                return "kotlin.Unit";
            default:
                return super.toString();
        }
    }
}
