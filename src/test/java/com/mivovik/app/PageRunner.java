/*
 * Reads an actions file line by line and prints each action, its arguments and the bridge's
 * answer, all through a single CordovaPage.
 */
package com.mivovik.app;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its Android host here (see README): launches MainActivity
 * with the plug-in registered, then sends each line of the actions file named by the property
 * "actions" ("<action> <JSON arguments>") as the page's cordova.exec does and prints the answer.
 * Not one of the tests: its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class PageRunner {
    @Test
    public void run() throws Exception {
        CordovaPage page = new CordovaPage();
        // The "actions" system property must name a readable file; without it Paths.get receives
        // null and the run fails.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("actions")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String action = space < 0 ? line : line.substring(0, space);
            // A line holding only an action sends an empty JSON array as its arguments.
            String args = space < 0 ? "[]" : line.substring(space + 1).trim();
            System.out.println("=> " + action + " " + args + " -> " + page.exec(action, args));
        }
    }
}
