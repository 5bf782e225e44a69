/*
 * Names three stages of a group task: heading, local checking and getting.
 */
package com.dev.downloader.constant;

public enum GroupTaskStage {
    Heading,
    LocalChecking,
    Getting,
}
