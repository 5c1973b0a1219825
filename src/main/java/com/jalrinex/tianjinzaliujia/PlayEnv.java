/*
 * Holds the play-test server origin used for invites and room requests.
 */
package com.jalrinex.tianjinzaliujia;

final class PlayEnv {
    static final String ORIGIN = "https://playtest.studio.example";
    static final boolean WEBSITE_BETA = true;
}
