// Stand-in for the Paper server API: only what PlaytimeBoard calls.
package io.papermc.paper.scoreboard.numbers;

/**
 * Only blank exists here; Paper also has fixed and styled formats.
 */
public interface NumberFormat {
    NumberFormat BLANK = new NumberFormat() {
    };

    static NumberFormat blank() {
        return BLANK;
    }
}
