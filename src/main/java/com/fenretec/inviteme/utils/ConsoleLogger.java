package com.fenretec.inviteme.utils;

import java.util.List;
import java.util.logging.Logger;

/**
 * Wraps a Logger with marked, optionally ANSI-colored lines. With ANSI off the symbols and text
 * stay and only the escape codes are dropped.
 */
public class ConsoleLogger {
    
    // ANSI Color codes
    private static final String ESC = "\u001B";
    private static final String RESET = ESC + "[0m";
    private static final String GREEN = ESC + "[32m";
    private static final String RED = ESC + "[31m";
    private static final String YELLOW = ESC + "[33m";
    private static final String CYAN = ESC + "[36m";
    private static final String GRAY = ESC + "[90m";
    
    private final Logger logger;
    private final boolean ansiEnabled;
    
    public ConsoleLogger(Logger logger) {
        // ANSI coloring is on unless the caller disables it.
        this(logger, true);
    }

    public ConsoleLogger(Logger logger, boolean ansiEnabled) {
        this.logger = logger;
        this.ansiEnabled = ansiEnabled;
    }
    
    /** ANSI escape when enabled, empty string otherwise. */
    private String ansi(String code) {
        // Every color code passes through here, so one flag strips all escape sequences from the
        // output.
        return ansiEnabled ? code : "";
    }
    
    /**
     * Log success message with green checkmark
     * @param message Success message
     */
    public void success(String message) {
        logger.info(ansi(GREEN) + "✓ SUCCESS" + ansi(RESET) + " - " + message);
    }
    
    /**
     * Log error message with red X
     * @param message Error message
     */
    public void error(String message) {
        logger.severe(ansi(RED) + "✗ ERROR" + ansi(RESET) + " - " + message);
    }
    
    /**
     * Log warning message with yellow warning symbol
     * @param message Warning message
     */
    public void warning(String message) {
        logger.warning(ansi(YELLOW) + "⚠ WARNING" + ansi(RESET) + " - " + message);
    }
    
    /**
     * Log info message with cyan i symbol
     * @param message Info message
     */
    public void info(String message) {
        logger.info(ansi(CYAN) + "ℹ INFO" + ansi(RESET) + " - " + message);
    }
    
    /**
     * Log debug message with gray gear symbol
     * @param message Debug message
     */
    public void debug(String message) {
        // Logged at FINE, so it shows only when the logger's level lets FINE through.
        logger.fine(ansi(GRAY) + "⚙ DEBUG" + ansi(RESET) + " - " + message);
    }
    
    /**
     * Log blank line for spacing
     */
    public void blank() {
        logger.info("");
    }
    
    /**
     * Log plain text without styling
     * @param message Plain message
     */
    public void plain(String message) {
        logger.info(message);
    }
    
    /**
     * Log a double-line separator
     */
    public void separator() {
        logger.info(ansi(GRAY) + "════════════════════════════════════════" + ansi(RESET));
    }
    
    /**
     * Log a simple horizontal rule
     */
    public void simpleSeparator() {
        logger.info(ansi(GRAY) + "────────────────────────────────────────" + ansi(RESET));
    }

    /** The status markers drawn at the start of a state line. */
    public enum Mark { OK, OFF, WARN }

    /**
     * Prints the startup header: the ASCII logo with the given lines to its
     * right.
     * <p>
     * With {@code drawLogo} false the lines are printed on their own.
     */
    public void header(List<String> data, boolean drawLogo) {
        if (!drawLogo) {
            data.forEach(logger::info);
            return;
        }

        // The lines sit beside the logo's rows, starting one row down; rows
        // without a line are printed with trailing spaces stripped.
        for (int i = 0; i < LOGO.length; i++) {
            int line = i - 1;
            boolean hasData = line >= 0 && line < data.size();

            // Rows without data drop the logo's trailing spaces.
            logger.info(hasData ? LOGO[i] + "   " + data.get(line) : LOGO[i].stripTrailing());
        }
        // Lines that don't fit beside the logo follow below it, in the same column.
        for (int line = LOGO.length - 1; line < data.size(); line++) {
            // The indent is the logo's width, 13 columns, plus the same 3-space gap, so lines
            // below line up with those beside the logo.
            logger.info(" ".repeat(LOGO[0].length()) + "   " + data.get(line));
        }
    }

    /**
     * Logs the overall startup status. A warning raises the bracketed marker
     * only; the line reads the same in every state.
     */
    public void status(Mark mark, String message) {
        // Only WARN is logged at warning level. OK and OFF log at info.
        switch (mark) {
            case OK -> logger.info("[" + ansi(GREEN) + "✓" + ansi(RESET) + "] " + message);
            case OFF -> logger.info("[" + ansi(GRAY) + "-" + ansi(RESET) + "] " + message);
            case WARN -> logger.warning("[" + ansi(YELLOW) + "!" + ansi(RESET) + "] " + message);
        }
    }

    /** Follow-up line naming what an operator should do next. */
    public void fix(String message) {
        // Always logged at warning level, whichever marker came before it.
        logger.warning("    → " + message);
    }

    /**
     * The ASCII logo, five rows tall.
     */
    private static final String[] LOGO = {
            " ___  __  __ ",
            "|_ _||  \\/  |",
            " | | | |\\/| |",
            " | | | |  | |",
            "|___||_|  |_|"
    };
    
    /**
     * Block-style message start (opening)
     * @param header Block header text
     */
    public void blockStart(String header) {
        logger.info(ansi(GRAY) + "┌─ " + ansi(RESET) + header);
    }
    
    /**
     * Block-style message line
     * @param content Content line
     */
    public void blockLine(String content) {
        logger.info(ansi(GRAY) + "│ " + ansi(RESET) + content);
    }
    
    /**
     * Block-style message end (closing)
     */
    public void blockEnd() {
        logger.info(ansi(GRAY) + "└─" + ansi(RESET));
    }
    
    /**
     * Smart batch operation summary
     * Collapses long lists into readable format
     * 
     * @param action Action performed (e.g., "Granted whitelist to")
     * @param names List of player names
     */
    public void batchSummary(String action, List<String> names) {
        int totalCount = names.size();
        
        // An empty list prints nothing, not a line for 0 players.
        if (totalCount == 0) {
            return;
        }
        
        String nameList;
        // Up to 3 names are printed in full. More are cut to the first three plus a count, e.g. 5
        // names give "a, b, c (+ 2 more)".
        if (totalCount <= 3) {
            // Show all names
            nameList = String.join(", ", names);
        } else {
            // Show first 3 + count
            String first = names.get(0);
            String second = names.get(1);
            String third = names.get(2);
            nameList = first + ", " + second + ", " + third +
                      ansi(GRAY) + " (+ " + (totalCount - 3) + " more)" + ansi(RESET);
        }
        
        // The count shown is the full list size, not just the names printed.
        logger.info(ansi(GREEN) + "✓ SUCCESS" + ansi(RESET) + " - " +
                   action + " " + ansi(CYAN) + totalCount + ansi(RESET) + " players: " + nameList);
    }
    
    /**
     * Smart sync complete message
     * @param added Number of players added
     * @param removed Number of players removed
     * @param addedNames List of added player names (optional)
     * @param removedNames List of removed player names (optional)
     */
    public void syncComplete(int added, int removed, List<String> addedNames, List<String> removedNames) {
        // Whether a line prints depends on the counts, not on the lists.
        if (added == 0 && removed == 0) {
            // Silent on no changes in console
            return;
        }
        
        logger.info(ansi(GREEN) + "✓ SUCCESS" + ansi(RESET) + " - Whitelist sync completed: " +
                   ansi(GREEN) + "+" + added + ansi(RESET) + " added, " +
                   (removed > 0 ? ansi(RED) : ansi(GRAY)) + "-" + removed + ansi(RESET) + " removed");
        
        // Show the names of added and removed players
        if (added > 0) {
            String names = smartNameList(addedNames);
            logger.info(ansi(GRAY) + "    Added:   " + ansi(RESET) + names);
        }
        if (removed > 0) {
            String names = smartNameList(removedNames);
            logger.info(ansi(GRAY) + "    Removed: " + ansi(RESET) + names);
        }
    }
    
    /**
     * Smart name list formatter
     * Shows all if <= 3, otherwise first 3 + count
     */
    private String smartNameList(List<String> names) {
        if (names == null || names.isEmpty()) {
            return ansi(GRAY) + "(none)" + ansi(RESET);
        }
        
        int count = names.size();
        if (count <= 3) {
            return String.join(", ", names);
        }
        
        String first = names.get(0);
        String second = names.get(1);
        String third = names.get(2);
        
        // Same truncation as batchSummary, e.g. 4 names give "a, b, c (+ 1 more)".
        return first + ", " + second + ", " + third +
               ansi(GRAY) + " (+ " + (count - 3) + " more)" + ansi(RESET);
    }
    
    /**
     * Storage initialization message
     * @param type Storage type
     * @param table Table/file name
     * @param recordCount Number of records
     */
    public void storageReady(String type, String table, int recordCount) {
        logger.info(ansi(GREEN) + "✓ SUCCESS" + ansi(RESET) + " - " +
                   ansi(CYAN) + type + ansi(RESET) + " storage ready" +
                   (table != null ? " [" + table + "]" : "") +
                   ansi(GRAY) + " — " + recordCount + " records" + ansi(RESET));
    }
    
    /**
     * Cleanup complete message
     * @param removed Number of records removed
     */
    public void cleanupComplete(int removed) {
        success("Cleaned up " + removed + " orphaned invite records");
    }
}
