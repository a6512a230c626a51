package com.lanlerel.tpaplugin.utils;

/**
 * Turns "&" colour and format codes into the section-sign codes the client shows.
 */
public class ColorUtil {

    public static String colorize(String message) {
        // A missing config text shows as empty rather than failing.
        if (message == null) return "";
        // Only a valid code letter after "&" is translated, so a plain "&" in text stays as it is.
        return message.replaceAll("&([0-9a-fk-orA-FK-OR])", "\u00a7$1");
    }
}
