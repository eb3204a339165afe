package com.milevia.xw.ui.view.readmenu;

/**
 * The reader's colour themes. NONE is not a theme of its own: it is what the night button offers
 * while night is on, and leaving night that way shows the CLASSIC colours.
 */
public enum ReadThemeName {
    CLASSIC("classic"),
    EYESHIELD("eyeshield"),
    CLASSICAL("classical"),
    PARCHMENT("parchment"),
    NIGHT("night"),
    SERENE("serene"),
    GIRL("girl"),
    NONE("none");

    private final String value;

    ReadThemeName(String value) {
        this.value = value;
    }

    /**
     * The theme's tag: what the style buttons carry and toStyle reads back.
     */
    public String value() {
        return value;
    }

    /**
     * The theme whose value() is the given tag; CLASSIC for anything else.
     */
    public static ReadThemeName toStyle(String value) {
        for (ReadThemeName name : values()) {
            if (name.value.equals(value)) {
                return name;
            }
        }
        return CLASSIC;
    }

    public static boolean isNight(ReadThemeName name) {
        return name == NIGHT;
    }
}
